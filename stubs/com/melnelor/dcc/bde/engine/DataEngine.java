// Stand-in for the platform data engine (outside this module): entity sets found by name or by
// description name, ignoring case.
package com.melnelor.dcc.bde.engine;

import java.util.ArrayList;
import java.util.List;

public class DataEngine {
	private final List<DataEntitySet> dataEntitySets = new ArrayList<DataEntitySet>();

	public void addDataEntitySet(DataEntitySet dataEntitySet) {
		dataEntitySets.add(dataEntitySet);
	}

	public DataEntitySet getDataEntitySet(String name) {
		for (DataEntitySet set : dataEntitySets) {
			if (set.getName().equalsIgnoreCase(name)) {
				return set;
			}
		}
		return null;
	}

	public DataEntitySet getsDataEntitySetByDescriptionName(String descriptionName) {
		for (DataEntitySet set : dataEntitySets) {
			if (descriptionName.equalsIgnoreCase(set.getDescriptionName())) {
				return set;
			}
		}
		return null;
	}
}

// Stand-in for the platform data engine's row (outside this module): a map of values.
package com.melnelor.dcc.bde.engine;

import java.util.Map;

public class DataEntity {
	private final DataEntitySet dataEntitySet;
	private final Map<String, Object> values;

	DataEntity(DataEntitySet dataEntitySet, Map<String, Object> values) {
		this.dataEntitySet = dataEntitySet;
		this.values = values;
	}

	public DataEntitySet getDataEntitySet() {
		return dataEntitySet;
	}

	public Object getValue(String item) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(item)) {
				return entry.getValue();
			}
		}
		return null;
	}
}

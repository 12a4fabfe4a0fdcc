// Stand-in for the platform data engine's entity set (outside this module): named properties and
// rows, names matched ignoring case.
package com.melnelor.dcc.bde.engine;

import com.melnelor.dcc.bde.entity.model.DataObjectDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataEntitySet {
	private final String name;
	private final String descriptionName;
	private final List<String> properties = new ArrayList<String>();
	private final List<DataEntity> dataEntities = new ArrayList<DataEntity>();

	public DataEntitySet(String name, String descriptionName, String... properties) {
		this.name = name;
		this.descriptionName = descriptionName;
		for (String property : properties) {
			this.properties.add(property);
		}
	}

	public String getName() {
		return name;
	}

	public String getDescriptionName() {
		return descriptionName;
	}

	public DataEntity addDataEntity(Map<String, Object> values) {
		DataEntity entity = new DataEntity(this, values);
		dataEntities.add(entity);
		return entity;
	}

	public List<DataEntity> getDataEntities() {
		return dataEntities;
	}

	public DataObjectDetail getDataObjectDetail(String propertyName) {
		for (String property : properties) {
			if (property.equalsIgnoreCase(propertyName)) {
				return new DataObjectDetail(property);
			}
		}
		return null;
	}
}

// Stand-in for the platform data engine's property description (outside this module).
package com.melnelor.dcc.bde.entity.model;

public class DataObjectDetail {
	private final String metadataobjectitem;

	public DataObjectDetail(String metadataobjectitem) {
		this.metadataobjectitem = metadataobjectitem;
	}

	public String getMetadataobjectitem() {
		return metadataobjectitem;
	}
}

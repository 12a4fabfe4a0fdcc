// Stand-in for the platform process-document module's document (outside this module).
package com.melnelor.dcc.process.entity.model;

public interface ProcessDocument {

	Integer getId();

	String getProcessId();

	String getSnapshotId();

	void setBranchId(String branchId);

	void setProcessAppId(String processAppId);

	void setSnapshotId(String snapshotId);

	void setProcessId(String processId);

	void setContent(String content);
}

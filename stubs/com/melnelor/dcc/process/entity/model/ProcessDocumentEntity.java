// Stand-in for the platform process-document module's stored document (outside this module).
package com.melnelor.dcc.process.entity.model;

public class ProcessDocumentEntity implements ProcessDocument {
	private Integer id;
	private String branchId;
	private String processAppId;
	private String snapshotId;
	private String processId;
	private String content;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public String getProcessId() {
		return processId;
	}

	@Override
	public String getSnapshotId() {
		return snapshotId;
	}

	@Override
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	@Override
	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	@Override
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	@Override
	public void setProcessId(String processId) {
		this.processId = processId;
	}

	@Override
	public void setContent(String content) {
		this.content = content;
	}
}

/*
 * A plain holder for a process template: branch, snapshot, app and process identifiers and names,
 * the source string it came from, and its items. It has no logic, and each field stays null until
 * its setter runs.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

public class BPMProcessTemplate {
    private String bpdid;
    private String branchId;
    private String snapshotId;
    private String processAppId;
    private String processAppName;
    private String processId;
    private String processName;
    /**
     * Holds the unparsed source text beside the parsed fields; nothing in this class reads it.
     */
    private String originalString;
    /**
     * Stored and returned by reference, so callers share one list. setItems does not fill each
     * item's processTemplate or parentTemplate; those are separate fields on BPMProcessItem.
     */
    private List<BPMProcessItem> items;

    public String getBpdid() {
        return bpdid;
    }

    public void setBpdid(String bpdid) {
        this.bpdid = bpdid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getProcessAppId() {
        return processAppId;
    }

    public void setProcessAppId(String processAppId) {
        this.processAppId = processAppId;
    }



    public String getProcessAppName() {
        return processAppName;
    }

    public void setProcessAppName(String processAppName) {
        this.processAppName = processAppName;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getOriginalString() {
        return originalString;
    }

    public void setOriginalString(String originalString) {
        this.originalString = originalString;
    }

    public List<BPMProcessItem> getItems() {
        return items;
    }

    public void setItems(List<BPMProcessItem> items) {
        this.items = items;
    }
}

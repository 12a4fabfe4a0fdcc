/*
 * A plain holder for one item of a process template: its ids, name, type and BPMN2 task type, plus
 * links to its own template and a parent template. isSubProcess is its only logic, classifying the
 * item by its task type string.
 */
package com.melnelor.dcc.bpm.adapter;

public class BPMProcessItem {

    private String branchId;
    private String snapshotId;
    private String processId;
    private String itemId;
    private String itemName;
    private String itemType;
    /**
     * Read by isSubProcess; while unset it counts as not a subprocess.
     */
    private String bpmn2TaskType;
    private BPMProcessTemplate processTemplate;
    private BPMProcessTemplate parentTemplate;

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

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getBpmn2TaskType() {
        return bpmn2TaskType;
    }

    public void setBpmn2TaskType(String bpmn2TaskType) {
        this.bpmn2TaskType = bpmn2TaskType;
    }

    public BPMProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(BPMProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    public BPMProcessTemplate getParentTemplate() {
        return parentTemplate;
    }

    public void setParentTemplate(BPMProcessTemplate parentTemplate) {
        this.parentTemplate = parentTemplate;
    }

    /**
     * True only for the exact, case-sensitive values "SubProcess", "CalledProcess" and
     * "Event_SubProcess". Null or any other value, such as "subprocess", gives false. The null
     * check comes first because equals is called on the field itself.
     */
    public boolean isSubProcess() {
        if (bpmn2TaskType == null) {
            return false;
        }
        if (bpmn2TaskType.equals("SubProcess") || bpmn2TaskType.equals("CalledProcess")
                || bpmn2TaskType.equals("Event_SubProcess")) {
            return true;
        }
        return false;
    }
}

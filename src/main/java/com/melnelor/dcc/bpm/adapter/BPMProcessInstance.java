/*
 * Wraps a process instance JSON object: scalar fields and dates are copied at construction, while
 * tasks, execution tree and diagram are built from nested JSON on first use and cached. Task-id
 * queries scan the task list, step lookups go to the diagram, and token lookups are passed to the
 * execution tree. Setters replace any cached part, and later lookups then use the replacement.
 */
package com.melnelor.dcc.bpm.adapter;

import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.string.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BPMProcessInstance implements ProcessInstance {
    /**
     * Kept after construction so the nested tasks, tree and diagram can be parsed when first asked
     * for.
     */
    private JSONObject original;

    private Date creationTime;
    private String description;
    private String richDescription;
    private String executionState;
    private String state;
    private Date lastModificationTime;
    private String name;
    private String piid;
    private String processTemplateID;
    private String processTemplateName;
    private String processAppName;
    private String processAppAcronym;
    private String processAppID;
    private String snapshotName;
    private String snapshotID;
    private String branchID;
    private String branchName;
    private String snapshotTip;
    private Date dueDate;

    /**
     * Null until the first getTasks call or a setTasks call.
     */
    private List<Task> tasks;
    private ExecutionTree executionTree;
    private Diagram diagram;

    public BPMProcessInstance(JSONObject jo) {
        original = jo;

        // Dates are parsed only when their key is present; an absent key leaves the field null.
        creationTime =
                jo.has("creationTime") ? Parse.getDate(jo.getString("creationTime")) : null;
        lastModificationTime = jo.has("lastModificationTime")
                ? Parse.getDate(jo.getString("lastModificationTime"))
                : null;

        // optString yields an empty string rather than null for absent keys, so these fields hold
        // "" when the reply omits them.
        description = jo.optString("description");
        richDescription = jo.optString("richDescription");
        executionState = jo.optString("executionState");
        processAppID = jo.optString("processAppID");
        processAppName = jo.optString("processAppName");
        processAppAcronym = jo.optString("processAppAcronym");
        snapshotID = jo.optString("snapshotID");
        dueDate = jo.has("dueDate") ? Parse.getDate(jo.getString("dueDate")) : null;
        state = jo.optString("state");
        name = jo.optString("name");
        branchID = jo.optString("branchID");
        branchName = jo.optString("branchName");
        piid = jo.optString("piid");
        processTemplateID = jo.optString("processTemplateID");
        processTemplateName = jo.optString("processTemplateName");
        snapshotName = jo.optString("snapshotName");
        snapshotID = jo.optString("snapshotID");

    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRichDescription() {
        return richDescription;
    }

    public void setRichDescription(String richDescription) {
        this.richDescription = richDescription;
    }

    public String getExecutionState() {
        return executionState;
    }

    public void setExecutionState(String executionState) {
        this.executionState = executionState;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getLastModificationTime() {
        return lastModificationTime;
    }

    public void setLastModificationTime(Date lastModificationTime) {
        this.lastModificationTime = lastModificationTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPiid() {
        return piid;
    }

    public void setPiid(String piid) {
        this.piid = piid;
    }

    public String getProcessTemplateID() {
        return processTemplateID;
    }

    public void setProcessTemplateID(String processTemplateID) {
        this.processTemplateID = processTemplateID;
    }

    public String getProcessTemplateName() {
        return processTemplateName;
    }

    public void setProcessTemplateName(String processTemplateName) {
        this.processTemplateName = processTemplateName;
    }

    public String getProcessAppName() {
        return processAppName;
    }

    public void setProcessAppName(String processAppName) {
        this.processAppName = processAppName;
    }

    public String getProcessAppAcronym() {
        return processAppAcronym;
    }

    public void setProcessAppAcronym(String processAppAcronym) {
        this.processAppAcronym = processAppAcronym;
    }

    @Override
    public String getProcessAppID() {
        return processAppID;
    }

    public void setProcessAppID(String processAppID) {
        this.processAppID = processAppID;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    @Override
    public String getSnapshotID() {
        return snapshotID;
    }

    public void setSnapshotID(String snapshotID) {
        this.snapshotID = snapshotID;
    }

    public String getBranchID() {
        return branchID;
    }

    public void setBranchID(String branchID) {
        this.branchID = branchID;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getSnapshotTip() {
        return snapshotTip;
    }

    public void setSnapshotTip(String snapshotTip) {
        this.snapshotTip = snapshotTip;
    }


    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public List<Task> getTasks() {
        // The built list is cached even when empty, so the array is parsed at most once.
        if (tasks == null) {
            tasks = toTasks(original.optJSONArray("tasks"));
        }
        return tasks;
    }

    /**
     * A missing "tasks" array gives an empty list.
     */
    private List<Task> toTasks(JSONArray taskArray) {
        List<Task> result = new ArrayList<Task>();
        for (int i = 0; taskArray != null && i < taskArray.length(); i++) {
            result.add(new BPMTask(taskArray.optJSONObject(i)));
        }
        return result;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    @Override
    public ExecutionTree getExecutionTree() {
        // Returns null while the JSON has no "executionTree" object; the check repeats on each
        // call until a tree is built or set.
        if (executionTree == null && original.optJSONObject("executionTree") != null) {
            executionTree = new BPMExecutionTree(original.optJSONObject("executionTree"));
        }
        return executionTree;
    }

    public void setExecutionTree(ExecutionTree executionTree) {
        this.executionTree = executionTree;
    }

    @Override
    public Diagram getDiagram() {
        // Same pattern as the execution tree: null while the JSON has no "diagram" object.
        if (diagram == null && original.optJSONObject("diagram") != null) {
            diagram = new BPMDiagram(original.optJSONObject("diagram"));
        }
        return diagram;
    }

    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
    }

    public String getFirstTaskId() {
        // The first task in the order of the "tasks" array; null when there are no tasks.
        if (getTasks() != null && getTasks().size() > 0) {
            return getTasks().get(0).getTaskId();
        }
        return null;
    }

    public String getFirstActivityName() {
        // The name of that same first task, or null when there are none.
        if (getTasks() != null && getTasks().size() > 0) {
            return getTasks().get(0).getName();
        }
        return null;
    }

    @Override
    public ExecutionToken getExecutionToken(String currentTaskId) {
        // Delegates to the execution tree, so it needs an "executionTree" object in the JSON or a
        // tree set through setExecutionTree.
        return getExecutionTree().getExecutionToken(currentTaskId);
    }

    @Override
    public String getStepNameBytaskId(String currentTaskId) {
        // Resolves the task by id and returns its name, or null when no task has that id.
        Task task = getTask(currentTaskId);
        if (task != null) {
            return task.getName();
        }
        return null;
    }

    @Override
    public Step getStepById(String stepId) {
        // Needs a diagram from the JSON or from setDiagram.
        return getDiagram().getStepById(stepId);
    }

    /**
     * 获取最后分配的参与者
     * 
     * @param activityId
     */
    @Override
    public String getLastAssignedUser(String activityId) {
        // Scans every task in order and keeps the assignee of the last matching task whose
        // assignee is not empty. Returns "" rather than null when none qualifies. Example:
        // assignees "a", "b", "" on the same activity give "b".
        String result = "";
        for (Task task : getTasks()) {
            if (task.getFlowObjectID().equals(activityId)) {
                if (StringUtil.isNotEmpty(task.getAssignedTo())) {
                    result = task.getAssignedTo();
                }
            }
        }
        return result;
    }

    @Override
    public String getStepNameByActivityId(String activityId) {
        // The activity id is used directly as the diagram step id.
        Step step = getStepById(activityId);
        if (step != null) {
            return step.getName();
        }
        return null;
    }

    @Override
    public ExecutionToken getExecutionTokenByActivityId(String activityId) {
        return getExecutionTree().getExecutionTokenByActivityId(activityId);
    }

    @Override
    public Task getTask(String taskId) {
        // Returns the first task whose id equals the argument, or null.
        for (Task task : getTasks()) {
            if (task.getTaskId().equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    @Override
    public String getStepIdBytaskId(String taskId) {
        // Maps a task to the flow object id it runs under, or null for an unknown task id.
        Task task = this.getTask(taskId);
        if (task != null) {
            return task.getFlowObjectID();
        }
        return null;
    }
}

/*
 * Wraps one task record from a process engine's JSON and exposes it through the Task interface.
 * The constructor copies every field eagerly. Text keys go through optString, so missing ones
 * become empty strings; date keys go through Parse.getDate only when the key is present, so the
 * date stays null otherwise. Several accessor pairs are aliases over the same fields: id maps to
 * taskId, activity name to name, and activity id to flowObjectID. Process variables are not copied
 * but are read from the held JSON on each call.
 */
package com.melnelor.dcc.bpm.adapter;

import com.melnelor.bdf.util.format.Parse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BPMTask implements Task {
    /**
     * Kept for getVariables, which reads from it on every call instead of caching.
     */
    private JSONObject original;
    private Date activationTime;
    private Date atRiskTime;
    private String clientTypes;
    private Date completionTime;
    private String containmentContextID;
    private String description;
    private String displayName;
    private Boolean isAtRisk;
    private String kind;
    private Date lastModificationTime;
    private String originator;
    /**
     * Read from the key with the same spelling, "prioritStringy".
     */
    private String prioritStringy;
    private Date startTime;
    private String state;
    /**
     * Filled from the "piid" key.
     */
    private String processInstanceId;

    private String processInstanceName;
    private String priorityName;
    private String externalActivitySnapshotID;
    private String serviceID;
    private String serviceSnapshotID;
    /**
     * Identifies the activity within the process and also serves as the activity id.
     */
    private String flowObjectID;
    private String nextTaskId;
    private String actions;
    /**
     * Filled from the "tkiid" key and shared with the getId and setId aliases.
     */
    private String taskId;
    private String name;
    private String status;
    private String owner;
    private String assignedTo;
    private String assignedToDisplayName;
    private String assignedToType;
    private Date dueTime;
    private JSONObject variables;
    /**
     * Starts as an empty map. The constructor puts nothing in it, so it carries only what callers
     * add through getExtMap or setExtMap.
     */
    private Map<String, Object> extMap = new HashMap<>();

    /**
     * The JSON object must not be null. A date is parsed only when its key exists; a key that is
     * present with an empty value still goes to Parse.getDate, and the result is stored.
     */
    public BPMTask(JSONObject jo) {
        this.setOriginal(jo);
        this.activationTime = jo.has("activationTime") ? Parse.getDate(jo.optString("activationTime")) : null;
        this.atRiskTime = jo.has("atRiskTime") ? Parse.getDate(jo.optString("atRiskTime")) : null;
        this.description = jo.optString("description");
        // clientTypes is stored as text, so an array value arrives as its JSON text.
        this.clientTypes = jo.optString("clientTypes");
        this.completionTime = jo.has("completionTime") ? Parse.getDate(jo.optString("completionTime")) : null;
        this.containmentContextID = jo.optString("containmentContextID");
        this.description = jo.optString("description");
        this.displayName = jo.optString("displayName");
        // optBoolean without a default yields false for a missing or non-boolean value, so
        // isAtRisk is never null after construction.
        this.isAtRisk = jo.optBoolean("isAtRisk");
        this.kind = jo.optString("kind");
        this.lastModificationTime = jo.has("lastModificationTime") ? Parse.getDate(jo.optString("lastModificationTime")) : null;
        this.state = jo.optString("state");
        this.name = jo.optString("name");
        this.originator = jo.optString("originator");
        this.prioritStringy = jo.optString("prioritStringy");
        this.processInstanceId = jo.optString("piid");
        this.startTime = jo.has("startTime") ? Parse.getDate(jo.optString("startTime")) : null;
        this.processInstanceName = jo.optString("processInstanceName");
        this.priorityName = jo.optString("priorityName");
        this.externalActivitySnapshotID = jo.optString("externalActivitySnapshotID");
        this.serviceID = jo.optString("serviceID");
        this.serviceSnapshotID = jo.optString("serviceSnapshotID");
        this.flowObjectID = jo.optString("flowObjectID");
        this.nextTaskId = jo.optString("nextTaskId");
        // actions keeps the raw string form of the value, because optString converts a JSON array
        // or object to its JSON text rather than parsing it.
        this.actions = jo.optString("actions");
        this.taskId = jo.optString("tkiid");
        this.name = jo.optString("name");
        this.status = jo.optString("status");
        this.owner = jo.optString("owner");
        this.assignedTo = jo.optString("assignedTo");
        this.assignedToDisplayName = jo.optString("assignedToDisplayName");
        this.assignedToType = jo.optString("assignedToType");
        this.dueTime = jo.has("dueTime") ? Parse.getDate(jo.optString("dueTime")) : null;
    }

    /**
     * Null when "activationTime" was absent from the JSON; otherwise it holds whatever
     * Parse.getDate returned.
     */
    public Date getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }

    public Date getAtRiskTime() {
        return atRiskTime;
    }

    public void setAtRiskTime(Date atRiskTime) {
        this.atRiskTime = atRiskTime;
    }

    public String getClientTypes() {
        return clientTypes;
    }

    public void setClientTypes(String clientTypes) {
        this.clientTypes = clientTypes;
    }

    /**
     * Null when the task JSON had no "completionTime" key.
     */
    public Date getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public String getContainmentContextID() {
        return containmentContextID;
    }

    public void setContainmentContextID(String containmentContextID) {
        this.containmentContextID = containmentContextID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns false, not null, for a task whose JSON lacked "isAtRisk"; only setAtRisk(null) makes
     * it null.
     */
    public Boolean getAtRisk() {
        return isAtRisk;
    }

    public void setAtRisk(Boolean atRisk) {
        isAtRisk = atRisk;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Date getLastModificationTime() {
        return lastModificationTime;
    }

    public void setLastModificationTime(Date lastModificationTime) {
        this.lastModificationTime = lastModificationTime;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public String getPrioritStringy() {
        return prioritStringy;
    }

    public void setPrioritStringy(String prioritStringy) {
        this.prioritStringy = prioritStringy;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * state and status are separate keys, each copied as-is, with an empty string when missing.
     */
    @Override
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * An empty string, not null, when "piid" was missing.
     */
    @Override
    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Date getCreateTime() {
        return null;
    }

    public void setCreateTime(Date createTime) {

    }

    public String getProcessInstanceName() {
        return processInstanceName;
    }

    public void setProcessInstanceName(String processInstanceName) {
        this.processInstanceName = processInstanceName;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }

    public String getExternalActivitySnapshotID() {
        return externalActivitySnapshotID;
    }

    public void setExternalActivitySnapshotID(String externalActivitySnapshotID) {
        this.externalActivitySnapshotID = externalActivitySnapshotID;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getServiceSnapshotID() {
        return serviceSnapshotID;
    }

    public void setServiceSnapshotID(String serviceSnapshotID) {
        this.serviceSnapshotID = serviceSnapshotID;
    }

    /**
     * Also returned by getActivityId.
     */
    @Override
    public String getFlowObjectID() {
        return flowObjectID;
    }

    public void setFlowObjectID(String flowObjectID) {
        this.flowObjectID = flowObjectID;
    }

    public String getNextTaskId() {
        return nextTaskId;
    }

    public void setNextTaskId(String nextTaskId) {
        this.nextTaskId = nextTaskId;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    /**
     * Returns the value of "tkiid", or whatever setId or setTaskId last wrote.
     */
    @Override
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    @Override
    public String getAssignedToDisplayName() {
        return assignedToDisplayName;
    }

    public void setAssignedToDisplayName(String assignedToDisplayName) {
        this.assignedToDisplayName = assignedToDisplayName;
    }

    @Override
    public String getAssignedToType() {
        return assignedToType;
    }

    public void setAssignedToType(String assignedToType) {
        this.assignedToType = assignedToType;
    }

    /**
     * Null when "dueTime" was absent.
     */
    public Date getDueTime() {
        return dueTime;
    }

    public void setDueTime(Date dueTime) {
        this.dueTime = dueTime;
    }

    /**
     * Throws a JSONException when the task JSON has no "variables" object. The returned object is
     * the same instance held in the JSON, so changes to it show up there.
     */
    public JSONObject getVariables() {
        return this.getOriginal().getJSONObject("variables");
    }

    /**
     * Returns the live map, so entries put into it stay on this task.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    /**
     * Parses the task id on each call: "1024" gives 1024, while an empty id from a missing "tkiid"
     * key, or any non-numeric id, throws a NumberFormatException.
     */
    public Integer getTaskInteger() {
        return Integer.parseInt(this.getTaskId());
    }

    /**
     * Alias for the task id; setId writes the same field, so getTaskId reflects the change too.
     */
    public String getId() {
        return this.taskId;
    }

    public void setId(String id) {
        this.taskId = id;
    }

    /**
     * Alias of name, so setActivityName("Review") also makes getName return "Review".
     */
    public String getActivityName() {
        return this.getName();
    }

    public void setActivityName(String activityName) {
        this.setName(activityName);
    }

    /**
     * The activity id is the flow object id, so setActivityId and setFlowObjectID write the same
     * field.
     */
    @Override
    public String getActivityId() {
        return this.getFlowObjectID();
    }

    public void setActivityId(String activityId) {
        this.setFlowObjectID(activityId);
    }

    public JSONObject getOriginal() {
        return original;
    }

    public void setOriginal(JSONObject original) {
        this.original = original;
    }
}

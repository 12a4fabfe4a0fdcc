/*
 * Wraps one process-step JSON object and exposes it through the Step interface. The constructor
 * copies the scalar keys into fields once, using optString, so a missing key becomes an empty
 * string rather than null. The diagram and the outgoing lines stay in the JSON until first
 * requested; they are then built into BPMDiagram and BPMLine objects and cached. Setters replace a
 * copied or cached value without touching the JSON.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BPMStep implements Step {
    private JSONObject jo;
    private String name;
    private String type;
    private String activityType;
    private String externalID;
    private Diagram diagram;
    private String milestone;

    private String lane;
    private List<Line> lines;

    private String tokenId;
    private String taskID;
    private String id;

    /**
     * The JSON object must not be null, and it is kept so that getDiagram and getLines can build
     * their objects later. Note the key spellings: the token comes from "tokenID" and the id from
     * "ID".
     */
    public BPMStep(JSONObject jo) {
        this.setJo(jo);
        this.setName(jo.optString("name"));
        this.setType(jo.optString("type"));
        this.setActivityType(jo.optString("activityType"));
        this.setExternalID(jo.optString("externalID"));
        this.setMilestone(jo.optString("milestone"));
        this.setLane(jo.optString("lane"));

        this.setTokenId(jo.optString("tokenID"));
        this.setTaskID(jo.optString("taskID"));
        this.setId(jo.optString("ID"));
    }

    public JSONObject getJo() {
        return jo;
    }

    public void setJo(JSONObject jo) {
        this.jo = jo;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    @Override
    public String getExternalID() {
        return externalID;
    }

    public void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    @Override
    public Diagram getDiagram() {
        // When the JSON has no "diagram" object the field stays null, so this check runs again on
        // every call and null is returned each time.
        if (this.diagram == null && this.jo.optJSONObject("diagram") != null) {
            this.diagram = new BPMDiagram(this.jo.optJSONObject("diagram"));
        }
        return diagram;
    }

    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
    }

    public String getMilestone() {
        return milestone;
    }

    public void setMilestone(String milestone) {
        this.milestone = milestone;
    }

    public String getLane() {
        return lane;
    }

    public void setLane(String lane) {
        this.lane = lane;
    }

    @Override
    public List<Line> getLines() {
        if (this.lines == null) {
            // getJSONArray throws a JSONException when "lines" is absent or is not an array, so
            // call this only on steps that carry lines. The list is cached after the first
            // successful build.
            this.lines = this.toLine(this.jo.getJSONArray("lines"));
        }
        return lines;
    }

    /**
     * Keeps the array order and creates one BPMLine per entry.
     */
    private List<Line> toLine(JSONArray lines) {
        List<Line> result = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            result.add(new BPMLine(lines.optJSONObject(i)));
        }
        return result;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    @Override
    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the step name, and getActivityId below likewise returns the id, so setName and setId
     * change both views.
     */
    public String getActivityName() {
        return this.getName();
    }

    public String getActivityId() {
        return this.getId();
    }
}

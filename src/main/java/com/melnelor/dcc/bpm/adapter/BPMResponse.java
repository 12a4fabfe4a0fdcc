/*
 * Wraps one raw reply from the BPM REST service, parsing it as JSON at construction and exposing
 * typed views of its "data" object. Success means the "status" field reads as "200". Each typed
 * getter builds its object on the first successful call and caches it; on failure it logs the raw
 * reply and throws a RuntimeException. Error details come from the "Data" object whatever the
 * status.
 */
package com.melnelor.dcc.bpm.adapter;

import com.melnelor.bdf.util.log.Loggers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BPMResponse implements Response {
    private static String SUCCESS = "success";

    private String status;
    private String response;
    /**
     * The parsed reply, or an empty object when the text was not valid JSON.
     */
    private JSONObject original;

    private BPMErrorData errorData;
    private List<ExposedItem> exposedItemsList;
    private BPMProcessInstance processInstance;
    private BPMTask task;
    private BPMGroup group;
    private BPMDiagram diagram;
    private BPMExecutionTree executionTree;
    private Target target;

    public BPMResponse(String response) {
        this.response = response;
        try {
            // Invalid JSON is logged and read as an empty reply, so it counts as a failure.
            setOriginal(new JSONObject(response));
        } catch (JSONException e) {
            Loggers.error(this, response);
            Loggers.error(this, e);
            setOriginal(new JSONObject());
        }

    }

    /**
     * Example: {"status":"200"} succeeds, and a numeric 200 also reads as "200" through optString.
     * A missing status reads as "error" and fails, as does the empty object left by invalid JSON.
     */
    public boolean success() {
        if ("200".equals(getStatus())) {
            return true;
        }
        return false;
    }

    /**
     * Always throws, and the message carries the whole raw reply text.
     */
    public void throwErrorInfo() {
        Loggers.error(this, response);
        throw new RuntimeException("请求BPM服务失败！[error:" + this.response + "]");
    }

    public String getStatus() {
        // Defaults to "error" when the reply has no status key.
        return getOriginal().optString("status", "error");
    }

    public String getResponse() {
        return response;
    }

    @Override
    public BPMErrorData getErrorData() {
        // Reads the capitalised "Data" key, unlike the other getters that read "data", and does
        // not check success first.
        if (errorData == null) {
            errorData = new BPMErrorData(getOriginal().optJSONObject("Data"));
        }
        return errorData;
    }

    @Override
    public BPMProcessInstance getProcessInstance() {
        if (processInstance == null) {
            // A failed reply throws on every call because nothing is cached on failure.
            if (!success()) {
                throwErrorInfo();
            } else {
                processInstance = new BPMProcessInstance(getOriginal().optJSONObject("data"));
            }
        }
        return processInstance;
    }

    @Override
    public BPMTask getTask() {
        if (task == null) {
            if (!success()) {
                throwErrorInfo();
            } else {
                task = new BPMTask(getOriginal().optJSONObject("data"));
            }
        }
        return task;
    }

    @Override
    public List<ExposedItem> getExposedItemsList() {
        if (exposedItemsList == null) {
            if (!success()) {
                throwErrorInfo();
            } else {
                // Expects a "data" object holding an "exposedItemsList" array.
                exposedItemsList = toExposedItem(
                        getOriginal().optJSONObject("data").optJSONArray("exposedItemsList"));
            }
        }
        return exposedItemsList;
    }

    private List<ExposedItem> toExposedItem(JSONArray items) {
        List<ExposedItem> result = new ArrayList<ExposedItem>();
        for (int i = 0; i < items.length(); i++) {
            result.add(new BPMExposedItem(items.optJSONObject(i)));
        }
        return result;
    }

    @Override
    public BPMGroup getGroup() {
        if (group == null) {
            if (!success()) {
                throwErrorInfo();
            } else {
                group = new BPMGroup(getOriginal().optJSONObject("data"));
            }
        }
        return group;
    }

    @Override
    public BPMDiagram getDiagram() {
        if (diagram == null) {
            if (!success()) {
                throwErrorInfo();
            } else {
                // Accepts the diagram under either "diagram" or "Diagram", and tries the
                // lower-case key first.
                JSONObject diagramJson = getOriginal().optJSONObject("data").optJSONObject("diagram");
                if (diagramJson == null) {
                    diagramJson = getOriginal().optJSONObject("data").optJSONObject("Diagram");
                }
                diagram = new BPMDiagram(diagramJson);
            }
        }
        return diagram;
    }

    @Override
    public BPMExecutionTree getExecutionTree() {
        if (executionTree == null) {
            if (!success()) {
                throwErrorInfo();
            } else {
                // Expects an "executionTree" object inside "data".
                executionTree =
                        new BPMExecutionTree(getOriginal().optJSONObject("data").optJSONObject("executionTree"));
            }
        }
        return executionTree;
    }

    @Override
    public Target getTarget() {
        if (target == null) {
            if (!success()) {
                throwErrorInfo();
            } else {
                // Reads "data", then "resultMap", then "target", three levels deep.
                target = new BPMTarget(getOriginal().optJSONObject("data").optJSONObject("resultMap").optJSONObject("target"));
            }
        }
        return target;
    }

    @Override
    public JSONObject getOriginal() {
        // Used by success and by every typed getter, so a replacement set through setOriginal
        // changes their later results.
        return original;
    }

    public void setOriginal(JSONObject original) {
        this.original = original;
    }

}

/*
 * Wraps a diagram JSON object, reading processAppID at construction and building the step list
 * from its "step" array on first request. Lookups by step id scan that cached list, so repeated
 * calls see the same Step objects until setSteps replaces them.
 */
package com.melnelor.dcc.bpm.adapter;

import com.melnelor.dcc.bpm.service.BPMRestService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.json.JSONObject;

public class BPMDiagram implements Diagram {

    @Resource
    private BPMRestService bpmRestService;

    private String processAppID;
    private List<Step> steps;
    private JSONObject original;

    public BPMDiagram(JSONObject jo) {
        original = jo;
        processAppID = jo.optString("processAppID");
    }

    public String getProcessAppID() {
        return processAppID;
    }

    public void setProcessAppID(String processAppID) {
        this.processAppID = processAppID;
    }

    /**
     * Wraps each array element in a BPMStep, keeping array order.
     */
    private List<Step> toStep(JSONArray step) {
        List<Step> result = new ArrayList<Step>();
        for (int i = 0; i < step.length(); i++) {
            result.add(new BPMStep(step.optJSONObject(i)));
        }
        return result;
    }

    @Override
    public List<Step> getSteps() {
        // Built once and cached; setSteps can replace the cached list.
        if (steps == null) {
            steps = toStep(original.optJSONArray("step"));
        }
        return steps;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
    }

    @Override
    public Step getStepById(String currentStepId) {
        // Linear scan that returns the first step whose id equals the argument, or null when none
        // matches.
        for (Step step : getSteps()) {
            if (step.getId().equals(currentStepId)) {
                return step;
            }
        }
        return null;
    }
}

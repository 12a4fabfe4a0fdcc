package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * A diagram line read from its JSON; "to" is the id of the step it leads to. A line built from
 * null leads nowhere (an empty id).
 */
public class BPMLine implements Line {
    private JSONObject original;
    private String to;

    public BPMLine(JSONObject jo) {
        original = jo;
        // optString gives "" for a missing "to", so getTo never returns null.
        to = jo == null ? "" : jo.optString("to");
    }

    @Override
    public String getTo() {
        return to;
    }
}

package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * A user group reply, kept as its JSON.
 */
public class BPMGroup {
    /**
     * Kept as given; no field is read out of it here.
     */
    private JSONObject original;

    public BPMGroup(JSONObject jo) {
        original = jo;
    }
}

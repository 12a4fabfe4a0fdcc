package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * One exposed item of a reply, kept as its JSON.
 */
public class BPMExposedItem implements ExposedItem {
    /**
     * Kept as given; no field is read out of it here.
     */
    private JSONObject original;

    public BPMExposedItem(JSONObject jo) {
        original = jo;
    }
}

package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * The error part ("Data") of a failed reply; a reply without one gives empty texts.
 */
public class BPMErrorData {
    private JSONObject original;
    private String errorMessage;
    private String programmersDetails;

    public BPMErrorData(JSONObject jo) {
        original = jo;
        // A missing key gives "" from optString, and so does a null object. The texts are never
        // null.
        errorMessage = jo == null ? "" : jo.optString("errorMessage");
        programmersDetails = jo == null ? "" : jo.optString("programmersDetails");
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getProgrammersDetails() {
        return programmersDetails;
    }
}

/*
 * An execution tree node that also carries a flow object id and a token id, read from the same
 * JSON object as its node fields. BPMExecutionNode builds one for each child holding a
 * "flowObjectId" key.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

public class BPMExecutionToken extends BPMExecutionNode implements ExecutionToken {
    private String flowObjectId;
    private String tokenId;

    public BPMExecutionToken(JSONObject jo) {
        super(jo);
        flowObjectId = jo.optString("flowObjectId");
        tokenId = jo.optString("tokenId");
    }

    @Override
    public String getFlowObjectId() {
        return flowObjectId;
    }

    public void setFlowObjectId(String flowObjectId) {
        this.flowObjectId = flowObjectId;
    }

    @Override
    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * Returns the flow object id under the activity name, so a setFlowObjectId change shows here
     * too.
     */
    public String getActivityId() {
        return this.getFlowObjectId();
    }
}

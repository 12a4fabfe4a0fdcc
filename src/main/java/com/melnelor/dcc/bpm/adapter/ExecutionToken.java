/*
 * An execution node that also carries its token id and the flow object it sits on.
 */
package com.melnelor.dcc.bpm.adapter;

public interface ExecutionToken extends ExecutionNode {
    String getFlowObjectId();

    String getTokenId();
}

/*
 * A tree of execution nodes, with token lookups by task id or activity id and a list of all
 * tokens.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

public interface ExecutionTree {
    ExecutionNode getRoot();

    ExecutionToken getExecutionToken(String currentTaskId);

    List<ExecutionToken> getAllExecutionToken();

    ExecutionToken getExecutionTokenByActivityId(String activityId);
}

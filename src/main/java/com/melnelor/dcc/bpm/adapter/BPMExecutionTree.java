/*
 * Wraps an execution tree JSON object and answers lookups over the nodes below its root. The root
 * is built on first use from "root", and each search starts at the root's children and walks
 * depth-first through getChildren, so nodes are parsed as they are visited. Lookups by task id or
 * activity id return the first match in that order, and the full listing collects every token.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BPMExecutionTree implements ExecutionTree {
    private JSONObject original;
    private String executionStatus;
    private ExecutionNode root; // 该节点的子树为实际执行路径

    public BPMExecutionTree(JSONObject jo) {
        original = jo;
        executionStatus = jo.optString("executionStatus");
    }

    public String getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(String executionStatus) {
        this.executionStatus = executionStatus;
    }

    @Override
    public ExecutionNode getRoot() {
        // Stays null when the JSON has no "root" object. The public lookups below call
        // getRoot().getChildren() and so depend on a root being present.
        if (root == null && original.optJSONObject("root") != null) {
            root = new BPMExecutionNode(original.optJSONObject("root"));
        }
        return root;
    }

    public void setRoot(ExecutionNode root) {
        this.root = root;
    }

    // 返回对应的Token
    @Override
    public ExecutionToken getExecutionToken(String currentTaskId) {
        // Searches below the root for the node whose created task ids contain the given id.
        return getExecutionToken(getRoot().getChildren(), currentTaskId);
    }

    /**
     * Depth-first and pre-order. A node whose task ids contain the id is returned at once as an
     * ExecutionToken; otherwise its subtree is searched, and the loop stops at the first non-null
     * result. Nodes without task ids are only descended into. Example: children [A with tasks
     * ["1"], B] and id "1" return A without visiting B.
     */
    private ExecutionToken getExecutionToken(List<ExecutionNode> children, String currentTaskId) {
        ExecutionToken result = null;
        for (ExecutionNode node : children) {
            if (node.getTaskIds() != null) {
                if (node.getTaskIds().contains(currentTaskId)) {
                    result = (ExecutionToken) node;
                    return result;
                } else {
                    result = getExecutionToken(node.getChildren(), currentTaskId);
                }
            } else {
                result = getExecutionToken(node.getChildren(), currentTaskId);
            }
            if (result != null) {
                break;
            }
        }
        return result;

    }

    @Override
    public List<ExecutionToken> getAllExecutionToken() {
        List<ExecutionToken> executionStep = new ArrayList<ExecutionToken>();
        return loadExecutionToken(executionStep, getRoot().getChildren());
    }

    /**
     * Appends to the one shared list in pre-order, each token before its descendants. Non-token
     * nodes add nothing but are still walked.
     */
    private List<ExecutionToken> loadExecutionToken(List<ExecutionToken> executionStep,
            List<ExecutionNode> children) {
        for (ExecutionNode node : children) {
            if (node instanceof ExecutionToken) {
                executionStep.add((ExecutionToken) node);
            }
            loadExecutionToken(executionStep, node.getChildren());
        }
        return executionStep;
    }

    @Override
    public ExecutionToken getExecutionTokenByActivityId(String activityId) {
        return getExecutionTokenByActivityId(getRoot().getChildren(), activityId);
    }

    private ExecutionToken getExecutionTokenByActivityId(List<ExecutionNode> children,
            String activityId) {
        ExecutionToken result = null;
        for (ExecutionNode node : children) {
            if (node instanceof ExecutionToken) {
                // A token whose flow object id equals the argument ends the search. Otherwise its
                // subtree is searched too, so a match can sit beneath another token.
                if (((ExecutionToken) node).getFlowObjectId().equals(activityId)) {
                    result = (ExecutionToken) node;
                    break;
                }
            }
            result = getExecutionTokenByActivityId(node.getChildren(), activityId);
            if (result != null) {
                break;
            }
        }
        return result;

    }


}

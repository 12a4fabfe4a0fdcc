/*
 * Wraps one node of an execution tree JSON object: name and nodeId are read at construction, while
 * task ids and children are parsed on first request and cached. Each child that has a
 * "flowObjectId" key becomes a BPMExecutionToken and every other child a plain node. Walking
 * getChildren recursively therefore yields a mixed tree of nodes and tokens built as it is
 * visited.
 */
package com.melnelor.dcc.bpm.adapter;

import com.alibaba.fastjson.JSONArray;
import com.melnelor.bdf.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BPMExecutionNode implements ExecutionNode {
    protected JSONObject original;

    protected String name;
    protected String nodeId;
    protected List<String> taskIds;// 该节点所对应的任务对象ID集合
    protected List<ExecutionNode> children;

    public BPMExecutionNode(JSONObject jo) {
        original = jo;
        name = jo.optString("name");
        nodeId = jo.optString("nodeId");
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public List<String> getTaskIds() {
        if (taskIds == null) {
            // An empty or absent "createdTaskIDs" returns null without caching, so every call
            // checks again. Otherwise the value is a JSON array string parsed by fastjson, e.g.
            // ["1","2"] gives a list of "1" and "2".
            if (StringUtil.isEmpty(original.optString("createdTaskIDs"))) {
                return null;
            }
            taskIds = JSONArray.parseArray(original.optString("createdTaskIDs"), String.class);
        }
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<ExecutionNode> getChildren() {
        if (children == null) {
            // Parsed once; later calls return the same list unless setChildren replaces it.
            children = toNodes(original.optJSONArray("children"));
        }
        return children;
    }

    /**
     * A missing "children" array gives an empty, non-null list, which lets recursive walks stop at
     * leaves.
     */
    private List<ExecutionNode> toNodes(org.json.JSONArray nodes) {
        List<ExecutionNode> result = new ArrayList<ExecutionNode>();
        if (nodes == null) {
            return result;
        }

        for (int i = 0; i < nodes.length(); i++) {
            // Only the presence of the key decides the subclass, not its value.
            if (nodes.optJSONObject(i).has("flowObjectId")) {
                result.add(new BPMExecutionToken(nodes.optJSONObject(i)));
            } else {
                result.add(new BPMExecutionNode(nodes.optJSONObject(i)));
            }
        }
        return result;
    }

    public void setChildren(List<ExecutionNode> children) {
        this.children = children;
    }
}

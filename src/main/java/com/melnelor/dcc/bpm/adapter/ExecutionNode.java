/*
 * A node of an execution tree with its name, task ids and child nodes.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

public interface ExecutionNode {
    String getName();

    List<String> getTaskIds();

    List<ExecutionNode> getChildren();
}

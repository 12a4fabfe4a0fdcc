/*
 * Each getter reads one typed part of the reply (error data, instance, task, diagram, execution
 * tree, target, group or exposed items), and getOriginal gives the raw JSON.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

import org.json.JSONObject;

/**
 * One reply of the BPM server.
 */
public interface Response {
    BPMErrorData getErrorData();

    ProcessInstance getProcessInstance();

    Task getTask();

    List<ExposedItem> getExposedItemsList();

    BPMGroup getGroup();

    Diagram getDiagram();

    ExecutionTree getExecutionTree();

    Target getTarget();

    JSONObject getOriginal();
}

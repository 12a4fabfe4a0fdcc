/*
 * A running process instance: its application and snapshot ids, tasks, execution tree and diagram,
 * plus lookups that join them, such as a task's step, a step by id or the last user assigned at an
 * activity.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

public interface ProcessInstance {
    String getProcessAppID();

    String getSnapshotID();

    List<Task> getTasks();

    ExecutionTree getExecutionTree();

    Diagram getDiagram();

    ExecutionToken getExecutionToken(String currentTaskId);

    String getStepNameBytaskId(String currentTaskId);

    Step getStepById(String stepId);

    String getLastAssignedUser(String activityId);

    String getStepNameByActivityId(String activityId);

    ExecutionToken getExecutionTokenByActivityId(String activityId);

    Task getTask(String taskId);

    String getStepIdBytaskId(String taskId);
}

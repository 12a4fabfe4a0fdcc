/*
 * A task read from a reply: its ids, name, state and status, owner, assignee details and the
 * activity it belongs to.
 */
package com.melnelor.dcc.bpm.adapter;

public interface Task {
    String getState();

    String getProcessInstanceId();

    String getFlowObjectID();

    String getTaskId();

    String getName();

    String getStatus();

    String getOwner();

    String getAssignedTo();

    String getAssignedToDisplayName();

    String getAssignedToType();

    String getActivityId();
}

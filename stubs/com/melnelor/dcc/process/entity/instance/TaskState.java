// Stand-in for the platform process module's task state (outside this module).
package com.melnelor.dcc.process.entity.instance;

public class TaskState {
	private Integer taskId;

	public TaskState(Integer taskId) {
		this.taskId = taskId;
	}

	public Integer getTaskId() {
		return taskId;
	}
}

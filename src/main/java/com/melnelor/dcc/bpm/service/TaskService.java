package com.melnelor.dcc.bpm.service;

import java.util.List;
import java.util.Map;

public interface TaskService {

	/**
	 * Here taskId is an int, while the other services take String ids.
	 */
	List<Map<String, Object>> getTaskGroupUsers(int taskId);
}

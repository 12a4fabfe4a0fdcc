package com.melnelor.dcc.bpm.service;

import com.melnelor.dcc.bpm.adapter.Diagram;
import com.melnelor.dcc.bpm.adapter.ProcessInstance;
import com.melnelor.dcc.bpm.adapter.Response;
import com.melnelor.dcc.bpm.adapter.Task;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;

/**
 * Calls on running processes and tasks of the BPM server.
 */
public interface BPMRestService {

	/**
	 * Throws on a failed reply; it does not return null like the calls below.
	 */
	ProcessInstance queryInstanceInfo(String instanceId);

	/**
	 * @return the diagram of the process model, or null when there is none
	 */
	Diagram getDiagram(String bpdId, String snapshotId);

	/**
	 * @return the moved instance, or null when the move failed
	 */
	ProcessInstance moveToken(String instanceId, String tokenId, String targetStepId);

	/**
	 * @return "success", or the server's error text
	 */
	String assignTask(String taskId, String user);

	/**
	 * @param user the user name, already URL-encoded
	 * @return "success", or the server's error text
	 */
	String assignTask(String taskId, String user, String instanceId);

	/**
	 * @return the reply with the requested fields, or null when there is none
	 */
	Response getTaskData(String taskId, String fields);

	/**
	 * @return the finished task, or null when finishing failed
	 */
	Task finishTask(String taskId);

	/**
	 * Throws on a failed reply. With allParts false it asks for no parts.
	 */
	Task getTaskDetail(String taskId, boolean allParts);

	/**
	 * Records one call: url, method, user, response code and its time.
	 */
	void saveLog(RestApiUserCheck restApiUserCheck);
}

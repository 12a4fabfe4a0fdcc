/*
 * Builds each REST URL from the process, process model or task path plus query parameters, sends
 * it through call, and reads the part it needs from the BPMResponse. Ids and step names are
 * concatenated into the URL unencoded; only the user and the fields value are URL-encoded. Most
 * methods catch RuntimeException, log it and return null or the exception text, while
 * queryInstanceInfo and getTaskDetail let exceptions reach the caller. Both assignTask overloads
 * share the private assign, which turns the reply into "success" or the server's error text.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.security.EncoderUtil;
import com.melnelor.dcc.bpm.adapter.BPMErrorData;
import com.melnelor.dcc.bpm.adapter.BPMResponse;
import com.melnelor.dcc.bpm.adapter.Diagram;
import com.melnelor.dcc.bpm.adapter.ProcessInstance;
import com.melnelor.dcc.bpm.adapter.Response;
import com.melnelor.dcc.bpm.adapter.Task;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Each method is one REST call to the BPM server with the admin account; the reply is read
 * through BPMResponse.
 */
@Component("bpmRestService")
public class BPMRestServiceImpl implements BPMRestService {
	private static final String SUCCESS = "success";
	private static final String REST_ROOT = "/rest/bpm/wle/v1";
	private static final String PROCESS = REST_ROOT + "/process/";
	private static final String PROCESS_MODEL = REST_ROOT + "/processModel/";
	private static final String TASK = REST_ROOT + "/task/";

	/**
	 * The result of RestApiUserCheck is cast to BPMResponse, so a result of any other type throws
	 * ClassCastException, which the callers' RuntimeException handlers also catch.
	 */
	private BPMResponse call(String url, String method) {
		return (BPMResponse) new RestApiUserCheck(url, method).getResult();
	}

	@Override
	public ProcessInstance queryInstanceInfo(String instanceId) {
		// There is no try here, so an exception thrown while reading a failed reply reaches the
		// caller, unlike in getDiagram and moveToken.
		return call(PROCESS + instanceId + "?parts=all", "GET").getProcessInstance();
	}

	@Override
	public Diagram getDiagram(String bpdId, String snapshotId) {
		try {
			return call(PROCESS_MODEL + bpdId + "?snapshotId=" + snapshotId + "&parts=all", "GET").getDiagram();
		} catch (RuntimeException e) {
			Loggers.error(this, e);
			return null;
		}
	}

	@Override
	public ProcessInstance moveToken(String instanceId, String tokenId, String targetStepId) {
		try {
			// Any failure, including a failed reply whose instance cannot be read, is logged and
			// reported as null rather than thrown.
			return call(PROCESS + instanceId + "?action=moveToken&tokenId=" + tokenId + "&target=" + targetStepId
					+ "&resume=true&parts=all", "PUT").getProcessInstance();
		} catch (RuntimeException e) {
			Loggers.error(this, e);
			return null;
		}
	}

	@Override
	public String assignTask(String taskId, String user) {
		try {
			// The name is URL-encoded here, whereas the three-argument overload expects it already
			// encoded; passing an encoded name to this method would encode it a second time.
			return assign(taskId, EncoderUtil.urlEncode(user));
		} catch (UnsupportedEncodingException e) {
			Loggers.error(this, e);
			// The exception message is returned in place of "success", so callers that compare the
			// result with "success" see a failure.
			return e.getMessage();
		}
	}

	@Override
	public String assignTask(String taskId, String user, String instanceId) {
		String result = assign(taskId, user);
		// Only failures are logged; instanceId is used just as context in this log line and is
		// never sent to the server.
		if (!SUCCESS.equals(result)) {
			Loggers.error(this, "assign task " + taskId + " of instance " + instanceId + " failed: " + result);
		}
		return result;
	}

	private String assign(String taskId, String encodedUser) {
		try {
			BPMResponse response = call(TASK + taskId + "?action=assign&toUser=" + encodedUser + "&parts=all", "PUT");
			// On failure the message and the programmer details are joined with no separator, so
			// "no task" and " (400)" give "no task (400)".
			if (response.success()) {
				return SUCCESS;
			}
			BPMErrorData error = response.getErrorData();
			return error.getErrorMessage() + error.getProgrammersDetails();
		} catch (RuntimeException e) {
			Loggers.error(this, e);
			// A thrown exception's message stands in for the server's text, and it can be null
			// when the exception has none.
			return e.getMessage();
		}
	}

	@Override
	public Response getTaskData(String taskId, String fields) {
		try {
			BPMResponse response = call(TASK + taskId + "?action=getData&fields=" + EncoderUtil.urlEncode(fields), "GET");
			// A failed reply becomes null, so a caller of this method never receives a reply that
			// carries error data.
			return response.success() ? response : null;
		} catch (RuntimeException | UnsupportedEncodingException e) {
			Loggers.error(this, e);
			return null;
		}
	}

	@Override
	public Task finishTask(String taskId) {
		try {
			// A failed finish and a thrown exception both end as a logged error and a null result,
			// so the caller cannot tell the two apart.
			return call(TASK + taskId + "?action=finish&parts=all", "PUT").getTask();
		} catch (RuntimeException e) {
			Loggers.error(this, e);
			return null;
		}
	}

	@Override
	public Task getTaskDetail(String taskId, boolean allParts) {
		// allParts false sends parts=none; exceptions are not caught here and reach the caller.
		return call(TASK + taskId + "?parts=" + (allParts ? "all" : "none"), "GET").getTask();
	}

	@Override
	public void saveLog(RestApiUserCheck restApiUserCheck) {
		Date start = restApiUserCheck.getStart();
		// Elapsed milliseconds from the recorded start to now, or -1 when no start was recorded;
		// for example, a call that started 250 ms ago is logged as time=250ms.
		long time = start == null ? -1 : new Date().getTime() - start.getTime();
		Loggers.info(this, String.format("BPM REST %s %s user=%s code=%s time=%dms", restApiUserCheck.getMethod(),
				restApiUserCheck.getUrlString(), restApiUserCheck.getUserName(), restApiUserCheck.getResponseCode(), time));
	}
}

/*
 * Calls the lookup helpers of BpmTokenOperationService directly, with no Spring context or server.
 * The inputs are the canned reply for instance 104 from StandInReplies and small execution nodes
 * built from JSON literals.
 */
package com.melnelor.dcc.bpm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnelor.dcc.bpm.adapter.BPMExecutionNode;
import com.melnelor.dcc.bpm.adapter.StandInReplies;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BpmTokenOperationLookupTest {
	private final BpmTokenOperationService service = new BpmTokenOperationService();
	private final JSONObject reply = StandInReplies.instance("104");

	@Test
	public void findsCurrentStepAlongFirstChildren() {
		JSONArray path = new JSONArray();
		JSONObject root = reply.getJSONObject("data").getJSONObject("executionTree").getJSONObject("root");
		// Follows first children down to the token that is expected to have id 10, and adds each
		// step id it passes to path. A null root gives null.
		assertEquals("10", service.getCurrentStep(root, path).getString("tokenId"));
		assertEquals("[\"s3\"]", path.toString());
		assertNull(service.getCurrentStep(null, path));
	}

	@Test
	public void looksUpStepsAndTasks() {
		assertEquals("归档复核", service.getStepNameByStepId(reply, "s5b"));
		assertEquals("财务审核", service.getStepNameByStepId(reply, "s3"));
		// A step or task that is not found gives an empty string from these name and id lookups,
		// but null from getTaskByTaskId.
		assertEquals("", service.getStepNameByStepId(reply, "p1"));
		assertEquals("人事审核", service.getStepNameBytaskId(reply, "2003"));
		assertEquals("", service.getStepNameBytaskId(reply, "9999"));
		assertEquals("s3", service.getFlowObjectIDByTaskID(reply, "2001"));
		assertEquals("", service.getFlowObjectIDByTaskID(reply, "9999"));
		assertEquals("wangwu", service.getTaskByTaskId(reply, "2002").getString("owner"));
		assertNull(service.getTaskByTaskId(reply, "9999"));
	}

	private static BPMExecutionNode node(String json) {
		return new BPMExecutionNode(new JSONObject(json));
	}

	/**
	 * Children with different names count as a sign activity, including children one level down.
	 * Identical names, a single child, or a null node give false.
	 */
	@Test
	public void checksSignActivity() {
		assertTrue(service.checkSignActivity(node("{\"children\":[{\"name\":\"会签\"},{\"name\":\"审核\"}]}")));
		assertFalse(service.checkSignActivity(node("{\"children\":[{\"name\":\"会签\"},{\"name\":\"会签\"}]}")));
		assertFalse(service.checkSignActivity(node("{\"children\":[{\"name\":\"会签\"}]}")));
		assertTrue(service.checkSignActivity(
				node("{\"children\":[{\"name\":\"a\",\"children\":[{\"name\":\"会签\"},{\"name\":\"审核\"}]}]}")));
		assertFalse(service.checkSignActivity(null));
	}
}

/*
 * Tests how BPMResponse and the adapter types read server replies: a full process instance with
 * its tasks, tokens and diagram, failed and non-JSON replies, target activities with their
 * selectable users, the filter rules of a target activity, and the task types that count as
 * sub-processes. Each test builds its reply from a JSON string or from resource files and checks
 * the values read through the adapter getters.
 */
package com.melnelor.dcc.bpm.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnelor.vo.orup.UserVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BPMResponseTest {

	@Test
	public void readsProcessInstance() {
		// The reply for instance 104 is read from the test resources, with the main process
		// model's diagram attached under diagram.
		ProcessInstance instance = new BPMResponse(StandInReplies.instance("104").toString()).getProcessInstance();
		assertEquals(5, instance.getTasks().size());
		assertEquals("2064.exp-v2", instance.getSnapshotID());
		assertEquals("s4", instance.getExecutionToken("2003").getFlowObjectId());
		// Task 2002 has no execution token, so the lookup gives null instead of throwing.
		assertNull(instance.getExecutionToken("2002"));
		assertEquals("10", instance.getExecutionTokenByActivityId("s3").getTokenId());
		List<String> tokenSteps = new ArrayList<String>();
		for (ExecutionToken token : instance.getExecutionTree().getAllExecutionToken()) {
			tokenSteps.add(token.getFlowObjectId());
		}
		// The tree holds exactly two tokens, on steps s3 and s4, in that order.
		assertEquals(Arrays.asList("s3", "s4"), tokenSteps);
		// the last task of the step with an assignee wins
		assertEquals("财务组", instance.getLastAssignedUser("s4"));
		// A step with no assigned user gives an empty string, not null.
		assertEquals("", instance.getLastAssignedUser("s5"));
		assertEquals("人事审核", instance.getStepNameBytaskId("2002"));
		assertEquals("s3", instance.getStepIdBytaskId("2001"));
		assertEquals("并行审核", instance.getStepNameByActivityId("gw1"));
		assertEquals(2, instance.getStepById("s5").getDiagram().getSteps().size());
		// gw1 has two lines, leading to s3 and s4 in that order.
		assertEquals(Arrays.asList("s3", "s4"), Arrays.asList(instance.getStepById("gw1").getLines().get(0).getTo(),
				instance.getStepById("gw1").getLines().get(1).getTo()));
		// getStepById on the instance gives null for s5b.
		assertNull(instance.getStepById("s5b"));
		// an instance read without its tasks
		BPMProcessInstance bare = new BPMProcessInstance(new org.json.JSONObject("{\"piid\":\"101\"}"));
		assertNull(bare.getFirstTaskId());
		assertNull(bare.getTask("1001"));
		assertEquals("", bare.getLastAssignedUser("s1"));
	}

	@Test
	public void failedReplyThrowsAndCarriesItsError() {
		BPMResponse response = new BPMResponse(
				"{\"status\":\"error\",\"Data\":{\"errorMessage\":\"no task\",\"programmersDetails\":\" (400)\"}}");
		try {
			// getTask on a failed reply throws a RuntimeException whose message contains the
			// server's error message.
			response.getTask();
			fail("a failed reply gives no task");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("no task"));
		}
		assertEquals("no task", response.getErrorData().getErrorMessage());
		// A reply without a Data part still gives an error object, whose texts are empty.
		assertEquals("", new BPMResponse("{\"status\":\"200\"}").getErrorData().getErrorMessage());
		// The constructor accepts text that is not JSON; success() is then false, and the getters
		// throw with that text in the message.
		BPMResponse page = new BPMResponse("<html>502 Bad Gateway</html>");
		assertTrue(!page.success());
		try {
			page.getProcessInstance();
			fail("a reply that is no JSON gives no instance");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("502 Bad Gateway"));
		}
	}

	@Test
	public void readsTargetActivitiesAndTheirUsers() {
		// The usersSelectable and userLoginNameSelected items are JSON arrays encoded as strings,
		// and the activities list also holds a bare string, "skipped"; only the two object entries
		// become activities.
		String reply = "{\"status\":\"200\",\"data\":{\"resultMap\":{\"target\":{\"activitySelectType\":\"single\","
				+ "\"activities\":{\"items\":[{\"name\":\"财务审核\",\"activityId\":\"s3\",\"filterType\":\"1\","
				+ "\"usersSelectable\":{\"items\":\"[{\\\"loginName\\\":\\\"zhangsan\\\"},{\\\"loginName\\\":\\\"lisi\\\"}]\"},"
				+ "\"userLoginNameSelected\":{\"items\":\"[\\\"lisi\\\"]\"}},\"skipped\",{\"name\":\"人事审核\"}]},"
				+ "\"specialactivities1\":{}}}}}";
		BPMTarget target = (BPMTarget) new BPMResponse(reply).getTarget();
		assertEquals("single", target.getActivitySelectType());
		assertEquals(2, target.getActivities().size());
		assertTrue(target.getSpecialActivities1().isEmpty());
		BPMTargetActivity activity = (BPMTargetActivity) target.getActivityByName("财务审核");
		// Each activity keeps a reference to the very target it was read from.
		assertTrue(activity.getTarget() == target);
		List<String> logins = new ArrayList<String>();
		for (UserVO user : activity.getUsersSelectable()) {
			logins.add(user.getLoginName());
		}
		assertEquals(Arrays.asList("zhangsan", "lisi"), logins);
		assertEquals(Arrays.asList("lisi"), activity.getUserLoginNameSelected());
		assertTrue(((BPMTargetActivity) target.getActivityByName("人事审核")).getUserSelected().isEmpty());
		assertNull(target.getActivityByName("归档"));
		// specialActivities2 is absent from the reply and reads as an empty list, not null.
		assertTrue(target.getSpecialActivities2().isEmpty());
		// A target with no activities gives null from both name lookups.
		BPMTarget empty = new BPMTarget(new org.json.JSONObject("{\"activitySelectType\":\"single\"}"));
		assertNull(empty.getActivityByName("财务审核"));
		assertNull(empty.getGroupNameByName("财务审核"));
		assertTrue(empty.getSpecialActivities1().isEmpty());
	}

	@Test
	public void targetActivityFilterRules() {
		BPMTargetActivity byRole = new BPMTargetActivity(new org.json.JSONObject(
				"{\"sysRoleName\":\"财务\",\"filterOrgId\":5,\"filterOrgIds\":\"12,34\",\"sqlFilter\":\"org_id in (1)\"}"));
		assertEquals("2", byRole.getFilterType());
		assertEquals(Arrays.asList(5, 12, 34), byRole.getFilterOrganIds());
		assertTrue(byRole.isSqlFilterEffect());
		BPMTargetActivity explicit = new BPMTargetActivity(new org.json.JSONObject(
				"{\"sysRoleName\":\"财务\",\"filterType\":\"3\",\"sqlFilter\":\"1=1; Drop table t\"}"));
		assertEquals("3", explicit.getFilterType());
		assertTrue(explicit.getFilterOrganIds().isEmpty());
		assertTrue(!explicit.isSqlFilterEffect());
		// An activity with no sqlFilter has no SQL filter in effect.
		assertTrue(!new BPMTargetActivity(new org.json.JSONObject("{}")).isSqlFilterEffect());
	}

	@Test
	public void subProcessItemTypes() {
		BPMProcessItem item = new BPMProcessItem();
		assertTrue(!item.isSubProcess());
		// These three task types count as sub-processes; the match is case-sensitive, as the
		// lowercase subprocess below shows.
		for (String type : new String[] {"SubProcess", "CalledProcess", "Event_SubProcess"}) {
			item.setBpmn2TaskType(type);
			assertTrue(type, item.isSubProcess());
		}
		item.setBpmn2TaskType("subprocess");
		assertTrue(!item.isSubProcess());
	}
}

/*
 * Runs the module's BPM services inside a two-level Spring context (the application context, with
 * the bpm servlet context as its child) against BpmServerStandIn, an HTTP server on this machine.
 * The server is started once for the class on the port from global properties and reset to its
 * data files before each test. Tests call the service beans directly, or the servlet through
 * MockMvc, and then read the server's in-memory instance state through the tasks, lastTask and
 * task helpers to see what changed. After a reset the server numbers new tasks from 3000 and
 * appends each one to the end of an instance's task list, so the first move in a test creates task
 * 3000 and lastTask finds it. Tests that change JVM-wide or context-wide state (a system property,
 * the cache manager's caches, a logger handler) restore it in a finally block so later tests see
 * the defaults.
 */
package com.melnelor.dcc.bpm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bpmserver.BpmServerStandIn;

import com.melnelor.bdf.base.cache.ICache;
import com.melnelor.bdf.base.cache.MemoryCache;
import com.melnelor.bdf.base.cache.MemoryCacheManager;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.dcc.bpm.adapter.BPMDataProperty;
import com.melnelor.dcc.bpm.adapter.BPMSnapshot;
import com.melnelor.dcc.bpm.adapter.DataType;
import com.melnelor.dcc.bpm.adapter.Snapshot;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;
import com.melnelor.dcc.process.entity.instance.TaskState;
import com.melnelor.dcc.process.service.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The module's jobs through its own Spring configuration, against the BPM server stand-in.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({@ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:bpm-servlet.xml")})
public class BpmJobsTest {
	// Static because JUnit 4 requires @BeforeClass and @AfterClass methods to be static; one
	// server instance serves every test in the class.
	private static BpmServerStandIn server;

	@Resource
	private WebApplicationContext context;
	@Resource
	private BpmTokenOperationService bpmTokenOperation;
	@Resource
	private ProcessModelServiceImpl processModelService;
	@Resource
	private TaskService taskService;
	@Resource
	private ProcessService processService;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new BpmServerStandIn();
		// Integer.parseInt throws NumberFormatException when the property is missing or not a
		// number, which fails the whole class before any test runs.
		server.start(Integer.parseInt(GlobalProperties.getProperty("ibm.bpm.port")));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	// Undoes moved tokens, assignments and script variables from earlier tests, and sets the task
	// counter back to 3000, which the expected newTaskId values depend on.
	@Before
	public void resetServer() {
		server.reset();
	}

	// getInstance builds a fresh JSON copy on each call, so the result shows the state at that
	// moment, and changing it does not change the server.
	private static JSONArray tasks(String piid) {
		return server.getInstance(piid).getJSONArray("tasks");
	}

	// Fetches the list twice, which makes two copies. An empty list asks for index -1 and ends in
	// a JSONException.
	private static JSONObject lastTask(String piid) {
		return tasks(piid).getJSONObject(tasks(piid).length() - 1);
	}

	// Linear search by tkiid. It returns null when no task has that id, so a following getString
	// fails the test with a NullPointerException.
	private static JSONObject task(String piid, String taskId) {
		JSONArray tasks = tasks(piid);
		for (int i = 0; i < tasks.length(); i++) {
			if (tasks.getJSONObject(i).getString("tkiid").equals(taskId)) {
				return tasks.getJSONObject(i);
			}
		}
		return null;
	}

	// Requires HTTP 200 before parsing the body; any other status fails on andExpect and the body
	// is not read. Returns only the reply's "data" member.
	private static JSONObject data(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
		String reply = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return new JSONObject(reply).getJSONObject("data");
	}

	// Covers the three lookup endpoints: process apps, the snapshots of one app, and the assets of
	// one snapshot. Index 1 in each list is compared, so a change in the order the servlet lists
	// them in breaks these checks.
	@Test
	public void httpLookups() throws Exception {
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
		assertEquals("TK", data(mvc, get("/bpm/ibm/rest/processApps")).getJSONArray("processAppsList")
				.getJSONObject(1).getString("shortName"));
		assertEquals("2064.tk-v2", data(mvc, get("/bpm/ibm/rest/snapshots").param("processAppId", "2066.toolkit"))
				.getJSONArray("snapshots").getJSONObject(1).getString("ID"));
		JSONObject assets = data(mvc, get("/bpm/ibm/rest/snapshotAssets").param("snapshotId", "2064.exp-v2"));
		assertEquals("2066.expense", assets.getString("projectId"));
		assertEquals(2, assets.getJSONArray("VariableType").length());
		// A snapshots request without processAppId must be answered with 400 by the servlet
		// itself.
		mvc.perform(get("/bpm/ibm/rest/snapshots")).andExpect(status().isBadRequest());
	}

	@Test
	public void taskGroupUsersFromTheBpmDatabase() {
		List<String> users = new ArrayList<String>();
		for (Map<String, Object> user : taskService.getTaskGroupUsers(2003)) {
			users.add((String) user.get("USER_NAME"));
		}
		// Sorted first, so the test does not depend on the row order the service returns.
		Collections.sort(users);
		assertEquals(Arrays.asList("lisi", "zhangsan"), users);
		// A group with no members must give an empty list; a null result would throw on isEmpty.
		assertTrue(taskService.getTaskGroupUsers(2004).isEmpty());
	}

	// The move's new task is the last task in the list. It is expected on the predecessor step s1,
	// assigned to the user who held that step before rather than to the calling user, while the
	// returned task 1002 becomes finished.
	@Test
	public void returnBackToPredecessorAssignsLastAssignee() {
		Map<String, Object> result = bpmTokenOperation.returnBack("101", "1002", 1, "lisi");
		assertEquals("success", result.get("result"));
		assertEquals("填写申请", result.get("tagerActivityName"));
		JSONObject created = lastTask("101");
		assertEquals("s1", created.getString("flowObjectID"));
		assertEquals("zhangsan", created.getString("assignedTo"));
		assertEquals("STATE_FINISHED", task("101", "1002").getString("state"));
	}

	@Test
	public void returnBackRefusals() {
		assertEquals("该任务没有前置任务可以回退！", bpmTokenOperation.returnBack("103", "1031", 1, "lisi").get("result"));
		// a suspended instance refuses the move
		assertEquals("移动任务失败！", bpmTokenOperation.returnBack("106", "1062", 1, "lisi").get("result"));
		// The task count stays at two, which shows that the refused move added no task.
		assertEquals(2, tasks("106").length());
	}

	@Test
	public void getBackAssignsTheLoggedInUser() {
		// The result names the next task that was taken back (1002) and the step it came from
		// (s2). The new task on s1 goes to the calling user, unlike returnBack.
		Map<String, Object> result = bpmTokenOperation.getBack("101", "1001", 1, "lisi", "");
		assertEquals("success", result.get("result"));
		assertEquals("1002", result.get("takeTaskId"));
		assertEquals("s2", result.get("fromActivityId"));
		assertEquals("s1", lastTask("101").getString("flowObjectID"));
		assertEquals("lisi", lastTask("101").getString("assignedTo"));
	}

	@Test
	public void getBackRefusedWhenTheNextTaskIsClaimed() {
		assertEquals("任务已被领取或完成，不可取回！",
				bpmTokenOperation.getBack("102", "1021", 1, "lisi", "").get("result"));
		// The refusal creates no task: the list still holds the original two.
		assertEquals(2, tasks("102").length());
	}

	@Test
	public void getBackToTheAppointedActivityOnly() {
		// System properties are JVM-wide, so the flag is cleared in finally. Without that, every
		// later getBack would run in appointed mode.
		System.setProperty("process.getBack.appointed", "true");
		try {
			assertEquals("success", bpmTokenOperation.getBack("101", "1001", 1, "lisi", "").get("result"));
			// 107's task data appoints 财务审核, but its current activity is 部门审批
			assertEquals("任务已被领取或完成，不可取回！",
					bpmTokenOperation.getBack("107", "1071", 1, "lisi", "").get("result"));
			assertEquals(2, tasks("107").length());
		} finally {
			System.clearProperty("process.getBack.appointed");
		}
	}

	@Test
	public void routeStepAssignsTheTargetsLastUser() {
		Map<String, Object> result = bpmTokenOperation.routeStep("101", "s1", "1002");
		// 3000 is the first id the server hands out after the reset, and this call is the test's
		// first move.
		assertEquals("3000", result.get("newTaskId"));
		assertEquals("填写申请", result.get("tagerActivityName"));
		assertEquals("zhangsan", result.get("targetUser"));
		assertEquals("zhangsan", task("101", "3000").getString("assignedTo"));
		// a suspended instance refuses the move
		assertEquals("移动任务失败！", bpmTokenOperation.routeStep("106", "s1", "1062").get("result"));
	}

	@Test
	public void routeStepToTargetStepAssignsTheChosenUser() throws Exception {
		Map<String, Object> result = bpmTokenOperation.routeStepToTargetStep("104", "s2", "2001", "王五");
		assertEquals("success", result.get("result"));
		assertEquals("部门审批", result.get("tagerActivityName"));
		assertEquals("3000", result.get("newTaskId"));
		assertEquals("王五", task("104", "3000").getString("assignedTo"));
		// Task 1001 of instance 101 is finished, so no token carries it. The service must throw a
		// RuntimeException whose message contains the task id in the brackets shown.
		try {
			bpmTokenOperation.routeStepToTargetStep("101", "s1", "1001", "王五");
			fail("a finished task has no token");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("【1001】"));
		}
		// Here the refusal comes back as a result message rather than an exception, and the
		// two-task count shows that nothing was created.
		assertEquals("移动任务失败！", bpmTokenOperation.routeStepToTargetStep("106", "s1", "1062", "王五").get("result"));
		assertEquals(2, tasks("106").length());
	}

	// Keeps only index 1 of each array the service returns, which the assertions compare as step
	// ids in the order the service lists them.
	private List<String> routeStepIds(boolean onlyDeal, List<TaskState> unfinished, String taskId) {
		List<String> ids = new ArrayList<String>();
		for (String[] step : bpmTokenOperation.getAllRouteStep("104", onlyDeal, unfinished, taskId)) {
			ids.add(step[1]);
		}
		return ids;
	}

	@Test
	public void allRouteSteps() {
		// With onlyDeal false and no unfinished states, every step comes back, in this exact
		// order.
		assertEquals(Arrays.asList("s1", "s2", "s4", "s5a", "s5b", "p1", "n1"), routeStepIds(false, null, ""));
		// the parallel branch s4 is forbidden from s3's task
		assertEquals(Arrays.asList("s1", "s2"), routeStepIds(true, new ArrayList<TaskState>(), "2001"));
		// With onlyDeal true the list narrows: from task 2001 only s1 and s2 remain, and with one
		// unfinished task state and no task id, s1 and s4 remain.
		assertEquals(Arrays.asList("s1", "s4"), routeStepIds(true, Arrays.asList(new TaskState(1042)), ""));
	}

	// The order matters: the first call finishes 2003 but must leave the calling task 2001 ready,
	// and the second call, made from 2003, then finishes 2001.
	@Test
	public void finishOtherTasks() {
		assertTrue(bpmTokenOperation.finishOtherTasks("104", "2001"));
		assertEquals("STATE_FINISHED", task("104", "2003").getString("state"));
		assertEquals("STATE_READY", task("104", "2001").getString("state"));
		assertTrue(bpmTokenOperation.finishOtherTasks("104", "2003"));
		assertEquals("STATE_FINISHED", task("104", "2001").getString("state"));
		// 2004's group has no members
		assertFalse(bpmTokenOperation.finishOtherTasks("105", "2005"));
		// The refused call must also leave the other task untouched.
		assertEquals("STATE_READY", task("105", "2004").getString("state"));
	}

	@Test
	public void taskSelfSubmitMovesTheTokenOntoItsStep() {
		// Only a task id is passed, so the service has to find the instance itself. The new task
		// lands on 1002's own step s2, and 1002 is finished.
		assertTrue(bpmTokenOperation.taskSelfSubmit("1002"));
		assertEquals("s2", lastTask("101").getString("flowObjectID"));
		assertEquals("STATE_FINISHED", task("101", "1002").getString("state"));
	}

	@Test
	public void executeJavaScript() {
		// The server splits form parameters on '&' and URL-decodes them, so the '&' inside the
		// note survives only if the service encodes the script; otherwise the note would be cut
		// short.
		assertEquals("success", bpmTokenOperation.executeJavaScript("101", "tw.local.approved = true; tw.local.note = \"同意 & 通过\";"));
		JSONObject variables = server.getInstance("101").getJSONObject("variables");
		assertEquals(true, variables.get("approved"));
		assertEquals("同意 & 通过", variables.get("note"));
		// The server fails the statement with errorMessage "script failed: approve(" and
		// programmersDetails " (500)". The expected text is these two joined in that order.
		assertEquals("script failed: approve( (500)", bpmTokenOperation.executeJavaScript("101", "approve("));
	}

	@Test
	public void snapshotsAndDataTypes() throws Exception {
		Snapshot snapshot = processModelService.getSnapshot("2064.exp-v1");
		assertEquals("v1", snapshot.getName());
		assertEquals("Expense", snapshot.getDataTypeList().get(0).getName());
		// The Address type belongs to the toolkit snapshot 2064.tk-v1, not the expense snapshot it
		// was looked up from. A type name the snapshot lacks gives null rather than an exception.
		DataType address = processModelService.getCompleteDataType("2064.exp-v2", "Address");
		assertEquals("2064.tk-v1", address.getSnapshotid());
		assertNull(processModelService.getCompleteDataType("2064.exp-v2", "Unknown"));
		assertEquals("2.0", processModelService.getLoadedSnapshot("2064.tk-v2").getName());
		// The server resolves a branch id to the last snapshot it lists on that branch, here
		// 2064.tk-v2.
		assertEquals("2064.tk-v2", processModelService.getSnapshotDetailByBranchId("2063.tk-main")
				.getJSONObject("data").getString("snapshotId"));
		// a cache that does not load on a miss: the first call caches 2064.tk-v1, the second finds it there
		MemoryCacheManager manager = (MemoryCacheManager) context.getBean("cacheManager");
		manager.setCaches(Collections.<String, ICache>singletonMap("ProcessSnapshot", new MemoryCache()));
		try {
			assertEquals("2064.tk-v1", processModelService.getCompleteDataType("2064.exp-v2", "Address").getSnapshotid());
			assertEquals("2064.tk-v1", processModelService.getCompleteDataType("2064.exp-v2", "Address").getSnapshotid());
		} finally {
			// Puts back the context's loading cache bean, so tests that run later see the normal
			// snapshot cache and not the empty one swapped in above.
			manager.setCaches(Collections.singletonMap("ProcessSnapshot", (ICache) context.getBean("processSnapshotCache")));
		}
	}

	// The sub-processes must get lower ids than the main document, with no other row saved in
	// between. For example notify 10 and pay 11 force main to be 12, which notify + 2 checks. This
	// relies on ids being handed out in increasing order.
	@Test
	public void importProcessDocumentSavesSubProcessesFirstAndOnce() {
		Integer main = processModelService.importProcessDocument("25.main", "2064.exp-v2").getId();
		Integer pay = processService.getProcessDocument("25.pay", "2064.exp-v2").getId();
		Integer notify = processService.getProcessDocument("25.notify", "2064.exp-v2").getId();
		assertTrue(notify < pay && pay < main);
		assertEquals(notify + 2, main.intValue());
		// A second import of the same document returns the existing id instead of saving a copy.
		assertEquals(main, processModelService.importProcessDocument("25.main", "2064.exp-v2").getId());
	}

	// The loader is built here rather than taken from Spring, so autowireBean fills in its
	// dependencies. The cache and loader are then linked both ways: the loader writes into this
	// cache, and the cache asks the loader for entries.
	private SnapshotCacheLoader newLoader(MemoryCache cache) {
		SnapshotCacheLoader loader = new SnapshotCacheLoader();
		context.getAutowireCapableBeanFactory().autowireBean(loader);
		loader.setCache(cache);
		cache.setLoader(loader);
		return loader;
	}

	@Test
	public void snapshotCacheLoadsActiveSnapshotsWithDependencies() {
		MemoryCache cache = new MemoryCache();
		newLoader(cache);
		// Called by hand because Spring does not manage this cache. The cache is expected to load
		// the active snapshots together with the toolkit snapshots they depend on, while leaving
		// out the inactive 2064.exp-v1.
		cache.afterSingletonsInstantiated();
		for (String id : new String[] {"2064.exp-v2", "2064.tk-v2", "2064.tk-v1"}) {
			assertTrue(id, cache.containsKey(id));
		}
		assertFalse(cache.containsKey("2064.exp-v1"));
		BPMSnapshot expense = (BPMSnapshot) cache.get("2064.exp-v2");
		// Index 1 of the expense type's properties is expected to be Address, whose type must
		// already point into the dependency snapshot 2064.tk-v1.
		BPMDataProperty address = (BPMDataProperty) ((com.melnelor.dcc.bpm.adapter.BPMDataType) expense
				.getDataType("12.expense")).getPropertyList().get(1);
		assertEquals("2064.tk-v1", address.getType().getSnapshotid());
		assertTrue(expense.isLoaded());
	}

	@Test
	public void snapshotCacheLoadsNewAndModified() {
		MemoryCache cache = new MemoryCache();
		newLoader(cache);
		// A miss loads just the requested snapshot on demand; its sibling 2064.exp-v2 is still
		// absent afterwards.
		assertEquals("v1", ((Snapshot) cache.get("2064.exp-v1")).getName());
		assertFalse(cache.containsKey("2064.exp-v2"));
		Map<Object, Object> cached = new HashMap<Object, Object>();
		BPMSnapshot marker = new BPMSnapshot();
		cached.put("2064.exp-v2", marker);
		cache.putAll(cached);
		cache.refresh();
		assertTrue(cache.containsKey("2064.tk-v2"));
		// Identity check: refresh must keep an entry that is already cached and not reload it,
		// while still loading the snapshot 2064.tk-v2 it did not have.
		assertTrue(cache.get("2064.exp-v2") == marker);
		assertFalse(cache.containsKey("2064.tk-v1"));
	}

	@Test
	public void restCallsResumeTheSessionAndAreLogged() {
		final List<String> records = new ArrayList<String>();
		// The logger is looked up by the class name of BPMRestServiceImpl. The handler is removed
		// in finally because loggers are JVM-wide.
		Logger logger = Logger.getLogger(BPMRestServiceImpl.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			int resumed = server.getResumedSessions();
			processModelService.getProcessApps();
			processModelService.getProcessApps();
			// The server counts a request as resumed when it carries a session cookie the server
			// issued, so each of the two calls has to send one back.
			assertEquals(resumed + 2, server.getResumedSessions());
			// One log record is expected per REST call, and its text has to match the pattern
			// below, with the port and the time left as digits.
			assertEquals(2, records.size());
			assertTrue(records.get(0), records.get(0).matches(
					"BPM REST GET http://127.0.0.1:\\d+/rest/bpm/wle/v1/processApps user=bpmadmin code=200 time=\\d+ms"));
			// a parameter body goes out with a PUT too
			assertTrue(new RestApiUserCheck("/rest/bpm/wle/v1/task/1002?action=assign&toUser=lisi", "PUT", "parts=all")
					.getResponseContent().contains("\"status\":\"200\""));
			// The PUT assign took effect on the server, which sets assignedTo to the target user
			// and marks the task claimed.
			assertEquals("lisi", task("101", "1002").getString("assignedTo"));
		} finally {
			logger.removeHandler(handler);
		}
	}

	@Test
	public void wrongCredentialsGiveNoResult() {
		ProcessModelServiceImpl service = new ProcessModelServiceImpl();
		// This service is created with new, outside Spring, and the test sets pwd directly, which
		// works because the test is in the same package. The server answers wrong Basic
		// credentials with 401, and the service must turn that into null.
		service.pwd = "wrong";
		assertNull(service.getProcessApplicationsDetail());
	}
}

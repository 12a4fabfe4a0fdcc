// Stand-in for the BPM server (outside this module, not rebuilt): a small HTTP/1.1 server on this
// machine serving the REST paths that this module calls, from repository.json and instances.json
// beside this file. It checks Basic credentials against the admin account in global.properties,
// keeps a JSESSIONID session, and keeps state in memory: a moved token moves and a new task for the
// target step is added at the end of the task list; assign and finish change the task; a script
// run sets instance variables ("tw.local.name = value;" statements).
package bpmserver;

import com.melnelor.bdf.util.properties.GlobalProperties;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BpmServerStandIn {
	private static final String ROOT = "/rest/bpm/wle/v1";
	private static final Pattern ASSIGNMENT = Pattern.compile("\\s*tw\\.local\\.(\\w+)\\s*=\\s*(.+?)\\s*");

	private ServerSocket socket;
	private JSONObject repository;
	private JSONObject instances;
	private int nextTaskId;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger resumedSessions = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(GlobalProperties.getProperty("ibm.bpm.port", "9080"));
		new BpmServerStandIn().start(port);
		System.out.println("BPM server stand-in listening on 127.0.0.1:" + port + ROOT);
	}

	public void start(int port) throws IOException {
		reset();
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					serve(client);
				} catch (IOException e) {
					// stopped, or the client went away
				}
			}
		}, "bpm-server-stand-in").start();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** Back to the data files' state. */
	public synchronized void reset() {
		repository = read("repository.json");
		instances = read("instances.json");
		nextTaskId = 3000;
	}

	/** How many requests came back with a session this server had set. */
	public int getResumedSessions() {
		return resumedSessions.get();
	}

	/** The current state of an instance, as a GET of it answers. */
	public synchronized JSONObject getInstance(String piid) {
		return instanceView(piid);
	}

	private static JSONObject read(String name) {
		try (InputStream in = BpmServerStandIn.class.getResourceAsStream(name)) {
			return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** One HTTP/1.1 exchange on the connection, which is then closed. */
	private synchronized void serve(Socket client) throws IOException {
		InputStream in = new BufferedInputStream(client.getInputStream());
		String[] request = line(in).split(" ");
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String header; !(header = line(in)).isEmpty();) {
			int colon = header.indexOf(':');
			headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
		}
		byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
		for (int read = 0, n; read < body.length && (n = in.read(body, read, body.length - read)) > 0;) {
			read += n;
		}
		int code = 200;
		String cookie = null;
		JSONObject reply;
		try {
			if (!authorized(headers.get("Authorization"))) {
				throw new Failure(401, "bad credentials");
			}
			cookie = keepSession(headers.get("Cookie"));
			reply = route(request[0], URI.create(request[1]), new String(body, StandardCharsets.UTF_8));
		} catch (Failure e) {
			code = e.code;
			reply = new JSONObject().put("status", "error").put("Data",
					new JSONObject().put("errorMessage", e.getMessage()).put("programmersDetails", " (" + code + ")"));
		} catch (JSONException | IllegalArgumentException e) {
			code = 500;
			reply = new JSONObject().put("status", "error").put("Data",
					new JSONObject().put("errorMessage", "bad request").put("programmersDetails", e.getMessage()));
		}
		byte[] content = reply.toString().getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
		head.append("Content-Type: application/json;charset=UTF-8\r\n");
		if (cookie != null) {
			head.append("Set-Cookie: JSESSIONID=").append(cookie).append("; Path=/; HttpOnly\r\n");
		}
		head.append("Content-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
		OutputStream out = client.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
		out.flush();
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6)), Charset.forName("GBK"));
		return credentials.equals(GlobalProperties.getProperty("ibm.bpm.manager.name") + ":"
				+ GlobalProperties.getProperty("ibm.bpm.manager.password"));
	}

	/** The new session to set, or null when the request came back with one of ours. */
	private String keepSession(String cookie) {
		Matcher matcher = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		if (matcher.find() && sessions.contains(matcher.group(1))) {
			resumedSessions.incrementAndGet();
			return null;
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		return session;
	}

	private JSONObject route(String method, URI uri, String body) throws IOException {
		if (!uri.getPath().startsWith(ROOT + "/")) {
			throw new Failure(404, "no such resource: " + uri.getPath());
		}
		Map<String, String> params = params(uri.getRawQuery());
		if ("POST".equals(method)) {
			params.putAll(params(body));
		}
		String[] path = uri.getPath().substring(ROOT.length()).split("/");
		String resource = path.length > 1 ? path[1] : "";
		String id = path.length > 2 ? path[2] : "";
		switch (resource) {
		case "processApps":
			return ok(new JSONObject().put("processAppsList", repository.getJSONArray("processAppsList")));
		case "snapshots":
			JSONObject app = find(repository.getJSONArray("processAppsList"), "ID", required(params, "processAppId"));
			return ok(new JSONObject().put("processAppId", app.get("ID")).put("snapshots", app.get("installedSnapshots")));
		case "assets":
			return ok(assets(params));
		case "businessobject":
			return ok(snapshotData(required(params, "snapshotId"), "businessObjects", id));
		case "processModel":
			return ok(snapshotData(required(params, "snapshotId"), "processModels", id));
		case "process":
			return process(method, id, params);
		case "task":
			return task(id, params);
		default:
			throw new Failure(404, "no such resource: " + resource);
		}
	}

	private static Map<String, String> params(String text) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String required(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null || value.isEmpty()) {
			throw new Failure(400, "missing parameter " + name);
		}
		return value;
	}

	private static JSONObject ok(JSONObject data) {
		return new JSONObject().put("status", "200").put("data", data);
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.getJSONObject(i).optString(key))) {
				return array.getJSONObject(i);
			}
		}
		throw new Failure(400, "not found: " + key + " " + value);
	}

	private JSONObject snapshotData(String snapshotId, String kind, String id) {
		JSONObject snapshot = repository.getJSONObject("snapshots").optJSONObject(snapshotId);
		JSONObject data = snapshot == null ? null : snapshot.getJSONObject(kind).optJSONObject(id);
		if (data == null) {
			throw new Failure(400, "not found: " + id + " in snapshot " + snapshotId);
		}
		return data;
	}

	/** The snapshot by id, or the newest snapshot of a branch, with its business data types. */
	private JSONObject assets(Map<String, String> params) {
		String snapshotId = params.get("snapshotId");
		String branchId = params.get("branchId");
		JSONArray apps = repository.getJSONArray("processAppsList");
		JSONObject found = null;
		String appId = null;
		for (int i = 0; i < apps.length(); i++) {
			JSONArray snapshots = apps.getJSONObject(i).getJSONArray("installedSnapshots");
			for (int j = 0; j < snapshots.length(); j++) {
				JSONObject snapshot = snapshots.getJSONObject(j);
				if (snapshot.getString("ID").equals(snapshotId) || snapshot.getString("branchID").equals(branchId)) {
					found = snapshot;
					appId = apps.getJSONObject(i).getString("ID");
				}
			}
		}
		if (found == null) {
			throw new Failure(400, "no snapshot " + (snapshotId != null ? snapshotId : "on branch " + branchId));
		}
		JSONArray types = new JSONArray();
		JSONObject objects = repository.getJSONObject("snapshots").getJSONObject(found.getString("ID"))
				.getJSONObject("businessObjects");
		for (String poId : objects.keySet()) {
			types.put(new JSONObject().put("poId", poId).put("name", objects.getJSONObject(poId).getString("name")));
		}
		return new JSONObject().put("snapshotId", found.get("ID")).put("snapshotName", found.get("name"))
				.put("branchId", found.get("branchID")).put("projectId", appId).put("VariableType", types);
	}

	private JSONObject instance(String piid) {
		JSONObject instance = instances.optJSONObject(piid);
		if (instance == null) {
			throw new Failure(400, "no process instance " + piid);
		}
		return instance;
	}

	private JSONObject instanceView(String piid) {
		JSONObject view = new JSONObject(instance(piid).toString());
		JSONObject model = snapshotData(view.getString("snapshotID"), "processModels", view.getString("processTemplateID"));
		return view.put("diagram", model.getJSONObject("Diagram"));
	}

	private JSONObject process(String method, String piid, Map<String, String> params) {
		if ("POST".equals(method) && "js".equals(params.get("action"))) {
			return runScript(piid, required(params, "script"));
		}
		if ("PUT".equals(method) && "moveToken".equals(params.get("action"))) {
			moveToken(piid, required(params, "tokenId"), required(params, "target"));
		} else if (!"GET".equals(method)) {
			throw new Failure(400, "unknown action " + params.get("action"));
		}
		return ok(instanceView(piid));
	}

	private JSONObject runScript(String piid, String script) {
		JSONObject instance = instance(piid);
		JSONObject variables = instance.optJSONObject("variables");
		if (variables == null) {
			variables = new JSONObject();
		}
		// This stub splits the script on every semicolon and accepts only tw.local assignments
		// whose right side parses as a single JSON value; anything else fails with 500. The BPM
		// server runs the script as JavaScript, so calls, expressions or a semicolon inside a
		// string literal work there but fail here.
		for (String statement : script.split(";")) {
			if (statement.trim().isEmpty()) {
				continue;
			}
			Matcher matcher = ASSIGNMENT.matcher(statement);
			Object value;
			try {
				value = matcher.matches() ? new JSONArray("[" + matcher.group(2) + "]").get(0) : null;
			} catch (JSONException e) {
				value = null;
			}
			if (value == null) {
				throw new Failure(500, "script failed: " + statement.trim());
			}
			variables.put(matcher.group(1), value);
		}
		instance.put("variables", variables);
		return ok(new JSONObject().put("variables", variables));
	}

	private void moveToken(String piid, String tokenId, String target) {
		JSONObject instance = instance(piid);
		if (!"Active".equals(instance.optString("executionState"))) {
			throw new Failure(400, "process instance " + piid + " is " + instance.optString("executionState"));
		}
		JSONObject token = findToken(instance.getJSONObject("executionTree").getJSONObject("root"), tokenId);
		JSONObject step = findStep(instanceView(piid).getJSONObject("diagram"), target);
		if (token == null || step == null) {
			throw new Failure(400, "cannot move token " + tokenId + " to " + target);
		}
		JSONArray tasks = instance.getJSONArray("tasks");
		JSONArray created = token.optJSONArray("createdTaskIDs");
		for (int i = 0; created != null && i < created.length(); i++) {
			JSONObject old = find(tasks, "tkiid", created.getString(i));
			if (!"STATE_FINISHED".equals(old.optString("state"))) {
				old.put("state", "STATE_FINISHED").put("status", "Closed").put("completionTime", Instant.now().toString());
			}
		}
		String taskId = String.valueOf(nextTaskId++);
		String lane = step.optString("lane", "All Users");
		tasks.put(new JSONObject().put("tkiid", taskId).put("piid", piid).put("name", step.getString("name"))
				.put("flowObjectID", target).put("state", "STATE_READY").put("status", "Received").put("owner", "")
				.put("assignedTo", lane).put("assignedToType", "group").put("assignedToDisplayName", lane)
				.put("startTime", Instant.now().toString()));
		token.put("flowObjectId", target).put("name", step.getString("name")).put("createdTaskIDs", new JSONArray().put(taskId));
	}

	private static JSONObject findToken(JSONObject node, String tokenId) {
		if (tokenId.equals(node.optString("tokenId"))) {
			return node;
		}
		JSONArray children = node.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			JSONObject token = findToken(children.getJSONObject(i), tokenId);
			if (token != null) {
				return token;
			}
		}
		return null;
	}

	private static JSONObject findStep(JSONObject diagram, String stepId) {
		JSONArray steps = diagram.getJSONArray("step");
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			if (stepId.equals(step.optString("ID"))) {
				return step;
			}
			JSONObject inner = step.has("diagram") ? findStep(step.getJSONObject("diagram"), stepId) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private JSONObject task(String taskId, Map<String, String> params) {
		JSONObject task = null;
		for (String piid : instances.keySet()) {
			JSONArray tasks = instances.getJSONObject(piid).getJSONArray("tasks");
			for (int i = 0; i < tasks.length(); i++) {
				if (taskId.equals(tasks.getJSONObject(i).optString("tkiid"))) {
					task = tasks.getJSONObject(i);
				}
			}
		}
		if (task == null) {
			throw new Failure(400, "no task " + taskId);
		}
		String action = params.get("action") == null ? "" : params.get("action");
		switch (action) {
		case "getData":
			JSONObject resultMap = new JSONObject();
			JSONObject variables = task.optJSONObject("variables");
			for (String field : required(params, "fields").split(",")) {
				resultMap.putOpt(field, variables == null ? null : variables.opt(field));
			}
			return ok(new JSONObject().put("resultMap", resultMap));
		case "assign":
			String user = required(params, "toUser");
			task.put("owner", user).put("assignedTo", user).put("assignedToType", "user")
					.put("assignedToDisplayName", user).put("state", "STATE_CLAIMED");
			break;
		case "finish":
			if ("STATE_FINISHED".equals(task.optString("state"))) {
				throw new Failure(400, "task " + taskId + " is already finished");
			}
			task.put("state", "STATE_FINISHED").put("status", "Closed").put("completionTime", Instant.now().toString());
			break;
		case "":
			break;
		default:
			throw new Failure(400, "unknown action " + action);
		}
		return ok(task);
	}

	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}

/*
 * Sends GET requests with the stored account and returns the raw reply text for the lists of
 * process applications, snapshots and assets. buildSnapshot reads snapshot fields from the data
 * object of a reply text it is given, and getProcessTemplate requests a process model and turns
 * its diagram steps into BPMProcessItem entries of a BPMProcessTemplate. The account and the root
 * path are protected fields, so a subclass can change them before calling.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.dcc.bpm.adapter.BPMProcessItem;
import com.melnelor.dcc.bpm.adapter.BPMProcessTemplate;
import com.melnelor.dcc.bpm.adapter.BPMSnapshot;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin lookups on the BPM server's REST API: process applications, snapshots, their assets and
 * process models. resturl is the API's root path; RestApiUserCheck puts the server root before it.
 */
public class ProcessAdminServiceImpl {
	protected String server = RestApiUserCheck.ServerRoot;
	protected String resturl = "/rest/bpm/wle/v1";
	/**
	 * The admin credentials are read once, when the object is built; later changes in
	 * RestApiUserCheck do not reach an existing instance.
	 */
	protected String user = RestApiUserCheck.getAdminUserName();
	protected String pwd = RestApiUserCheck.getAdminPassWord();

	private String get(String url) {
		// Returns the body text unparsed; the parsing methods below work on text of this kind.
		return new RestApiUserCheck(url, "GET", user, pwd).getResponseContent();
	}

	public String getProcessApps() {
		return get(resturl + "/processApps");
	}

	public String listSnapshot(String processAppId) {
		return get(resturl + "/snapshots?processAppId=" + processAppId);
	}

	public String getSnapshotAssets(String snapshotId) {
		return get(resturl + "/assets?snapshotId=" + snapshotId);
	}

	public BPMSnapshot buildSnapshot(String assets) {
		// Throws JSONException when the text is not JSON or has no data object; a missing field
		// becomes null through the null default passed to optString.
		JSONObject data = new JSONObject(assets).getJSONObject("data");
		BPMSnapshot snapshot = new BPMSnapshot();
		snapshot.setId(data.optString("snapshotId", null));
		snapshot.setName(data.optString("snapshotName", null));
		snapshot.setBranchId(data.optString("branchId", null));
		// The reply's projectId is stored as the process application id.
		snapshot.setProcessApplicationId(data.optString("projectId", null));
		return snapshot;
	}

	/**
	 * One item a step of the model's diagram; a sub-process item names the process it calls.
	 */
	public BPMProcessTemplate getProcessTemplate(String processId, String snapshotId) {
		// Requests the model with all parts so that the reply includes the Diagram and its steps.
		String model = get(resturl + "/processModel/" + processId + "?snapshotId=" + snapshotId + "&parts=all");
		JSONObject data = new JSONObject(model).getJSONObject("data");
		BPMProcessTemplate template = new BPMProcessTemplate();
		// processId is stored both as the bpdid and as the process id of the template.
		template.setBpdid(processId);
		template.setProcessId(processId);
		template.setSnapshotId(snapshotId);
		template.setProcessName(data.optString("name"));
		template.setOriginalString(model);
		List<BPMProcessItem> items = new ArrayList<BPMProcessItem>();
		// getJSONObject and getJSONArray throw when Diagram or step is missing, so such a model
		// fails here instead of giving an empty item list.
		JSONArray steps = data.getJSONObject("Diagram").getJSONArray("step");
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			BPMProcessItem item = new BPMProcessItem();
			item.setItemId(step.optString("ID"));
			item.setItemName(step.optString("name"));
			item.setItemType(step.optString("activityType"));
			item.setBpmn2TaskType(step.optString("bpmn2TaskType"));
			item.setParentTemplate(template);
			// Each item starts out in the template's own snapshot.
			item.setSnapshotId(snapshotId);
			// A sub-process item points at the called process: externalID becomes its process id,
			// and its snapshot becomes externalSnapshotID, or stays the template's snapshot when
			// that key is absent.
			if (item.isSubProcess()) {
				item.setProcessId(step.optString("externalID"));
				item.setSnapshotId(step.optString("externalSnapshotID", snapshotId));
			}
			items.add(item);
		}
		template.setItems(items);
		return template;
	}
}

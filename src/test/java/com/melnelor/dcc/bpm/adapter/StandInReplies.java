package com.melnelor.dcc.bpm.adapter;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Replies of the BPM server, built from the stand-in's data files as the stand-in serves them.
 */
public class StandInReplies {

	private static JSONObject read(String name) {
		InputStream in = StandInReplies.class.getResourceAsStream("/bpmserver/" + name);
		// The \A delimiter reads the whole file as one token. A missing file gives a null stream,
		// and the Scanner constructor throws.
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	/** The reply to a GET of a process instance: the instance with its diagram. */
	public static JSONObject instance(String piid) {
		JSONObject instance = read("instances.json").getJSONObject(piid);
		JSONObject model = read("repository.json").getJSONObject("snapshots").getJSONObject("2064.exp-v2")
				.getJSONObject("processModels").getJSONObject("25.main");
		// Whatever the instance, its diagram is that of model 25.main of snapshot 2064.exp-v2.
		instance.put("diagram", model.getJSONObject("Diagram"));
		// Wrapped the way a successful reply is, with status "200" and the instance under "data".
		return new JSONObject().put("status", "200").put("data", instance);
	}
}

package com.selleto.square;

import com.selleto.square.database.Query;

import org.json.JSONObject;

/**
 * Hands request values to queries and templates.
 */
public class Runner {

	public static void pre(Query query, JSONObject params) {
		for (String key : params.keySet()) {
			// Every key of params becomes a query param, in the JSONObject's own iteration order.
			query.addParam(key, params.get(key));
		}
	}

	/**
	 * Copies the conf's "settings" entries into the model, when the conf has them.
	 */
	public static void settings(JSONObject conf, JSONObject model) {
		JSONObject settings = conf.optJSONObject("settings");
		if (settings != null) {
			for (String key : settings.keySet()) {
				// A setting replaces any model entry that has the same key.
				model.put(key, settings.get(key));
			}
		}
	}
}

/*
 * Represents a named record as a JSONObject of field values plus a list of filters, and hands
 * persistence to Query. Field names ending in "_md5" are stored or read as the MD5 of the value
 * under the base name. create, update and touch stamp date fields before calling Query. auth and
 * read replace the whole field object with what Query returns.
 */
package com.selleto.square.objects;

import com.selleto.square.Runner;
import com.selleto.square.database.Query;
import com.selleto.square.utils.CryptoUtils;
import com.selleto.square.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BO {
	private String name;
	private JSONObject json;
	/**
	 * Accumulates filter objects with name, operator and param; getFilters serialises them as a
	 * JSON array string.
	 */
	private JSONArray filters;

	public BO(String name) {
		this.name = name;
		this.json = new JSONObject();
		this.filters = new JSONArray();
	}

	/**
	 * A name ending in "_md5" stores the hash under the base name, so set("pw_md5", "x") stores
	 * md5("x") under "pw". If hashing throws, nothing is stored.
	 */
	public void set(String name, Object value) {
		if (name.endsWith("_md5")) {
			try {
				set(name.substring(0, name.length() - 4), CryptoUtils.md5(value.toString()));
			} catch (Exception e) {
			}
			return;
		}
		json.put(name, value);
	}

	public Object getId() {
		return get("id");
	}

	public void setId(Object id) {
		set("id", id);
	}

	/**
	 * This one-argument overload removes the field instead of setting it.
	 */
	public void set(String name) {
		json.remove(name);
	}

	/**
	 * The name "now" always yields the current date, whatever is stored under "now". Missing
	 * fields return null.
	 */
	public Object get(String name) {
		if (name.equals("now")) {
			return DateUtils.now();
		}
		// For "pw_md5" this hashes the stored "pw". If "pw" is absent, value.toString() throws,
		// the error is caught, and lookup falls through to a stored "pw_md5" key.
		if (name.endsWith("_md5")) {
			Object value = get(name.substring(0, name.length() - 4));
			try {
				return CryptoUtils.md5(value.toString());
			} catch (Exception e) {
			}
		}
		if (json.has(name)) {
			return json.get(name);
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Both timestamps are set before the insert so they are persisted with the record. The id
	 * returned by Query is then stored back as the "id" field.
	 */
	public Number create() throws Exception {
		set("creationDate", DateUtils.now());
		set("lastModified", DateUtils.now());
		final Number id = new Query(this).create();
		set("id", id);
		return id;
	}

	/**
	 * Replaces every field with Query's result, dropping any values set before the call.
	 */
	public void auth() throws Exception {
		json = new Query(this).auth();
	}

	public void read() throws Exception {
		json = new Query(this).read();
	}

	/**
	 * Passes the search text to Query as the "_text_" field.
	 */
	public JSONArray search(String text) throws Exception {
		set("_text_", text);
		return new Query(this).search();
	}

	/**
	 * Uses this record's own name as the list name; list(name) lets the caller choose another one.
	 */
	public JSONArray list() throws Exception {
		return new Query(this, name).list();
	}

	public JSONArray list(String name) throws Exception {
		return list(name, null);
	}

	/**
	 * When params are given, Runner.pre prepares the query with them before listing.
	 */
	public JSONArray list(String name, JSONObject params) throws Exception {
		Query query = new Query(this, name);
		if (params != null) {
			Runner.pre(query, params);
		}
		return query.list();
	}

	public int update() throws Exception {
		set("lastModified", DateUtils.now());
		return new Query(this).update();
	}

	public int delete() throws Exception {
		return new Query(this).delete();
	}

	public int touch() throws Exception {
		set("lastModified", DateUtils.now());
		return new Query(this).touch();
	}

	public JSONObject json() {
		return json;
	}

	/**
	 * Nested objects and arrays are stored as JSON strings, while scalar values keep their type.
	 * Keys go through set, so "_md5" keys are hashed here too.
	 */
	public void fill(JSONObject json) {
		for (String key : json.keySet()) {
			final Object value = json.get(key);
			if (value instanceof JSONObject || value instanceof JSONArray) {
				set(key, value.toString());
			} else {
				set(key, value);
			}
		}
	}

	public void addFilter(String name, String operator, String param) {
		JSONObject filter = new JSONObject();
		filter.put("name", name);
		filter.put("operator", operator);
		filter.put("param", param);
		filters.put(filter);
	}

	public String getFilters() {
		return filters.toString();
	}
}

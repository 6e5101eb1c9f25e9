package com.selleto.square.objects;

import com.selleto.square.App;
import com.selleto.square.database.Query;
import com.selleto.square.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Renders the SQL templates beside this class; the query is the bean "query", and its param and qm
 * calls collect the values in the order of the ? marks.
 */
public class BOs {

	/**
	 * Renders with an empty model, so the template sees only the query bean.
	 */
	public String evalScript(String name, Query query) throws Exception {
		return evalScript(name, query, new JSONObject());
	}

	public String evalScript(String name, Query query, JSONObject json) throws Exception {
		// The name is read from the classpath; if it is unknown, getStringFromResource throws
		// IllegalArgumentException.
		String template = StringUtils.getStringFromResource(new StringBuffer("com/selleto/square/objects/").append(name).toString());
		Map<String, Object> beans = new HashMap<String, Object>();
		beans.put("query", query);
		return App.getInstance().parse(template, json, beans);
	}
}

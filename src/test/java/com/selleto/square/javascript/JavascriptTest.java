/*
 * Renders templates through App.parse. [%= %] prints an expression, with a trailing semicolon
 * allowed, and [% %] runs code such as loops. Beans are reachable by name, a model string holding
 * template syntax is rendered in turn, and [_% prints a literal [%.
 */
package com.selleto.square.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selleto.square.App;
import com.selleto.square.TestApp;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JavascriptTest {

	@Test
	void rendersModelBeansLoopsAndEscapes() throws Exception {
		App app = TestApp.start();
		JSONObject model = new JSONObject().put("name", "Ada").put("items", new JSONArray().put(1).put(2)).put("again", "[%= name %]!");
		String template = "Hi [%= name; %]: [% for (var i = 0; i < items.length; i++) { %]<[%= items[i] * 10 %]>[% } %]"
				+ " [%= shout.reverse() %] [%= again %] [_%= name %]";
		assertEquals("Hi Ada: <10><20> bean Ada! [%= name %]", app.parse(template, model, Map.of("shout", new StringBuilder("naeb"))));
		// Packages gives templates direct access to Java classes.
		assertEquals("ciaoMondo", app.parse("[%=Packages.com.selleto.square.utils.StringUtils.toCamelCase('ciao_mondo');%]", new JSONObject()));
	}
}

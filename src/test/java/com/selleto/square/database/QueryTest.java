/*
 * Runs Query and Database against the configured database after TestApp.start. Each test inserts
 * person rows under a random city, so rows from earlier runs do not change the counts. Tests write
 * the JSON query definitions they need into web/WEB-INF/square/sql and delete them in finally
 * blocks. The cases are a named query with limit, filter, include and output script; a filter on a
 * param never set; and plain SQL through create, list, update and query.
 */
package com.selleto.square.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selleto.square.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryTest {
	/**
	 * The two placeholders are bound in list order, name then city.
	 */
	private static final String INSERT = "INSERT INTO person (name, city) VALUES (?, ?)";

	@BeforeAll
	static void start() throws Exception {
		TestApp.start();
	}

	@Test
	void namedQueryWithLimitIncludeAndScript() throws Exception {
		String city = UUID.randomUUID().toString();
		for (String name : new String[] { "Ann", "Bob", "Cy" }) {
			new Database(INSERT, Arrays.asList(name, city)).create();
		}
		// Query "query-test" is read from query-test.json here; query-test.js, when present,
		// shapes its output.
		File dir = new File("web/WEB-INF/square/sql");
		File main = new File(dir, "query-test.json");
		File item = new File(dir, "query-test-item.json");
		File script = new File(dir, "query-test.js");
		try {
			// limit 2 against three matching rows shows that count reports every match while items
			// holds only the page.
			FileUtils.writeStringToFile(main, "{\"from\": \"person\", \"limit\": 2, \"filters\": [{\"name\": \"city\", \"operator\": \"=\", \"param\": \"city\"}],"
					+ " \"includes\": [{\"name\": \"self\", \"file\": \"query-test-item\"}]}", StandardCharsets.UTF_8);
			// The include's filter takes item.id, the id of the row it is attached to.
			FileUtils.writeStringToFile(item, "{\"from\": \"person\", \"filters\": [{\"name\": \"id\", \"operator\": \"=\", \"param\": \"item.id\"}]}", StandardCharsets.UTF_8);
			Query query = new Query("query-test");
			query.addParam("city", city);
			JSONObject result = query.run();
			assertEquals(3, result.getInt("count"));
			JSONArray items = result.getJSONArray("items");
			assertEquals(2, items.length());
			// Each item's "self" holds the included query's result, whose "item" is that same row.
			assertEquals(items.getJSONObject(1).getString("name"), items.getJSONObject(1).getJSONObject("self").getJSONObject("item").getString("name"));

			// Once the .js file exists, run returns the rendered script with count and items in
			// scope, here count 3 and Ann, the first inserted.
			FileUtils.writeStringToFile(script, "[%= JSON.stringify({ total: count, first: items[0].name }) %]", StandardCharsets.UTF_8);
			Query scripted = new Query("query-test");
			scripted.addParam("city", city);
			assertEquals(new JSONObject().put("total", 3).put("first", "Ann").toString(), scripted.run().toString());
		} finally {
			FileUtils.deleteQuietly(main);
			FileUtils.deleteQuietly(item);
			FileUtils.deleteQuietly(script);
		}
	}

	@Test
	void absentParamBindsNull() throws Exception {
		String city = UUID.randomUUID().toString();
		new Database(INSERT, Arrays.asList("Fay", city)).create();
		File file = new File("web/WEB-INF/square/sql/query-test-absent.json");
		try {
			// email is never added as a param, so it binds null; the null-safe <=> then matches
			// the row inserted with no email.
			FileUtils.writeStringToFile(file, "{\"from\": \"person\", \"limit\": 5, \"filters\": [{\"name\": \"email\", \"operator\": \"<=>\", \"param\": \"email\"},"
					+ " {\"name\": \"city\", \"operator\": \"=\", \"param\": \"city\"}]}", StandardCharsets.UTF_8);
			Query query = new Query("query-test-absent");
			query.addParam("city", city);
			JSONObject result = query.run();
			assertEquals(1, result.getInt("count"));
			assertEquals("Fay", result.getJSONArray("items").getJSONObject(0).getString("name"));
		} finally {
			FileUtils.deleteQuietly(file);
		}
	}

	@Test
	void plainSql() throws Exception {
		String city = UUID.randomUUID().toString();
		// create returns the generated key as a Number.
		long id = new Database(INSERT, Arrays.asList("Dee", city)).create().longValue();
		JSONArray rows = new Database("SELECT name FROM person WHERE city = ?", Arrays.asList(city)).list();
		assertEquals("[{\"name\":\"Dee\"}]", rows.toString());
		assertEquals(1, new Database("UPDATE person SET name = ? WHERE id = ?", Arrays.asList("Eve", id)).update());
		// query(true) puts a single row under "item"; with id -1 nothing matches and the key is
		// absent.
		JSONObject byId = new Database("SELECT * FROM person WHERE id = ?", Arrays.asList(id)).query(true);
		assertEquals("Eve", byId.getJSONObject("item").getString("name"));
		assertFalse(new Database("SELECT * FROM person WHERE id = ?", Arrays.asList(-1)).query(true).has("item"));
	}
}

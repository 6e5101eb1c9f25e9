/*
 * Walks one person through BO against the database: create from filled JSON, read, update, touch,
 * search, list by a named query, auth, and delete. The random city makes the email and the filters
 * unique to this run.
 */
package com.selleto.square.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleto.square.TestApp;
import com.selleto.square.utils.CryptoUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BOTest {

	@BeforeAll
	static void start() throws Exception {
		TestApp.start();
	}

	@Test
	void roundTrip() throws Exception {
		String city = UUID.randomUUID().toString();
		BO person = new BO("person");
		person.fill(new JSONObject().put("name", "Ada Sample").put("email", city + "@example.test").put("city", city).put("password_md5", "pw"));
		long id = person.create().longValue();

		BO read = new BO("person");
		read.setId(id);
		read.read();
		assertEquals("Ada Sample", read.get("name"));
		// password_md5 given on fill is read back as "password", the MD5 hex of "pw".
		assertEquals(CryptoUtils.md5("pw"), read.get("password"));

		read.set("name", "Ada Example");
		assertEquals(1, read.update());
		assertEquals(1, read.touch());
		BO again = new BO("person");
		again.setId(id);
		again.read();
		assertEquals("Ada Example", again.get("name"));

		BO search = new BO("person");
		// The name filter's param is _text_; search's argument "%Example" supplies the LIKE
		// pattern, which matches only the renamed row.
		search.addFilter("name", "LIKE", "_text_");
		search.addFilter("city", "=", "city");
		search.set("city", city);
		JSONArray found = search.search("%Example");
		assertEquals(1, found.length());
		assertEquals(id, found.getJSONObject(0).getLong("id"));

		BO byCity = new BO("person");
		byCity.addFilter("city", "=", "city");
		// list takes a query name and its params; the city "nowhere" matches no row.
		assertEquals(1, byCity.list("person", new JSONObject().put("city", city)).length());
		assertEquals(0, byCity.list("person", new JSONObject().put("city", "nowhere")).length());

		BO login = new BO("person");
		login.set("email", city + "@example.test");
		login.set("password_md5", "pw");
		// auth loads the matching row into the BO; with the wrong password json stays empty.
		login.auth();
		assertEquals(id, login.json().getLong("id"));
		BO wrong = new BO("person");
		wrong.set("email", city + "@example.test");
		wrong.set("password_md5", "nope");
		wrong.auth();
		assertTrue(wrong.json().isEmpty());

		assertEquals(1, read.delete());
		BO gone = new BO("person");
		gone.setId(id);
		gone.read();
		// After delete, read finds no row and leaves no id.
		assertFalse(gone.json().has("id"));
	}
}

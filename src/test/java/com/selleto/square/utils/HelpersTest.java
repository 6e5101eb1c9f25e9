/*
 * Checks small helpers: JsonUtils.deepMerge, DateUtils in Italian, Utils paths, PDFModel defaults,
 * App's encrypt and decrypt, and StringUtils.format.
 */
package com.selleto.square.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selleto.square.App;
import com.selleto.square.TestApp;
import com.selleto.square.pdf.PDFModel;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HelpersTest {

	@Test
	void deepMerge() {
		JSONObject source = new JSONObject("{\"a\": {\"x\": 1, \"y\": 2}, \"list\": [1, 2], \"s\": \"old\", \"t\": {\"k\": 1}}");
		JSONObject override = new JSONObject("{\"a\": {\"y\": 3, \"z\": 4}, \"list\": [2, 3], \"s\": \"new\", \"t\": 5, \"n\": true}");
		// Nested objects merge key by key and arrays are concatenated with duplicates kept.
		// Scalars, and a value whose type changes, take the override.
		assertEquals(new JSONObject("{\"a\": {\"x\": 1, \"y\": 3, \"z\": 4}, \"list\": [1, 2, 2, 3], \"s\": \"new\", \"t\": 5, \"n\": true}").toMap(),
				JsonUtils.deepMerge(source, override).toMap());
	}

	@Test
	void dates() {
		assertEquals("3 marzo 2024", DateUtils.format(LocalDate.of(2024, 3, 3), "d MMMM yyyy", Locale.ITALIAN));
		// Month names parse regardless of case; unparseable text gives null, not an exception.
		assertEquals(LocalDate.of(2024, 3, 3), DateUtils.parseDate("3 Marzo 2024", "d MMMM yyyy", Locale.ITALIAN));
		assertNull(DateUtils.parseDate("not a date", "d MMMM yyyy", Locale.ITALIAN));
		// 2024-01-01 00:00 UTC is 1,704,067,200 s; adding 36,000 s for 10:00 gives
		// 1,704,103,200,000 ms.
		assertEquals(1704103200000L, DateUtils.timestampUTC("2024-01-01 10:00:00").getTime());
	}

	@Test
	void pathsAndModels() throws Exception {
		TestApp.start();
		assertEquals("web/WEB-INF/square/sql/web", Utils.path(null, "sql"));
		// 12345 splits from the left into 12, 34 and 5, and the short last group is padded to 05.
		assertEquals("12/34/05/", Utils.splitPath(12345, 2));
		PDFModel model = new PDFModel("{\"pageNumber\": 3}");
		assertEquals(3, model.getInt("pageNumber"));
		// numberOfPages, absent from the JSON, defaults to 1.
		assertEquals(1, model.getInt("numberOfPages"));
	}

	@Test
	void appEncryptsWithItsSecret() throws Exception {
		App app = TestApp.start();
		String once = app.encrypt("ciao");
		// The random IV makes two encryptions differ, yet decrypt still recovers the text.
		assertNotEquals(once, app.encrypt("ciao"));
		assertEquals("ciao", app.decrypt(once));
	}

	@Test
	void formatIsStable() {
		for (String code : new String[] { "", "\n\n", "a.b  \r\n\r\n", "a\rb\t" }) {
			String once = StringUtils.format(code);
			assertEquals(once, StringUtils.format(once));
		}
		// CR becomes LF, the trailing tab is cut and one final newline is added.
		assertEquals("a\nb\n", StringUtils.format("a\rb\t"));
	}
}

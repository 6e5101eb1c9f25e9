package com.selleto.square.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleto.square.App;
import com.selleto.square.TestApp;
import com.selleto.square.utils.CryptoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UXTest {

	@Test
	void watcherRebuildsOutputs() throws Exception {
		TestApp.start();
		File dir = new File("target/ux-test/ux");
		FileUtils.deleteDirectory(dir);
		new File(dir, "pages").mkdirs();
		UX ux = new UX();
		ux.setDir(dir);
		ux.init();

		put(new File(dir, "pages/home.html"), "<p>[%= title %]</p>");
		JSONArray html = new JSONArray(waitFor(new File(dir, "js/ui.json")));
		assertEquals("pages/home.html", html.getJSONObject(0).getString("name"));
		assertEquals("<p>[_%= title %]</p>", html.getJSONObject(0).getString("value"));

		File js = new File(dir, "app.js");
		put(js, "var title = '[%= title %]';  \r\nfunction show(value) {\r\n  return title + value;\r\n}\r\n\r\n");
		assertEquals("var title=\"Square\";function show(a){return title+a};", waitFor(new File(dir, "js/app.js")).trim());
		assertEquals("var title = '[%= title %]';\nfunction show(value) {\n  return title + value;\n}\n", FileUtils.readFileToString(js, StandardCharsets.UTF_8));

		put(new File(dir, "style.less"), "@c: #123456;\np { color: @c; }\n");
		assertTrue(waitFor(new File(dir, "css/style.css")).contains("color: #123456;"));
	}

	/** Writes beside the watched folder and moves the file in, so the watcher never sees it half written. */
	private static void put(File file, String content) throws Exception {
		File tmp = new File("target/ux-test", file.getName());
		FileUtils.writeStringToFile(tmp, content, StandardCharsets.UTF_8);
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	private static String waitFor(File file) throws Exception {
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(200);
		}
		Thread.sleep(300);
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Test
	void contextHelpers() throws Exception {
		App app = TestApp.start();
		File resource = new File("web/WEB-INF/resources/ux-test.txt");
		FileUtils.writeStringToFile(resource, "a resource", StandardCharsets.UTF_8);
		try {
			UXContext ux = new UXContext(app.getUX());
			String template = "[%= ux.resource('ux-test.txt') %]|[%= ux.src('index.html') %]|[%= ux.include('index.html', '{\"title\": \"T\"}').trim() %]"
					+ "|[%= ux.contrastColor('#fafafa') %] [%= ux.contrastColor('#102030') %]|[%= ux.addText('a', 'b') %]|[%= String(ux.addJson('j', '{\"k\": 1}')).replace(/\\s/g, '') %]"
					+ "|[%= ux.jsEval('var x = 1 + 2;') %]|[%= String(ux.lessEval('@c: #fff; p { color: @c; }')).replace(/\\s/g, '') %]"
					+ "|[%= ux.decrypt(ux.encrypt('secret text')) %]|[%= ux.utc('2024-07-01 12:00:00', 'Europe/Rome') %]";
			String expected = "a resource|/ux/index.html?" + CryptoUtils.md5(new File("web/ux/index.html")) + "|<h1>T</h1>|#000000 #ffffff|b|{\"k\":1}"
					+ "|var x=3;|p{color:#ffffff;}|secret text|2024-07-01T10:00:00Z";
			assertEquals(expected, app.parse(template, new JSONObject(), Map.of("ux", ux)));
			assertEquals("{\"a\":\"b\",\"j\":{\"k\":1}}", ux.getModel().toString());
			assertTrue(ux.lib("template-lib.js").contains("function templateLib"));
		} finally {
			FileUtils.deleteQuietly(resource.getParentFile());
		}
	}
}

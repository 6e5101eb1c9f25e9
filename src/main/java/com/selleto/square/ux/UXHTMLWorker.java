/*
 * Gathers every .html file under the watched directory, at any depth, into a JSON array of
 * name/value objects and writes it to js/ui.json. Names are paths relative to that directory. Only
 * build is used by UX; the UXWorker methods are not.
 */
package com.selleto.square.ux;

import com.selleto.square.utils.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UXHTMLWorker implements UXWorker {

	@Override
	public String eval(String code) throws Exception {
		return null;
	}

	@Override
	public String getInputExtension() throws Exception {
		return null;
	}

	@Override
	public String getOutputExtension() throws Exception {
		return null;
	}

	public void build(UX ux) {
		try {
			JSONArray files = new JSONArray();
			File dir = ux.getDir();
			// The extra 1 also strips the separator: with dir /a/ux (length 5) the offset is 6, so
			// /a/ux/pages/x.html is named pages/x.html.
			buildDir(dir, files, dir.getAbsolutePath().length() + 1);
			File file = new File(new StringBuffer(dir.getAbsolutePath()).append("/js/ui.json").toString());
			FileUtils.writeStringToFile(file, files.toString(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure prints the trace and leaves the previous ui.json as it was.
			e.printStackTrace();
		}

	}

	private void buildFile(File file, JSONArray files, int length) throws Exception {
		String name = path(file, length);
		String value = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		// Rewrites each occurrence of [% as [_% in the stored copy only; the file on disk is not
		// changed.
		value = StringUtils.replaceAll(value, "[%", "[_%");
		JSONObject item = new JSONObject();
		item.put("name", name);
		item.put("value", value);
		files.put(item);
	}

	private void buildDir(File dir, JSONArray files, int length) throws Exception {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				buildDir(file, files, length);
			} else if (file.getName().endsWith(".html")) {
				buildFile(file, files, length);
			}
		}
	}

	private String path(File file, int length) throws Exception {
		return file.getAbsolutePath().substring(length);
	}

}

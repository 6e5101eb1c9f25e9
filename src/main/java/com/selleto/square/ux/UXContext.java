/*
 * Wraps a UX for callers that need its helpers, adds colour, HTTP, encryption and time-zone
 * utilities, and keeps a private JSON model that the add methods fill in. Each method simply
 * delegates, except the model setters and utc.
 */
package com.selleto.square.ux;

import com.selleto.square.App;
import com.selleto.square.utils.ColorUtils;
import com.selleto.square.utils.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public class UXContext {
	private UX ux;
	private JSONObject model;

	public UXContext(UX ux) {
		this.ux = ux;
		model = new JSONObject();
	}

	public String resource(String path) throws Exception {
		return ux.resource(path);
	}

	public String src(String path) throws Exception {
		return ux.src(path);
	}

	public String lib(String name) throws Exception {
		return ux.lib(name);
	}
	
	public String include(String path) throws Exception {
		return ux.include(path);
	}

	public String include(String path, String model) throws Exception {
		return ux.include(path, model);
	}

	public String jsEval(String code) throws Exception {
		return ux.jsEval(code);
	}

	public String lessEval(String code) throws Exception {
		return ux.lessEval(code);
	}

	public String contrastColor(String color) throws Exception {
		return ColorUtils.getReadableTextColor(color);
	}

	public JSONObject getModel() throws Exception {
		return model;
	}

	/**
	 * Stores the value under name, replacing any earlier entry, and returns it unchanged so the
	 * caller can use it directly.
	 */
	public String addText(String name, String value) throws Exception {
		model.put(name, value);
		return value;
	}

	public String addJson(String name, String valueAsString) throws Exception {
		return addJson(name, new JSONObject(valueAsString));
	}

	/**
	 * Returns the stored object as JSON indented by two spaces per level.
	 */
	public String addJson(String name, JSONObject value) throws Exception {
		model.put(name, value);
		return value.toString(2);
	}
	
	/**
	 * HttpUtils.get returns raw bytes, which are always decoded as UTF-8, whatever charset the
	 * response uses.
	 */
	public String get(String url, String paramsAsString, String headersAsString) throws Exception {
		return new String(HttpUtils.get(url, paramsAsString, headersAsString), StandardCharsets.UTF_8);
	}

	public String get(String url, String paramsAsString) throws Exception {
		return get(url, paramsAsString, null);
	}

	public String get(String url) throws Exception {
		return get(url, null, null);
	}	
	
	public String encrypt(String value) throws Exception {
		return App.getInstance().encrypt(value);
	}

	public String decrypt(String value) throws Exception {
		return App.getInstance().decrypt(value);
	}
	
	/**
	 * For example, 10:00:00 on a day when the zone is at UTC+2 becomes ...T08:00:00Z. Input in any
	 * other pattern makes parse throw, and an unknown zone id makes ZoneId.of throw. A local time
	 * that falls in a daylight-saving gap is moved forward by atZone, and in an overlap atZone
	 * takes the earlier offset.
	 */
	public String utc(String date, String timeZone) {
        // Crea un DateTimeFormatter per il formato di input "yyyy-MM-dd HH:mm:ss"
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Converte la stringa di input in un LocalDateTime
        LocalDateTime localDateTime = LocalDateTime.parse(date, inputFormatter);

        // Converte LocalDateTime nel fuso orario specificato
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.of(timeZone));

        // Converte ZonedDateTime in UTC
        ZonedDateTime utcDateTime = zonedDateTime.withZoneSameInstant(ZoneOffset.UTC);

        // Crea un DateTimeFormatter per il formato di output ISO 8601
        DateTimeFormatter outputFormatter = DateTimeFormatter.ISO_INSTANT;

        // Formatta la data UTC
        return outputFormatter.format(utcDateTime);
    }

}

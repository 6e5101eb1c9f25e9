/*
 * Builds file paths under the "web-inf" directory read from the app configuration, and splits ids
 * into zero-padded, fixed-width directory segments.
 */
package com.selleto.square.utils;

import org.apache.commons.lang3.StringUtils;

import com.selleto.square.App;

public class Utils {

  /**
   * Appends "<web-inf>/square/<what>/<name>" to sb and returns the name used, which is "web" when
   * name is null; a configuration without context/web-inf throws a JSONException.
   */
  public static String path(String name, StringBuffer sb, String what) {
    sb.append(App.getInstance().getConf().getJSONObject("context").getString("web-inf"));
    sb.append("/square/");
    sb.append(what);
    sb.append("/");
    name = name == null ? "web" : name;
    sb.append(name);
    return name;
  }

  public static String path(String name, String what) {
    StringBuffer sb = new StringBuffer();
    Utils.path(name, sb, what);
    return sb.toString();
  }

  public static String splitPath(Number id, int maxSize) {
    return Utils.splitPath(id.toString(), maxSize);
  }

  /**
   * With id "12345" and maxSize 2, the chunks are "12", "34" and "5"; the last is left-padded to
   * "05", giving "12/34/05/", and an empty id gives "".
   */
  public static String splitPath(String id, int maxSize) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < id.length(); i += maxSize) {
      sb.append(StringUtils.leftPad(id.substring(i, Math.min(id.length(), i + maxSize)), maxSize, '0'));
      sb.append('/');
    }
    return sb.toString();
  }

}

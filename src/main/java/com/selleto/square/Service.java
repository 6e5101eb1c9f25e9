/*
 * Contract for handling a JSON request from routes, context and settings, an HTTP upload for a
 * given user, and a link written straight to the servlet response.
 */
package com.selleto.square;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface Service {

    JSONObject request(JSONObject routes, JSONObject context, JSONObject settings) throws Exception;

    JSONObject upload(HttpServletRequest httpRequest, JSONObject settings, JSONObject user) throws Exception;

    void link(HttpServletRequest httpRequest, HttpServletResponse response, JSONObject link) throws Exception;

}

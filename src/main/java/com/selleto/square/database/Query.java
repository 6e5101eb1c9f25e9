/*
 * Builds and runs SQL whose text comes from scripts evaluated through App.getInstance().getBOs(),
 * collecting bind values while the script calls back into this object. Helpers such as qm() and
 * param() append a value to the params list and return "?", so marks and values stay in step in
 * call order. The name constructor loads a required JSON definition and an optional .js script
 * from the web-inf sql folder; run() uses that definition for an optional count, the main query,
 * nested includes and the final script. The CRUD methods evaluate fixed script names against the
 * BO instead.
 */
package com.selleto.square.database;

import com.selleto.square.App;
import com.selleto.square.objects.BO;
import com.selleto.square.utils.DateUtils;
import com.selleto.square.utils.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Query {

    /**
     * Bind values in the order the evaluated script emits "?"; each CRUD call passes the list as
     * it stands, so reusing an instance without clear() keeps earlier values.
     */
    private List<Object> params;
    private BO bo;
    private String name;
    private JSONObject json;
    private String code;
    /**
     * Named values that param() prefers over the BO; includes pass them down to nested queries.
     */
    private Map<String, Object> paramsMap;

    public String getName() {
        return name;
    }

    public Query(BO bo) {
        this.bo = bo;
        this.name = null;
        clear();
    }

    public void clear() {
        // Starts a new parameter list; run() calls it between the count and the main query.
        params = new ArrayList<Object>();
    }

    public Query(String name) throws Exception {
        // Delegates with a null BO, so param() only finds names present in paramsMap and binds
        // NULL for the rest.
        this(null, name);
        StringBuffer sb = new StringBuffer(App.getInstance().getConf().getJSONObject("context").getString("web-inf"));
        sb.append("/square/sql/");
        sb.append(name);
        sb.append(".json");
        // The .json definition is required; a missing or invalid file throws and the query cannot
        // be built.
        json = new JSONObject(FileUtils.readFileToString(new File(sb.toString()), StandardCharsets.UTF_8));

        StringBuffer sb1 = new StringBuffer(App.getInstance().getConf().getJSONObject("context").getString("web-inf"));
        sb1.append("/square/sql/");
        sb1.append(name);
        sb1.append(".js");
        try {
            code = FileUtils.readFileToString(new File(sb1.toString()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // The .js script is optional: any read failure leaves code null, and run() then
            // returns its result unchanged.
            code = null;
        }

        paramsMap = new HashMap<String, Object>();
        // Every named query starts with "now" bound to the time of construction.
        paramsMap.put("now", DateUtils.now());
    }

    public Query(BO bo, String name) {
        this(bo);
        this.name = name;
    }

    public BO getBo() {
        return bo;
    }

    public boolean has(String name) {
        return bo.get(name) != null;
    }

    public String qm(String value) {
        params.add(value);
        return "?";
    }

    public String split(String value, String delimiter) {
        String[] words = StringUtils.split(value, delimiter);
        JSONArray items = new JSONArray();
        for (String word : words) {
            items.put(word);
        }
        return items.toString();
    }

    /**
     * paramsMap takes precedence over bo; if neither applies, NULL is bound, so every "?" keeps
     * its value.
     */
    public String param(String name) {
        if (paramsMap != null && paramsMap.containsKey(name)) {
            params.add(paramsMap.get(name));
        } else {
            params.add(bo != null ? bo.get(name) : null);
        }
        return "?";
    }

    public String camel(String name) {
        return StringUtils.toCamelCase(name);
    }

    public Number create() throws Exception {
        // The script sees this object and fills params while building the SQL text, so params is
        // complete before Database is created.
        String sql = App.getInstance().getBOs().evalScript("create.sql", this);
        return new Database(sql, params).create();
    }

    public JSONObject read() throws Exception {
        String sql = App.getInstance().getBOs().evalScript("read.sql", this);
        return new Database(sql, params).read();
    }

    public JSONArray search() throws Exception {
        String sql = App.getInstance().getBOs().evalScript("search.sql", this);
        return new Database(sql, params).search();
    }

    public int update() throws Exception {
        String sql = App.getInstance().getBOs().evalScript("update.sql", this);
        return new Database(sql, params).update();
    }

    public int touch() throws Exception {
        String sql = App.getInstance().getBOs().evalScript("touch.sql", this);
        return new Database(sql, params).update();
    }

    public int delete() throws Exception {
        String sql = App.getInstance().getBOs().evalScript("delete.sql", this);
        return new Database(sql, params).update();
    }

    public JSONObject auth() throws Exception {
        String sql = App.getInstance().getBOs().evalScript("auth.sql", this);
        return new Database(sql, params).read();
    }

    public JSONArray list() throws Exception {
        String sql = App.getInstance().getBOs().evalScript("list.sql", this);
        return new Database(sql, params).list();
    }

    public JSONObject run() throws Exception {
        boolean byId = false;
        if (json.has("filters")) {
            JSONArray filters = json.getJSONArray("filters");
            for (int i = 0; i < filters.length(); i++) {
                try {
                    // A filter named "id" switches the result to a single "item"; filters that are
                    // not objects or lack a name are skipped by the empty catch.
                    if (filters.getJSONObject(i).getString("name").equals("id")) {
                        byId = true;
                    }
                } catch (Exception e) {
                }
            }
        }

        // The count query runs before the main query; the params list is cleared between them so
        // the main query binds only its own parameters.
        Number count = 0;
        if (json.has("limit")) {
            String sql = App.getInstance().getBOs().evalScript("count.sql", this, json);
            JSONObject ob = new Database(sql, params).read();
            // getNumber throws if the count row lacks a "count" column, including when the result
            // is empty.
            count = ob.getNumber("count");
        }
        clear();
        String sql = App.getInstance().getBOs().evalScript("query.sql", this, json);
        JSONObject ob = new Database(sql, params).query(byId);
        if (json.has("limit")) {
            // count is added only when the definition has a limit, that is only when a count query
            // ran.
            ob.put("count", count);
        }

        if (json.has("includes")) {
            JSONArray includes = json.getJSONArray("includes");
            if (ob.has("item")) {
                query(ob.getJSONObject("item"), includes);
            } else if (ob.has("items")) {
                JSONArray items = ob.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    query(items.getJSONObject(i), includes);
                }
            }
        }

        if (code != null) {
            // The result is rebuilt from what App.parse returns for the script and this result
            // object.
            return new JSONObject(App.getInstance().parse(code, ob));
        }
        return ob;
    }

    private void query(JSONObject item, JSONArray includes) throws Exception {
        for (int i = 0; i < includes.length(); i++) {
            JSONObject include = includes.getJSONObject(i);
            Query query = new Query(include.getString("file"));

            // Parent named params are copied first, then item columns as "item.<column>", letting
            // the include's script read the parent row with param("item.x").
            for (String key : paramsMap.keySet()) {
                query.addParam(key, paramsMap.get(key));
            }

            for (String key : item.keySet()) {
                query.addParam("item." + key, item.get(key));
            }
            
            // query.run() can process its own includes, so nesting goes as deep as the definitions
            // chain.
            item.put(include.getString("name"), query.run());
        }
    }

    public void addParam(String name, Object value) {
        if (paramsMap == null) {
            paramsMap = new HashMap<String, Object>();
        }
        paramsMap.put(name, value);
    }

    public boolean hasParam(String name) {
        // paramsMap is null on BO-only instances until addParam runs.
        return paramsMap.containsKey(name);
    }

    public Object getParam(String name) {
        return paramsMap.get(name);
    }

}

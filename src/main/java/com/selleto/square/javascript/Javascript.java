/*
 * Renders text templates by running them through the Rhino JavaScript engine. A shared, sealed
 * library scope is built once from bundled scripts plus any script files listed in the app
 * configuration. Each parse call layers a fresh scope on top of it, turns the JSON model into a
 * native JavaScript object, and exposes optional Java beans. It then compiles the template with
 * the library's templateLib function and calls render on the result. Rendering repeats while the
 * output still holds template markers and recursion is requested.
 */
package com.selleto.square.javascript;

import com.selleto.square.App;
import com.selleto.square.utils.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Javascript {

    /**
     * Holds the standard objects and the library functions; it is sealed after loading and never
     * modified, so every parse call reuses it as a read-only prototype.
     */
    private ScriptableObject scriptableLibs;

    /**
     * Builds the library source in a fixed order: f-lib.js, then template-lib.js, then each entry
     * of the optional conf "libs" array. Later scripts can rely on names defined by earlier ones.
     */
    public Javascript() throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(StringUtils.getStringFromResource("com/selleto/square/javascript/f-lib.js"));
        sb.append(StringUtils.getStringFromResource("com/selleto/square/javascript/template-lib.js"));
        JSONObject conf = App.getInstance().getConf();
        if (conf.has("libs")) {
            JSONArray libs = conf.getJSONArray("libs");
            for (int i = 0; i < libs.length(); i++) {
                // Each library path is resolved under the directory in conf.context.ux. For
                // example, a "ux" of "/srv/ux" and a lib of "a.js" read "/srv/ux/a.js" on Unix.
                StringBuffer path = new StringBuffer(conf.getJSONObject("context").getString("ux"));
                path.append(File.separatorChar);
                path.append(libs.getString(i));
                sb.append(FileUtils.readFileToString(new File(path.toString()), StandardCharsets.UTF_8));

            }
        }
        // Ends the concatenated source with a statement separator.
        sb.append(';');
        init(sb.toString());
    }

    public Javascript(String js) throws Exception {
        init(js);
    }

    public void init(String js) throws Exception {
        // Rhino contexts are per thread and each enter must be paired with the exit in finally.
        // Level -1 runs scripts interpreted instead of compiling them to bytecode.
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            scriptableLibs = context.initStandardObjects();
            // The source is passed through the UX object's jsEval before evaluation, so what runs
            // is that method's output rather than the raw text.
            context.evaluateString(scriptableLibs, App.getInstance().getUX().jsEval(js), "library", 1, null);
            // Sealing makes the shared scope read-only, so one parse cannot alter the libraries
            // seen by later ones.
            scriptableLibs.sealObject();
        } finally {
            Context.exit();
        }
    }

    public String parse(String template, JSONObject model, boolean recursive) {
        return parse(template, model, null, recursive);
    }

    /**
     * Synchronized, so only one thread renders through this instance at a time. The model is
     * serialised to a string and re-parsed by the script's own JSON.parse, giving templates a
     * plain JavaScript object instead of a wrapped Java one.
     */
    public synchronized String parse(String template, JSONObject model, Map<String, Object> beans, boolean recursive) {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            Scriptable scriptable = context.newObject(scriptableLibs);
            // A null parent scope makes this object a top-level scope. Its prototype resolves
            // library names, while new variables land on this per-call object and not on the
            // sealed libraries.
            scriptable.setPrototype(scriptableLibs);
            scriptable.setParentScope(null);

            Scriptable json = (Scriptable) ScriptableObject.getProperty(scriptable, "JSON");
            Function parse = getFunction(json, "parse");
            Scriptable modelObj = (Scriptable) parse.call(context, scriptable, json, new Object[] { model.toString() });
            // Each bean is wrapped for JavaScript and put both as a global and as a model
            // property. A template can reach it either way, and a bean replaces a model field of
            // the same name.
            if (beans != null) {
                for (String key : beans.keySet()) {
                    Object js = Context.javaToJS(beans.get(key), scriptable);
                    ScriptableObject.putProperty(scriptable, key, js);
                    ScriptableObject.putProperty(modelObj, key, js);
                }
            }
            Function templateLib = getFunction(scriptable, "templateLib");
            // templateLib compiles the template text into an object whose render function is then
            // called with the model object as its argument.
            Scriptable compiled = (Scriptable) templateLib.call(context, scriptable, scriptable, new Object[] { template });
            Function render = getFunction(compiled, "render");
            template = Context.toString(render.call(context, scriptable, compiled, new Object[] { modelObj }));
            // When the output still contains both "[%" and "%]", it is rendered again with the
            // same model and beans. Each pass runs in its own fresh scope.
            if (template.contains("[%") && template.contains("%]") && recursive) {
                return parse(template, model, beans, recursive);
            }
        } finally {
            Context.exit();
        }
        // Runs once the output is final and no longer re-rendered: "[_%" becomes "[%". A template
        // can therefore emit a literal marker that the recursion check above never sees.
        return StringUtils.replaceAll(template, "[_%", "[%");
    }

    public void destroy() {
    }

    /**
     * If the property is missing or not a function, the cast throws a ClassCastException, since
     * Rhino returns a non-function sentinel for absent names.
     */
    private Function getFunction(Scriptable scope, String name) {
        return (Function) ScriptableObject.getProperty(scope, name);
    }

    /**
     * Demo entry point: initialises the App, then renders a template that calls a Java static
     * method through Packages. It also renders two plain name templates with different models.
     */
    public static void main(String[] args) throws Exception {
        App.getInstance().init();

        JSONObject me = new JSONObject();
        me.put("name", "Jane Sample");
        JSONObject model = new JSONObject();
        model.put("me", me);
        System.out.println(App.getInstance().parse("[%=Packages.com.selleto.square.utils.StringUtils.toCamelCase('ciao_mondo');%]", model));
        JSONObject model1 = new JSONObject();
        model1.put("name", "John Example");
        System.out.println(App.getInstance().parse("Hello [%=name%]", model1));
        JSONObject model2 = new JSONObject();
        model2.put("name", "Alex Placeholder");
        System.out.println(App.getInstance().parse("Hello [%=name%]", model2));
    }
}

/*
 * Holds a view string and a model string, both set only at construction and exposed read-only.
 */
package com.selleto.square.javascript;

public class JavascriptTemplate {
    private String view;
    private String model;

    public JavascriptTemplate(String view, String model) {
        this.view = view;
        this.model = model;
    }

    public String getView() {
        return view;
    }

    public String getModel() {
        return model;
    }
}

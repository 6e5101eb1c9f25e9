package com.selleto.square.pdf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON model that defaults pageNumber and numberOfPages to 1 when absent, after either the empty
 * or the source-string constructor.
 */
public class PDFModel extends JSONObject {
    public void init() {
        if (!this.has("pageNumber")) {
            this.put("pageNumber", 1);
        }
        if (!this.has("numberOfPages")) {
            this.put("numberOfPages", 1);
        }
    }

    public PDFModel() {
        init();
    }

    public PDFModel(String source) throws JSONException {
        super(source);
        init();
    }
}

/*
 * Compiles LESS source to CSS with one LessEngine per worker; UX names the output file with a css
 * extension.
 */
package com.selleto.square.ux;

import com.asual.lesscss.LessEngine;

public class UXLessWorker implements UXWorker {
	private LessEngine lessEngine = new LessEngine();

	@Override
	public String eval(String code) throws Exception {
		return lessEngine.compile(code);
	}

	@Override
	public String getInputExtension() throws Exception {
		return "less";
	}

	@Override
	public String getOutputExtension() throws Exception {
		return "css";
	}

}

/*
 * Minifies JavaScript with the Closure Compiler at SIMPLE_OPTIMIZATIONS, using no externs. A new
 * Compiler is made per call, while the options object is built once in the constructor and shared
 * by every call.
 */
package com.selleto.square.ux;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UXJavascriptWorker implements UXWorker {
	private CompilerOptions options = new CompilerOptions();

	public UXJavascriptWorker() {
		CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
	}

	public String minify(String code) {
		com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
		SourceFile input = SourceFile.fromCode("code.js", code);
		List<SourceFile> externs = new ArrayList<SourceFile>();
		Result result = compiler.compile(externs, Collections.singletonList(input), options);
		if (result.success) {
			String output = compiler.toSource();
			// The prefix 'use strict'; is exactly 13 characters, so the substring drops just that
			// leading directive.
			if (output.startsWith("'use strict';")) {
				output = output.substring(13);
			}
			return output;
		} else {
			// A failed compile yields null rather than an exception, and eval passes that null
			// back to its caller.
			return null;
		}
	}

	@Override
	public String eval(String code) throws Exception {
		return minify(code);
	}

	@Override
	public String getInputExtension() throws Exception {
		return "js";
	}

	@Override
	public String getOutputExtension() throws Exception {
		return "js";
	}
}

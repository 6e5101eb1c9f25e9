package com.selleto.square.ux;

/**
 * Turns source text into output and names input and output extensions.
 */
public interface UXWorker {
	public String eval(String code) throws Exception;
	public String getInputExtension() throws Exception;
	public String getOutputExtension() throws Exception;
}

package com.selleto.square;

/**
 * Starts the App once for all tests, from square.json and the servers of stubs/start.sh.
 */
public class TestApp {

	public static synchronized App start() throws Exception {
		// A null conf means init has not run yet; synchronized stops concurrent test classes from
		// starting it twice.
		if (App.getInstance().getConf() == null) {
			App.getInstance().init();
		}
		return App.getInstance();
	}
}

/*
 * Runnable that logs one info message, sleeps zero milliseconds and rethrows any exception
 * unchecked.
 */
package org.talsaRex.runnables;

import java.util.logging.Logger;

public class TestRunnable implements Runnable {

	
	
	public void run() {
		try {
			Logger.getLogger(TestRunnable.class.getPackage().getName()).info("TestRunnable reached :)");
			Thread.sleep(0);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
	}

}

/*
 * Stand-in for the de.dfki.inquisition library, which no registry serves: only the members the
 * platform calls.
 */
package de.dfki.inquisition.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	public static String createStackTraceString(Throwable throwable) {
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		return stackTrace.toString();
	}
}

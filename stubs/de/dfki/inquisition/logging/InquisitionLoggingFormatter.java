/*
 * Stand-in for the de.dfki.inquisition library, which no registry serves: only the members the
 * platform calls. One line per record, then the stack trace of a thrown exception.
 */
package de.dfki.inquisition.logging;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import de.dfki.inquisition.exceptions.ExceptionUtils;

public class InquisitionLoggingFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		String strRecord = String.format("%tF %<tT %s %s: %s%n", new Date(record.getMillis()), record.getLevel(), record.getLoggerName(), formatMessage(record));
		if(record.getThrown() != null)
			strRecord += ExceptionUtils.createStackTraceString(record.getThrown());
		return strRecord;
	}
}

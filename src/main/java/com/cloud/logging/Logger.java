/*
 * Writes tagged messages to the Android log when the matching bit of a five-bit level mask is set.
 * Each public level method checks its bit, and printLog then finds the first stack frame outside
 * this class. From that frame it builds a tag from the caller's simple class name and a prefix
 * from its line number and method name. The marker methods log only that caller location, with no
 * message.
 */
package com.cloud.logging;

import android.util.Log;

import java.lang.reflect.Array;

public class Logger {
	// //////////////////////////////////////////////////////////////////
	// log helper methods
	// //////////////////////////////////////////////////////////////////

	private static String ownClassName = Logger.class.getName();

	// bit flags: 1 verbose, 2 debug, 4 info, 8 warn, 0x10 error
	private static int logLevel = 31;


	public static void verbose(final Object argument) {
		if ((Logger.logLevel & 1) != 0) {
			Logger.printLog(Log.VERBOSE, argument);
		}
	}

	public static void debugMarker() {
		Logger.debug(null);
	}


	public static void debug(final Object argument) {
		if ((Logger.logLevel & 2) != 0) {
			Logger.printLog(Log.DEBUG, argument);
		}
	}

	public static void infoMarker() {
		Logger.info(null);
	}


	public static void info(final Object argument) {
		if ((Logger.logLevel & 4) != 0) {
			Logger.printLog(Log.INFO, argument);
		}
	}

	public static void warn(final Object argument) {
		if ((Logger.logLevel & 8) != 0) {
			Logger.printLog(Log.WARN, argument);
		}
	}

	public static void errorMarker() {
		Logger.error(null);
	}


	public static void error(final Object argument) {
		if ((Logger.logLevel & 0x10) != 0) {
			Logger.printLog(Log.ERROR, argument);
		}
	}


	// //////////////////////////////////////////////////////////////////
	// private helper methods
	// //////////////////////////////////////////////////////////////////

	private static String[] callerInfo() {
		final StackTraceElement[] stes = new Throwable().getStackTrace();
		// Frames 0 to 2 are callerInfo, printLog and the level method, so the search starts at 3.
		// Marker calls add one more Logger frame, which the class-name check skips.
		for (int i = 3; i < stes.length; i++) {
			String cls = stes[i].getClassName();
			if (!Logger.ownClassName.equals(cls)) {
				// "com.a.Foo$Inner" becomes "Foo", so inner and anonymous classes log under their
				// outer class.
				cls = cls.substring(cls.lastIndexOf('.') + 1);
				cls = (cls.indexOf('$') > 0) ? cls.substring(0, cls.indexOf('$'))
						: cls;
				return new String[] { cls, stes[i].getMethodName(),
						String.valueOf(stes[i].getLineNumber()) };
			}
		}
		// When no frame lies outside Logger, the tag and prefix print as "null".
		return new String[] { null, null, null };
	}


	private static void printLog(final int level, final Object argument) {
		final String[] info = Logger.callerInfo();
		final String tagString = "[" + info[0] + "]";
		String msgString = info[2] + "[" + info[1] + "]";

		if (argument == null || argument instanceof Throwable) {
			if (argument != null) {
				msgString = msgString + "\n"
						+ Log.getStackTraceString((Throwable) argument);
			}
		} else {
			// An int array of length 3 logs as "int[3]" followed by ": " and its first element;
			// the other elements are left out.
			if (argument.getClass().isArray()) {
				final int len = Array.getLength(argument);
				final String ts = argument.getClass().getSimpleName();
				msgString += ts.substring(0, ts.length() - 1) + len + "]";
				if (len > 0) {
					Object item = Array.get(argument, 0);
					if (item != null) {
						msgString += ": " + item.toString();
					}
				}
			} else {
				msgString += argument;
			}
		}
		Logger.emit(level, tagString, msgString, null);
	}

	private static void emit(final int level, final String tag,
			final String message, final Throwable throwable) {
		android.util.Log.println(level, tag, message);
	}

	/**
	 * Bits above 0x10 are dropped. For example, setLevel(0x1C) keeps info, warn and error and
	 * silences verbose and debug.
	 */
	public static void setLevel(int level) {
		logLevel = level & 0x1f;
	}

	private Logger() {
	}

}

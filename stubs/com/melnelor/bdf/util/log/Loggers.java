// Stand-in for the platform framework's logging facade (outside this module): java.util.logging,
// one logger per source class.
package com.melnelor.bdf.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Loggers {

	private static void log(Level level, Object source, Object message) {
		String name = source == null ? Loggers.class.getName() : source.getClass().getName();
		Logger logger = Logger.getLogger(name);
		if (message instanceof Throwable) {
			logger.logp(level, name, null, ((Throwable) message).getMessage(), (Throwable) message);
		} else {
			logger.logp(level, name, null, String.valueOf(message));
		}
	}

	public static void error(Object source, Object message) {
		log(Level.SEVERE, source, message);
	}

	public static void error(Object message) {
		log(Level.SEVERE, null, message);
	}

	public static void warn(Object source, Object message) {
		log(Level.WARNING, source, message);
	}

	public static void info(Object source, Object message) {
		log(Level.INFO, source, message);
	}

	public static void info(Object message) {
		log(Level.INFO, null, message);
	}
}

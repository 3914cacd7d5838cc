/*
 * Writes every message to standard output with a level tag; logException adds the exception's text
 * and its stack trace at the level given.
 */
package engine.graphics.core;

/**
 * prints the engine's messages to the console with their level: 0 error, 1 warning, else info.
 */
class Logger {

	static void info(String message) {
		System.out.println("[INFO] " + message);
	}

	static void log(String message, int level) {
		System.out.println((level == 0 ? "[ERROR] " : level == 1 ? "[WARNING] " : "[INFO] ") + message);
	}

	static void logException(Exception e, int level) {
		log(e.toString(), level);
		e.printStackTrace(System.out);
	}
}

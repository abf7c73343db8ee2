package com.dormelio.cluster;

import com.dormelio.util.Debug;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LogEvent;
import com.hazelcast.logging.LoggerFactorySupport;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The Hazelcast logger factory of {@link Clustering.LogSystem#GEMINI}: Hazelcast's
 * entries go to the program's own log ({@link Debug}), severe ones as errors.
 * Entries below INFO are left out.
 */
public class GeminiLoggerFactory extends LoggerFactorySupport {
	protected ILogger createLogger(String name) {
		return new GeminiLogger(name);
	}

	private static class GeminiLogger implements ILogger {
		private final String name;

		GeminiLogger(String name) {
			this.name = name;
		}

		public void log(Level level, String message) {
			log(level, message, null);
		}

		public void log(Level level, String message, Throwable thrown) {
			if (!isLoggable(level))
				return;
			String entry = name + ": " + message;
			if (thrown != null)
				entry += "\n" + Debug.getStackTrace(thrown);
			if (level.intValue() >= Level.SEVERE.intValue())
				Debug.error(entry);
			else
				Debug.log(entry);
		}

		public void log(LogEvent logEvent) {
			LogRecord record = logEvent.getLogRecord();
			log(record.getLevel(), record.getMessage(), record.getThrown());
		}

		public Level getLevel() {
			return Level.INFO;
		}

		public boolean isLoggable(Level level) {
			return level.intValue() >= Level.INFO.intValue();
		}
	}
}

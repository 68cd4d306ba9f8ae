package org.talend.transform.runtime.common;

/** A simplified view of the logging level */
public enum LoggingLevel {
  NONE, INFO, WARNING, DEBUG;

  public static final String OLD_LOGGING_LEVEL_NONE = "none"; //$NON-NLS-1$
  public static final String OLD_LOGGING_LEVEL_FREQUENT = "frequent"; //$NON-NLS-1$
  public static final String OLD_LOGGING_LEVEL_INFREQUENT = "infrequent"; //$NON-NLS-1$
  public static final String OLD_LOGING_LEVEL_ALL = "all"; //$NON-NLS-1$

  /**
   * NONE and any unmatched value map to "none".
   */
  public String toOldLevel() {
    switch (this) {
      case INFO:
        return LoggingLevel.OLD_LOGGING_LEVEL_FREQUENT;
      case WARNING:
        return LoggingLevel.OLD_LOGGING_LEVEL_INFREQUENT;
      case DEBUG:
        return LoggingLevel.OLD_LOGING_LEVEL_ALL;
    }
    return OLD_LOGGING_LEVEL_NONE;
  }

   /**
    * Converts a string representing a logging level to a {@link LoggingLevel}. Returns {@code null} for
    * {@code null}.
    *
    * @param str the logging level to parse, may be {@code null}
    * @return the logging level or {@code NONE} if the {@code str} is an unknown string
    */
  public static LoggingLevel toLoggingLevel(String str) {
	  if (str == null) {
		  return null;
	  }

	  // Exact, case-sensitive match; "none" and any unknown text give NONE, and only null gives
	  // null.
	  if (str.equals("all")) { //$NON-NLS-1$
		  return LoggingLevel.DEBUG;
	  } else if (str.equals("infrequent")) { //$NON-NLS-1$
		  return LoggingLevel.WARNING;
	  } else if (str.equals("frequent")) { //$NON-NLS-1$
		  return LoggingLevel.INFO;
	  }
	  return LoggingLevel.NONE;
  }
}

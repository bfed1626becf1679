/*
 * Decides how PartialResultException occurrences from two call sites are logged, using system
 * properties that are read again on every call. A site-specific property wins over the global one,
 * and its value is parsed into a LogMode that holds a message level, a stack-trace level and a
 * once flag. With the once flag set, a shared concurrent map records the mode each site last
 * logged under, so repeats are dropped until the mode changes, the site is switched off or
 * resetLoggedOnce clears the map.
 */
package hudson.plugins.active_directory;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.PartialResultException;

class PartialResultExceptionLogger {
    static final String GLOBAL_PROP = "hudson.plugins.active_directory.partialResultException.logLevel";
    static final String PARSE_MEMBERS_PROP =
            "hudson.plugins.active_directory.partialResultException.parseMembers.logLevel";
    static final String SEARCH_ONE_PROP = "hudson.plugins.active_directory.partialResultException.searchOne.logLevel";

    static final String SUPPRESSED_NOTICE_FORMAT = " [Further occurrences at this location will not be logged due to %s=%s]";

    /**
     * Keyed by the site-specific property name rather than the effective one, so each site is
     * suppressed on its own even when both fall back to the global property.
     */
    private static final Map<String, LogMode> LOGGED_ONCE = new ConcurrentHashMap<>();

    record LogMode(Level messageLevel, Level stackTraceLevel, boolean once) {
        static final LogMode DEFAULT = new LogMode(Level.WARNING, Level.WARNING, false);

        /**
         * Parses '<level>[_<traceLevel>][_once]', so "info_fine_once" gives an INFO message, a
         * FINE trace and once set, while "fine" alone uses FINE for both levels.
         */
        static LogMode parse(String propertyName, String value, Logger logger) {
            if (value == null || value.trim().isEmpty()) {
                return DEFAULT;
            }

            String normalized = value.trim().toLowerCase(Locale.ROOT);
            try {
                boolean once = normalized.endsWith("_once");
                String levelsPart =
                        once ? normalized.substring(0, normalized.length() - "_once".length()) : normalized;
                // A limit of -1 keeps empty tokens, so "info_" yields an empty second token that
                // parseLevel rejects; "a_b_c" fails the count check below.
                String[] parts = levelsPart.split("_", -1);

                if (parts.length < 1 || parts.length > 2) {
                    throw new IllegalArgumentException();
                }

                Level msgLevel = parseLevel(parts[0]);
                Level traceLevel = parts.length == 2 ? parseLevel(parts[1]) : msgLevel;

                // "off" must stand alone, since no message is logged that a trace level or once
                // flag could apply to.
                if (msgLevel == Level.OFF && (parts.length > 1 || once)) {
                    throw new IllegalArgumentException();
                }

                return new LogMode(msgLevel, traceLevel, once);
            } catch (IllegalArgumentException e) {
                // Overwrites the bad property (the global one if that was used) with "warn", so
                // later calls parse cleanly instead of reporting the same error again.
                System.setProperty(propertyName, "warn");
                logger.log(
                        Level.SEVERE,
                        String.format(
                                "Invalid value '%s' for system property '%s'. Expected format '<level>[_<traceLevel>][_once]' with levels [severe, warn/warning, info, config, fine, finer, finest, off]. Reconfiguring '%s' to 'warn'.",
                                value, propertyName, propertyName));
                return DEFAULT;
            }
        }

        private static Level parseLevel(String token) {
            return switch (token) {
                case "severe" -> Level.SEVERE;
                case "warn", "warning" -> Level.WARNING;
                case "info" -> Level.INFO;
                case "config" -> Level.CONFIG;
                case "fine" -> Level.FINE;
                case "finer" -> Level.FINER;
                case "finest" -> Level.FINEST;
                case "off" -> Level.OFF;
                default -> throw new IllegalArgumentException();
            };
        }
    }

    private PartialResultExceptionLogger() {}

    static void logParseMembers(Logger logger, String userDN, PartialResultException e) {
        log(
                logger,
                PARSE_MEMBERS_PROP,
                String.format("JENKINS-42687 Might be more members for user  %s", userDN),
                e);
    }

    static void logSearchOne(Logger logger, PartialResultException e) {
        log(logger, SEARCH_ONE_PROP, "JENKINS-42687 The user we are looking for might exist", e);
    }

    static void log(Logger logger, String specificProperty, String message, PartialResultException e) {
        String effectiveProperty = specificProperty;
        String rawValue = System.getProperty(specificProperty);
        if (rawValue == null || rawValue.trim().isEmpty()) {
            effectiveProperty = GLOBAL_PROP;
            rawValue = System.getProperty(GLOBAL_PROP);
        }
        LogMode mode = LogMode.parse(effectiveProperty, rawValue, logger);

        // Switching a site off forgets its record, so a later once-mode setting logs the first
        // occurrence again.
        if (mode.messageLevel() == Level.OFF) {
            LOGGED_ONCE.remove(specificProperty);
            return;
        }

        String suffix = "";
        if (mode.once()) {
            // put returns the previous mode, and a repeat is dropped only when it equals the
            // current one; the first call, or a change such as "info_once" to "fine_once", still
            // logs.
            if (mode.equals(LOGGED_ONCE.put(specificProperty, mode))) {
                return;
            }
            // rawValue is non-null here, because once is true only after a non-empty value parsed
            // successfully.
            suffix = String.format(
                    SUPPRESSED_NOTICE_FORMAT,
                    effectiveProperty,
                    rawValue.trim().toLowerCase(Locale.ROOT));
        } else {
            LOGGED_ONCE.remove(specificProperty);
        }

        // With equal levels a single record carries the trace; with "warn_fine", WARNING gets a
        // summary line and FINE gets the full trace.
        if (mode.messageLevel().equals(mode.stackTraceLevel())) {
            logger.log(mode.messageLevel(), message + suffix, e);
        } else {
            logger.log(mode.messageLevel(), formatWithExceptionSummary(message, e) + suffix);
            if (mode.stackTraceLevel() != Level.OFF) {
                logger.log(mode.stackTraceLevel(), message + suffix, e);
            }
        }
    }

    /**
     * Forgets every site, so the next once-mode occurrence at each is logged again.
     */
    static void resetLoggedOnce() {
        LOGGED_ONCE.clear();
    }

    private static String formatWithExceptionSummary(String message, PartialResultException e) {
        // A null exception leaves the message unchanged.
        return e == null ? message : message + " (" + e + ")";
    }
}

/*
 * These tests check how PartialResultExceptionLogger picks a log level from system properties. A
 * location's own property is read before the global one, and a blank value counts as unset. A
 * value of two parts gives a summary line plus a trace record. A "once" value logs only the first
 * occurrence at a location. "off" logs nothing, and a malformed value is reported as SEVERE and
 * rewritten. Each test starts from cleared properties and reset once markers, and it captures
 * every published record in order.
 */
package hudson.plugins.active_directory;

import static hudson.plugins.active_directory.PartialResultExceptionLogger.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.PartialResultException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PartialResultExceptionLoggerTest {
    /**
     * The parent handlers are turned off in setUp, so records reach only the list below and not
     * the console.
     */
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<LogRecord> records = new ArrayList<>();
    /**
     * One shared instance lets assertSame prove that a record carries this exact throwable.
     */
    private final PartialResultException e = new PartialResultException("referral");

    @BeforeEach
    void setUp() {
        // System properties belong to the whole JVM, so a value set in one test would otherwise
        // leak into the next.
        for (String prop : new String[] {GLOBAL_PROP, PARSE_MEMBERS_PROP, SEARCH_ONE_PROP}) {
            System.clearProperty(prop);
        }
        resetLoggedOnce();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        // Records are appended as they are published, so index 0 is always the first record a test
        // produced.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    /**
     * A fixed message of "m" keeps the expected text short, and the property argument selects
     * which location's rules apply.
     */
    private void logAt(String property) {
        PartialResultExceptionLogger.log(logger, property, "m", e);
    }

    /**
     * Passing null for thrown checks that a summary record has no throwable attached.
     */
    private void assertRecord(int index, Level level, String message, PartialResultException thrown) {
        LogRecord record = records.get(index);
        assertEquals(level, record.getLevel());
        assertEquals(message, record.getMessage());
        assertSame(thrown, record.getThrown());
    }

    @Test
    void parseMembersLogsWarningWithTraceByDefault() {
        logParseMembers(logger, "CN=Alice", e);
        assertEquals(1, records.size());
        // The double space comes from the logger's own text and must match exactly.
        assertRecord(0, Level.WARNING, "JENKINS-42687 Might be more members for user  CN=Alice", e);
    }

    @Test
    void searchOneReadsItsOwnPropertyBeforeTheGlobalOne() {
        // The global value "off" silences parseMembers, so a single INFO record shows that
        // searchOne used its own property.
        System.setProperty(GLOBAL_PROP, "off");
        System.setProperty(SEARCH_ONE_PROP, "info");
        logSearchOne(logger, e);
        logParseMembers(logger, "CN=Bob", e);
        assertEquals(1, records.size());
        assertRecord(0, Level.INFO, "JENKINS-42687 The user we are looking for might exist", e);
    }

    @Test
    void blankSpecificPropertyFallsBackToGlobal() {
        // A value of only whitespace is treated as unset, so the global "fine" applies.
        System.setProperty(SEARCH_ONE_PROP, "  ");
        System.setProperty(GLOBAL_PROP, "fine");
        logAt(SEARCH_ONE_PROP);
        assertRecord(0, Level.FINE, "m", e);
    }

    @Test
    void splitLevelsGiveSummaryLineAndTraceRecord() {
        // Both parts parse whatever their case. The first part logs the message with the
        // exception's toString in parentheses and no throwable. The second part logs the full
        // trace.
        System.setProperty(SEARCH_ONE_PROP, "INFO_fine");
        logAt(SEARCH_ONE_PROP);
        assertEquals(2, records.size());
        assertRecord(0, Level.INFO, "m (" + e + ")", null);
        assertRecord(1, Level.FINE, "m", e);

        records.clear();
        // "off" as the second part drops the trace record but keeps the summary.
        System.setProperty(SEARCH_ONE_PROP, "info_off");
        logAt(SEARCH_ONE_PROP);
        assertEquals(1, records.size());
        assertRecord(0, Level.INFO, "m (" + e + ")", null);
    }

    @Test
    void onceLogsFirstOccurrenceUntilValueChangesOrIsReset() {
        // The first record names the property and value, so a reader knows why later occurrences
        // are missing.
        System.setProperty(PARSE_MEMBERS_PROP, "info_once");
        logAt(PARSE_MEMBERS_PROP);
        logAt(PARSE_MEMBERS_PROP);
        assertEquals(1, records.size());
        assertRecord(0, Level.INFO, "m [Further occurrences at this location will not be logged due to "
                + PARSE_MEMBERS_PROP + "=info_once]", e);

        // Another location keeps its own marker.
        System.setProperty(SEARCH_ONE_PROP, "info_once");
        logAt(SEARCH_ONE_PROP);
        assertEquals(2, records.size());

        // Changing the value re-arms the marker, so this call logs again, now at FINE.
        System.setProperty(PARSE_MEMBERS_PROP, "fine_once");
        logAt(PARSE_MEMBERS_PROP);
        assertEquals(3, records.size());
        assertEquals(Level.FINE, records.get(2).getLevel());

        resetLoggedOnce();
        logAt(PARSE_MEMBERS_PROP);
        assertEquals(4, records.size());
    }

    @Test
    void offLogsNothingAndClearsTheOnceMarker() {
        // The "off" call in between clears the marker, so the same "once" value logs a second
        // time.
        System.setProperty(PARSE_MEMBERS_PROP, "warn_once");
        logAt(PARSE_MEMBERS_PROP);
        System.setProperty(PARSE_MEMBERS_PROP, "off");
        logAt(PARSE_MEMBERS_PROP);
        assertEquals(1, records.size());
        System.setProperty(PARSE_MEMBERS_PROP, "warn_once");
        logAt(PARSE_MEMBERS_PROP);
        assertEquals(2, records.size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"warn_", "off_info", "off_once", "info_fine_finer", "loud"})
    void badValueIsReportedOnceRewrittenAndLoggedAtWarning(String value) {
        System.setProperty(GLOBAL_PROP, value);
        logAt(SEARCH_ONE_PROP);
        logAt(SEARCH_ONE_PROP);
        assertEquals(3, records.size());
        LogRecord severe = records.get(0);
        assertEquals(Level.SEVERE, severe.getLevel());
        assertTrue(severe.getMessage().contains("'" + value + "'"));
        assertTrue(severe.getMessage().contains("'" + GLOBAL_PROP + "'"));
        assertNull(System.getProperty(SEARCH_ONE_PROP));
        assertEquals("warn", System.getProperty(GLOBAL_PROP));
        assertRecord(1, Level.WARNING, "m", e);
        assertRecord(2, Level.WARNING, "m", e);
    }
}

package hudson.plugins.active_directory;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.PartialResultException;

/** Logs a PartialResultException for each user DN given, at the levels that the -D properties set. */
public class PartialResultExceptionLoggerExample {
    public static void main(String[] args) {
        Logger logger = Logger.getLogger("example");
        // Every level reaches the console, so a FINE trace record is seen too.
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.ALL);
        logger.addHandler(console);
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);

        for (String userDN : args) {
            PartialResultException e = new PartialResultException("Unprocessed continuation reference(s)");
            PartialResultExceptionLogger.logParseMembers(logger, userDN, e);
            PartialResultExceptionLogger.logSearchOne(logger, e);
        }
    }
}

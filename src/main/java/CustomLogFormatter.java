/*
 * Turns each log record into a single line: the record's own timestamp in local time, its level
 * name and its message after parameter substitution by formatMessage.
 */
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The formatter that initLogger puts on its ConsoleHandler: one line per record with the time, the
 * level and the message, e.g. "[2026-12-15 09:30:00] INFO : DicomLIB : v 1.2.3".
 */
public class CustomLogFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        // A new SimpleDateFormat is built for every call because that class is not thread-safe.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis()));
        return "[" + time + "] " + record.getLevel() + " : " + formatMessage(record) + System.lineSeparator();
    }
}

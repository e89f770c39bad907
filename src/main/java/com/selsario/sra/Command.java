/*
 * Reads one command document from standard input and, if it parses, logs to LogDirectory/sra.log,
 * lets a handler answer, and writes the answer to OutputFile. The order is fixed: startLog needs
 * the parsed LogDirectory and LogLevel, and the appender it builds is handed to the handler before
 * execute. run's finally stops that appender. A document that fails to parse gets the default
 * error result on standard output instead. A handler that throws or returns no XML gets the
 * default error written to OutputFile.
 */
package com.selsario.sra;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.selsario.skywalk.sra.log.DualAppender;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run of the adapter: SRM starts it once per command, with the command document on standard
 * input. The answer goes to OutputFile and the log to LogDirectory/sra.log.
 */
public class Command {
    private static final String LOG_FILE = "sra.log";
    private static final String LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n";
    // SRM's log levels
    private static final Map<String, Level> LEVELS = Map.of("trivia", Level.TRACE, "verbose", Level.DEBUG,
            "info", Level.INFO, "warning", Level.WARN, "error", Level.ERROR);

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Null until startLog runs, so getAppender returns null before that.
     */
    private DualAppender<ILoggingEvent> appender;

    public static void main(String[] args) {
        new Command().run();
    }

    public DualAppender<ILoggingEvent> getAppender() {
        return appender;
    }

    private void run() {
        CommandRequest request = new CommandRequest(this);
        boolean parsed;
        try {
            // Exceptions from parsing count the same as a false return, so a broken document never
            // escapes as a stack trace.
            parsed = request.parseRawCommand(System.in);
        } catch (Exception e) {
            parsed = false;
        }
        // without a parsed command there is no trusted OutputFile
        if (!parsed) {
            System.out.print(CommandResult.DEFAULT_ERROR_RESULT.getResultXML());
            return;
        }

        startLog(request);
        try {
            SRAInfo info = new SRAInfo();
            logger.info("Vendor: {}, product: {}, version: {}, build date: {}.", info.getVendor(),
                    info.getProduct(), info.getVersion(), info.getBuildDate());
            logger.info("Command: {}.", request.getCmdName());
            writeResult(request, execute(request));
        } finally {
            // Stopping in finally closes the log file even if execute or writing the result
            // throws.
            appender.stop();
        }
    }

    private void startLog(CommandRequest request) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(LOG_PATTERN);
        encoder.start();

        appender = new DualAppender<ILoggingEvent>();
        appender.setContext(context);
        appender.setEncoder(encoder);
        // Appending keeps earlier runs' lines, so repeated commands in one LogDirectory share a
        // single sra.log.
        appender.setAppend(true);
        appender.setFile(new File(request.getLogDirectory(), LOG_FILE).getPath());
        appender.start();

        ch.qos.logback.classic.Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Removing the configured appenders makes the root log only into this file.
        root.detachAndStopAllAppenders();
        root.addAppender(appender);
        // A level outside LEVELS, such as "debug", falls back to INFO, while "error" maps to ERROR
        // and drops the info lines.
        root.setLevel(LEVELS.getOrDefault(request.getLogLevel(), Level.INFO));
    }

    private CommandResult execute(CommandRequest request) {
        // No connections selects StaticCommandHandler, which answers queryInfo from a fixed file,
        // as CommandTest shows. Any connection selects ZebiCommandHandler.
        CommandHandler handler = request.getConnectionList().isEmpty() ? new StaticCommandHandler()
                : new ZebiCommandHandler();
        handler.setAppender(appender);
        try {
            CommandResult result = handler.execute(request);
            // A null result XML counts as failure: an unknown command such as "noSuchCommand" with
            // no connections logs "gave no result" and gets the default error.
            if (null != result.getResultXML())
                return result;
            logger.error("Command '{}' gave no result.", request.getCmdName());
        } catch (Exception e) {
            logger.error("Command '{}' failed.", request.getCmdName(), e);
        }
        return CommandResult.DEFAULT_ERROR_RESULT;
    }

    private void writeResult(CommandRequest request, CommandResult result) {
        try {
            // A failed write is only logged, so the process still ends normally.
            FileUtils.writeStringToFile(new File(request.getOutputFile()), result.getResultXML(),
                    CommandRequest.ENCODING);
        } catch (IOException e) {
            logger.error("Failed to write the result into '{}'.", request.getOutputFile(), e);
        }
    }
}

/*
 * Answers a command with canned XML read from a class-path file named after the command, without
 * contacting any server. For example, a command named "queryInfo" maps to
 * classpath:xml/queryInfo.xml.
 */
package com.selsario.sra;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.selsario.skywalk.sra.log.DualAppender;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class StaticCommandHandler implements CommandHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String location = "classpath:xml/";
    private final String suffix = ".xml";
    
    private DualAppender<ILoggingEvent> appender;
    
    private String getFilePath(String cmd) {
        return location + cmd + suffix;
    }
    
    @Override
    public CommandResult execute(CommandRequest request) {
        final String path = getFilePath(request.getCmdName());
    	CommandResult result = new CommandResult();
        ResourceLoader loader = new DefaultResourceLoader();
        Resource res = loader.getResource(path);
        // If the resource is missing or unreadable, the IOException is logged and the result goes
        // back with its XML still null.
        try (InputStream in = res.getInputStream()) {
            result.setResultXML(IOUtils.toString(in, CommandRequest.ENCODING));
        } catch (IOException e) {
            // SLF4J fills the single placeholder with path and logs the trailing exception with
            // its stack trace.
            logger.error("Failed to read from '{}'.", path, e);
        }
    	return result;
    }

    @Override
    public void setAppender(DualAppender<ILoggingEvent> appender) {
        this.appender = appender;
    }    
}

package com.selsario.sra;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.selsario.skywalk.sra.dto.SRARequest;
import com.selsario.skywalk.sra.dto.SRAResponse;
import com.selsario.skywalk.sra.log.DualAppender;
import com.selsario.skywalk.sra.service.SRAServiceClient;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the command to the SRA service and polls until the task finishes. Server log lines go to
 * the command's appender, and progress goes to the status file.
 */
public class ZebiCommandHandler implements CommandHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static long DEFAULT_UPDATE_INTERVAL = 3000;
    
    protected final SRAServiceClient sraServer = new SRAServiceClient();
    protected CommandRequest cmdRequest;
    protected DualAppender<ILoggingEvent> appender;

    protected StatusUpdater statusUpdate = new StatusUpdater();
    
    // delay in milliseconds between task status polls
    private final long updateInterval = DEFAULT_UPDATE_INTERVAL;

    protected void prepareConnection() {
    }

    protected SRARequest buildSRARequest() {
        SRARequest sraRequest = new SRARequest();
        sraRequest.sraCmdXml = cmdRequest.getSraServiceCommand();
        sraRequest.logLevel = cmdRequest.getLogLevel();
        
        return sraRequest;
    }
    
    protected CommandResult buildCommandResult(SRAResponse sraResponse) {
        CommandResult result = new CommandResult();
        result.setResultXML(sraResponse.sraResultXml);
        return result;
    }

    @Override
    public void setAppender(DualAppender<ILoggingEvent> appender) {
        this.appender = appender;
    }
    
    // return true if there are continues commands needed to send to server
    // return false if it is a complete command
    private boolean processSRAResponse(SRARequest sraRequest, SRAResponse sraResponse) {
        // Logs are written before the completion check, so the final response's logs are output
        // too.
        if (null != sraResponse.logs) {
            logger.trace("Received {} log entries from server.", sraResponse.logs.size());
            for (String l : sraResponse.logs) {
                appender.writeOut(l);
            }
        }

        // A task ID of -1 means there is no running task, so no progress is written.
        if (sraResponse.taskID != -1) {
            // update status progress        
            statusUpdate.updateProgress(sraResponse.progress);
        }
        
        // mark this is a complete command
        if (isCompleted(sraResponse)) 
            return false;
        
        // continue existing task
        sraRequest.taskID = sraResponse.taskID;
        return true;
    }
    
    private boolean isCompleted(SRAResponse sraResponse) {
        // task id == -1 it is a complete command
        // or
        // return code != -1 , it is a final message
        return sraResponse.taskID == -1 || sraResponse.returnCode != -1;
    }

    @Override
    public CommandResult execute(CommandRequest request) {
        cmdRequest = request;
        // use the appender of the current command
        Command cmdContext = request.getCommandContext();
        // The request must have been built with a Command and hold at least one connection. Only
        // the first connection is used, and an empty list throws.
        this.appender = cmdContext.getAppender();
        
        // pass the connection details to the service client
        sraServer.setConnection(cmdRequest.getConnectionList().get(0));
        
        // This one request object is reused for every poll; processSRAResponse sets its taskID in
        // place.
        final SRARequest sraRequest = buildSRARequest();
        
        // send the request and poll until the task completes
        SRAResponse sraResponse = null;
        for (;;) {
            try {
                // NullPointerException propagates. Any other failure ends polling with an error
                // result carrying the exception message.
                sraResponse = sraServer.execute(sraRequest);
            }catch(NullPointerException e) {
                throw e;
            }catch (Exception e) {
                return new CommandResult(e.getMessage(), "Please check the messages and fix the error.");
            }
            
            if (!processSRAResponse(sraRequest, sraResponse))
                break;

            // wait before polling the task status again
            try {
                logger.debug("Sleep for {} milliseconds before checking task '{}' status.", updateInterval,
                        sraResponse.taskID);
                // An interrupt ends only this wait, and the loop polls again.
                Thread.sleep(updateInterval);
            } catch (InterruptedException e) {
                // skip update
            }
        }
        
        // build command result based on the response
        return buildCommandResult(sraResponse);
    }
    
    // output status file helper class
    protected class StatusUpdater {
        public static final String STATUS_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
        public static final String STATUS_FORMAT = "<ProgressUpdate xmlns=\"http://www.vmware.com/srm/sra/v2\">%d</ProgressUpdate>\n";
        
        /**
         * The header is written once per StatusUpdater, which means once per handler instance, not
         * once per command.
         */
        private boolean needHeader = true;
        
        public StatusUpdater() {
            
        }
        
        /**
         * Each call opens the file in append mode, writes and closes it. On failure the error is
         * logged and the command carries on without that update.
         */
        public void updateProgress(int percent) {
            logger.trace("Update progress {}% into status file '{}'." , percent, cmdRequest.getStatusFile());
            FileOutputStream fos = null;
            try {
                 fos = new FileOutputStream(cmdRequest.getStatusFile(), true);
                 // for the first time, write xml header
                 if (needHeader) {
                     IOUtils.write(STATUS_HEADER, fos);
                     needHeader = false;
                 }
                 // write progress information
                 IOUtils.write(String.format(STATUS_FORMAT, percent), fos);
            } catch (IOException ioe) {
                logger.error("Failed to update progress {}% into status file '{}'." , percent, cmdRequest.getStatusFile());
            } finally {
                if (null != fos) IOUtils.closeQuietly(fos);
            }
        }
    }
}

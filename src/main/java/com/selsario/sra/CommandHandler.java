/*
 * Implemented by the handlers Command picks; Command calls setAppender before each execute.
 */
package com.selsario.sra;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.selsario.skywalk.sra.log.DualAppender;

/**
 * Answers one parsed SRA command.
 */
public interface CommandHandler {
    CommandResult execute(CommandRequest request);

    void setAppender(DualAppender<ILoggingEvent> appender);
}

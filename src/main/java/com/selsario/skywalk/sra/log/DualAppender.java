package com.selsario.skywalk.sra.log;

import ch.qos.logback.core.FileAppender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A file appender that also takes lines formatted elsewhere, such as the SRA service's log lines,
 * and writes them as they are into the same file.
 */
public class DualAppender<E> extends FileAppender<E> {
    public void writeOut(String line) {
        byte[] bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        streamWriteLock.lock();
        try {
            writeByteArrayToOutputStreamWithPossibleFlush(bytes);
        } catch (IOException e) {
            addError("Failed to write a line into '" + getFile() + "'.", e);
        } finally {
            streamWriteLock.unlock();
        }
    }
}

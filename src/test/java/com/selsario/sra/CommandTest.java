/*
 * Runs Command.main end to end, feeding the document on standard input. It checks standard output,
 * OutputFile, StatusFile and sra.log in a temp directory. The cases are: the fixed answer for a
 * command without connections, the default error for an unknown command and for an unusable
 * document, and forwarding to a local HTTP server from SRAServiceStub with right and wrong
 * credentials.
 */
package com.selsario.sra;

import static com.selsario.sra.CommandRequestTest.command;
import static com.selsario.sra.CommandRequestTest.connection;
import static com.selsario.sra.ZebiCommandHandler.StatusUpdater.STATUS_FORMAT;
import static com.selsario.sra.ZebiCommandHandler.StatusUpdater.STATUS_HEADER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.SRAServiceStub;

class CommandTest {
    /** Runs Command as SRM does, with the document on standard input; returns what it printed. */
    static String run(String xml) {
        // The original streams are restored in finally, so a failing run never leaves later tests
        // using the swapped ones.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Command.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void answersQueryInfoFromItsFixedFile(@TempDir Path dir) throws Exception {
        // A successful run prints nothing; its answer goes only to out.xml.
        assertEquals("", run(command("queryInfo", dir, "")));

        String expected = IOUtils.toString(getClass().getResourceAsStream("/xml/queryInfo.xml"), StandardCharsets.UTF_8);
        assertEquals(expected, Files.readString(dir.resolve("out.xml")));
        assertTrue(Files.readString(dir.resolve("sra.log")).contains("Command: queryInfo."));
    }

    @Test
    void answersFailuresWithTheDefaultError(@TempDir Path dir) throws Exception {
        String error = CommandResult.DEFAULT_ERROR_RESULT.getResultXML();

        // no fixed answer: logged at LogLevel error, which leaves out the info lines
        run(command("noSuchCommand", dir, "").replace(">verbose<", ">error<"));
        assertEquals(error, Files.readString(dir.resolve("out.xml")));
        String log = Files.readString(dir.resolve("sra.log"));
        assertTrue(log.contains("Command 'noSuchCommand' gave no result."), log);
        assertFalse(log.contains("Command: noSuchCommand."), log);

        // a connection without Username makes the document unusable: no trusted OutputFile
        Files.delete(dir.resolve("out.xml"));
        String noUsername = connection("array", "admin", "secret").replace("<Username>admin</Username>", "");
        assertEquals(error, run(command("discoverArrays", dir, "<Connections>" + noUsername + "</Connections>")));
        assertFalse(Files.exists(dir.resolve("out.xml")));
    }

    @Test
    void forwardsACommandWithConnectionsToTheSRAService(@TempDir Path dir) throws Exception {
        HttpServer service = SRAServiceStub.start(0, "admin", "secret");
        String address = "127.0.0.1:" + service.getAddress().getPort();
        try {
            run(command("discoverArrays", dir, "<Connections>" + connection(address, "admin", "secret") + "</Connections>"));
            String out = Files.readString(dir.resolve("out.xml"));
            assertTrue(out.contains("<Command>discoverArrays</Command><Address>" + address + "</Address>"), out);
            // The server starts the task at 50 and ends it at 100 on the poll. The status file
            // holds STATUS_HEADER followed by one STATUS_FORMAT line for each of those two values.
            assertEquals(STATUS_HEADER + String.format(STATUS_FORMAT, 50) + String.format(STATUS_FORMAT, 100),
                    Files.readString(dir.resolve("status.xml")));
            String log = Files.readString(dir.resolve("sra.log"));
            // The server's log lines reach sra.log, and "task 1 done." shows the poll named the
            // same task the first call started.
            assertTrue(log.contains("task 1 started for command 'discoverArrays' at log level 'verbose'.\n"), log);
            assertTrue(log.contains("task 1 done.\n"), log);

            // A wrong password makes the server answer 401. The result then carries the client's
            // exception message in its Description, not the default error.
            run(command("discoverArrays", dir, "<Connections>" + connection(address, "admin", "wrong") + "</Connections>"));
            out = Files.readString(dir.resolve("out.xml"));
            assertTrue(out.contains("<Description>SRA service at '" + address + "' answered with HTTP status 401."), out);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            service.stop(0);
        }
    }
}

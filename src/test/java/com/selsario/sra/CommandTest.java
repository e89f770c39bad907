package com.selsario.sra;

import static com.selsario.sra.CommandRequestTest.command;
import static com.selsario.sra.CommandRequestTest.connection;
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

class CommandTest {
    /** Runs Command as SRM does, with the document on standard input; returns what it printed. */
    static String run(String xml) {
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
}

/*
 * Tests CommandRequest parsing by building command documents from strings and checking the parsed
 * fields and connections. It also checks that credentials are masked in the service command and
 * that broken documents are rejected. The command and connection helpers are package-visible
 * because CommandTest reuses them.
 */
package com.selsario.sra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandRequestTest {
    /**
     * OutputFile, StatusFile and LogDirectory all point into dir, and LogLevel is fixed at
     * verbose. The connections string goes in as is after LogDirectory, "" for none.
     */
    static String command(String name, Path dir, String connections) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Command xmlns=\"http://www.vmware.com/srm/sra/v2\">"
                + "<Name>" + name + "</Name><OutputFile>" + dir.resolve("out.xml") + "</OutputFile>"
                + "<StatusFile>" + dir.resolve("status.xml") + "</StatusFile><LogLevel>verbose</LogLevel>"
                + "<LogDirectory>" + dir + "</LogDirectory>" + connections + "</Command>";
    }

    /**
     * Builds one Connection with a single Address; the address may include a port, as in
     * "array1:8443".
     */
    static String connection(String address, String username, String password) {
        return "<Connection id=\"array\"><Addresses><Address id=\"Address\">" + address + "</Address></Addresses>"
                + "<Username>" + username + "</Username><Password>" + password + "</Password></Connection>";
    }

    private static boolean parse(CommandRequest request, String xml) {
        return request.parseRawCommand(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void parsesFieldsAndConnectionsAndMasksCredentials(@TempDir Path dir) {
        String xml = command("discoverArrays", dir, "<Connections>" + connection("array1:8443", "admin", "secret1")
                + connection("array2", "operator", "secret2") + "</Connections>");
        // Uses the constructor without arguments, unlike Command, which passes itself.
        CommandRequest request = new CommandRequest();
        assertTrue(parse(request, xml));

        assertEquals("discoverArrays", request.getCmdName());
        assertEquals(dir.resolve("out.xml").toString(), request.getOutputFile());
        assertEquals(dir.resolve("status.xml").toString(), request.getStatusFile());
        assertEquals("verbose", request.getLogLevel());
        assertEquals(dir.toString(), request.getLogDirectory());
        List<CommandRequest.Connection> connections = request.getConnectionList();
        assertEquals(2, connections.size());
        assertEquals("array1:8443", connections.get(0).getIpAddress());
        assertEquals("admin", connections.get(0).getUsername());
        assertEquals("secret1", connections.get(0).getPassword());
        assertEquals("array2", connections.get(1).getIpAddress());
        assertEquals("operator", connections.get(1).getUsername());
        assertEquals("secret2", connections.get(1).getPassword());

        // The service command replaces each Username and Password with xxxxxxxx. The loop then
        // checks that none of the four real values appear anywhere in it.
        String masked = request.getSraServiceCommand();
        assertTrue(masked.contains("<Username>xxxxxxxx</Username>"), masked);
        assertTrue(masked.contains("<Password>xxxxxxxx</Password>"), masked);
        for (String secret : new String[] { "admin", "operator", "secret1", "secret2" })
            assertFalse(masked.contains(secret), masked);
        // The raw command stays exactly as read, credentials included, so only the masked form
        // hides them.
        assertEquals(xml, request.getRawCommand());
    }

    @Test
    void rejectsMalformedMissingAndEmptyFields(@TempDir Path dir) {
        String xml = command("queryInfo", dir, "");
        // The three bad inputs are: the document cut by three characters (ending "</Comma"), one
        // without LogLevel, and one with an empty Name. Each must return false rather than throw.
        for (String bad : new String[] { xml.substring(0, xml.length() - 3),
                xml.replace("<LogLevel>verbose</LogLevel>", ""), xml.replace("queryInfo", "") })
            assertFalse(parse(new CommandRequest(), bad), bad);
    }
}

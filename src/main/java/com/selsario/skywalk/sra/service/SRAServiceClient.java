/*
 * Sends one SRARequest to the service at a connection's address and decodes its answer.
 * setConnection must come before execute, which reads the address, username and password from that
 * connection. Each execute opens a new HttpURLConnection, writes the request as JSON, and reads
 * the body back into an SRAResponse only when the status is 200.
 */
package com.selsario.skywalk.sra.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.sra.dto.SRARequest;
import com.selsario.skywalk.sra.dto.SRAResponse;
import com.selsario.sra.CommandRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Speaks to the SRA service on the storage array: each request is POSTed as JSON to
 * http://Address/sra with HTTP Basic authentication, and status 200 carries the response as JSON.
 */
public class SRAServiceClient {
    /**
     * Jackson maps the public fields of SRARequest and SRAResponse by name, so those field names
     * are the JSON keys on both sides.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private CommandRequest.Connection connection;

    public void setConnection(CommandRequest.Connection connection) {
        this.connection = connection;
    }

    public SRAResponse execute(SRARequest request) throws IOException {
        String address = connection.getIpAddress();
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + address + "/sra").openConnection();
        String credentials = connection.getUsername() + ":" + connection.getPassword();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // The header value is "Basic " plus the Base64 of the UTF-8 bytes of "username:password".
        http.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream os = http.getOutputStream()) {
            os.write(mapper.writeValueAsBytes(request));
        }
        // getResponseCode waits for the reply. A wrong password yields 401 here, and this
        // exception's message later shows up in the result Description, so keep its wording
        // stable.
        int status = http.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("SRA service at '" + address + "' answered with HTTP status " + status + ".");
        }
        try (InputStream is = http.getInputStream()) {
            return mapper.readValue(is, SRAResponse.class);
        }
    }
}

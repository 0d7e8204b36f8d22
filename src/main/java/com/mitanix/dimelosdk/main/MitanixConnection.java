/*
 * Sends GET and POST requests to the configured base URL and parses each answer body as a JSON
 * object. Every request carries the identity fields as headers and skips any that are null.
 * Statuses of 400 and above, network failures and unreadable JSON all end as a MitanixError. That
 * error carries the HTTP status, or 0 when there is none.
 */
package com.mitanix.dimelosdk.main;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP client of the chat server. Each request carries the configured API key, user and JWT;
 * each answer is a JSON object.
 */
public class MitanixConnection {
    /**
     * Applies to connecting and to reading, each on its own, so a request can take up to about 30
     * s.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A request that failed: the HTTP status (0 when no answer came) and what went wrong.
     */
    public static class MitanixError extends Exception {
        /**
         * 0 means no HTTP status was obtained: the connection failed, timed out, or the answer was
         * not valid JSON.
         */
        public final int statusCode;

        public MitanixError(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    // Set by Mitanix.fillMitanixWithParameters.
    String baseUrl;
    String apiKey;
    String deviceToken;
    String messageContextInfo;
    String authenticationInfo;
    String userIdentifier;
    String userName;
    String jwt;

    JSONObject get(String path) throws MitanixError {
        return request("GET", path, null, null);
    }

    JSONObject post(String path, String contentType, byte[] body) throws MitanixError {
        return request("POST", path, contentType, body);
    }

    private JSONObject request(String method, String path, String contentType, byte[] body) throws MitanixError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            setHeader(connection, "X-Api-Key", apiKey);
            setHeader(connection, "X-Device-Token", deviceToken);
            setHeader(connection, "X-Message-Context", messageContextInfo);
            setHeader(connection, "X-Authentication-Info", authenticationInfo);
            setHeader(connection, "X-User-Id", userIdentifier);
            setHeader(connection, "X-User-Name", userName);
            // The JWT is sent as a Bearer token, and no Authorization header is sent when it is
            // null.
            setHeader(connection, "Authorization", jwt == null ? null : "Bearer " + jwt);
            if (body != null) {
                // setDoOutput must precede getOutputStream. The try block closes the stream before
                // the response code is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // getInputStream throws for error statuses, so error bodies are read from
            // getErrorStream, which may return null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // A missing body becomes "". Below 400 that fails JSON parsing, and the request ends
            // as error 0.
            String answer = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            if (status >= 400) {
                // MitanixError is neither an IOException nor a JSONException, so the catch below
                // lets it pass with its real status.
                throw new MitanixError(status, answer);
            }
            return new JSONObject(answer);
        } catch (IOException | JSONException e) {
            throw new MitanixError(0, e.toString());
        } finally {
            if (connection != null) {
                // The finally block disconnects on success and on every failure.
                connection.disconnect();
            }
        }
    }

    private static void setHeader(HttpURLConnection connection, String name, String value) {
        if (value != null) {
            connection.setRequestProperty(name, value);
        }
    }

    /**
     * Reads the stream to its end, and closes it.
     */
    static byte[] readAll(InputStream in) throws IOException {
        // The try-with-resources closes the stream it was given, even when reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream. Each chunk of up to 8192 bytes is appended
            // until then.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}

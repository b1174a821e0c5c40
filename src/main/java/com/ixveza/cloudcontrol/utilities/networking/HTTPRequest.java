package com.ixveza.cloudcontrol.utilities.networking;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

/**
 * The {@link HTTPRequest} class provides a method for making an HTTP(S) request.
 *
 * @see UnsafeHTTPSRequest
 */
public final class HTTPRequest {
    private HTTPRequest() {
        // Restrict the creation of instances.
    }

    /**
     * Connects to a URL with the specified RequestMethod specified.
     *
     * @param url    broker URL(Uniform Resource Locator) of the broker.
     * @param method String containing the request method.
     * @param data   The data which is encoded (typically a JSON object).
     * @return The response from the broker.
     * @throws IOException if an I/O exception occurs.
     */
    public static String httpRequest(String url, String method, String data) throws IOException {
        return httpRequest(url, method, data, null, null);
    }

    /**
     * Connects to a URL with the specified RequestMethod specified.
     *
     * @param url         broker URL(Uniform Resource Locator) of the broker.
     * @param method      String containing the request method.
     * @param data        The data which is encoded (typically a JSON object).
     * @param headers     Map of request headers.
     * @param contentType Content type for the request.
     * @return The response from the broker.
     * @throws IOException if an I/O exception occurs.
     */
    public static String httpRequest(String url, String method, String data, Map<String, String> headers, String contentType) throws IOException {
        HttpURLConnection connection = null;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);

            connection.setConnectTimeout(2000); // 2 second time out
            connection.setReadTimeout(5000);

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }

            if (data != null && !data.isEmpty()) {
                final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                outputStream = connection.getOutputStream();
                outputStream.write(bytes);
                outputStream.close();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
                inputStream = new BufferedInputStream(connection.getInputStream());
                Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
                // An empty body, such as that of 204 No Content, gives an empty string.
                return scanner.hasNext() ? scanner.next() : "";
            } else {
                connection.disconnect();
                throw new IOException("Response code not OK: " + responseCode + '.');
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Swallow...
            }
        }
    }
}

package com.ixveza.cloudcontrol.utilities.networking;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * UnSafeHTTPSRequest class provides the functionality for connecting to a site on the secure Internet
 * without checking the certificate.
 *
 * @see HTTPRequest
 */
public final class UnsafeHTTPSRequest implements X509TrustManager {
    private static TrustManager[] trustManagers;
    private static final X509Certificate[] _AcceptedIssuers = {};

    private UnsafeHTTPSRequest() {
        // Restrict the creation of instances.
    }

    /**
     * Establishes an HTTPS connection with the HTTPS resource without checking the certificate.  If
     * the HTTPS is to be secure (e.g. verifies that the certificate is what it is supposed to be)
     * then the certificate should be checked.
     *
     * @param requestEndPoint     The String of the destination URI (web URL containing the data).
     * @param requestMethod       Specifies the HTTP method for the operation (e.g. PUT, POST).
     * @param data                The String containing data that will be the basis of the client requests.
     * @param headers             The HTTP headers for the web request.
     * @param reportedContentType Content type (e.g. "application/JSON.")
     * @return The String of the response returned by the destination site.
     * @throws Exception using the HttpsURLConnection#connection.setSSLSocketFactory(factory) method
     *                   for the HttpS connection, including NoSuchAlgorithmException and KeyManagementException which
     *                   are the more common ones.
     */
    public static String unSafeHTTPSRequest(String requestEndPoint, String requestMethod, String data,
                                            Map<String, String> headers, String reportedContentType) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(requestEndPoint).openConnection();
        connection.setRequestMethod(requestMethod);
        allowAllSSL(connection);

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        if (reportedContentType != null) {
            connection.setRequestProperty("Content-Type", reportedContentType);
        }

        if (data != null) {
            final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            outputStream.close();
        }

        int responseStatus = connection.getResponseCode();

        if (responseStatus != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new ConnectException("Broker web service rejected the request: " + responseStatus + '.');
        }

        InputStream inputStream = new BufferedInputStream(connection.getInputStream());
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        // An empty body gives an empty string.
        String serverResponse = scanner.hasNext() ? scanner.next() : "";

        // Close the connections.
        inputStream.close();
        connection.disconnect();

        return serverResponse;
    }

    /* To satisfy the X509TrustManager interface */
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String string) throws CertificateException {
        // No class tasks needed to be performed.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String string) throws CertificateException {
        // No class tasks needed to be performed.
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return _AcceptedIssuers;
    }

    public static void allowAllSSL(HttpsURLConnection connection) {
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new UnsafeHTTPSRequest()};
        }

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
            connection.setSSLSocketFactory(context.getSocketFactory());
            // Accept every host name for this connection only.
            connection.setHostnameVerifier((hostname, session) -> true);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Stand-in for the host's HTTP service, which the host hands to its plugins and no registry
 * serves: it sends each request with the JDK's HttpURLConnection.
 */
package com.xpolog.plugins.common.interfaces.services.http;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class XpoLogHttpService {

    /**
     * Sends the request to its base URL with the params as the query string, and returns the
     * status and the body, error bodies included, its lines joined by the response line separator.
     */
    public XpoLogHttpResponse sendMessage(XpoLogHttpMessageProperties request) throws Exception {
        String url = request.getBaseUrl();

        if (request.getParams() != null && !request.getParams().isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + request.getParams().entrySet().stream()
                    .map(param -> URLEncoder.encode(param.getKey(), UTF_8) + "=" + URLEncoder.encode(param.getValue(), UTF_8))
                    .collect(Collectors.joining("&"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        XpoLogHttpSecureConnectionParams secureParams = request.getXpoLogHttpSecureConnectionParams();

        if (connection instanceof HttpsURLConnection && secureParams != null && !secureParams.isValidateCertificateChain()) {
            acceptAnyCertificate((HttpsURLConnection) connection);
        }

        connection.setRequestMethod(request.getCallType().name());

        if (request.getHeaderProperties() != null) {
            request.getHeaderProperties().forEach(connection::setRequestProperty);
        }

        XpoLogHttpResponse response = new XpoLogHttpResponse();
        response.setStatusCode(connection.getResponseCode());

        InputStream body = response.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();

        if (body != null) {
            Charset charset = request.getCharset() == null ? UTF_8 : Charset.forName(request.getCharset());
            String lineSeparator = request.getResponseLineSeparator() == null ? "\n" : request.getResponseLineSeparator();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, charset))) {
                response.setContent(reader.lines().collect(Collectors.joining(lineSeparator)));
            }
        }

        return response;
    }

    private static void acceptAnyCertificate(HttpsURLConnection connection) throws GeneralSecurityException {
        TrustManager[] trustAll = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustAll, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
    }
}

/*
 * Fetches one search URL over HTTPS and returns the body as UTF-8 text, after checking the URL
 * against two fixed host and path pairs.
 */
package com.bradevan.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Geographic lookup request/response boundary. Only two allowed HTTPS search
 * endpoints are fetched, without redirects and with a cap on the response size.
 */
final class SearchTransport {
    static String read(String rawUrl) throws IOException {
        // Length is in chars; null and over-long URLs fail before any parsing.
        if (rawUrl == null || rawUrl.length() > 6_000) throw new IOException("검색 요청이 너무 깁니다.");
        URL parsed = new URL(rawUrl);
        // Accepts only https with no user info, the default or 443 port, and an exact host plus
        // path match; the query string is not checked.
        if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null
                || (parsed.getPort() != -1 && parsed.getPort() != 443)
                || (!("nominatim.openstreetmap.org".equals(parsed.getHost()) && "/search".equals(parsed.getPath()))
                && !("www.wikidata.org".equals(parsed.getHost()) && "/w/api.php".equals(parsed.getPath())))) {
            throw new IOException("지원하지 않는 검색 서버입니다.");
        }
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        try {
            // With redirects off, a 3xx answer fails the 200 check below instead of leading to
            // another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(12_000);
            connection.setRequestProperty("User-Agent",
                    "BradeVan/1.0.9 (+https://search-client.example; Android geographic search; com.bradevan.app.scenic)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("검색 서버가 응답하지 않습니다. 잠시 후 다시 시도해 주세요.");
            }
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8_192];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // Checked after each write, so the buffer can pass 4,000,000 bytes by at most
                    // one read before the throw.
                    if (out.size() > 4_000_000) throw new IOException("검색 결과가 너무 큽니다.");
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on success and on every failure, including the throws above.
            connection.disconnect();
        }
    }
}

/*
 * Stand-in for the place-search server that SearchTransport calls (nominatim.openstreetmap.org,
 * path /search), which cannot be reached from here. It is a small HTTPS server of this project's
 * own: it answers /search?q=…&format=json|jsonv2&limit=… from the place list in
 * stubs/places.tsv, matching every word of the query against the place names. The JVM reaches it
 * under the real host name through settings only: -Djdk.net.hosts.file and a trust store holding
 * its throwaway certificate (both made by the build under target/tls).
 */
package com.bradevan.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SearchServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    private SearchServer() {}

    /** Starts once per JVM, on port 443 (or -Dsearch.port) of this machine's loopback. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("search.places", "stubs/places.tsv")))) {
            String[] fields = line.split("\t");
            if (!line.startsWith("#") && fields.length == 3) places.add(fields);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("search.keystore", "target/tls/server.p12")))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer started = HttpsServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), Integer.getInteger("search.port", 443)), 0);
        started.setHttpsConfigurator(new HttpsConfigurator(tls));
        started.createContext("/search", exchange -> answer(exchange, places));
        started.start();
        server = started;
    }

    private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String format = query.getOrDefault("format", "");
        int limit;
        try {
            limit = Math.max(1, Math.min(50, Integer.parseInt(query.getOrDefault("limit", "10"))));
        } catch (NumberFormatException e) {
            limit = -1;
        }
        // Only json and jsonv2 are accepted here. The public search service also offers other
        // formats, such as xml and geojson, which get a 400 from this stub.
        if (!format.equals("json") && !format.equals("jsonv2") || limit < 0) {
            send(exchange, 400, "{\"error\":\"format must be json or jsonv2, limit a number\"}");
            return;
        }
        String[] words = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder json = new StringBuilder("[");
        int found = 0;
        for (int i = 0; i < places.size() && found < limit; i++) {
            String[] place = places.get(i);
            String name = place[0].toLowerCase(Locale.ROOT);
            boolean match = !words[0].isEmpty();
            for (String word : words) match &= name.contains(word);
            if (!match) continue;
            if (found++ > 0) json.append(',');
            // Both formats get this same five-field body, and place_id is the row's position in
            // the place list. The public service returns more fields and shapes jsonv2 differently
            // from json.
            json.append("{\"place_id\":").append(i + 1)
                    .append(",\"lat\":\"").append(place[1]).append("\",\"lon\":\"").append(place[2])
                    .append("\",\"name\":\"").append(escape(place[0]))
                    .append("\",\"display_name\":\"").append(escape(place[0])).append("\"}");
        }
        send(exchange, 200, json.append(']').toString());
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Store stand-in: a small HTTP server on 127.0.0.1 playing the app store. It answers the store page
// JSoupCategorizing reads (GET, genre links) and the details service AppDetailsParsingMediator posts
// to (JSON keyed by app id), each computed from the genres of stubs/device/apps.tsv. start() points
// the settings categorizer.store.url and categorizer.details.url at it.
package com.obnelia.categorizer.store;

import com.obnelia.categorizer.device.Device;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {

    public static final String STORE_URL = "categorizer.store.url";
    public static final String DETAILS_URL = "categorizer.details.url";

    private static HttpServer sServer;

    /** Starts the stand-in on a free port. */
    public static String start() throws IOException {
        return start(0);
    }

    /** Starts the stand-in on the port (0 = any free one), points the settings at it and returns its address. */
    public static synchronized String start(int port) throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            sServer.createContext("/store/apps/details", StoreServer::page);
            sServer.createContext("/applicationDetails", StoreServer::details);
            sServer.start();
        }
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort();
        System.setProperty(STORE_URL, base + "/store/apps/details?id=");
        System.setProperty(DETAILS_URL, base + "/applicationDetails");
        return base;
    }

    /** Stops the stand-in; the settings keep its address, so look-ups then fail to connect. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The data file's row of a package the store knows (it has a genre), or null. */
    private static String[] find(String packageName) {
        for (String[] app : Device.apps()) {
            if (app[0].equals(packageName) && !app[5].isEmpty()) {
                return app;
            }
        }
        return null;
    }

    private static void page(HttpExchange exchange) throws IOException {
        String id = "";
        for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
            if (parameter.startsWith("id=")) {
                id = parameter.substring(3);
            }
        }
        String[] app = find(id);
        if (app == null) {
            answer(exchange, 404, "text/html", "<html><body>Not Found</body></html>");
            return;
        }
        answer(exchange, 200, "text/html", "<html><head><title>" + html(app[2]) + "</title></head><body>"
                + "<h1 itemprop=\"name\">" + html(app[2]) + "</h1>"
                + "<a itemprop=\"genre\" href=\"/store/apps/category/" + app[6] + "\">" + html(app[5]) + "</a>"
                + "</body></html>");
    }

    private static void details(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher ids = Pattern.compile("\"([^\"]*)\"").matcher(request.substring(request.indexOf("\"ids\"") + 5));
        StringBuilder json = new StringBuilder("{");
        while (ids.find()) {
            String[] app = find(ids.group(1));
            json.append(json.length() > 1 ? "," : "").append('"').append(ids.group(1)).append("\":");
            if (app == null) {
                json.append("\"Sorry, I cannot find that!\"");
            } else {
                json.append("{\"name\":\"").append(app[2]).append("\",\"category\":\"").append(app[5])
                        .append("\",\"storeCategory\":\"").append(app[6]).append("\"}");
            }
        }
        answer(exchange, 200, "application/json", json.append("}").toString());
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

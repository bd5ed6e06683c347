// Stand-in for the geo-IP web service LocationFetcher asks (an outside service that can't be had here):
// a small HTTP server on a loopback port that answers GET /json/ for the caller's address, or
// GET /json/<ip> for the address in the path, in the service's JSON form, from the data file places.json.
package geoip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GeoIpServer {
    private final HttpServer server;
    private final JSONObject places;

    public GeoIpServer() throws IOException, JSONException {
        try (InputStream in = GeoIpServer.class.getResourceAsStream("places.json")) {
            places = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json", this::answer);
        server.start();
    }

    /** The address to give LocationFetcher.serviceUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/json/";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/json".length()).replace("/", "");
        String ip = path.isEmpty() ? exchange.getRemoteAddress().getAddress().getHostAddress() : path;
        JSONObject answer = new JSONObject();
        try {
            JSONObject place = places.optJSONObject(ip);
            answer.put("query", ip);
            if (place == null) {
                answer.put("status", "fail").put("message", "unknown address");
            } else {
                answer.put("status", "success").put("country", place.getString("country"))
                        .put("city", place.getString("city"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// A stand-in for web services that the library calls and that can't be reached here (see README).
package com.selbeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

/**
 * A stand-in server for the web services the library calls, which can't be reached here. It routes
 * by path alone, as HTTPUtils keeps only the path and query when commons.http.base points at it,
 * and computes each answer from the request and the small data files in its resources.
 */
public class StubServer {

  interface Route {
    void handle(HttpExchange exchange, Matcher path) throws Exception;
  }

  private static final Map<Pattern, Route> ROUTES = new LinkedHashMap<Pattern, Route>();

  static {
    route("/restapi", BarcodeStub::barcodeLookup);
    route("/api/v0/product/([^/]+)\\.json", BarcodeStub::openFoodFacts);
    route("/json/([^/]+)/([^/]+)", BarcodeStub::upcDatabase);
    route("/api/records/1\\.0/search/?", BarcodeStub::openDataSoft);
    route("/REST/rxcui", NLMStub::rxcui);
    route("/medlineplus/services/mpconnect_service\\.cfm", NLMStub::medlinePlus);
    route("/REST/interaction/list\\.json", NLMStub::interactions);
    route("/6\\.2/geocode\\.xml", HereStub::geocode);
    route("/6\\.2/reversegeocode\\.xml", HereStub::reverseGeocode);
    route("/places/v1/discover/(around|explore|here)", HereStub::discover);
    route("/places/v1/places/([^/]+)", HereStub::place);
    route("/oauth/access_token", FacebookStub::accessToken);
    route("/me", FacebookStub::me);
    route("/me/photos", FacebookStub::photos);
    route("/([0-9]+)/picture", FacebookStub::picture);
    route("/oauth2/token", FitbitStub::token);
    route("/1/user/([^/]+)/activities/steps/date/today/1w\\.json", FitbitStub::steps);
  }

  private static void route(String path, Route route) {
    ROUTES.put(Pattern.compile(path), route);
  }

  public static void main(String[] args) throws IOException {
    int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("Stand-in server at http://localhost:" + port);
  }

  /**
   * Starts the server on the port (0 takes a free one) and returns the port
   */
  public static int start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      try {
        String path = exchange.getRequestURI().getPath();
        for (Map.Entry<Pattern, Route> route : ROUTES.entrySet()) {
          Matcher matcher = route.getKey().matcher(path);
          if (matcher.matches()) {
            route.getValue().handle(exchange, matcher);
            return;
          }
        }
        send(exchange, 404, "text/plain", "No such path: " + path);
      } catch (Exception e) {
        e.printStackTrace();
        send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server.getAddress().getPort();
  }

  /**
   * The decoded query parameters; a repeated one keeps its last value
   */
  static Map<String, String> query(HttpExchange exchange) throws IOException {
    return form(exchange.getRequestURI().getRawQuery());
  }

  static Map<String, String> form(String text) throws IOException {
    Map<String, String> parameters = new HashMap<String, String>();
    if (text != null) {
      for (String pair : text.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
      }
    }
    return parameters;
  }

  static byte[] body(HttpExchange exchange) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    InputStream in = exchange.getRequestBody();
    byte[] buffer = new byte[8192];
    int length;
    while ((length = in.read(buffer)) != -1) {
      body.write(buffer, 0, length);
    }
    return body.toByteArray();
  }

  /**
   * Reads a data file: "#" lines are comments, the first other line names the "|" separated
   * columns, and each further line is a row
   */
  static List<Map<String, String>> table(String name) throws IOException {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(StubServer.class.getResourceAsStream("/stubs/" + name), "UTF-8"));
    try {
      String[] columns = null;
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.trim().length() == 0 || line.startsWith("#")) {
          continue;
        }
        String[] values = line.split("\\|", -1);
        if (columns == null) {
          columns = values;
          continue;
        }
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < columns.length; i++) {
          row.put(columns[i].trim(), i < values.length ? values[i].trim() : "");
        }
        rows.add(row);
      }
    } finally {
      reader.close();
    }
    return rows;
  }

  /**
   * The first row whose column equals the value, ignoring case, or null
   */
  static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
    for (Map<String, String> row : rows) {
      if (row.get(column).equalsIgnoreCase(value)) {
        return row;
      }
    }
    return null;
  }

  static boolean isBlank(String text) {
    return text == null || text.trim().isEmpty();
  }

  static String xml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static void json(HttpExchange exchange, JSONObject json) throws IOException {
    send(exchange, 200, "application/json", json.toString());
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    send(exchange, status, type, body.getBytes("UTF-8"));
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}

// A stand-in for web services that the library calls and that can't be reached here (see README).
package com.selbeto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

/**
 * A plain stand-in for the Facebook Graph sign-in and profile service, which is not rebuilt here.
 * It signs in the users of stubs/facebook-users.txt for the apps of stubs/facebook-apps.txt, and
 * keeps the tokens it gives in memory.
 */
class FacebookStub {

  // Access token to the user's id
  private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

  private static final AtomicLong PHOTOS = new AtomicLong();

  /**
   * The token's user, or null after refusing the request
   */
  private static Map<String, String> user(HttpExchange exchange) throws Exception {
    String userId = TOKENS.get(String.valueOf(StubServer.query(exchange).get("access_token")));
    if (userId == null) {
      StubServer.send(exchange, 401, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}");
      return null;
    }
    return StubServer.find(StubServer.table("facebook-users.txt"), "id", userId);
  }

  /**
   * GET /oauth/access_token?client_id=...&redirect_uri=...&client_secret=...&code=...
   */
  static void accessToken(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> query = StubServer.query(exchange);
    Map<String, String> app = StubServer.find(StubServer.table("facebook-apps.txt"), "id", String.valueOf(query.get("client_id")));
    Map<String, String> user = StubServer.find(StubServer.table("facebook-users.txt"), "code", String.valueOf(query.get("code")));
    if (app == null || !app.get("secret").equals(query.get("client_secret")) || user == null) {
      StubServer.send(exchange, 400, "application/json", "{\"error\":{\"message\":\"Invalid verification code format.\"}}");
      return;
    }
    String token = UUID.randomUUID().toString();
    TOKENS.put(token, user.get("id"));
    JSONObject json = new JSONObject();
    json.put("access_token", token);
    StubServer.json(exchange, json);
  }

  /**
   * GET /me?fields=...&access_token=...: the fields asked for that the user has, and the username
   * the library reads
   */
  static void me(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> user = user(exchange);
    if (user == null) {
      return;
    }
    JSONObject json = new JSONObject();
    json.put("id", user.get("id"));
    for (String field : (String.valueOf(StubServer.query(exchange).get("fields")) + ",username").split(",")) {
      String value = user.get(field);
      if (value != null && !value.isEmpty()) {
        if ("location".equals(field) || "hometown".equals(field)) {
          JSONObject place = new JSONObject();
          place.put("name", value);
          json.put(field, place);
        } else {
          json.put(field, value);
        }
      }
    }
    StubServer.json(exchange, json);
  }

  /**
   * GET /USER_ID/picture?type=large: a blank image made now
   */
  static void picture(HttpExchange exchange, Matcher path) throws Exception {
    if (StubServer.find(StubServer.table("facebook-users.txt"), "id", path.group(1)) == null) {
      StubServer.send(exchange, 404, "text/plain", "No such user");
      return;
    }
    // This is always a blank 200 by 200 PNG, and type is ignored, whereas Facebook sends the
    // user's own profile picture.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
    StubServer.send(exchange, 200, "image/png", png.toByteArray());
  }

  /**
   * POST /me/photos?access_token=...: multipart, with the image as the "source" file part
   */
  static void photos(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> user = user(exchange);
    if (user == null) {
      return;
    }
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
    // ISO-8859-1 keeps one character a byte, so the file's bytes pass through unchanged
    String body = new String(StubServer.body(exchange), "ISO-8859-1");
    for (String part : body.split(boundary)) {
      int content = part.indexOf("\r\n\r\n");
      if (content > -1 && part.substring(0, content).matches("(?s).*name=\"source\"; filename=.*") && part.length() > content + 6) {
        JSONObject json = new JSONObject();
        json.put("id", user.get("id") + "_" + PHOTOS.incrementAndGet());
        StubServer.json(exchange, json);
        return;
      }
    }
    StubServer.send(exchange, 400, "application/json", "{\"error\":{\"message\":\"Requires upload file\"}}");
  }
}

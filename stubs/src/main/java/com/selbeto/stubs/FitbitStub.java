// A stand-in for web services that the library calls and that can't be reached here (see README).
package com.selbeto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A plain stand-in for the Fitbit sign-in and activity service, which is not rebuilt here. It signs
 * in the users of stubs/fitbit-users.txt for the clients of stubs/fitbit-clients.txt, and keeps the
 * tokens it gives in memory.
 */
class FitbitStub {

  // The user's id to its current access token
  private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<String, String>();

  // An unused refresh token to its user's id
  private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<String, String>();

  /**
   * POST /oauth2/token, with Basic credentials of the client and a form body
   */
  static void token(HttpExchange exchange, Matcher path) throws Exception {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String[] credentials = authorization.startsWith("Basic ") ?
        new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), "UTF-8").split(":", 2) : new String[]{""};
    Map<String, String> client = StubServer.find(StubServer.table("fitbit-clients.txt"), "id", credentials[0]);
    Map<String, String> form = StubServer.form(new String(StubServer.body(exchange), "UTF-8"));
    String userId = null;
    if (client != null && credentials.length == 2 && client.get("secret").equals(credentials[1])) {
      if ("authorization_code".equals(form.get("grant_type"))) {
        Map<String, String> user = StubServer.find(StubServer.table("fitbit-users.txt"), "code", String.valueOf(form.get("code")));
        userId = user != null ? user.get("id") : null;
      } else if ("refresh_token".equals(form.get("grant_type")) && form.get("refresh_token") != null) {
        // A refresh token is good once
        userId = REFRESH_TOKENS.remove(form.get("refresh_token"));
      }
    }
    if (userId == null) {
      StubServer.send(exchange, 401, "application/json", "{\"errors\":[{\"errorType\":\"invalid_grant\"}],\"success\":false}");
      return;
    }
    // Fitbit's token answer also gives expires_in. Here a token never expires; it lasts until the
    // user's next token request replaces it in ACCESS_TOKENS.
    JSONObject json = new JSONObject();
    json.put("access_token", UUID.randomUUID().toString());
    json.put("refresh_token", UUID.randomUUID().toString());
    json.put("scope", "activity");
    json.put("token_type", "Bearer");
    json.put("user_id", userId);
    ACCESS_TOKENS.put(userId, json.getString("access_token"));
    REFRESH_TOKENS.put(json.getString("refresh_token"), userId);
    StubServer.json(exchange, json);
  }

  /**
   * GET /1/user/USER_ID/activities/steps/date/today/1w.json: the steps of the seven days ending
   * today, with Bearer of the user's current token
   */
  static void steps(HttpExchange exchange, Matcher path) throws Exception {
    String userId = path.group(1);
    Map<String, String> user = StubServer.find(StubServer.table("fitbit-users.txt"), "id", userId);
    if (user == null || !("Bearer " + ACCESS_TOKENS.get(userId)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      StubServer.send(exchange, 401, "application/json", "{\"errors\":[{\"errorType\":\"invalid_token\"}],\"success\":false}");
      return;
    }
    // The number of days comes from however many values the user's steps column lists, whereas
    // Fitbit's 1w period always gives seven.
    String[] steps = user.get("steps").split(",");
    JSONArray days = new JSONArray();
    for (int i = 0; i < steps.length; i++) {
      JSONObject day = new JSONObject();
      day.put("dateTime", LocalDate.now().minusDays(steps.length - 1 - i).toString());
      day.put("value", steps[i].trim());
      days.add(day);
    }
    JSONObject json = new JSONObject();
    json.put("activities-steps", days);
    StubServer.json(exchange, json);
  }
}

/*
 * Runs a Fitbit OAuth 2 flow and reads step counts. A caller sends the user to the URL from
 * generateAuthorizationUrl, exchanges the returned code for a token map, and later passes that
 * same map to getUserActivity. That method first refreshes the tokens through getUpdatedToken,
 * which writes the new values into the caller's map in place, then reads a week of daily steps
 * with the new bearer token. The map therefore needs REFRESH_TOKEN and USER_ID before
 * getUserActivity is called.
 */
package com.selbeto.commons.fitbit;

import com.selbeto.commons.net.HTTPParameterList;
import com.selbeto.commons.net.HTTPUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FitbitService {

  // Used for logging
  private static Log LOG = LogFactory.getLog(FitbitService.class);

  // Constants
  public static final String EXPIRED = "expired";
  /**
   * Keys of the caller-held token map. populateValues fills them from the snake_case names in the
   * token response, so "access_token" is stored under "accessToken".
   */
  public static final String ACCESS_TOKEN = "accessToken";
  public static final String REFRESH_TOKEN = "refreshToken";
  public static final String SCOPE = "scope";
  public static final String TOKEN_TYPE = "tokenType";
  public static final String USER_ID = "userId";

  public static String generateAuthorizationUrl(String clientId, String redirectUri, String scope, String state) throws Exception {
    String authEndPoint = "https://www.fitbit.com/oauth2/authorize";
    String url = authEndPoint + "?" +
        "response_type=code" +
        "&client_id=" + URLEncoder.encode(clientId, "UTF-8") +
        "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") +
        "&scope=" + URLEncoder.encode(scope, "UTF-8") +
        (state != null ? "&state=" + URLEncoder.encode(state, "UTF-8") : "");
    return url;
  }

  public static Map<String, String> getAccessTokenAndRefreshTokenFromResponse(String clientId, String clientSecret, String redirectUri, String code) {
    String tokenEndpoint = "https://api.fitbit.com/oauth2/token";

    // The Basic credential is the Base64 of "clientId:clientSecret". getBytes() with no argument
    // uses the platform default charset.
    byte[] credentials = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes());
    String basicHeader = new String(credentials);
    Map headers = new HashMap();
    headers.put("Authorization", "Basic " + basicHeader);

    HTTPParameterList parameters = new HTTPParameterList();
    parameters.put("client_id", clientId);
    parameters.put("grant_type", "authorization_code");
    parameters.put("redirect_uri", redirectUri);
    parameters.put("code", code);

    // A null result is the only case treated as no response. An error body is still parsed as JSON
    // below.
    String jsonResponse = HTTPUtils.post(tokenEndpoint, parameters, headers);
    if (jsonResponse == null) {
      LOG.error("A response is required");
      return null;
    }
    JSONObject jsonData = JSONObject.fromObject(jsonResponse);

    // Populate tokens
    Map<String, String> tokens = new HashMap<String, String>();
    populateValues(tokens, jsonData);
    // The map is empty when the response has none of the five token fields, for example an error
    // object, and the caller gets null.
    if (tokens.isEmpty()) {
      return null;
    }
    return tokens;
  }

  /**
   * Updates the caller's map in place. Only keys present in the response are overwritten, and any
   * others keep their old values. Returns false only when the POST gives null, so true does not
   * prove that a new access token arrived.
   */
  public static boolean getUpdatedToken(String clientId, String clientSecret, Map<String, String> tokens) {
    String tokenEndpoint = "https://api.fitbit.com/oauth2/token";

    byte[] credentials = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes());
    String basicHeader = new String(credentials);
    Map headers = new HashMap();
    headers.put("Authorization", "Basic " + basicHeader);

    HTTPParameterList parameters = new HTTPParameterList();
    parameters.put("client_id", clientId);
    parameters.put("grant_type", "refresh_token");
    parameters.put("refresh_token", tokens.get(REFRESH_TOKEN));

    String jsonResponse = HTTPUtils.post(tokenEndpoint, parameters, headers);
    if (jsonResponse == null) {
      LOG.error("A response is required");
      return false;
    }
    JSONObject jsonData = JSONObject.fromObject(jsonResponse);

    // Populate tokens
    populateValues(tokens, jsonData);
    return true;
  }

  public static Map<String, Integer> getUserActivity(String clientId, String clientSecret, Map<String, String> tokens) {

    try {
      // Refresh the access token before requesting data
      if (!getUpdatedToken(clientId, clientSecret, tokens)) {
        // Marks the caller's map so the caller can tell that the refresh failed, as opposed to
        // there being no data.
        tokens.put(EXPIRED, "true");
        return null;
      }

      // Uses the USER_ID stored from the token response and asks for a one-week period ending
      // today.
      String endpoint = "https://api.fitbit.com/1/user/" + tokens.get(USER_ID) + "/activities/steps/date/today/1w.json";
      Map headers = new HashMap();
      headers.put("Authorization", "Bearer " + tokens.get(ACCESS_TOKEN));

      String jsonResponse = HTTPUtils.get(endpoint, headers, null);
      if (jsonResponse == null) {
        LOG.error("A response is required");
        return null;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Fitbit response: " + jsonResponse);
      }
      JSONObject jsonData = JSONObject.fromObject(jsonResponse);
      if (LOG.isDebugEnabled()) {
        LOG.debug(jsonData.toString());
      }
      if (!jsonData.has("activities-steps")) {
        LOG.error("JSON response doesn't have activities");
        return null;
      }
      JSONArray jsonActivities = jsonData.getJSONArray("activities-steps");
      if (jsonActivities.isEmpty()) {
        LOG.warn("No activities found in log");
        return null;
      }
      LOG.debug("Activities found: " + jsonActivities.size());

      // Process the activities
      Map<String, Integer> activities = new LinkedHashMap<String, Integer>();
      for (int i = 0; i < jsonActivities.size(); i++) {
        JSONObject jsonActivity = jsonActivities.getJSONObject(i);
        if (jsonActivity.has("dateTime") && jsonActivity.has("value")) {
          // The step count arrives as a string. A non-integer value throws NumberFormatException,
          // which the catch below turns into a null result.
          int steps = Integer.parseInt(jsonActivity.getString("value"));
          // Days with zero steps are skipped, so the ordered map can hold fewer than seven dates.
          if (steps == 0) {
            continue;
          }
          activities.put(jsonActivity.getString("dateTime"), steps);
        }
      }

      // If every day had zero steps, the map is empty and the method returns null, the same as on
      // failure.
      if (!activities.isEmpty()) {
        return activities;
      }
    } catch (Exception e) {
      LOG.error("getActivity", e);
    }
    return null;
  }

  private static void populateValues(Map<String, String> tokens, JSONObject jsonData) {
    if (jsonData.has("access_token")) {
      tokens.put(ACCESS_TOKEN, jsonData.getString("access_token"));
    }
    if (jsonData.has("refresh_token")) {
      tokens.put(REFRESH_TOKEN, jsonData.getString("refresh_token"));
    }
    if (jsonData.has("scope")) {
      tokens.put(SCOPE, jsonData.getString("scope"));
    }
    if (jsonData.has("token_type")) {
      tokens.put(TOKEN_TYPE, jsonData.getString("token_type"));
    }
    if (jsonData.has("user_id")) {
      tokens.put(USER_ID, jsonData.getString("user_id"));
    }
  }

}

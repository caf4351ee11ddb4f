package com.selbeto.commons.facebook;

import com.selbeto.commons.address.AddressUtils;
import com.selbeto.commons.net.HTTPFile;
import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for the Graph API. Most methods report failure by returning null rather than
 * throwing.
 */
public class FacebookUtils {

  // Logger
  private static Log LOG = LogFactory.getLog(FacebookUtils.class);

  // Constants
  private static String VERSION = "v2.9";

  // Graph Data
  public static final String ID = "id";
  public static final String USERNAME = "username";
  public static final String LINK = "link";
  public static final String THIRD_PARTY_ID = "third_party_id";
  public static final String NAME = "name";
  public static final String FIRST_NAME = "first_name";
  public static final String MIDDLE_NAME = "middle_name";
  public static final String LAST_NAME = "last_name";
  public static final String EMAIL = "email";
  public static final String GENDER = "gender";
  public static final String LOCALE = "locale";
  public static final String TIMEZONE = "timezone";
  public static final String VERIFIED = "verified";

  public static final String LOCATION = "location";
  public static final String HOMETOWN = "hometown";
  public static final String COUNTRY = "country";
  public static final String CITY = "city";
  public static final String STATE = "state";

  /**
   * Gets the facebook cookie name using the connect appId
   *
   * @param appId
   * @return
   */
  public static String getFacebookCookieName(String appId) {
    // For example, appId "123" gives the cookie name "fbsr_123".
    return "fbsr_" + appId;
  }

  /**
   * Converts the encoded signature into a decoded normal string. Handles UTF-8
   * encodings
   *
   * @param base64EncodedSig
   * @return
   */
  private static String base64UrlDecode(String base64EncodedSig) {
    // Add the missing padding
    for (int i = 0; i < (4 - (base64EncodedSig.length() % 4)); i++) {
      LOG.debug("Padding");
      base64EncodedSig += "=";
    }
    // Replace non-URL chars
    base64EncodedSig = StringUtils.replace(base64EncodedSig, "-", "+");
    base64EncodedSig = StringUtils.replace(base64EncodedSig, "_", "/");

    // Go to utf8 bites before sending to Base64 decoder
    try {
      byte[] bt = Base64.decodeBase64(base64EncodedSig.getBytes("UTF8"));
      return new String(bt, "UTF8");
    } catch (Exception e) {
      LOG.error("base64UrlDecode", e);
      return null;
    }
  }

  /**
   * Converts a base64url encoded value into its raw bytes
   *
   * @param value
   * @return
   */
  private static byte[] base64UrlDecodeBytes(String value) throws IOException {
    // Maps the URL-safe alphabet back to standard base64, then pads to a multiple of 4. For
    // example, a 10-character value gets two '=' to reach 12.
    String encoded = StringUtils.replace(value, "-", "+");
    encoded = StringUtils.replace(encoded, "_", "/");
    StringBuilder sb = new StringBuilder(encoded);
    while (sb.length() % 4 != 0) {
      sb.append('=');
    }
    return Base64.decodeBase64(sb.toString().getBytes("UTF8"));
  }

  /**
   * Gets the access token from a facebook signed request.
   *
   * @param appId
   * @param appSecret
   * @param signedRequest
   * @return
   */
  public static String getAccessTokenFromSignedRequest(String appId, String appSecret, String signedRequest) {
    try {
      String responseJson;
      String code;
      String data;
      String sig;

      LOG.debug("Payload: " + signedRequest);

      // A signed request has the form "signature.payload". With fewer than two parts, the index
      // below throws, and the catch returns null.
      String[] parsedParts = signedRequest.split("\\.");

      LOG.debug("Value1: " + parsedParts[0]);
      LOG.debug("Value2: " + parsedParts[1]);

      sig = base64UrlDecode(parsedParts[0]);
      LOG.debug("Sig: " + sig);

      // The signature is an HMAC-SHA256 of the encoded payload using the app secret
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
      // The HMAC is computed over the payload part while it is still base64url encoded, exactly as
      // received, not over the decoded JSON.
      byte[] expectedSig = mac.doFinal(parsedParts[1].getBytes("UTF-8"));
      // The signature part is decoded to raw bytes here rather than through base64UrlDecode,
      // because HMAC output is binary and would not survive conversion to a UTF-8 string.
      // MessageDigest.isEqual takes the same time wherever the arrays differ.
      if (!MessageDigest.isEqual(expectedSig, base64UrlDecodeBytes(parsedParts[0]))) {
        LOG.warn("getAccessTokenFromSignedRequest - signature does not match");
        return null;
      }

      // The payload is decoded and parsed only after the signature has matched.
      data = base64UrlDecode(parsedParts[1]);
      LOG.debug("Data: " + data);

      JSONObject jsonData = JSONObject.fromObject(data);

      // The code is used for the redirect uri's
      code = jsonData.getString("code");
      LOG.debug("Code: " + code);

      responseJson = HTTPUtils.get("https://graph.facebook.com/oauth/access_token?client_id=" +
          appId +
          "&redirect_uri=" +
          "&client_secret=" +
          appSecret +
          "&code=" +
          code
      );

      if (responseJson == null) {
        LOG.warn("getAccessTokenFromSignedRequest - did not get a response");
        return null;
      }

      // Two response formats are accepted: a query string starting with "access_token=", or a JSON
      // object. A JSON object without access_token returns null.
      if (responseJson.startsWith("access_token=")) {
        // Older API versions returned a query string
        return responseJson.substring("access_token=".length()).split("&")[0];
      } else {
        // Newer API versions return a JSON object
        JSONObject rc = JSONObject.fromObject(responseJson);
        if (!rc.has("access_token")) {
          return null;
        }
        return rc.getString("access_token");
      }
    } catch (Exception e) {
      LOG.error("getAccessTokenFromSignedRequest", e);
      return null;
    }
  }

  /**
   * Gets the access token from a facebook redirect uri request.
   *
   * @param appId
   * @param appSecret
   * @param redirectUri
   * @param code
   * @return
   */
  public static String getAccessTokenFromCode(String appId, String appSecret, String redirectUri, String code) {
    try {
      String responseJson;

      LOG.debug("Code: " + code);

      responseJson = HTTPUtils.get("https://graph.facebook.com/oauth/access_token?client_id=" +
          appId +
          "&redirect_uri=" +
          redirectUri +
          "&client_secret=" +
          appSecret +
          "&code=" +
          code
      );

      if (responseJson == null) {
        LOG.warn("getAccessTokenFromCode - did not get a response");
        return null;
      }

      if (responseJson.startsWith("access_token=")) {
        // Older API versions returned a query string
        return responseJson.substring("access_token=".length()).split("&")[0];
      } else {
        // Newer API versions return a JSON object
        JSONObject rc = JSONObject.fromObject(responseJson);
        if (!rc.has("access_token")) {
          return null;
        }
        return rc.getString("access_token");
      }
    } catch (Exception e) {
      LOG.error("getAccessTokenFromCode", e);
      return null;
    }
  }

  /**
   * Uses the users token to request details from the facebook graph api
   *
   * @param accessToken
   * @return
   */
  public static Map<String, String> requestUserData(String accessToken) {
    if (!StringUtils.hasText(accessToken)) {
      return null;
    }
    // The map is returned only after convertUserData succeeds, so it always holds at least ID.
    // Blank token, no response or a parse failure all return null.
    Map<String, String> userData = new HashMap<String, String>();
    try {
      String rc = HTTPUtils.get(
          "https://graph.facebook.com/me?fields=" +
              "id,name,first_name,middle_name,last_name,email,gender,locale,hometown,location,link,third_party_id,timezone,verified" +
              "&access_token=" +
              accessToken);
      if (rc == null) {
        return null;
      }
      convertUserData(rc, userData);
    } catch (Exception e) {
      LOG.error("requestUserData", e);
      return null;
    }
    return userData;
  }

  /**
   * Populates a user data map using the graph JSON output
   *
   * @param data
   * @param userData
   */
  public static void convertUserData(String data, Map<String, String> userData) {
    // ID is the only required field. getString throws when it is missing, so callers of this
    // public method get an exception, and no other keys are added.
    JSONObject result = JSONObject.fromObject(data);
    if (LOG.isDebugEnabled()) {
      LOG.debug(result.toString());
      LOG.debug("facebook id: " + result.getString(ID));
    }

    // Used for connecting to facebook
    userData.put(ID, result.getString(ID));

    // Publication information
    if (result.has(USERNAME)) {
      userData.put(USERNAME, result.getString(USERNAME));
    }
    if (result.has(LINK)) {
      userData.put(LINK, result.getString(LINK));
    }
    if (result.has(THIRD_PARTY_ID)) {
      userData.put(THIRD_PARTY_ID, result.getString(THIRD_PARTY_ID));
    }

    // Name information
    if (result.has(NAME)) {
      userData.put(NAME, result.getString(NAME));
    }
    if (result.has(FIRST_NAME)) {
      userData.put(FIRST_NAME, result.getString(FIRST_NAME));
    }
    if (result.has(MIDDLE_NAME)) {
      userData.put(MIDDLE_NAME, result.getString(MIDDLE_NAME));
    }
    if (result.has(LAST_NAME)) {
      userData.put(LAST_NAME, result.getString(LAST_NAME));
    }
    if (result.has(EMAIL)) {
      userData.put(EMAIL, result.getString(EMAIL));
    } else if (result.has(USERNAME)) {
      userData.put(EMAIL, result.getString(USERNAME) + "@facebook.com");
    }

    // Demographic information
    if (result.has(GENDER)) {
      userData.put(GENDER, result.getString(GENDER));
    }
    if (result.has(LOCALE)) {
      userData.put(LOCALE, result.getString(LOCALE));
    }
    if (result.has(TIMEZONE)) {
      userData.put(TIMEZONE, result.getString(TIMEZONE));
    }
    if (result.has(VERIFIED)) {
      userData.put(VERIFIED, result.getString(VERIFIED));
    }

    // Location information
    if (result.has(LOCATION) && result.getJSONObject(LOCATION).has("name")) {
      String value = result.getJSONObject(LOCATION).getString("name");
      if (StringUtils.hasText(value)) {
        userData.put(LOCATION, value);
      }
    }
    if (result.has(HOMETOWN) && result.getJSONObject(HOMETOWN).has("name")) {
      String value = result.getJSONObject(HOMETOWN).getString("name");
      if (StringUtils.hasText(value)) {
        userData.put(HOMETOWN, value);
      }
    }
    // Location is preferred over hometown for address parsing. Only non-blank names were stored
    // above, so a blank location falls back to hometown.
    String locationName = null;
    if (userData.containsKey(LOCATION)) {
      locationName = userData.get(LOCATION);
    } else if (userData.containsKey(HOMETOWN)) {
      locationName = userData.get(HOMETOWN);
    }
    if (locationName != null) {
      LOG.info("Checking location: " + locationName);
      // The location is a free-form, comma separated value
      String[] locationValues = locationName.split(",");
      if (locationValues.length > 1) {
        // Try the last value as a country
        String countryId = AddressUtils.getIdFromValue(AddressUtils.COUNTRIES, locationValues[locationValues.length - 1].trim());
        if (StringUtils.hasText(countryId)) {
          LOG.debug("Found country: " + countryId);
          userData.put(COUNTRY, countryId);
          if ("UNITED STATES".equals(countryId)) {
            userData.put(CITY, locationValues[0].trim());
            if (locationValues.length == 3) {
              // A state is taken only with exactly three parts. "City, State, Country" stores all
              // three, while "City, Country" stores only the city and country.
              userData.put(STATE, locationValues[1].trim());
            }
          } else if ("CANADA".equals(countryId)) {
            userData.put(CITY, locationValues[0].trim());
          } else {
            userData.put(CITY, locationValues[0].trim());
          }
        } else {
          // Look up US State?
          String stateId = AddressUtils.getIdFromValue(AddressUtils.US_STATES, locationValues[locationValues.length - 1].trim());
          if (StringUtils.hasText(stateId)) {
            LOG.debug("Found US State: " + stateId);
            // For a state match, the city is the part just before the state, and the state is
            // stored as the trimmed raw text, not the id returned by the lookup. For example,
            // three parts store the second as city and the third as state.
            userData.put(CITY, locationValues[locationValues.length - 2].trim());
            userData.put(STATE, locationValues[locationValues.length - 1].trim());
            userData.put(COUNTRY, "UNITED STATES");
          } else {
            // Look up Canada State?
            stateId = AddressUtils.getIdFromValue(AddressUtils.CANADA_STATES, locationValues[locationValues.length - 1].trim());
            if (StringUtils.hasText(stateId)) {
              LOG.debug("Found Canada State: " + stateId);
              userData.put(CITY, locationValues[locationValues.length - 2].trim());
              userData.put(STATE, locationValues[locationValues.length - 1].trim());
              userData.put(COUNTRY, "CANADA");
            }
          }
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("location values: {" + userData.get(CITY) + "},{" + userData.get(STATE) + "},{" + userData.get(COUNTRY) + "}");
      }
    }
  }

  /**
   * Saves the user photo from the Facebook server.
   *
   * @param userId
   * @param photoFile The file where the data will be saved. The path must include the extension
   * @throws IOException
   */
  public static void saveUserPhoto(long userId, File photoFile) throws IOException {
    HTTPUtils.get("https://graph.facebook.com/" + userId + "/picture?type=large", photoFile);
  }

  /**
   * Saves the user photo from the Facebook server.
   *
   * @param accessToken
   * @param userId
   * @param photoFile The file where the data will be saved. The path must include the extension
   * @throws IOException
   */
  public static void saveUserPhoto(String accessToken, long userId, File photoFile) throws IOException {
    HTTPUtils.get("https://graph.facebook.com/" + userId + "/picture?type=large&access_token=" + accessToken, photoFile);
  }

  /**
   * Posts an image to the user's Facebook account
   *
   * @param accessToken
   * @param file        The filepath
   * @param displayName A display name (can be the file's name)
   * @param message     An optional message
   * @return
   */
  public static String postPhoto(String accessToken, File file, String displayName, String message) throws IOException {
    // Missing arguments return null before any request is made. Failures of the request or of
    // parsing are logged and also return null.
    if (!StringUtils.hasText(accessToken)) {
      LOG.warn("accessToken is required");
      return null;
    }
    if (file == null || !file.exists()) {
      LOG.warn("file is required");
      return null;
    }
    if (!StringUtils.hasText(displayName)) {
      LOG.warn("displayName is required");
      return null;
    }

    Map<String, String> parameters = new HashMap<String, String>();
    if (StringUtils.hasText(message)) {
      parameters.put("message", message);
    }
    Map<String, HTTPFile> files = new HashMap<String, HTTPFile>();
    // The image is sent as the multipart field "source". A message is included only when it has
    // text.
    files.put("source", new HTTPFile(file.getPath(), displayName));
    try {
      String rc = HTTPUtils.post("https://graph.facebook.com/me/photos?access_token=" + accessToken, parameters, files);
      if (rc == null) {
        return null;
      }
      JSONObject result = JSONObject.fromObject(rc);
      if (LOG.isDebugEnabled()) {
        LOG.debug(result.toString());
      }
      LOG.debug("facebook id: " + result.getString(ID));
      return result.getString(ID);
    } catch (Exception e) {
      LOG.error("postPhoto", e);
    }
    return null;
  }
}

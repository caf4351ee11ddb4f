/*
 * Tests FacebookUtils sign-in, profile, photo download and photo post against a local HTTP server
 * set up before the class runs. signedRequest builds the signed_request form that the login path
 * reads: a URL-safe Base64 JSON payload carrying a code, signed with HMAC-SHA256 under the app
 * secret and written as signature, dot, payload. Each token is judged by the user id that
 * requestUserData resolves it to. user() chains the code exchange and the profile fetch for the
 * profile assertions.
 */
package com.selbeto.commons.facebook;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.stubs.StubServer;

import java.io.File;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class FacebookUtilsTest {

  private static final String APP_ID = "1234567890";
  private static final String SECRET = "app-secret-for-tests";

  @BeforeClass
  public static void startStandIn() throws Exception {
    System.setProperty(HTTPUtils.BASE_PROPERTY, "http://localhost:" + StubServer.start(0));
  }

  private static String signedRequest(String secret, String code) throws Exception {
    // Both halves use URL-safe Base64 without padding, and the HMAC covers the encoded payload
    // text, not the raw JSON.
    String payload = Base64.encodeBase64URLSafeString(("{\"algorithm\":\"HMAC-SHA256\",\"code\":\"" + code + "\"}").getBytes("UTF-8"));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
    return Base64.encodeBase64URLSafeString(mac.doFinal(payload.getBytes("UTF-8"))) + "." + payload;
  }

  @Test
  public void getFacebookCookieName() {
    assertEquals("fbsr_" + APP_ID, FacebookUtils.getFacebookCookieName(APP_ID));
  }

  @Test
  public void getAccessTokenFromSignedRequest() throws Exception {
    String token = FacebookUtils.getAccessTokenFromSignedRequest(APP_ID, SECRET, signedRequest(SECRET, "code-ann"));
    assertEquals("100001", FacebookUtils.requestUserData(token).get(FacebookUtils.ID));
    // The same payload signed under a different secret must fail the signature check and give null
    // rather than a token.
    assertNull(FacebookUtils.getAccessTokenFromSignedRequest(APP_ID, SECRET, signedRequest("another-secret", "code-ann")));
  }

  @Test
  public void getAccessTokenFromCode() {
    String token = FacebookUtils.getAccessTokenFromCode(APP_ID, SECRET, "http://localhost/done", "code-bob");
    assertEquals("100002", FacebookUtils.requestUserData(token).get(FacebookUtils.ID));
    assertNull(FacebookUtils.getAccessTokenFromCode(APP_ID, SECRET, "http://localhost/done", "code-unknown"));
  }

  private static Map<String, String> user(String code) {
    // Exchanges the code with an empty redirect URI and fetches the profile in one step; if the
    // exchange fails, null is passed straight on to requestUserData.
    return FacebookUtils.requestUserData(FacebookUtils.getAccessTokenFromCode(APP_ID, SECRET, "", code));
  }

  @Test
  public void requestUserData() {
    Map<String, String> ann = user("code-ann");
    assertEquals("Ann Lee", ann.get(FacebookUtils.NAME));
    assertEquals("Ann", ann.get(FacebookUtils.FIRST_NAME));
    assertEquals("Lee", ann.get(FacebookUtils.LAST_NAME));
    assertEquals("ann@example.com", ann.get(FacebookUtils.EMAIL));
    assertEquals("female", ann.get(FacebookUtils.GENDER));
    assertEquals("en_US", ann.get(FacebookUtils.LOCALE));
    // Numbers and booleans come back as strings, e.g. timezone "-6" and verified "true".
    assertEquals("-6", ann.get(FacebookUtils.TIMEZONE));
    assertEquals("true", ann.get(FacebookUtils.VERIFIED));
    assertEquals("https://www.facebook.com/100001", ann.get(FacebookUtils.LINK));
    assertEquals("Dallas, Texas", ann.get(FacebookUtils.HOMETOWN));
    // The location wins over the hometown: "City, State"
    assertEquals("Austin|Texas|UNITED STATES", ann.get(FacebookUtils.CITY) + "|" + ann.get(FacebookUtils.STATE) + "|" + ann.get(FacebookUtils.COUNTRY));

    // "City, Province"
    Map<String, String> bob = user("code-bob");
    assertEquals("Toronto|Ontario|CANADA", bob.get(FacebookUtils.CITY) + "|" + bob.get(FacebookUtils.STATE) + "|" + bob.get(FacebookUtils.COUNTRY));

    // "City, Country" from the hometown, and an email from the username
    Map<String, String> eve = user("code-eve");
    // With no state part, the map holds no state, so the joined text shows the word null there.
    assertEquals("Lyon|null|FRANCE", eve.get(FacebookUtils.CITY) + "|" + eve.get(FacebookUtils.STATE) + "|" + eve.get(FacebookUtils.COUNTRY));
    assertEquals("eve.marin@facebook.com", eve.get(FacebookUtils.EMAIL));

    // An unknown token gives null, not an empty map.
    assertNull(FacebookUtils.requestUserData("unknown-token"));
  }

  @Test
  public void saveUserPhoto() throws Exception {
    File photo = File.createTempFile("photo", ".png");
    photo.deleteOnExit();
    // The call without a token fetches the picture by numeric user id; ImageIO must then read a
    // 200-pixel-wide image from the file.
    FacebookUtils.saveUserPhoto(100001, photo);
    assertEquals(200, ImageIO.read(photo).getWidth());
    // Deleting first makes the next check prove that the token variant wrote the file itself.
    assertTrue(photo.delete());
    FacebookUtils.saveUserPhoto(FacebookUtils.getAccessTokenFromCode(APP_ID, SECRET, "", "code-ann"), 100001, photo);
    assertEquals(200, ImageIO.read(photo).getHeight());
  }

  @Test
  public void postPhoto() throws Exception {
    String token = FacebookUtils.getAccessTokenFromCode(APP_ID, SECRET, "", "code-ann");
    File photo = File.createTempFile("photo", ".png");
    photo.deleteOnExit();
    FacebookUtils.saveUserPhoto(100001, photo);
    // A successful post returns an id that starts with the user id and an underscore.
    assertTrue(FacebookUtils.postPhoto(token, photo, "photo.png", "Hello").startsWith("100001_"));
    // A missing file, a blank file name and an unknown token each return null instead of throwing.
    assertNull(FacebookUtils.postPhoto(token, new File(photo.getPath() + ".missing"), "photo.png", null));
    assertNull(FacebookUtils.postPhoto(token, photo, " ", null));
    assertNull(FacebookUtils.postPhoto("unknown-token", photo, "photo.png", null));
  }
}

/*
 * Tests the Fitbit OAuth 2 flow in FitbitService against a local server: building the
 * authorization URL, exchanging a code for tokens, refreshing them, and reading daily steps. Token
 * state travels in one mutable map. signIn creates that map, and the later calls read and update
 * it in place. Each test therefore signs in afresh so it starts with an unused refresh token.
 */
package com.selbeto.commons.fitbit;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.stubs.StubServer;

import java.time.LocalDate;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class FitbitServiceTest {

  private static final String CLIENT_ID = "22ABCD";
  private static final String SECRET = "client-secret-for-tests";
  private static final String REDIRECT = "http://localhost/done";

  @BeforeClass
  public static void startStandIn() throws Exception {
    System.setProperty(HTTPUtils.BASE_PROPERTY, "http://localhost:" + StubServer.start(0));
  }

  private static Map<String, String> signIn() {
    return FitbitService.getAccessTokenAndRefreshTokenFromResponse(CLIENT_ID, SECRET, REDIRECT, "code-walker");
  }

  @Test
  public void generateAuthorizationUrl() throws Exception {
    // The expected URL fixes the parameter order, percent-encodes the redirect, and sends the
    // space in the scope as "+", as form encoding does.
    String url = "https://www.fitbit.com/oauth2/authorize?response_type=code&client_id=22ABCD&redirect_uri=http%3A%2F%2Flocalhost%2Fdone&scope=activity+profile";
    assertEquals(url, FitbitService.generateAuthorizationUrl(CLIENT_ID, REDIRECT, "activity profile", null));
    // state is appended last and encoded, so "a&b" cannot split into two parameters; a null state
    // leaves the parameter out.
    assertEquals(url + "&state=a%26b", FitbitService.generateAuthorizationUrl(CLIENT_ID, REDIRECT, "activity profile", "a&b"));
  }

  @Test
  public void getAccessTokenAndRefreshTokenFromResponse() {
    Map<String, String> tokens = signIn();
    assertEquals("4XYZ12", tokens.get(FitbitService.USER_ID));
    assertEquals("activity", tokens.get(FitbitService.SCOPE));
    assertEquals("Bearer", tokens.get(FitbitService.TOKEN_TYPE));
    assertNotNull(tokens.get(FitbitService.ACCESS_TOKEN));
    assertNotNull(tokens.get(FitbitService.REFRESH_TOKEN));
    assertNull(FitbitService.getAccessTokenAndRefreshTokenFromResponse(CLIENT_ID, SECRET, REDIRECT, "code-unknown"));
    assertNull(FitbitService.getAccessTokenAndRefreshTokenFromResponse(CLIENT_ID, "wrong-secret", REDIRECT, "code-walker"));
  }

  @Test
  public void getUpdatedToken() {
    Map<String, String> tokens = signIn();
    String refreshToken = tokens.get(FitbitService.REFRESH_TOKEN);
    // getUpdatedToken writes the new tokens into the given map and returns true, so the refresh
    // token there changes in place.
    assertTrue(FitbitService.getUpdatedToken(CLIENT_ID, SECRET, tokens));
    assertNotEquals(refreshToken, tokens.get(FitbitService.REFRESH_TOKEN));
    // A used refresh token is refused
    tokens.put(FitbitService.REFRESH_TOKEN, refreshToken);
    assertFalse(FitbitService.getUpdatedToken(CLIENT_ID, SECRET, tokens));
  }

  @Test
  public void getUserActivity() {
    Map<String, String> tokens = signIn();
    String refreshToken = tokens.get(FitbitService.REFRESH_TOKEN);
    Map<String, Integer> steps = FitbitService.getUserActivity(CLIENT_ID, SECRET, tokens);
    LocalDate today = LocalDate.now();
    // Keys are ISO dates as LocalDate.toString writes them (yyyy-MM-dd); six entries with the day
    // four days back missing means days without data are left out rather than stored as zero.
    assertEquals(6, steps.size());
    assertEquals(Integer.valueOf(8012), steps.get(today.minusDays(6).toString()));
    assertEquals(Integer.valueOf(3021), steps.get(today.toString()));
    assertFalse(steps.containsKey(today.minusDays(4).toString()));
    // EXPIRED stays unset while the tokens work.
    assertNull(tokens.get(FitbitService.EXPIRED));

    tokens.put(FitbitService.REFRESH_TOKEN, refreshToken);
    // Putting the first refresh token back makes this call fail, which shows the earlier call used
    // and replaced it; on failure the method returns null and sets EXPIRED to "true" in the map.
    assertNull(FitbitService.getUserActivity(CLIENT_ID, SECRET, tokens));
    assertEquals("true", tokens.get(FitbitService.EXPIRED));
  }
}

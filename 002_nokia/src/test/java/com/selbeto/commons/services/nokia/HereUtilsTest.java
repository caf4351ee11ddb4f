/*
 * Exercises the HERE geocoding and places helpers end to end against the local stub server. A
 * one-time setup points HTTPUtils at that server. Each test then calls HereGeocoderUtils or
 * HerePlacesUtils with fixed credentials and checks the returned maps against the rows HereStub
 * serves from its address and place tables.
 */
package com.selbeto.commons.services.nokia;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.stubs.StubServer;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class HereUtilsTest {

  /**
   * HereStub refuses a request only when app_id or app_code is blank, so any non-blank values pass
   * here.
   */
  private static final String ID = "app-id";
  private static final String CODE = "app-code";

  @BeforeClass
  public static void startStandIn() throws Exception {
    // Runs once, before any test, so every test shares this one server. The property has to be set
    // before the first request is made.
    System.setProperty(HTTPUtils.BASE_PROPERTY, "http://localhost:" + StubServer.start(0));
  }

  @Test
  public void geocodeText() {
    Map<String, String> paris = HereGeocoderUtils.geocode(ID, CODE, "rue de rivoli paris");
    // Copying into a TreeMap sorts the keys, so the compared string does not depend on the order
    // of the returned map.
    assertEquals("{city=Paris, country=FRA, houseNumber=1, latitude=48.86084, longitude=2.33576, postalcode=75001, " +
        "state=Ile-de-France, street=Rue de Rivoli}", new TreeMap<String, String>(paris).toString());
  }

  @Test
  public void geocodeFields() {
    Map<String, String> oak = HereGeocoderUtils.geocode(ID, CODE, "200 Oak Avenue", "Springfield", "IL", "62704", "us");
    assertEquals("39.78001,-89.6605", oak.get(HereGeocoderUtils.LATITUDE) + "," + oak.get(HereGeocoderUtils.LONGITUDE));
    assertEquals("Oak Avenue", oak.get(HereGeocoderUtils.STREET));
    // With every field null or blank, the helper gives null rather than a map.
    assertNull(HereGeocoderUtils.geocode(ID, CODE, null, "", " ", null, null));
  }

  @Test
  public void reverseGeocode() {
    Map<String, String> toronto = HereGeocoderUtils.reverseGeocode(ID, CODE, 43.6485, -79.3806);
    assertEquals("12 King Street West, Toronto", toronto.get(HereGeocoderUtils.HOUSE_NUMBER) + " " +
        toronto.get(HereGeocoderUtils.STREET) + ", " + toronto.get(HereGeocoderUtils.CITY));
    // No address lies near (10, 10), so the stub answers with an empty response, and the helper
    // turns that into null.
    assertNull(HereGeocoderUtils.reverseGeocode(ID, CODE, 10, 10));
  }

  @Test
  public void discover() {
    ArrayList<Map<String, String>> around = HerePlacesUtils.around(ID, CODE, 39.8017, -89.6437, 200);
    // The stub sorts places nearest first, so index 1 is the farther of the two places within 200
    // meters, at a rounded 130 meters.
    assertEquals(2, around.size());
    assertEquals("Capitol Coffee", around.get(1).get(HerePlacesUtils.TITLE));
    assertEquals("Coffee/Tea", around.get(1).get(HerePlacesUtils.CATEGORY));
    assertEquals("130", around.get(1).get(HerePlacesUtils.DISTANCE));
    assertEquals("120 Main Street, Springfield", around.get(1).get(HerePlacesUtils.VICINITY));
    assertEquals("Toronto", HerePlacesUtils.here(ID, CODE, 43.6205, -79.3788).get(0).get(HerePlacesUtils.VICINITY));
    assertEquals("Lincoln Museum", HerePlacesUtils.explore(ID, CODE, 39.8017, -89.6437, 500).get(2).get(HerePlacesUtils.TITLE));
    assertEquals(3, HerePlacesUtils.here(ID, CODE, 39.8017, -89.6437).size());
  }

  @Test
  public void getPlace() {
    String href = HerePlacesUtils.here(ID, CODE, 39.81, -89.66).get(0).get(HerePlacesUtils.HREF);
    // The stub builds the href from the request's Host header with app_id and app_code appended,
    // so it points back at this same local server.
    assertEquals("{city=Springfield, countryCode=USA, house=1, latitude=39.81, longitude=-89.66, name=Oak Park, postalCode=62704, " +
        "state=Illinois, stateCode=IL, street=Park Lane}", new TreeMap<String, String>(HerePlacesUtils.getPlace(ID, CODE, href)).toString());
  }
}

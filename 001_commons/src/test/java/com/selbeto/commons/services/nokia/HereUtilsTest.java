/*
 * Tests HereGeocoderUtils and HerePlacesUtils against a local server: forward and reverse
 * geocoding, place searches by point and radius, and place details by href. Results are flat
 * string maps. sorted copies a map into a TreeMap so its printed form has a fixed key order to
 * compare, and titles reduces a place list to its titles in result order. rules collects the
 * inputs that return null before any request, and the ways inputs are normalised.
 */
package com.selbeto.commons.services.nokia;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class HereUtilsTest {

  private static final String ID = "app-id";
  private static final String CODE = "app-code";
  /**
   * The expected address in sorted key order; the text geocode and the reverse geocode must both
   * print exactly this.
   */
  private static final String MAIN_STREET = "{city=Springfield, country=USA, houseNumber=100, latitude=39.80172, longitude=-89.64371, " +
      "postalcode=62701, state=IL, street=Main Street}";

  @BeforeClass
  public static void startStandIn() throws Exception {
    System.setProperty(HTTPUtils.BASE_PROPERTY, "http://localhost:" + StubServer.start(0));
  }

  static String sorted(Map<String, String> map) {
    // A null map prints as "null", so a failed lookup shows as a string mismatch rather than a
    // NullPointerException.
    return String.valueOf(map == null ? null : new TreeMap<String, String>(map));
  }

  static List<String> titles(List<Map<String, String>> places) {
    List<String> titles = new ArrayList<String>();
    for (Map<String, String> place : places) {
      titles.add(place.get(HerePlacesUtils.TITLE));
    }
    return titles;
  }

  @Test
  public void geocodeText() {
    assertEquals(MAIN_STREET, sorted(HereGeocoderUtils.geocode(ID, CODE, "100 Main Street, Springfield")));
  }

  @Test
  public void geocodeFields() {
    assertEquals("{city=Toronto, country=CAN, houseNumber=12, latitude=43.64856, longitude=-79.38061, postalcode=M5H 1A1, " +
        "state=ON, street=King Street West}", sorted(HereGeocoderUtils.geocode(ID, CODE, "12 King Street West", "toronto", "", null, "CAN")));
    // The country given as the name "Canada" instead of "CAN" still finds the same city.
    assertEquals("Toronto", HereGeocoderUtils.geocode(ID, CODE, "12 King Street West", "Toronto", null, null, "Canada").get(HereGeocoderUtils.CITY));
  }

  @Test
  public void reverseGeocode() {
    // Coordinates given to four decimals return the stored address, with five.
    assertEquals(MAIN_STREET, sorted(HereGeocoderUtils.reverseGeocode(ID, CODE, 39.8017, -89.6437)));
  }

  @Test
  public void discover() {
    ArrayList<Map<String, String>> around = HerePlacesUtils.around(ID, CODE, 39.8017, -89.6437, 200);
    assertEquals("[Main Street Bakery, Capitol Coffee]", titles(around).toString());
    Map<String, String> bakery = around.get(0);
    assertEquals("Bakeries", bakery.get(HerePlacesUtils.CATEGORY));
    // Coordinates and distance come back as strings, and the distance is a whole number.
    assertEquals("39.8018", bakery.get(HerePlacesUtils.LATITUDE));
    assertEquals("-89.6436", bakery.get(HerePlacesUtils.LONGITUDE));
    assertEquals("14", bakery.get(HerePlacesUtils.DISTANCE));
    assertEquals("102 Main Street, Springfield", bakery.get(HerePlacesUtils.VICINITY));
    // HREF is a full link ending in the place path, and getPlace takes it as input later.
    assertTrue(bakery.get(HerePlacesUtils.HREF).endsWith("/places/v1/places/840dp3wv-main-street-bakery"));
    // A vicinity of one line is kept as it is
    assertEquals("Toronto", HerePlacesUtils.here(ID, CODE, 43.6205, -79.3788).get(0).get(HerePlacesUtils.VICINITY));

    // A comma-separated category list filters the results; within 200 only the bakery matches,
    // while explore with 500 also finds the museum.
    assertEquals("[Main Street Bakery]", titles(HerePlacesUtils.around(ID, CODE, 39.8017, -89.6437, 200, "bakery,museum")).toString());
    assertEquals("[Main Street Bakery, Capitol Coffee, Lincoln Museum]", titles(HerePlacesUtils.explore(ID, CODE, 39.8017, -89.6437, 500)).toString());
    assertEquals("[Main Street Bakery, Lincoln Museum]", titles(HerePlacesUtils.explore(ID, CODE, 39.8017, -89.6437, 500, "bakery,museum")).toString());
    assertEquals("[Main Street Bakery, Capitol Coffee, Lincoln Museum]", titles(HerePlacesUtils.here(ID, CODE, 39.8017, -89.6437)).toString());
    // here without categories lists all three nearby places, and a category narrows the list to
    // one.
    assertEquals("[Oak Park]", titles(HerePlacesUtils.here(ID, CODE, 39.8017, -89.6437, "leisure-outdoor")).toString());
  }

  @Test
  public void getPlace() {
    // The href from a search is fed to getPlace, whose details use keys such as countryCode and
    // postalCode rather than the geocoder's country and postalcode.
    String href = HerePlacesUtils.here(ID, CODE, 48.86, 2.33).get(0).get(HerePlacesUtils.HREF);
    assertEquals("{city=Paris, countryCode=FRA, house=3, latitude=48.8609, longitude=2.336, name=Rivoli Bakery, " +
        "postalCode=75001, state=Ile-de-France, street=Rue de Rivoli}", sorted(HerePlacesUtils.getPlace(ID, CODE, href)));
    // An unknown href gives null.
    assertNull(HerePlacesUtils.getPlace(ID, CODE, href + "-unknown"));
  }

  @Test
  public void rules() {
    // Blank text, credentials or fields send no request
    assertNull(HereGeocoderUtils.geocode(ID, CODE, " "));
    assertNull(HereGeocoderUtils.geocode(ID, "", "100 Main Street"));
    assertNull(HereGeocoderUtils.geocode(null, CODE, "Main Street", null, null, null, null));
    assertNull(HereGeocoderUtils.geocode(ID, CODE, " ", null, "", null, null));
    assertNull(HereGeocoderUtils.reverseGeocode(ID, null, 39.8017, -89.6437));
    assertNull(HerePlacesUtils.around("", CODE, 39.8017, -89.6437, 200));
    assertNull(HerePlacesUtils.getPlace(ID, CODE, " "));
    // US and United States are sent as USA
    assertEquals("200", HereGeocoderUtils.geocode(ID, CODE, "Oak Avenue", null, null, null, "US").get(HereGeocoderUtils.HOUSE_NUMBER));
    assertEquals("100", HereGeocoderUtils.geocode(ID, CODE, "Main Street", null, null, null, "United States").get(HereGeocoderUtils.HOUSE_NUMBER));
    // (0,0) and (-1,-1) are unset coordinates
    assertNull(HereGeocoderUtils.reverseGeocode(ID, CODE, 0, 0));
    assertNull(HerePlacesUtils.here(ID, CODE, -1, -1));
    // Only a-z, "-" and "," make a category
    assertNull(HerePlacesUtils.around(ID, CODE, 39.8017, -89.6437, 200, "Bakery"));
    // No radius sends the point, which gives the nearest few
    assertEquals(3, HerePlacesUtils.around(ID, CODE, 39.8017, -89.6437, 0).size());
    // Zero and negative radii behave the same way, for both around and explore.
    assertEquals(3, HerePlacesUtils.explore(ID, CODE, 39.8017, -89.6437, -5).size());
    // An unknown place gives no location
    assertNull(HereGeocoderUtils.geocode(ID, CODE, "1 Nowhere Road"));
  }
}

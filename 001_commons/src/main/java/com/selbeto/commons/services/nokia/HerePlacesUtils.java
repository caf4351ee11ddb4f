/*
 * Queries the HERE Places JSON API in two steps. The public around, explore and here methods all
 * funnel into discover, which validates inputs, builds a /discover/ request and turns the items of
 * the reply into one map per place. getPlace then fetches the details of one place from the href
 * stored in such a map. Each request sends an Accept header for JSON, and credentials travel as
 * the app_id and app_code query parameters. Errors are logged and reported as null, while a
 * successful discovery with no items yields an empty list.
 */
package com.selbeto.commons.services.nokia;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HerePlacesUtils {

  private static Log LOG = LogFactory.getLog(HerePlacesUtils.class);

  public static final String PLACES_URL = "https://places.api.here.com/places/v1";

  /**
   * These constants are the keys of the returned maps, and several differ from the JSON names they
   * are read from. HOUSE_NUMBER holds the house field, and CATEGORY holds the category title
   * rather than its id.
   */
  public static final String ID = "id";
  public static final String TITLE = "title";
  public static final String CATEGORY = "category";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String DISTANCE = "distance";
  public static final String VICINITY = "vicinity";
  public static final String HREF = "href";
  public static final String NAME = "name";
  public static final String HOUSE_NUMBER = "house";
  public static final String STREET = "street";
  public static final String POSTAL_CODE = "postalCode";
  public static final String CITY = "city";
  public static final String STATE = "state";
  public static final String STATE_CODE = "stateCode";
  public static final String COUNTRY_CODE = "countryCode";

  /**
   * Discovers places around a particular latitude and longitude
   *
   * @param radius          in meters
   */
  public static ArrayList<Map<String, String>> around(String applicationId, String applicationCode, double latitude, double longitude, int radius) {
    return discover("around", applicationId, applicationCode, latitude, longitude, radius, null);
  }

  public static ArrayList<Map<String, String>> around(String applicationId, String applicationCode, double latitude, double longitude, int radius, String category) {
    return discover("around", applicationId, applicationCode, latitude, longitude, radius, category);
  }

  /**
   * Explore by vicinity first in one category and then in all other categories combined from a particular latitude and longitude
   *
   * @param radius          in meters
   */
  public static ArrayList<Map<String, String>> explore(String applicationId, String applicationCode, double latitude, double longitude, int radius) {
    return discover("explore", applicationId, applicationCode, latitude, longitude, radius, null);
  }

  public static ArrayList<Map<String, String>> explore(String applicationId, String applicationCode, double latitude, double longitude, int radius, String category) {
    return discover("explore", applicationId, applicationCode, latitude, longitude, radius, category);
  }

  /**
   * Retrieves a basic set of locations from a single center point
   */
  public static ArrayList<Map<String, String>> here(String applicationId, String applicationCode, double latitude, double longitude) {
    // The here action always uses the at parameter, whatever the radius, so passing 0 here changes
    // nothing in the request.
    return discover("here", applicationId, applicationCode, latitude, longitude, 0, null);
  }

  public static ArrayList<Map<String, String>> here(String applicationId, String applicationCode, double latitude, double longitude, String category) {
    return discover("here", applicationId, applicationCode, latitude, longitude, 0, category);
  }

  /**
   * Checks run in order: app id, app code, coordinates, then category format. The first failure
   * returns null before any request is made.
   */
  private static ArrayList<Map<String, String>> discover(String action, String applicationId, String applicationCode, double latitude, double longitude, int radius, String category) {

    if (!StringUtils.hasText(applicationId)) {
      LOG.error("An app id is required");
      return null;
    }
    if (!StringUtils.hasText(applicationCode)) {
      LOG.error("An app code is required");
      return null;
    }
    // Both 0,0 and -1,-1 count as unset coordinates; a point with only one of the two at zero
    // still passes.
    if ((latitude == 0.0 && longitude == 0.0) || (latitude == -1.0 && longitude == -1.0)) {
      LOG.error("Latitude and longitude must be specified");
      return null;
    }
    if (StringUtils.hasText(category)) {
      // A non-blank category is checked against the characters lowercase a to z, hyphen and comma.
      // A failed check returns null.
      if (!StringUtils.hasAllowedOnly("abcdefghijklmnopqrstuvwxyz-,", category)) {
        LOG.error("Incorrect category format for " + category);
        return null;
      }
    }
    // A negative radius is treated like zero, and a zero radius later selects the at form of the
    // location instead of in.
    if (radius <= 0) {
      radius = 0;
    }
    try {
      LOG.debug("Here explore places - method: " + action);

      // Create a request
      Map<String, String> headers = new HashMap<>();
      headers.put("Accept", "application/json");
      // For around at 48.1, 11.5 with radius 500, the location part is &in=48.1,11.5;r=500. For
      // the here action, or for any radius of 0, it is &at=48.1,11.5. A category is appended as
      // given, without URL encoding.
      String request = new StringBuilder(PLACES_URL)
          .append("/discover/")
          .append(action)
          .append("?app_id=").append(applicationId)
          .append("&app_code=").append(applicationCode)
          .append(!"here".equals(action) && radius != 0 ? "&in=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + ";r=" + radius : "&at=" + String.valueOf(latitude) + "," + String.valueOf(longitude))
          .append(category != null ? "&cat=" + category : "")
          .append("&tf=plain")
          .append("&pretty=false")
          .toString();

      // Get the response
      String response = HTTPUtils.get(request, headers, null);
      if (response == null) {
        return null;
      }

      // Convert from JSON to a Java array list
      ArrayList<Map<String, String>> places = new ArrayList<>();
      // The boolean from convertPlaceDiscoveryData is not consulted, so a reply lacking results or
      // items also comes back as the empty list.
      convertPlaceDiscoveryData(response, places);
      return places;
    } catch (Exception e) {
      LOG.error("here explore", e);
    }
    return null;

  }

  /**
   * Appends one map per item to the caller's list, even when an item yields no entries. Returns
   * false when results or items is missing, and true otherwise, including when items is empty.
   */
  private static boolean convertPlaceDiscoveryData(String json, ArrayList<Map<String, String>> places) throws Exception {
    JSONObject data = JSONObject.fromObject(json);
    if (LOG.isTraceEnabled()) {
      LOG.trace(data.toString(3));
    }

    // Process the results
    JSONObject results = data.getJSONObject("results");
    if (results == null) {
      return false;
    }

    // Process the items
    JSONArray items = results.getJSONArray("items");
    if (items == null) {
      return false;
    }
    if (items.isEmpty()) {
      return true;
    }

    // Process each item (i.e., place)
    for (int i = 0; i < items.size(); i++) {
      JSONObject item = items.getJSONObject(i);

      // Read all the pertinent data from the JSON file
      Map<String, String> record = new HashMap<>();
      //   "id":"915eee33-49bf-4d97-9513-477b4875e4b2",
      String id = item.getString("id");
      if (StringUtils.hasText(id)) {
        record.put(ID, id);
      }
      //  "href":"http:\/\/places.demo.api.here.com\/places\/v1\/places\/dr5ruudf7rpz-95v2gt1skphz-da22a105292a5c1e34609b9b0\/discover?app_id=YOUR_APP_ID&app_code=YOUR_APP_CODE",
      String href = item.getString("href");
      // The query is cut at the first question mark. For example, .../places/abc/discover?app_id=X
      // becomes .../places/abc/discover, which is the form getPlace expects, since it appends its
      // own app_id and app_code.
      if (StringUtils.hasText(href)) {
        // Strip off the ?app_id...
        if (href.contains("?")) {
          href = href.substring(0, href.indexOf("?"));
        }
        record.put(HREF, href);
      }
      //   "title":"Example Bakery",
      String title = item.getString("title");
      if (StringUtils.hasText(title)) {
        record.put(TITLE, title);
      }
      //   "category":{
      //      "id":"bakery",
      //      "title":"Bakeries",
      //      "href":"http:\/\/places.demo.api.here.com\/places\/v1\/categories\/places\/bakery?app_id=YOUR_APP_ID&app_code=YOUR_APP_CODE"
      //   },
      JSONObject categoryObj = item.getJSONObject("category");
      // Only the category title is kept; the category id and href are dropped.
      if (categoryObj != null) {
        // Keep the title
        String catTitle = categoryObj.getString("title");
        if (StringUtils.hasText(catTitle)) {
          record.put(CATEGORY, catTitle);
        }
      }
      //   "position":[
      //      48.146333,
      //      11.574383
      //   ],
      String positionStr = item.getString("position");
      // The position array is read as bracketed text. The slice from index 1 to the first comma is
      // the latitude, and the slice after the comma up to the last character is the longitude, so
      // [48.146333,11.574383] gives 48.146333 and 11.574383. Unlike getPlace, these values are not
      // trimmed.
      if (StringUtils.hasText(positionStr) && positionStr.contains(",")) {
        // Split the bracketed position into latitude and longitude
        record.put(LATITUDE, positionStr.substring(1, positionStr.indexOf(",")));
        record.put(LONGITUDE, positionStr.substring(positionStr.indexOf(",") + 1, positionStr.length() - 1));
      }
      //   "distance":317,
      String distance = item.getString("distance");
      if (StringUtils.hasText(distance)) {
        record.put(DISTANCE, distance);
      }
      // "vicinity":"Example Street 1\nExample City",
      String vicinity = item.getString("vicinity");
      // Line feeds become a comma and a space, so Example Street 1\nExample City is stored as
      // Example Street 1, Example City.
      if (StringUtils.hasText(vicinity)) {
        // Replace the line feed with comma/space
        record.put(VICINITY, StringUtils.replace(vicinity, "\n", ", "));
      }
      // Add the place to the places list
      places.add(record);
      // Display the place's details
      if (LOG.isDebugEnabled()) {
        // The log shows the raw position, distance and vicinity strings next to the stored values,
        // which makes the split and the line-feed replacement visible.
        LOG.debug("Place found: " + id + "\r\n" +
            "  " + record.get(HREF) + "\r\n" +
            "  " + record.get(TITLE) + "\r\n" +
            "  " + record.get(CATEGORY) + "\r\n" +
            "  " + positionStr + " = " + record.get(LATITUDE) + "," + record.get(LONGITUDE) + "\r\n" +
            "  " + distance + "\r\n" +
            "  " + vicinity + "\r\n");
      }
    }
    return true;
  }

  /**
   * Expects an href without a query string, as stored by the discovery methods, because it appends
   * ?app_id and &app_code directly to it. The details reply is read field by field into a flat map
   * that uses the key constants above.
   */
  public static Map<String, String> getPlace(String applicationId, String applicationCode, String href) {

    if (!StringUtils.hasText(applicationId)) {
      LOG.error("An app id is required");
      return null;
    }
    if (!StringUtils.hasText(applicationCode)) {
      LOG.error("An app code is required");
      return null;
    }
    if (!StringUtils.hasText(href)) {
      LOG.error("Href is required");
      return null;
    }

    try {
      LOG.debug("Here get place");

      // Create a request
      Map<String, String> headers = new HashMap<>();
      headers.put("Accept", "application/json");
      String request = new StringBuilder(href)
          .append("?app_id=").append(applicationId)
          .append("&app_code=").append(applicationCode)
          .toString();

      // Get the response
      String response = HTTPUtils.get(request, headers, null);
      if (response == null) {
        return null;
      }

      // Convert from JSON to a Java map
      JSONObject data = JSONObject.fromObject(response);
      if (LOG.isTraceEnabled()) {
        LOG.trace(data.toString(3));
      }

      Map<String, String> record = new HashMap<>();

      //"name":"London Eye",
      String name = data.getString("name");
      if (StringUtils.hasText(name)) {
        record.put(NAME, name);
      }
      //   "location":
      //   {
      //     "position":[51.50398, -0.11946],
      JSONObject location = data.getJSONObject("location");
      if (location != null) {
        String position = location.getString("position");
        if (StringUtils.hasText(position) && position.contains(",")) {
          // Each coordinate is trimmed here because the reply can have a space after the comma.
          // For example, [51.50398, -0.11946] gives 51.50398 and -0.11946.
          record.put(LATITUDE, position.substring(1, position.indexOf(",")).trim());
          record.put(LONGITUDE, position.substring(position.indexOf(",") + 1, position.length() - 1).trim());
        }
        //      "address":
        //      {
        //        "text":"Riverside Exhibition, Riverside, London SE12PB, London, England",
        //        "house":"Riverside Exhibition",
        //        "street":"Riverside",
        //        "postalCode":"SE12PB",
        //        "city":"London",
        //        "county":"Greater London",
        //        "country":"GBR",
        //        "countryCode":"GBR",
        //        "state":"England",
        //        "stateCode":""
        //      }
        JSONObject address = location.getJSONObject("address");
        // Each address field is copied only when it is present and has text. The text, county and
        // country fields are not read; the country comes only from countryCode.
        if (address != null) {
          if (address.has("house")) {
            String house = address.getString("house");
            if (StringUtils.hasText(house)) {
              record.put(HOUSE_NUMBER, house);
            }
          }
          if (address.has("street")) {
            String street = address.getString("street");
            if (StringUtils.hasText(street)) {
              record.put(STREET, street);
            }
          }
          if (address.has("postalCode")) {
            String postalCode = address.getString("postalCode");
            if (StringUtils.hasText(postalCode)) {
              record.put(POSTAL_CODE, postalCode);
            }
          }
          if (address.has("city")) {
            String city = address.getString("city");
            if (StringUtils.hasText(city)) {
              record.put(CITY, city);
            }
          }
          if (address.has("state")) {
            String state = address.getString("state");
            if (StringUtils.hasText(state)) {
              record.put(STATE, state);
            }
          }
          if (address.has("stateCode")) {
            String stateCode = address.getString("stateCode");
            if (StringUtils.hasText(stateCode)) {
              record.put(STATE_CODE, stateCode);
            }
          }
          if (address.has("countryCode")) {
            String country = address.getString("countryCode");
            if (StringUtils.hasText(country)) {
              record.put(COUNTRY_CODE, country);
            }
          }
        }
      }
      // The record is empty when the reply has none of the fields read above. Null is returned
      // only for a blank argument, a null response or an exception.
      return record;
    } catch (Exception e) {
      LOG.error("here getPlace", e);
    }

    return null;
  }


}

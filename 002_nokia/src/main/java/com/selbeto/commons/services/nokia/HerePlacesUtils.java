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

/**
 * Wrappers around the places discover endpoints and single place lookup. Responses are JSON, each
 * place becomes a string map keyed by the constants below, and errors are logged and turned into
 * null.
 */
public class HerePlacesUtils {

  public static final String PLACES_URL = "https://places.api.here.com/places/v1";
  /**
   * Most of these names are used both to read the JSON field and to store the value, so renaming a
   * constant also changes which response field is looked up. LATITUDE, LONGITUDE and VICINITY are
   * only output keys.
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

  private static Log LOG = LogFactory.getLog(HerePlacesUtils.class);

  /**
   * A radius of zero or less falls back to the single-point 'at' form in discover.
   */
  public static ArrayList<Map<String, String>> around(String appId, String appCode, double latitude, double longitude, int meters) {
    return discover("around", appId, appCode, latitude, longitude, meters);
  }

  public static ArrayList<Map<String, String>> explore(String appId, String appCode, double latitude, double longitude, int meters) {
    return discover("explore", appId, appCode, latitude, longitude, meters);
  }


  /**
   * Passes 0 meters, and discover never sends a radius for "here" anyway.
   */
  public static ArrayList<Map<String, String>> here(String appId, String appCode, double latitude, double longitude) {
    return discover("here", appId, appCode, latitude, longitude, 0);
  }

  /**
   * When a meter distance is 0, the 'in' parameter is ignored and no search area exists
   *
   * @param type      The discover method: around, explore or here
   * @param appId
   * @param appCode
   * @param latitude
   * @param longitude
   * @param meters    The search area is a radius of around latitude/longitude
   * @return
   */
  private static ArrayList<Map<String, String>> discover(String type, String appId, String appCode, double latitude, double longitude, int meters) {
    if (!StringUtils.hasText(appId)) {
      LOG.error("An app id is required");
      return null;
    }
    if (!StringUtils.hasText(appCode)) {
      LOG.error("An app code is required");
      return null;
    }
    // (0,0) and (-1,-1) are treated as unset coordinates; any other pair is accepted.
    if ((latitude == 0 && longitude == 0) || (latitude == -1 && longitude == -1)) {
      LOG.error("Latitude and longitude must be specified");
      return null;
    }
    // Negative radii are folded to 0 so the single "meters != 0" test below covers both cases.
    if (meters <= 0) {
      // 'in' parameter is specifying an area of cover in the format {lat_center},{long_center};r={distance}
      // When a meter distance is 0, the 'in' parameter is ignored and no search area exists
      meters = 0;
    }
    try {
      LOG.debug("Here explore places - method: " + type);
      StringBuilder urlBuilder = new StringBuilder();
      // type becomes a path segment as given. Being private, this is reached only through around,
      // explore and here.
      urlBuilder.append(PLACES_URL).append("/discover/").append(type);
      // Required credentials
      urlBuilder.append("?app_id=").append(appId).append("&app_code=").append(appCode);
      // Location parameters
      if (!"here".equals(type) && meters != 0) {
        // The search area is a radius of around latitude/longitude
        // When a meter distance is 0, the 'in' parameter is ignored and no search area exists
        urlBuilder.append("&in=").append(String.valueOf(latitude)).append(",").append(String.valueOf(longitude)).append(";r=").append(meters);
      } else {
        // The 'at' parameter is an alternative to defining the search area with 'in'
        urlBuilder.append("&at=").append(String.valueOf(latitude)).append(",").append(String.valueOf(longitude));
      }
      urlBuilder.append("&tf=plain");
      urlBuilder.append("&pretty=false");

      Map<String, String> headers = new HashMap<String, String>();
      // Requests JSON, which convertPlaceDiscoveryData parses with JSONObject.fromObject.
      headers.put("Accept", "application/json");
      String data = HTTPUtils.get(urlBuilder.toString(), headers, null);
      if (data == null) {
        // no data returned by the places service
        return null;
      }
      // Process the results and return them
      ArrayList<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
      // The returned flag is ignored. An empty items array yields an empty list, while null means
      // a missing credential, unset coordinates, no data or a thrown error.
      convertPlaceDiscoveryData(data, resultList);
      return resultList;
    } catch (Exception e) {
      LOG.error("here explore", e);
      return null;
    }
  }

  @SuppressWarnings({"unchecked"})
  private static boolean convertPlaceDiscoveryData(String data, ArrayList<Map<String, String>> results) throws Exception {
    JSONObject response = JSONObject.fromObject(data);
    if (LOG.isTraceEnabled()) {
      LOG.trace(response.toString(3));
    }
    // Find the search results
    JSONObject nodeResults = response.getJSONObject("results");
    if (nodeResults == null) {
      return false;
    }
    JSONArray nodeItems = nodeResults.getJSONArray("items");
    if (nodeItems == null) {
      return false;
    }
    // If not items then just return a success
    if (nodeItems.isEmpty()) {
      return true;
    }
    // For each item, prepare a map of data
    for (int i = 0; i < nodeItems.size(); i++) {
      // Each item gets its own map. Blank fields are left out, so consumers must expect any key to
      // be missing.
      JSONObject item = nodeItems.getJSONObject(i);
      // Populate the map with basic values
      Map<String, String> placeOfInterest = new HashMap<String, String>();
      String id = item.getString(ID);
      if (StringUtils.hasText(id)) {
        placeOfInterest.put(ID, id);
      }
      String href = item.getString(HREF);
      // The query string is cut so the stored href can go straight to getPlace, which adds its own
      // "?app_id=...". For example "p/abc?ctx=1" is stored as "p/abc". An href without "?" is
      // stored as it is.
      if (StringUtils.hasText(href)) {
        placeOfInterest.put(HREF, href.contains("?") ? href.substring(0, href.indexOf("?")) : href);
      }
      String title = item.getString(TITLE);
      if (StringUtils.hasText(title)) {
        placeOfInterest.put(TITLE, title);
      }
      // Category
      String category = null;
      JSONObject nodeCategory = item.getJSONObject(CATEGORY);
      if (nodeCategory != null) {
        category = nodeCategory.getString("title");
        if (StringUtils.hasText(category)) {
          placeOfInterest.put(CATEGORY, category);
        }
      }
      // Location
      String position = item.getString("position");
      // The substring math drops one character at each end around the comma. For a position text
      // "[52.5,13.4]" this gives latitude "52.5" and longitude "13.4".
      if (StringUtils.hasText(position) && position.contains(",")) {
        placeOfInterest.put(LATITUDE, position.substring(1, position.indexOf(",")));
        placeOfInterest.put(LONGITUDE, position.substring(position.indexOf(",") + 1, position.length() - 1));
      }
      String distance = item.getString(DISTANCE);
      if (StringUtils.hasText(distance)) {
        placeOfInterest.put(DISTANCE, distance);
      }
      String vicinity = item.getString("vicinity");
      // The vicinity is stored with line breaks joined by ", ". "Main St\nBerlin" becomes
      // "Main St, Berlin", and a single-line value is stored as it is.
      if (StringUtils.hasText(vicinity)) {
        placeOfInterest.put(VICINITY, StringUtils.replace(vicinity, "\n", ", "));
      }
      // put the map into the result set
      results.add(placeOfInterest);
      // Logs raw values, so absent fields print as null here.
      if (LOG.isDebugEnabled()) {
        // Debug
        StringBuilder debugText = new StringBuilder();
        debugText.append("Place found: ").append(id).append("\r\n");
        debugText.append("  ").append(placeOfInterest.get(HREF)).append("\r\n");
        debugText.append("  ").append(placeOfInterest.get(TITLE)).append("\r\n");
        debugText.append("  ").append(placeOfInterest.get(CATEGORY)).append("\r\n");
        debugText.append("  ").append(position).append(" = ").append(placeOfInterest.get(LATITUDE)).append(",").append(placeOfInterest.get(LONGITUDE)).append("\r\n");
        debugText.append("  ").append(distance).append("\r\n");
        debugText.append("  ").append(vicinity).append("\r\n");
        LOG.debug(debugText.toString());
      }
    }
    return true;
  }

  /**
   * Gets a place from places.api.here.com
   *
   * @param appId
   * @param appCode
   * @param href  The href URL retrieved from a search result item; passed without any parameters
   * @return The place information
   */
  @SuppressWarnings({"unchecked"})
  public static Map<String, String> getPlace(String appId, String appCode, String href) {
    if (!StringUtils.hasText(appId)) {
      LOG.error("An app id is required");
      return null;
    }
    if (!StringUtils.hasText(appCode)) {
      LOG.error("An app code is required");
      return null;
    }
    if (!StringUtils.hasText(href)) {
      LOG.error("Href is required");
      return null;
    }
    try {
      LOG.debug("Here get place");
      // Required credentials
      StringBuilder urlBuilder = new StringBuilder();
      // href is the whole base URL and the credentials start with "?", so href must arrive without
      // a query string, as discovery stores it.
      urlBuilder.append(href);
      urlBuilder.append("?app_id=").append(appId).append("&app_code=").append(appCode);
      // Set the headers
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Accept", "application/json");
      // Query
      String data = HTTPUtils.get(urlBuilder.toString(), headers, null);
      if (data == null) {
        // no data returned by the places service
        return null;
      }
      JSONObject response = JSONObject.fromObject(data);
      if (LOG.isTraceEnabled()) {
        LOG.trace(response.toString(3));
      }
      Map<String, String> place = new HashMap<String, String>();
      // Name
      String name = response.getString(NAME);
      if (StringUtils.hasText(name)) {
        place.put(NAME, name);
      }
      // Location
      JSONObject nodeLocation = response.getJSONObject("location");
      if (nodeLocation != null) {
        String position = nodeLocation.getString("position");
        if (StringUtils.hasText(position) && position.contains(",")) {
          // Same bracket stripping as discovery, plus trim, so "[52.5, 13.4]" still gives "13.4".
          place.put(LATITUDE, position.substring(1, position.indexOf(",")).trim());
          place.put(LONGITUDE, position.substring(position.indexOf(",") + 1, position.length() - 1).trim());
        }
        // Address
        JSONObject nodeAddress = nodeLocation.getJSONObject("address");
        if (nodeAddress != null) {
          // Each address field is read only if the key exists and stored only if non-blank. The
          // constant doubles as JSON field name and output key.
          if (nodeAddress.has(HOUSE_NUMBER)) {
            String houseNumber = nodeAddress.getString(HOUSE_NUMBER);
            if (StringUtils.hasText(houseNumber)) {
              place.put(HOUSE_NUMBER, houseNumber);
            }
          }
          if (nodeAddress.has(STREET)) {
            String street = nodeAddress.getString(STREET);
            if (StringUtils.hasText(street)) {
              place.put(STREET, street);
            }
          }
          if (nodeAddress.has(POSTAL_CODE)) {
            String postalCode = nodeAddress.getString(POSTAL_CODE);
            if (StringUtils.hasText(postalCode)) {
              place.put(POSTAL_CODE, postalCode);
            }
          }
          if (nodeAddress.has(CITY)) {
            String city = nodeAddress.getString(CITY);
            if (StringUtils.hasText(city)) {
              place.put(CITY, city);
            }
          }
          if (nodeAddress.has(STATE)) {
            String state = nodeAddress.getString(STATE);
            if (StringUtils.hasText(state)) {
              place.put(STATE, state);
            }
          }
          if (nodeAddress.has(STATE_CODE)) {
            String stateCode = nodeAddress.getString(STATE_CODE);
            if (StringUtils.hasText(stateCode)) {
              place.put(STATE_CODE, stateCode);
            }
          }
          if (nodeAddress.has(COUNTRY_CODE)) {
            String countryCode = nodeAddress.getString(COUNTRY_CODE);
            if (StringUtils.hasText(countryCode)) {
              place.put(COUNTRY_CODE, countryCode);
            }
          }
        }
      }
      // May be empty when the response carries none of the expected fields.
      return place;
    } catch (Exception e) {
      LOG.error("here getPlace", e);
      return null;
    }
  }


}

package com.selbeto.commons.services.nokia;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;
import com.selbeto.commons.xml.XMLUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Static helpers that query the geocoder and flatten the first match into a map keyed by the
 * constants below. Every failure path logs and returns null instead of throwing, so callers must
 * null-check.
 */
public class HereGeocoderUtils {

  /**
   * Both base URLs already hold a query string, so every further parameter is appended with "&",
   * never "?".
   */
  public static final String GEOCODE_URL = "https://geocoder.api.here.com/6.2/geocode.xml?gen=7";
  public static final String REVERSE_GEOCODE_URL = "https://reverse.geocoder.api.here.com/6.2/reversegeocode.xml?gen=7";

  /**
   * Keys of the map returned by geocode and reverseGeocode; callers read results by these exact
   * names.
   */
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String HOUSE_NUMBER = "houseNumber";
  public static final String STREET = "street";
  public static final String CITY = "city";
  public static final String STATE = "state";
  public static final String COUNTRY = "country";
  public static final String POSTAL_CODE = "postalcode";

  private static Log LOG = LogFactory.getLog(HereGeocoderUtils.class);

  /**
   * Takes a free-text addresses as location and convert it into a structured,
   * normalized address with a prioritized list of geographic coordinates
   *
   * @param appId
   * @param appCode
   * @param searchText The text for which the location data should be retrieved
   * @return
   */
  public static Map<String, String> geocode(String appId, String appCode, String searchText) {
    // All checks run before any network call; null or blank input returns null with an error
    // logged.
    if (!StringUtils.hasText(searchText)) {
      LOG.error("Location must be specified");
      return null;
    }
    if (!StringUtils.hasText(appId)) {
      LOG.error("An app id required");
      return null;
    }
    if (!StringUtils.hasText(appCode)) {
      LOG.error("An app code is required");
      return null;
    }
    try {
      LOG.debug("Using Nokia Here searchtext geocoder");
      StringBuilder url = new StringBuilder();
      url.append(GEOCODE_URL);
      url.append("&app_id=");
      url.append(appId);
      url.append("&app_code=");
      url.append(appCode);
      url.append("&searchtext=");
      url.append(URLEncoder.encode(searchText, "UTF-8"));
      String xmlData = HTTPUtils.get(url.toString(), 30000);
      if (xmlData == null) {
        // data not found in geocode service
        return null;
      }
      // If convertLocationData throws after filling some keys, the catch below returns null and
      // this map is dropped, so callers never receive a partly filled result.
      Map<String, String> results = new HashMap<String, String>();
      convertLocationData(xmlData, results);
      return results;
    } catch (Exception e) {
      LOG.error("geocode", e);
      return null;
    }
  }


  /**
   * Takes a structured input and convert it into a structured,
   * normalized address with a prioritized list of geographic coordinates
   *
   * @param appId       Use Here API Hub to get developer defined app ids
   * @param appCode     Use Here API Hub to get developer defined app codes
   * @param street      A street address description
   * @param city        A City/Town
   * @param state       A State/County/Province/Region
   * @param postalCode  A postal code
   * @param country     A country name
   * @return See the constants for return data
   */
  public static Map<String, String> geocode(String appId, String appCode, String street, String city, String state, String postalCode, String country) {
    if (!StringUtils.hasText(appId)) {
      LOG.error("An app id is required");
      return null;
    }
    if (!StringUtils.hasText(appCode)) {
      LOG.error("An app code is required");
      return null;
    }
    try {
      LOG.debug("Using Nokia Here qualified input geocoder");
      StringBuilder url = new StringBuilder();
      // Every field is optional and only non-blank ones become parameters. Each starts with "&" so
      // the string can follow the credentials directly.
      if (StringUtils.hasText(street)) {
        url.append("&street=").append(URLEncoder.encode(street, "UTF-8"));
      }
      if (StringUtils.hasText(city)) {
        url.append("&city=").append(URLEncoder.encode(city, "UTF-8"));
      }
      if (StringUtils.hasText(state)) {
        url.append("&state=").append(URLEncoder.encode(state, "UTF-8"));
      }
      if (StringUtils.hasText(postalCode)) {
        url.append("&postalcode=").append(URLEncoder.encode(postalCode, "UTF-8"));
      }
      if (StringUtils.hasText(country)) {
        // The match ignores case, so "us", "Us" and "united states" all become "USA"; any other
        // country is sent unchanged.
        String geocoderCountryName = country;
        // Map United States variants to USA
        if ("UNITED STATES".equalsIgnoreCase(geocoderCountryName)) {
          geocoderCountryName = "USA";
        } else if ("US".equalsIgnoreCase(geocoderCountryName)) {
          geocoderCountryName = "USA";
        }
        url.append("&country=").append(URLEncoder.encode(geocoderCountryName, "UTF-8"));
      }
      // If there are no qualified inputs, do not perform a query
      if (url.length() == 0) {
        // Reached only when all five fields are blank. With city "Paris" alone the parameters are
        // "&city=Paris" and the query proceeds.
        return null;
      }
      // Query the geocoder
      String completeUrl = GEOCODE_URL + "&app_id=" + appId + "&app_code=" + appCode + url.toString();
      String data = HTTPUtils.get(completeUrl);
      if (data == null) {
        // data not found in geocode service
        return null;
      }
      // Process the results and return them
      Map<String, String> results = new HashMap<String, String>();
      convertLocationData(data, results);
      return results;
    } catch (Exception e) {
      LOG.error("geocode", e);
      return null;
    }
  }


  /**
   * Parses a geocoder XML response into the results map
   *
   * @param data
   * @return
   * @throws Exception
   */
  public static boolean convertLocationData(String data, Map<String, String> results) throws Exception {
    if (LOG.isDebugEnabled()) {
      LOG.debug(data);
    }
    // Only the first Response, View, Result and Location elements are read, so later matches are
    // ignored. A missing element on that path throws. Missing coordinates or address only leave
    // keys unset. Returns true whenever it does not throw. Entries already in results are
    // overwritten key by key.
    XMLUtils xml = new XMLUtils(data);
    Element root = xml.getDocumentElement();
    Element nodeResponse = XMLUtils.getFirstChild(root, "Response");
    if (nodeResponse == null) {
      throw new Exception("Response not found");
    }
    Element nodeView = XMLUtils.getFirstChild(nodeResponse, "View");
    if (nodeView == null) {
      throw new Exception("View element not found");
    }
    Element nodeResult = XMLUtils.getFirstChild(nodeView, "Result");
    if (nodeResult == null) {
      throw new Exception("Result not found");
    }
    Element nodeLocation = XMLUtils.getFirstChild(nodeResult, "Location");
    if (nodeLocation == null) {
      throw new Exception("Location not found");
    }
    // Navigation Position
    Element nodeCoord = XMLUtils.getFirstChild(nodeLocation, "NavigationPosition");
    // Coordinates come only from NavigationPosition; without it the latitude and longitude keys
    // stay absent.
    if (nodeCoord != null) {
      results.put(LATITUDE, XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeCoord, "Latitude")));
      results.put(LONGITUDE, XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeCoord, "Longitude")));
    }
    // Found Address
    Element nodeAddress = XMLUtils.getFirstChild(nodeLocation, "Address");
    if (nodeAddress != null) {
      // House number and street are stored only when non-blank. City, state, postal code and
      // country are always put once Address exists, holding whatever getNodeText returns.
      String houseNumber = XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeAddress, "HouseNumber"));
      if (StringUtils.hasText(houseNumber)) {
        results.put(HOUSE_NUMBER, houseNumber);
      }
      String street = XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeAddress, "Street"));
      if (StringUtils.hasText(street)) {
        results.put(STREET, street);
      }
      results.put(CITY, XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeAddress, "City")));
      results.put(STATE, XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeAddress, "State")));
      results.put(POSTAL_CODE, XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeAddress, "PostalCode")));
      results.put(COUNTRY, XMLUtils.getNodeText(XMLUtils.getFirstChild(nodeAddress, "Country")));
    }
    return true;
  }


  /**
   * Perform a reverse geocode lookup by specific latitude and longitude
   *
   * @param appId
   * @param appCode
   * @param latitude
   * @param longitude
   * @return
   */
  public static Map<String, String> reverseGeocode(String appId, String appCode, double latitude, double longitude) {
    if (!StringUtils.hasText(appId)) {
      LOG.error("An app id is required");
      return null;
    }
    if (!StringUtils.hasText(appCode)) {
      LOG.error("An app code is required");
      return null;
    }
    // (0,0) and (-1,-1) count as unset and are rejected. A point with only one zero, such as (0,
    // 10), still passes.
    if ((latitude == 0 && longitude == 0) || (latitude == -1 && longitude == -1)) {
      LOG.error("Latitude and longitude must be specified");
      return null;
    }
    try {
      LOG.debug("Nokia Here reverse geocode");
      StringBuilder completeUrl = new StringBuilder();
      completeUrl.append(REVERSE_GEOCODE_URL);
      completeUrl.append("&app_id=").append(appId);
      completeUrl.append("&app_code=").append(appCode);
      // String.valueOf writes the doubles, so 51.5 and -0.12 give "&prox=51.5,-0.12,100"; the
      // trailing 100 is always sent.
      completeUrl.append("&prox=").append(String.valueOf(latitude)).append(",").append(String.valueOf(longitude)).append(",").append("100");
      completeUrl.append("&mode=retrieveAddresses");
      String data = HTTPUtils.get(completeUrl.toString());
      if (data == null) {
        // data not found in geocode service
        return null;
      }
      // Process the results and return them
      Map<String, String> results = new HashMap<String, String>();
      // Shares the forward parser, so the result uses the same keys as geocode.
      convertLocationData(data, results);
      return results;
    } catch (Exception e) {
      LOG.error("reverse geocode", e);
      return null;
    }
  }

}

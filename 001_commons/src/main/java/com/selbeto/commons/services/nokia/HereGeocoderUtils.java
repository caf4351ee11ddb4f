/*
 * Wraps the HERE geocoder XML endpoints: two forward lookups, one from free text and one from
 * separate address parts, plus a reverse lookup from coordinates. Each public lookup checks its
 * credentials and inputs, then builds a request URL. The base URL already carries a query string,
 * so app_id, app_code and the query parameters are appended with ampersands. The URL is fetched
 * through HTTPUtils, and the XML goes to convertLocationData, which fills a map keyed by the
 * constants declared here. Any problem, from a blank argument to an exception while parsing, is
 * logged and becomes a null return, so callers get either a filled map or null.
 */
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

public class HereGeocoderUtils {

    public static final String GEOCODE_URL = "https://geocoder.api.here.com/6.2/geocode.xml?gen=7";
    public static final String REVERSE_GEOCODE_URL = "https://reverse.geocoder.api.here.com/6.2/reversegeocode.xml?gen=7";

    /**
     * These constants are the keys of the returned maps. Keys are case sensitive, so POSTAL_CODE
     * here (postalcode) is a different key from the POSTAL_CODE of HerePlacesUtils (postalCode).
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
     * Free-text lookup: the search text is checked before the credentials. Only the search text is
     * URL-encoded; app id and app code are appended exactly as given.
     */
    public static Map<String, String> geocode(String applicationId, String applicationCode, String searchtext) {

        if (!StringUtils.hasText(searchtext)) {
            LOG.error("Location must be specified");
            return null;
        }
        if (!StringUtils.hasText(applicationId)) {
            LOG.error("An app id required");
            return null;
        }
        if (!StringUtils.hasText(applicationCode)) {
            LOG.error("An app code is required");
            return null;
        }
        try {
            LOG.debug("Using Nokia Here searchtext geocoder");

            // Create the geocode request
            String request = GEOCODE_URL + "&app_id=" + applicationId + "&app_code=" + applicationCode +
                    "&searchtext=" + URLEncoder.encode(searchtext, "UTF-8");

            // Get the geocoder's response
            String response = HTTPUtils.get(request, 30000);
            if (response == null) {
                return null;
            }
            // Convert from XML to Map
            Map<String, String> result = new HashMap<>();
            // convertLocationData throws when the XML lacks any of the Response, View, Result or
            // Location levels, and the catch below turns that into a null return.
            convertLocationData(response, result);
            return result;
        } catch (Exception e) {
            LOG.warn("Could not geocode: " + searchtext);
            LOG.error("geocode", e);
        }
        return null;
    }

    public static Map<String, String> geocode(String applicationId, String applicationCode, String address, String city, String state, String postalCode, String country) {

        if (!StringUtils.hasText(applicationId)) {
            LOG.error("An app id is required");
            return null;
        }
        if (!StringUtils.hasText(applicationCode)) {
            LOG.error("An app code is required");
            return null;
        }
        try {
            LOG.debug("Using Nokia Here qualified input geocoder");

            // Create a request
            StringBuilder parms = new StringBuilder();
            // Each address part is appended URL-encoded, and only when it has text, so blank parts
            // never appear as empty parameters.
            if (StringUtils.hasText(address)) {
                parms.append("&street=").append(URLEncoder.encode(address, "UTF-8"));
            }
            if (StringUtils.hasText(city)) {
                parms.append("&city=").append(URLEncoder.encode(city, "UTF-8"));
            }
            if (StringUtils.hasText(state)) {
                parms.append("&state=").append(URLEncoder.encode(state, "UTF-8"));
            }
            if (StringUtils.hasText(postalCode)) {
                parms.append("&postalcode=").append(URLEncoder.encode(postalCode, "UTF-8"));
            }
            // A country of UNITED STATES or US, in any case, is sent as USA; any other value is
            // passed through unchanged. For example, us becomes USA while U.S.A. stays as typed.
            if (StringUtils.hasText(country)) {
                // Use the 3 char US code
                if ("UNITED STATES".equalsIgnoreCase(country)) {
                    country = "USA";
                } else if ("US".equalsIgnoreCase(country)) {
                    country = "USA";
                }
                parms.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
            }
            // An address must be specified
            if (parms.length() == 0) {
                // Reached when none of the five parts had text; no request is sent in that case.
                return null;
            }

            // Create the geocode request
            String request = GEOCODE_URL + "&app_id=" + applicationId + "&app_code=" + applicationCode +
                    parms.toString();

            // Get the geocoder's response
            String response = HTTPUtils.get(request);
            if (response == null) {
                return null;
            }
            // Convert from XML to a Java Map
            Map<String, String> result = new HashMap<>();
            convertLocationData(response, result);
            return result;
        } catch (Exception e) {
            LOG.error("geocode", e);
        }
        return null;
    }

    /**
     * Walks Response, View, Result and Location, taking only the first matching child at each
     * level, so any further results in the reply are ignored. It returns true or throws; it never
     * returns false. Coordinates come only from NavigationPosition, so a result can lack latitude
     * and longitude. House number and street are added only when they have text, while city,
     * state, postal code and country are put whenever an Address element exists. Entries go into
     * the caller's map and replace any existing values under the same keys.
     */
    public static boolean convertLocationData(String xml, Map<String, String> result) throws Exception {

        if (LOG.isDebugEnabled()) {
            LOG.debug(xml);
        }
        XMLUtils xmlUtils = new XMLUtils(xml);
        Element document = xmlUtils.getDocumentElement();
        Element response = XMLUtils.getFirstChild(document, "Response");
        if (response == null) {
            throw new Exception("Response not found");
        }
        Element view = XMLUtils.getFirstChild(response, "View");
        if (view == null) {
            throw new Exception("View element not found");
        }
        Element firstResult = XMLUtils.getFirstChild(view, "Result");
        if (firstResult == null) {
            throw new Exception("Result not found");
        }
        Element location = XMLUtils.getFirstChild(firstResult, "Location");
        if (location == null) {
            throw new Exception("Location not found");
        }
        Element navigationPosition = XMLUtils.getFirstChild(location, "NavigationPosition");
        // Not all geocoded locations returns navigation position data
        if (navigationPosition != null) {
            result.put(LATITUDE, XMLUtils.getNodeText(XMLUtils.getFirstChild(navigationPosition, "Latitude")));
            result.put(LONGITUDE, XMLUtils.getNodeText(XMLUtils.getFirstChild(navigationPosition, "Longitude")));
        }
        Element address = XMLUtils.getFirstChild(location, "Address");
        if (address != null) {
            String houseNumber = XMLUtils.getNodeText(XMLUtils.getFirstChild(address, "HouseNumber"));
            if (StringUtils.hasText(houseNumber)) {
                result.put(HOUSE_NUMBER, houseNumber);
            }
            String street = XMLUtils.getNodeText(XMLUtils.getFirstChild(address, "Street"));
            if (StringUtils.hasText(street)) {
                result.put(STREET, street);
            }
            result.put(CITY, XMLUtils.getNodeText(XMLUtils.getFirstChild(address, "City")));
            result.put(STATE, XMLUtils.getNodeText(XMLUtils.getFirstChild(address, "State")));
            result.put(POSTAL_CODE, XMLUtils.getNodeText(XMLUtils.getFirstChild(address, "PostalCode")));
            result.put(COUNTRY, XMLUtils.getNodeText(XMLUtils.getFirstChild(address, "Country")));
        }
        return true;
    }

    /**
     * Reverse look up of the street from the coordinates
     */
    public static Map<String, String> reverseGeocode(String applicationId, String applicationCode, double latitude, double longitude) {

        if (!StringUtils.hasText(applicationId)) {
            LOG.error("An app id is required");
            return null;
        }
        if (!StringUtils.hasText(applicationCode)) {
            LOG.error("An app code is required");
            return null;
        }
        // Both 0,0 and -1,-1 count as unset coordinates and are rejected. A point with only one
        // value at zero, such as 0.0, 10.0, still passes.
        if ((latitude == 0.0 && longitude == 0.0) || (latitude == -1.0 && longitude == -1.0)) {
            LOG.error("Latitude and longitude must be specified");
            return null;
        }

        try {
            // With latitude 48.1 and longitude 11.5, the query ends in
            // &prox=48.1,11.5,100&mode=retrieveAddresses, with each coordinate written by
            // String.valueOf.
            LOG.debug("Nokia Here reverse geocode");

            // Create the reverse geocode request
            String request = REVERSE_GEOCODE_URL + "&app_id=" + applicationId + "&app_code=" + applicationCode +
                    "&prox=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + ",100" +
                    "&mode=retrieveAddresses";

            // Get the geocoder's response
            String response = HTTPUtils.get(request);
            if (response == null) {
                return null;
            }
            // Convert from XML to a Java Map
            Map<String, String> result = new HashMap<>();
            // The reverse reply is parsed by the same walk as forward geocoding, so the result
            // uses the same keys.
            convertLocationData(response, result);
            return result;
        } catch (Exception e) {
            LOG.error("reverse geocode", e);
        }
        return null;
    }

}

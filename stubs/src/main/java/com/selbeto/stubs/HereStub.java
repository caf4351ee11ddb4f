// A stand-in for web services that the library calls and that can't be reached here (see README).
package com.selbeto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A stand-in for the HERE geocoder and places services, which can't be reached here. It answers
 * from the addresses in stubs/addresses.txt and the places in stubs/places.txt.
 */
class HereStub {

  // How many places an "at" discovery gives
  private static final int NEAREST = 3;

  private static final String[][] ADDRESS_ELEMENTS = {{"HouseNumber", "house"}, {"Street", "street"}, {"City", "city"},
      {"State", "state"}, {"PostalCode", "postalcode"}, {"Country", "country"}};

  /**
   * The query, or null after refusing a request without app_id or app_code
   */
  private static Map<String, String> credentialed(HttpExchange exchange) throws Exception {
    Map<String, String> query = StubServer.query(exchange);
    if (StubServer.isBlank(query.get("app_id")) || StubServer.isBlank(query.get("app_code"))) {
      StubServer.send(exchange, 401, "text/plain", "app_id and app_code are required");
      return null;
    }
    return query;
  }

  /**
   * GET /6.2/geocode.xml with searchtext, or with street, city, state, postalcode and country
   */
  static void geocode(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> query = credentialed(exchange);
    if (query == null) {
      return;
    }
    Map<String, String> found = null;
    for (Map<String, String> address : StubServer.table("addresses.txt")) {
      boolean matches = true;
      if (query.containsKey("searchtext")) {
        // A row matches only when every word of searchtext is among the words of its values, and
        // the first such row wins. HERE's geocoder instead ranks fuzzy matches by relevance.
        List<String> words = words(String.join(" ", address.values()));
        matches = words.containsAll(words(query.get("searchtext")));
      } else {
        for (String field : new String[]{"street", "city", "state", "postalcode", "country"}) {
          String value = query.get(field);
          matches &= value == null || value.equalsIgnoreCase(address.get(field)) ||
              ("street".equals(field) && value.equalsIgnoreCase(address.get("house") + " " + address.get("street"))) ||
              ("country".equals(field) && Arrays.stream(Locale.getISOCountries()).map(code -> new Locale("", code)).anyMatch(
                  locale -> locale.getISO3Country().equals(address.get(field)) && value.equalsIgnoreCase(locale.getDisplayCountry(Locale.ENGLISH))));
        }
      }
      if (matches) {
        found = address;
        break;
      }
    }
    sendLocation(exchange, found);
  }

  private static List<String> words(String text) {
    return Arrays.asList(text.toLowerCase().replace(",", " ").trim().split("\\s+"));
  }

  /**
   * GET /6.2/reversegeocode.xml?prox=LAT,LON,METERS: the nearest address within the meters
   */
  static void reverseGeocode(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> query = credentialed(exchange);
    if (query == null) {
      return;
    }
    String[] prox = query.get("prox").split(",");
    double latitude = Double.parseDouble(prox[0]);
    double longitude = Double.parseDouble(prox[1]);
    Map<String, String> found = null;
    double nearest = Double.parseDouble(prox[2]);
    for (Map<String, String> address : StubServer.table("addresses.txt")) {
      double distance = distance(latitude, longitude, address);
      if (distance <= nearest) {
        nearest = distance;
        found = address;
      }
    }
    sendLocation(exchange, found);
  }

  private static void sendLocation(HttpExchange exchange, Map<String, String> address) throws Exception {
    // HERE's answer also carries a DisplayPosition, a match level and a relevance for each result;
    // this one has only the NavigationPosition and six address elements.
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Search><Response>");
    if (address != null) {
      xml.append("<View><Result><Location><NavigationPosition><Latitude>").append(address.get("latitude"))
          .append("</Latitude><Longitude>").append(address.get("longitude")).append("</Longitude></NavigationPosition><Address>");
      for (String[] element : ADDRESS_ELEMENTS) {
        xml.append("<").append(element[0]).append(">").append(StubServer.xml(address.get(element[1]))).append("</").append(element[0]).append(">");
      }
      xml.append("</Address></Location></Result></View>");
    }
    StubServer.send(exchange, 200, "application/xml", xml.append("</Response></Search>").toString());
  }

  /**
   * GET /places/v1/discover/ACTION with in=LAT,LON;r=METERS (the places within the meters) or
   * at=LAT,LON (the nearest few), and cat=a,b for only those categories; nearest first
   */
  static void discover(HttpExchange exchange, Matcher path) throws Exception {
    final Map<String, String> query = credentialed(exchange);
    if (query == null) {
      return;
    }
    String in = query.get("in");
    String[] center = (in != null ? in.substring(0, in.indexOf(";r=")) : query.get("at")).split(",");
    final double latitude = Double.parseDouble(center[0]);
    final double longitude = Double.parseDouble(center[1]);
    double radius = in != null ? Double.parseDouble(in.substring(in.indexOf(";r=") + 3)) : 0;
    List<String> categories = query.containsKey("cat") ? Arrays.asList(query.get("cat").split(",")) : null;
    List<Map<String, String>> places = new ArrayList<Map<String, String>>();
    for (Map<String, String> place : StubServer.table("places.txt")) {
      if ((categories == null || categories.contains(place.get("category"))) &&
          (in == null || distance(latitude, longitude, place) <= radius)) {
        places.add(place);
      }
    }
    Collections.sort(places, Comparator.comparingDouble(place -> distance(latitude, longitude, place)));
    if (in == null && places.size() > NEAREST) {
      places = places.subList(0, NEAREST);
    }
    JSONArray items = new JSONArray();
    for (Map<String, String> place : places) {
      JSONObject item = new JSONObject();
      item.put("id", place.get("id"));
      item.put("title", place.get("title"));
      item.put("href", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/places/v1/places/" + place.get("id") +
          "?app_id=" + query.get("app_id") + "&app_code=" + query.get("app_code"));
      JSONObject category = new JSONObject();
      category.put("id", place.get("category"));
      category.put("title", place.get("categoryTitle"));
      item.put("category", category);
      item.put("position", position(place));
      item.put("distance", Math.round(distance(latitude, longitude, place)));
      // A place with no street has only its city
      item.put("vicinity", (StubServer.isBlank(place.get("street")) ? "" : place.get("house") + " " + place.get("street") + "\n") + place.get("city"));
      items.add(item);
    }
    JSONObject results = new JSONObject();
    results.put("items", items);
    JSONObject json = new JSONObject();
    json.put("results", results);
    StubServer.json(exchange, json);
  }

  /**
   * GET /places/v1/places/ID
   */
  static void place(HttpExchange exchange, Matcher path) throws Exception {
    if (credentialed(exchange) == null) {
      return;
    }
    Map<String, String> place = StubServer.find(StubServer.table("places.txt"), "id", path.group(1));
    if (place == null) {
      StubServer.send(exchange, 404, "text/plain", "No such place");
      return;
    }
    JSONObject address = new JSONObject();
    for (String field : new String[]{"house", "street", "postalCode", "city", "state", "stateCode", "countryCode"}) {
      address.put(field, place.get(field));
    }
    JSONObject location = new JSONObject();
    location.put("position", position(place));
    location.put("address", address);
    JSONObject json = new JSONObject();
    json.put("name", place.get("title"));
    json.put("location", location);
    StubServer.json(exchange, json);
  }

  private static JSONArray position(Map<String, String> row) {
    return new JSONArray().element(Double.parseDouble(row.get("latitude"))).element(Double.parseDouble(row.get("longitude")));
  }

  /**
   * The great-circle distance in meters
   */
  private static double distance(double latitude, double longitude, Map<String, String> row) {
    double lat1 = Math.toRadians(latitude);
    double lat2 = Math.toRadians(Double.parseDouble(row.get("latitude")));
    double dLat = lat2 - lat1;
    double dLon = Math.toRadians(Double.parseDouble(row.get("longitude")) - longitude);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }
}

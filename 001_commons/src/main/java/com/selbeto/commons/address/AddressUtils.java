/*
 * Builds three read-only lookup tables once, when the class loads, each mapping an id to a display
 * name in insertion order. The country table comes from the JDK's ISO country list, and the US and
 * Canadian tables come from fixed abbreviation pairs. The private list helper turns a flat
 * id-then-name sequence into a map. countries derives each id by upper-casing the English name.
 * getIdFromValue searches any of these maps the other way, from a display name back to its id.
 */
package com.selbeto.commons.address;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lists of countries and states, each an id with its name
 */
public class AddressUtils {

  // Ids are the upper-case English names, e.g. "UNITED STATES" for "United States"
  public static final Map<String, String> COUNTRIES = countries();

  /**
   * Arguments alternate id then name, so the count must stay even; an odd count would make list
   * index past the array end and fail class loading.
   */
  public static final Map<String, String> US_STATES = list(
      "AL", "Alabama", "AK", "Alaska", "AZ", "Arizona", "AR", "Arkansas", "CA", "California",
      "CO", "Colorado", "CT", "Connecticut", "DE", "Delaware", "DC", "District of Columbia",
      "FL", "Florida", "GA", "Georgia", "HI", "Hawaii", "ID", "Idaho", "IL", "Illinois",
      "IN", "Indiana", "IA", "Iowa", "KS", "Kansas", "KY", "Kentucky", "LA", "Louisiana",
      "ME", "Maine", "MD", "Maryland", "MA", "Massachusetts", "MI", "Michigan", "MN", "Minnesota",
      "MS", "Mississippi", "MO", "Missouri", "MT", "Montana", "NE", "Nebraska", "NV", "Nevada",
      "NH", "New Hampshire", "NJ", "New Jersey", "NM", "New Mexico", "NY", "New York",
      "NC", "North Carolina", "ND", "North Dakota", "OH", "Ohio", "OK", "Oklahoma", "OR", "Oregon",
      "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina", "SD", "South Dakota",
      "TN", "Tennessee", "TX", "Texas", "UT", "Utah", "VT", "Vermont", "VA", "Virginia",
      "WA", "Washington", "WV", "West Virginia", "WI", "Wisconsin", "WY", "Wyoming");

  /**
   * Same pairing rule as US_STATES; iteration follows this order, with the three territories
   * listed after the provinces.
   */
  public static final Map<String, String> CANADA_STATES = list(
      "AB", "Alberta", "BC", "British Columbia", "MB", "Manitoba", "NB", "New Brunswick",
      "NL", "Newfoundland and Labrador", "NS", "Nova Scotia", "ON", "Ontario",
      "PE", "Prince Edward Island", "QC", "Quebec", "SK", "Saskatchewan",
      "NT", "Northwest Territories", "NU", "Nunavut", "YT", "Yukon");

  /**
   * Returns the id whose value matches the text, ignoring case, or null
   */
  public static String getIdFromValue(Map<String, String> list, String value) {
    // Linear scan in map order, so the first inserted id wins if two names match ignoring case; a
    // null value never matches because equalsIgnoreCase returns false for null.
    for (Map.Entry<String, String> entry : list.entrySet()) {
      if (entry.getValue().equalsIgnoreCase(value)) {
        return entry.getKey();
      }
    }
    return null;
  }

  private static Map<String, String> countries() {
    Map<String, String> countries = new LinkedHashMap<String, String>();
    // Each two-letter code gets a Locale with an empty language and that country, and it renders
    // in English, e.g. "CA" gives "Canada" with id "CANADA".
    for (String code : Locale.getISOCountries()) {
      String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
      // Codes that share an English name collapse into one entry, which keeps the position where
      // it was first inserted.
      countries.put(name.toUpperCase(Locale.ENGLISH), name);
    }
    // Wrapped read-only because the map is a shared static field that every caller sees.
    return Collections.unmodifiableMap(countries);
  }

  private static Map<String, String> list(String... idsAndValues) {
    Map<String, String> list = new LinkedHashMap<String, String>();
    // Steps two at a time: idsAndValues[i] is the key and idsAndValues[i + 1] is its name.
    for (int i = 0; i < idsAndValues.length; i += 2) {
      list.put(idsAndValues[i], idsAndValues[i + 1]);
    }
    return Collections.unmodifiableMap(list);
  }
}

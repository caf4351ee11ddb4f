/*
 * Static, null-tolerant text checks used to validate input before lookups: a blank test, a
 * digit-only test, a literal replace and an allowed-characters test. There is no shared state.
 */
package com.selbeto.commons.text;

/**
 * Static helpers for checking and changing text
 */
public class StringUtils {

  /**
   * True when the text is not null and holds more than whitespace
   */
  public static boolean hasText(String text) {
    return text != null && text.trim().length() > 0;
  }

  /**
   * True when every character is a digit, e.g. a barcode
   */
  public static boolean isNumber(String text) {
    if (text == null || text.length() == 0) {
      return false;
    }
    for (int i = 0; i < text.length(); i++) {
      // Character.isDigit accepts any Unicode decimal digit, not only 0-9, so digits from other
      // scripts also pass.
      if (!Character.isDigit(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Replaces every occurrence of find, taken literally, not as a pattern
   */
  public static String replace(String text, String find, String replacement) {
    // An empty find returns the text unchanged, because String.replace would otherwise insert the
    // replacement between every character.
    if (text == null || find == null || find.length() == 0) {
      return text;
    }
    return text.replace(find, replacement);
  }

  /**
   * True when every character of the text is one of the allowed characters
   */
  public static boolean hasAllowedOnly(String allowed, String text) {
    // An empty text returns true, and a null text throws NullPointerException.
    for (int i = 0; i < text.length(); i++) {
      if (allowed.indexOf(text.charAt(i)) == -1) {
        return false;
      }
    }
    return true;
  }
}

package com.selbeto.commons.db;

/**
 * Database constants shared by the library
 */
public class DatabaseUtils {

  // The line break used in text meant for storage
  public static final String CRLF = "\r\n";
}

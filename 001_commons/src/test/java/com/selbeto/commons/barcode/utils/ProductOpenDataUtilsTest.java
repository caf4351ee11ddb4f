/*
 * Checks ProductOpenDataUtils.lookupCode against an in-memory H2 database built from the project's
 * SQL schema. The test creates the tables, inserts one brand and two products, and reads both
 * products back through the same open Connection.
 */
package com.selbeto.commons.barcode.utils;

import com.selbeto.commons.barcode.beans.Barcode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProductOpenDataUtilsTest {

  @Test
  public void lookupCode() throws Exception {
    Connection db = DriverManager.getConnection("jdbc:h2:mem:opd");
    Statement statement = db.createStatement();
    // The \A delimiter makes Scanner return the whole resource as one token; it is split on
    // semicolons, and only the pieces containing CREATE run, so other statements in the script are
    // skipped.
    String schema = new Scanner(getClass().getResourceAsStream("/sql/product_open_data.sql"), "UTF-8").useDelimiter("\\A").next();
    for (String sql : schema.split(";")) {
      if (sql.contains("CREATE")) {
        statement.execute(sql);
      }
    }
    statement.execute("INSERT INTO opd_brand VALUES ('SV0001', 'Sunny Valley')");
    statement.execute("INSERT INTO opd_gtin VALUES ('0041234567890', 'Apple Juice', 64, 'SV0001', 'Store survey')");
    // The second row has no weight, no brand id and an empty source, to exercise the fallbacks.
    statement.execute("INSERT INTO opd_gtin VALUES ('0071111222233', 'Rice', NULL, NULL, '')");

    Barcode juice = ProductOpenDataUtils.lookupCode(db, "0041234567890");
    assertTrue(juice.isValid());
    assertEquals("0041234567890", juice.getNumber());
    assertEquals("Apple Juice", juice.getName());
    assertEquals("Sunny Valley", juice.getBrand());
    assertEquals("Store survey", juice.getSource());
    // The stored weight 64 is expected as "64.0 oz", which is decimal formatting of the number.
    assertEquals("64.0 oz", juice.getUnit());

    Barcode rice = ProductOpenDataUtils.lookupCode(db, "0071111222233");
    assertNull(rice.getUnit());
    assertNull(rice.getBrand());
    // An empty source falls back to "Product Open Data".
    assertEquals("Product Open Data", rice.getSource());

    // An unknown code and a code containing a letter both give null rather than an invalid
    // Barcode.
    assertNull(ProductOpenDataUtils.lookupCode(db, "0000000000000"));
    assertNull(ProductOpenDataUtils.lookupCode(db, "00412345x"));
    db.close();
  }
}

/*
 * Exercises four barcode lookup services against a local HTTP server, with every HTTPUtils request
 * routed to localhost before any test runs. Each test first checks that a known code fills a valid
 * Barcode with its source and product fields. It then checks how the service handles rejected or
 * unknown input. BarcodeLookupService and UPCDatabaseService return an invalid Barcode with a
 * reason for an unknown code. The other two services, and any bad input such as a blank key or a
 * non-digit code, return null.
 */
package com.selbeto.commons.barcode.services;

import com.selbeto.commons.barcode.beans.Barcode;
import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.stubs.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class BarcodeServicesTest {

  private static final String JUICE = "0041234567890";
  private static final String RICE = "0071111222233";
  private static final String WATER = "0075555666677";

  @BeforeClass
  public static void startStandIn() throws Exception {
    // A system property is global to the JVM, so every later HTTPUtils request in the same run
    // also goes to this port.
    System.setProperty(HTTPUtils.BASE_PROPERTY, "http://localhost:" + StubServer.start(0));
  }

  @Test
  public void barcodeLookupService() {
    Barcode juice = BarcodeLookupService.lookupCode(JUICE, "key");
    assertTrue(juice.isValid());
    assertEquals("BarcodeLookup.com", juice.getSource());
    assertEquals(JUICE, juice.getNumber());
    assertEquals("Sunny Valley Apple Juice", juice.getName());
    assertEquals("Valley Foods Co.", juice.getManufacturer());
    assertEquals("Sunny Valley", juice.getBrand());
    assertEquals("en:beverages", juice.getCategory());
    assertEquals("AJ-64", juice.getModel());
    assertEquals("Pressed apple juice", juice.getDescription());
    assertEquals("64 fl oz", juice.getUnit());
    assertEquals("3.49", juice.getMsrp());

    // Three digits pass the input checks and get a not-found answer, so a Barcode comes back with
    // valid false and a reason instead of null.
    Barcode unknown = BarcodeLookupService.lookupCode("123", "key");
    assertFalse(unknown.isValid());
    assertEquals("Barcode not found", unknown.getReason());
    // A blank key and a code containing a dash give null, so callers must null-check before
    // calling isValid.
    assertNull(BarcodeLookupService.lookupCode(JUICE, " "));
    assertNull(BarcodeLookupService.lookupCode("12-34", "key"));
  }

  @Test
  public void openFoodFactsService() {
    Barcode cereal = OpenFoodFactsService.lookupCode("0049876543210");
    assertTrue(cereal.isValid());
    assertEquals("openfoodfacts.org", cereal.getSource());
    assertEquals("0049876543210", cereal.getNumber());
    assertEquals("Crunchy Oat Squares", cereal.getName());
    assertEquals("Oat cereal", cereal.getAlias());
    assertEquals("Morning Mill", cereal.getBrand());
    assertEquals("en:breakfast-cereals", cereal.getCategory());
    // Even a found product carries a reason, so valid, not reason, shows success.
    assertEquals("product found", cereal.getReason());

    // Unlike the services above, an unknown code gives null here, just as a non-digit code does.
    assertNull(OpenFoodFactsService.lookupCode("123"));
    assertNull(OpenFoodFactsService.lookupCode("abc"));
  }

  @Test
  public void upcDatabaseService() {
    Barcode rice = UPCDatabaseService.lookupCode(RICE, "key");
    assertTrue(rice.isValid());
    assertEquals("UPCDatabase.org", rice.getSource());
    assertEquals(RICE, rice.getNumber());
    assertEquals("Long Grain Rice", rice.getName());
    assertEquals("Rice", rice.getAlias());
    assertEquals("Long grain white rice", rice.getDescription());
    assertEquals("2 lb", rice.getUnit());
    assertEquals("2.99", rice.getMsrp());

    Barcode unknown = UPCDatabaseService.lookupCode("123", "key");
    assertFalse(unknown.isValid());
    assertEquals("Code not found in database.", unknown.getReason());
    // A null key and an empty code are refused before any request.
    assertNull(UPCDatabaseService.lookupCode(RICE, null));
    assertNull(UPCDatabaseService.lookupCode("", "key"));
  }

  @Test
  public void productOpenDataService() {
    Barcode juice = ProductOpenDataService.lookupCode(JUICE);
    assertTrue(juice.isValid());
    assertEquals("Product Open Data", juice.getSource());
    assertEquals(JUICE, juice.getNumber());
    assertEquals("Sunny Valley Apple Juice", juice.getName());
    assertEquals("Sunny Valley", juice.getBrand());
    assertEquals("64 oz.", juice.getUnit());

    // A null brand and an empty weight are dropped
    Barcode water = ProductOpenDataService.lookupCode(WATER);
    assertEquals("Spring Water", water.getName());
    assertNull(water.getBrand());
    assertNull(water.getUnit());

    assertNull(ProductOpenDataService.lookupCode("123"));
    assertNull(ProductOpenDataService.lookupCode("x1"));
  }
}

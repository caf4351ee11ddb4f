/*
 * Tests requestRecords, which fetches an OpenDataSoft search URL and returns one map per record
 * holding only the requested fields that have values. The local server is started inside the test,
 * so the base property is set only once this test runs.
 */
package com.selbeto.commons.opendatasoft;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.stubs.StubServer;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class OpenDataSoftUtilsTest {

  private static final String URL = "https://pod.opendatasoft.com/api/records/1.0/search/?dataset=pod_gtin&facet=brand_nm";

  @Test
  public void requestRecords() throws Exception {
    System.setProperty(HTTPUtils.BASE_PROPERTY, "http://localhost:" + StubServer.start(0));
    String[] fields = {"gtin_nm", "brand_nm", "m_oz"};

    // Values come back as text, e.g. the weight "12", keyed by the field names passed in.
    ArrayList<Map<String, String>> records = OpenDataSoftUtils.requestRecords(URL + "&refine.brand_nm=Morning+Mill", fields);
    assertEquals(1, records.size());
    assertEquals("Crunchy Oat Squares", records.get(0).get("gtin_nm"));
    assertEquals("Morning Mill", records.get(0).get("brand_nm"));
    assertEquals("12", records.get(0).get("m_oz"));

    // A "null" brand and an empty weight leave only the name
    Map<String, String> water = OpenDataSoftUtils.requestRecords(URL + "&refine.gtin_cd=0075555666677", fields).get(0);
    assertEquals(1, water.size());
    assertEquals("Spring Water", water.get("gtin_nm"));

    // A record with none of the requested fields is left out
    assertTrue(OpenDataSoftUtils.requestRecords(URL + "&refine.gtin_cd=0071111222233", new String[]{"brand_nm"}).isEmpty());
    // A blank URL gives null, while a query with no usable records gives an empty list.
    assertNull(OpenDataSoftUtils.requestRecords(" ", fields));
  }
}

/*
 * Finds a product by barcode in an open-data record search and turns the first usable record into
 * a Barcode. lookupCode checks the code, asks OpenDataSoftUtils.requestRecords for three named
 * fields of the matching records, and walks the records in order. A null list, an empty list, no
 * record with a product name, or a caught exception all yield null.
 */
package com.selbeto.commons.barcode.services;

import com.selbeto.commons.barcode.beans.Barcode;
import com.selbeto.commons.opendatasoft.OpenDataSoftUtils;
import com.selbeto.commons.text.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up product information based on a barcode
 *
 */
public class ProductOpenDataService {

  private static Log LOG = LogFactory.getLog(ProductOpenDataService.class);

  /**
   * These are the field names requested for each record, and the loop reads exactly these three
   * keys.
   */
  private static String[] FIELDS_TO_RETURN = {"gtin_nm", "brand_nm", "m_oz"};

  public static Barcode lookupCode(String code) {

    if (!StringUtils.hasText(code) || !StringUtils.isNumber(code)) {
      LOG.warn("A numerical code is required");
      return null;
    }

    try {
      // The refine parameter filters the dataset on gtin_cd equal to the code, and the facet
      // parameters are sent along with it.
      String url = "https://pod.opendatasoft.com/api/records/1.0/search/?dataset=pod_gtin&facet=gpc_s_nm&facet=brand_nm&facet=owner_nm&facet=gln_nm&facet=prefix_nm&refine.gtin_cd=" + code;
      ArrayList<Map<String, String>> list = OpenDataSoftUtils.requestRecords(url, FIELDS_TO_RETURN);
      if (list == null) {
        return null;
      }
      if (list.size() == 0) {
        return null;
      }
      Iterator<Map<String, String>> iterator = list.iterator();
      while (iterator.hasNext()) {
        Map<String, String> record = iterator.next();
        // A fresh Barcode is made for each record, so fields from a rejected record never carry
        // into the next one.
        Barcode barcode = new Barcode();
        if (StringUtils.hasText(record.get("gtin_nm"))) {
          barcode.setValid(true);
          barcode.setName(record.get("gtin_nm"));
          // The number is the caller's code, not a value read from the record.
          barcode.setNumber(code);
        }
        if (StringUtils.hasText(record.get("brand_nm"))) {
          barcode.setBrand(record.get("brand_nm"));
        }
        if (StringUtils.hasText(record.get("m_oz"))) {
          // Appends an ounce suffix, so an m_oz of 12 becomes a unit of "12 oz.".
          barcode.setUnit(record.get("m_oz") + " oz.");
        }
        // A record counts only if it had a gtin_nm. Brand or unit alone leave it invalid, and the
        // loop moves on.
        if (barcode.isValid()) {
          // Return the first valid hit
          barcode.setSource("Product Open Data");
          return barcode;
        }
      }

      // Reached when no record had a non-empty gtin_nm.
      return null;

    } catch (Exception e) {
      LOG.error("lookupCode", e);
      return null;
    }
  }
}

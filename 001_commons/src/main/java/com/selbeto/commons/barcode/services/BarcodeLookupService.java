/*
 * Queries a keyed remote barcode service over HTTP and maps its flat JSON reply onto a Barcode
 * bean. lookupCode first checks its inputs, then builds the query, fetches and parses the reply,
 * and copies each known field only when the reply contains it. A failure at any step, from bad
 * input to a caught exception, is logged and yields null rather than a partly filled result.
 */
package com.selbeto.commons.barcode.services;

import com.selbeto.commons.barcode.beans.Barcode;
import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up product information based on a barcode
 *
 */
public class BarcodeLookupService {

  private static Log LOG = LogFactory.getLog(BarcodeLookupService.class);

  private static final String BASE_URL = "https://www.barcodelookup.com/restapi?";

  /**
   * Returns null for a missing key, a non-numeric code, an empty or unparsable reply, or any
   * caught exception. Otherwise it returns a Barcode, even when the reply lacks every expected
   * field.
   */
  public static Barcode lookupCode(String code, String apiKey) {

    if (!StringUtils.hasText(apiKey)) {
      LOG.warn("An API key is required");
      return null;
    }

    if (!StringUtils.hasText(code) || !StringUtils.isNumber(code)) {
      LOG.warn("A numerical code is required");
      return null;
    }

    try {
      // The code has already passed the numeric check, so it goes into the query string unchanged,
      // along with short=y and the key.
      String url = BASE_URL + "barcode=" + code + "&short=y" + "&key=" + apiKey;
      String response = HTTPUtils.get(url);
      if (LOG.isDebugEnabled()) {
        LOG.debug(response);
      }
      if (!StringUtils.hasText(response)) {
        LOG.warn("Response is empty");
        return null;
      }
      // A reply that is not JSON makes this call throw, which lands in the catch block and returns
      // null.
      JSONObject responseJSON = JSONObject.fromObject(response);
      if (responseJSON == null) {
        LOG.warn("JSON Response is required");
        return null;
      }

      Barcode barcode = new Barcode();
      barcode.setSource("BarcodeLookup.com");

      // Only the presence of number sets the valid flag, so a reply carrying just reason still
      // comes back as a Barcode with valid left unset.
      if (responseJSON.has("number")) {
        barcode.setValid(true);
        barcode.setNumber(responseJSON.getString("number"));
      }

      if (responseJSON.has("manufacturer")) {
        barcode.setManufacturer(responseJSON.getString("manufacturer"));
      }
      if (responseJSON.has("brand")) {
        barcode.setBrand(responseJSON.getString("brand"));
      }
      if (responseJSON.has("category")) {
        barcode.setCategory(responseJSON.getString("category"));
      }
      if (responseJSON.has("model")) {
        barcode.setModel(responseJSON.getString("model"));
      }
      if (responseJSON.has("product name")) {
        barcode.setName(responseJSON.getString("product name"));
      }
      if (responseJSON.has("description")) {
        barcode.setDescription(responseJSON.getString("description"));
      }
      if (responseJSON.has("unit")) {
        barcode.setUnit(responseJSON.getString("unit"));
      }
      if (responseJSON.has("msrp")) {
        barcode.setMsrp(responseJSON.getString("msrp"));
      }
      if (responseJSON.has("reason")) {
        barcode.setReason(responseJSON.getString("reason"));
      }

      // The result may be sparsely filled, since each field is copied only when its key is
      // present.
      return barcode;

    } catch (Exception e) {
      LOG.error("lookupCode", e);
      return null;
    }
  }

}

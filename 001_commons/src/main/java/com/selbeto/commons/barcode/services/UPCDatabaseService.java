/*
 * Queries a keyed remote UPC service over HTTP and maps its flat JSON reply onto a Barcode bean.
 * lookupCode checks the key and the code, places both in the request path, fetches and parses the
 * reply, and then copies each recognised field only when it is present. A failure at any step is
 * logged and produces null.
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
public class UPCDatabaseService {

  private static Log LOG = LogFactory.getLog(UPCDatabaseService.class);

  private static final String BASE_URL = "https://api.upcdatabase.org/json/";

  /**
   * Returns null for a missing key, a non-numeric code, an empty or unparsable reply, or any
   * caught exception. Otherwise it returns a Barcode, valid only when the reply has number.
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
      // The path holds the key first and the code second, separated by a slash.
      String url = BASE_URL + apiKey + "/" + code;
      String response = HTTPUtils.get(url);
      if (LOG.isDebugEnabled()) {
        LOG.debug(response);
      }
      if (!StringUtils.hasText(response)) {
        LOG.warn("Response is empty");
        return null;
      }
      JSONObject responseJSON = JSONObject.fromObject(response);
      if (responseJSON == null) {
        LOG.warn("JSON Response is required");
        return null;
      }

      Barcode barcode = new Barcode();
      barcode.setSource("UPCDatabase.org");

      // Only number sets the valid flag, so a reply with just reason comes back as a Barcode whose
      // valid flag is left unset.
      if (responseJSON.has("number")) {
        barcode.setValid(true);
        barcode.setNumber(responseJSON.getString("number"));
      }

      // Brand, manufacturer and category are not read from this reply, so they stay unset on
      // results from this source.
      if (responseJSON.has("itemname")) {
        barcode.setName(responseJSON.getString("itemname"));
      }
      if (responseJSON.has("alias")) {
        barcode.setAlias(responseJSON.getString("alias"));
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

      return barcode;

    } catch (Exception e) {
      LOG.error("lookupCode", e);
      return null;
    }
  }

}

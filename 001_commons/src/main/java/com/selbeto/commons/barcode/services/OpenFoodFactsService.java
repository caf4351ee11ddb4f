/*
 * Fetches a product record by barcode from a public food-product database over HTTP, with no key,
 * and maps its nested JSON onto a Barcode bean. lookupCode checks the code, fetches and parses the
 * reply, and builds a result only when the reply holds both a code and a product object. Every
 * other outcome, including caught exceptions, is logged and returns null.
 */
package com.selbeto.commons.barcode.services;

import com.selbeto.commons.barcode.beans.Barcode;
import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up product information based on a barcode
 *
 */
public class OpenFoodFactsService {

  private static Log LOG = LogFactory.getLog(OpenFoodFactsService.class);

  private static final String BASE_URL = "http://world.openfoodfacts.org/api/v0/product/";

  public static Barcode lookupCode(String code) {

    // The same numeric check used elsewhere runs here, so the code can go straight into the
    // request path.
    if (!StringUtils.hasText(code) || !StringUtils.isNumber(code)) {
      LOG.warn("A numerical code is required");
      return null;
    }

    try {
      // The numeric code becomes the final path segment, followed by a .json suffix.
      String url = BASE_URL + code + ".json";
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

      // Both keys must be present; a reply missing either one falls to the warning branch and
      // yields null.
      if (responseJSON.has("code") && responseJSON.has("product")) {
        Barcode barcode = new Barcode();
        barcode.setSource("openfoodfacts.org");

        // The outer condition already guarantees that code is present, so every Barcode returned
        // from this branch is marked valid.
        if (responseJSON.has("code")) {
          barcode.setValid(true);
          barcode.setNumber(responseJSON.getString("code"));
        }

        // Name, alias, brand and category come from the nested product object, not from the top
        // level.
        JSONObject responseObject = responseJSON.getJSONObject("product");
        if (responseObject.has("product_name")) {
          barcode.setName(responseObject.getString("product_name"));
        }
        if (responseObject.has("generic_name_en")) {
          barcode.setAlias(responseObject.getString("generic_name_en"));
        }
        if (responseObject.has("brands")) {
          barcode.setBrand(responseObject.getString("brands"));
        }
        // Only the first entry of the category hierarchy is kept, and an empty array leaves the
        // category unset.
        if (responseObject.has("categories_hierarchy")) {
          JSONArray categories = responseObject.getJSONArray("categories_hierarchy");
          if (categories.size() > 0) {
            barcode.setCategory(categories.getString(0));
          }
        }

        // status_verbose is read from the top-level reply rather than from the product object.
        if (responseJSON.has("status_verbose")) {
          barcode.setReason(responseJSON.getString("status_verbose"));
        }

        return barcode;
      } else {
        LOG.warn("JSON product not found");
        return null;
      }

    } catch (Exception e) {
      LOG.error("lookupCode", e);
      return null;
    }
  }

}

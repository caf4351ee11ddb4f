// A stand-in for web services that the library calls and that can't be reached here (see README).
package com.selbeto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * A stand-in for the barcode services and OpenDataSoft, which can't be reached here. All four
 * answer from the products in stubs/products.txt, each in the format its caller reads.
 */
class BarcodeStub {

  // The pod_gtin dataset's fields, and the products.txt column each is taken from
  private static final String[][] POD_GTIN_FIELDS = {{"gtin_cd", "code"}, {"gtin_nm", "name"}, {"brand_nm", "brand"}, {"m_oz", "m_oz"}};

  private static Map<String, String> product(String code) throws Exception {
    return StubServer.find(StubServer.table("products.txt"), "code", code);
  }

  /**
   * GET /restapi?barcode=CODE&short=y&key=KEY
   */
  static void barcodeLookup(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> query = StubServer.query(exchange);
    if (StubServer.isBlank(query.get("key"))) {
      StubServer.send(exchange, 403, "text/plain", "An API key is required");
      return;
    }
    Map<String, String> product = product(query.get("barcode"));
    JSONObject json = new JSONObject();
    if (product == null) {
      json.put("reason", "Barcode not found");
    } else {
      json.put("number", product.get("code"));
      json.put("product name", product.get("name"));
      for (String field : new String[]{"manufacturer", "brand", "category", "model", "description", "unit", "msrp"}) {
        json.put(field, product.get(field));
      }
    }
    StubServer.json(exchange, json);
  }

  /**
   * GET /api/v0/product/CODE.json
   */
  static void openFoodFacts(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> product = product(path.group(1));
    // Open Food Facts also sends a numeric status and far more product fields; this answer has
    // only the code, status_verbose and a product with four fields.
    JSONObject json = new JSONObject();
    json.put("code", path.group(1));
    json.put("status_verbose", product == null ? "product not found" : "product found");
    if (product != null) {
      JSONObject fields = new JSONObject();
      fields.put("product_name", product.get("name"));
      fields.put("generic_name_en", product.get("alias"));
      fields.put("brands", product.get("brand"));
      JSONArray categories = new JSONArray();
      categories.add(product.get("category"));
      fields.put("categories_hierarchy", categories);
      json.put("product", fields);
    }
    StubServer.json(exchange, json);
  }

  /**
   * GET /json/KEY/CODE
   */
  static void upcDatabase(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> product = product(path.group(2));
    JSONObject json = new JSONObject();
    if (product == null) {
      json.put("reason", "Code not found in database.");
    } else {
      json.put("number", product.get("code"));
      json.put("itemname", product.get("name"));
      for (String field : new String[]{"alias", "description", "unit", "msrp"}) {
        json.put(field, product.get(field));
      }
    }
    StubServer.json(exchange, json);
  }

  /**
   * GET /api/records/1.0/search/?dataset=pod_gtin&refine.FIELD=VALUE: the products whose field
   * equals the value for every refine parameter
   */
  static void openDataSoft(HttpExchange exchange, Matcher path) throws Exception {
    Map<String, String> query = StubServer.query(exchange);
    JSONArray records = new JSONArray();
    List<Map<String, String>> products = StubServer.table("products.txt");
    for (int i = 0; "pod_gtin".equals(query.get("dataset")) && i < products.size(); i++) {
      JSONObject fields = new JSONObject();
      for (String[] field : POD_GTIN_FIELDS) {
        String value = products.get(i).get(field[1]);
        // The data file's "null" stands for a JSON null
        fields.put(field[0], "null".equals(value) ? JSONNull.getInstance() : value);
      }
      boolean matches = true;
      for (Map.Entry<String, String> parameter : query.entrySet()) {
        if (parameter.getKey().startsWith("refine.")) {
          String field = parameter.getKey().substring("refine.".length());
          matches &= fields.has(field) && fields.getString(field).equals(parameter.getValue());
        }
      }
      if (matches) {
        JSONObject record = new JSONObject();
        record.put("fields", fields);
        records.add(record);
      }
    }
    // OpenDataSoft's search also sends nhits, the parameters and an id for each record, and pages
    // its results ten rows at a time by default; this stub sends every matching record at once,
    // each with only its fields.
    JSONObject json = new JSONObject();
    json.put("records", records);
    StubServer.json(exchange, json);
  }
}

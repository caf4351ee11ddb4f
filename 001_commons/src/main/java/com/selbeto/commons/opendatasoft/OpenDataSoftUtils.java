/*
 * Fetches a JSON document from a URL and flattens its records array into a list of maps, keeping
 * for each record only the requested keys from its fields object. Each failure path returns null
 * rather than an empty list: a blank URL, a blank response, a missing records key or any
 * exception.
 */
package com.selbeto.commons.opendatasoft;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenDataSoftUtils {

  private static Log LOG = LogFactory.getLog(OpenDataSoftUtils.class);

  public static ArrayList<Map<String, String>> requestRecords(String url, String[] fields) {
    if (!StringUtils.hasText(url)) {
      return null;
    }
    ArrayList<Map<String, String>> records = new ArrayList<Map<String, String>>();
    try {
      String response = HTTPUtils.get(url);
      if (!StringUtils.hasText(response)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No data for URL: " + url);
          LOG.debug(response);
        }
        return null;
      }

      JSONObject data = JSONObject.fromObject(response);
      if (LOG.isDebugEnabled()) {
        LOG.debug(data.toString());
      }

      if (!data.has("records")) {
        return null;
      }
      JSONArray array = data.getJSONArray("records");
      for (int i = 0; i < array.size(); i++) {
        JSONObject record = array.getJSONObject(i);
        if (record.has("fields")) {
          Map<String, String> newRecord = new HashMap<String, String>();
          JSONObject recordFields = record.getJSONObject("fields");
          // Only names listed in fields are copied. Blank values and the text null in any case are
          // skipped, and a record left with no keys is not added, so a non-null result may still
          // be an empty list.
          for (String key : fields) {
            if (recordFields.has(key)) {
              String value = recordFields.getString(key);
              if (StringUtils.hasText(value) && !"null".equalsIgnoreCase(value)) {
                newRecord.put(key, value);
              }
            }
          }
          if (!newRecord.isEmpty()) {
            records.add(newRecord);
          }
        }
      }

      return records;
    } catch (Exception e) {
      LOG.error("requestRecords", e);
    }
    return null;
  }

}

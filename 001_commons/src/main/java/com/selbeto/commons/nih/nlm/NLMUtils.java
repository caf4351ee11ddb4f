/*
 * Looks up drug information from public NLM web services and turns RxNav interaction JSON into
 * plain-text paragraphs. The two single-drug lookups search the raw response text for substrings.
 * One returns the first link href from MedlinePlus Connect, and the other parses the first
 * rxnormId value. The interaction lookup joins RxNorm ids into one request and passes the JSON to
 * the converter. The converter builds paragraphs separated by blank lines through a shared helper.
 * The lookups log failures and return null or -1 instead of throwing.
 */
package com.selbeto.commons.nih.nlm;

import com.selbeto.commons.db.DatabaseUtils;
import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;

import java.net.URLEncoder;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NLMUtils {
  private static Log LOG = LogFactory.getLog(NLMUtils.class);
  private static String BASE_MEDLINE_URL = "https://apps.nlm.nih.gov/medlineplus/services/mpconnect_service.cfm?mainSearchCriteria.v.cs=2.16.840.1.113883.6.88&informationRecipient.languageCode.c=en";
  private static String BASE_RX_URL = "https://rxnav.nlm.nih.gov/REST/rxcui?name=";
  private static String BASE_INTERACTION_URL = "https://rxnav.nlm.nih.gov/REST/interaction/list.json?rxcuis=";

  public static String lookupDrugUrl(String drugName) {
    if (!StringUtils.hasText(drugName)) {
      return null;
    }
    try {
      String response = HTTPUtils.get(BASE_MEDLINE_URL + "&mainSearchCriteria.v.dn=" + URLEncoder.encode(drugName, "UTF-8"));
      // Only the first link element is used. The href value runs from the opening quote to the
      // next quote. If there is no closing quote, substring throws, and the catch below returns
      // null.
      int linkIndex = response.indexOf("<link ");
      if (linkIndex > -1) {
        int hrefIndex = response.indexOf("href=\"", linkIndex);
        if (hrefIndex > -1) {
          return response.substring(hrefIndex + "href=\"".length(), response.indexOf("\"", hrefIndex + "href=\"".length())).trim();
        }
      }
    } catch (Exception e) {
      LOG.error("lookupDrugUrl", e);
    }
    return null;
  }

  public static int lookupDrugRxId(String drugName) {
    if (!StringUtils.hasText(drugName)) {
      return -1;
    }
    try {
      String response = HTTPUtils.get(BASE_RX_URL + URLEncoder.encode(drugName, "UTF-8"));
      int rxnormIndex = response.indexOf("<rxnormId>");
      if (rxnormIndex > -1) {
        // Only the first rxnormId is taken, so "<rxnormId> 1234 </rxnormId>" yields 1234.
        // Non-numeric text throws NumberFormatException, which is logged, and -1 is returned.
        return Integer.parseInt(response.substring(rxnormIndex + "<rxnormId>".length(), response.indexOf("</rxnormId>", rxnormIndex)).trim());
      }
    } catch (Exception e) {
      LOG.error("lookupDrugRxId", e);
    }
    return -1;
  }

  public static String lookupDrugInteractions(List<Integer> drugRxIds) {
    // With fewer than two ids, no request is made and null is returned.
    if (drugRxIds != null && drugRxIds.size() > 1) {
      StringBuilder ids = new StringBuilder();
      // The ids are joined with "+", so [1, 2, 3] becomes "1+2+3".
      for (Integer id : drugRxIds) {
        if (ids.length() > 0) {
          ids.append("+");
        }
        ids.append(id);
      }
      try {
        String response = HTTPUtils.get(BASE_INTERACTION_URL + ids.toString());
        if (LOG.isDebugEnabled()) {
          LOG.debug(response);
        }
        if (StringUtils.hasText(response)) {
          // A substring check skips JSON parsing when the response holds no interaction group.
          if (response.contains("fullInteractionTypeGroup")) {
            return convertResponseToString(response);
          } else {
            LOG.debug("Response did not contain an interaction group");
          }
        } else {
          LOG.debug("Response is empty");
        }
      } catch (Exception e) {
        LOG.error("lookupDrugInteractions", e);
      }
    } else {
      LOG.debug("A drug list with more than 1 drug is required");
    }
    return null;
  }

  public static String convertResponseToString(String json) {
    if (!StringUtils.hasText(json)) {
      return null;
    }
    JSONObject root = JSONObject.fromObject(json);
    if (root == null) {
      LOG.debug("JSON Response is required");
      return null;
    }
    if (!root.has("fullInteractionTypeGroup")) {
      LOG.debug("No interaction groups found in response");
      return null;
    }
    JSONArray groupsArray = root.getJSONArray("fullInteractionTypeGroup");
    if (groupsArray.isEmpty()) {
      LOG.debug("No interaction groups found in array");
      return null;
    }
    StringBuilder builder = new StringBuilder();
    // When present, the disclaimer becomes the first paragraph, ahead of every group.
    if (root.has("nlmDisclaimer")) {
      String disclaimer = root.getString("nlmDisclaimer");
      if (StringUtils.hasText(disclaimer)) {
        appendParagraph("National Library of Medicine Disclaimer: " + disclaimer, builder);
      }
    }
    for (int i = 0; i < groupsArray.size(); i++) {
      // Groups without a type array are skipped, so their index only appears in the debug log.
      if (!groupsArray.getJSONObject(i).has("fullInteractionType")) {
        LOG.debug("Skipped an interaction group: " + i);
        continue;
      }
      JSONArray typesArray = groupsArray.getJSONObject(i).getJSONArray("fullInteractionType");
      // Each group gets a heading whose wording depends on how many interaction types it holds.
      appendParagraph("The following interaction" + (typesArray.size() > 1 ? "s were" : " was") + " found:", builder);
      for (int j = 0; j < typesArray.size(); j++) {
        StringBuilder description = new StringBuilder();
        JSONArray conceptsArray = typesArray.getJSONObject(j).getJSONArray("minConcept");
        // Concept names are joined with " and ", so two concepts give "A and B".
        for (int k = 0; k < conceptsArray.size(); k++) {
          String name = conceptsArray.getJSONObject(k).getString("name");
          if (description.length() > 0) {
            description.append(" and ");
          }
          description.append(name);
        }
        if (typesArray.getJSONObject(j).has("comment")) {
          String comment = typesArray.getJSONObject(j).getString("comment");
          // Keep only the text following the last ")."
          while (comment.contains(").")) {
            // For "x (a). y (b). z" the loop strips twice and leaves "z". A comment without ")."
            // is kept whole.
            comment = comment.substring(comment.indexOf(").") + 2).trim();
          }
          description.append(DatabaseUtils.CRLF).append(comment);
        }
        // The "1. " style numbering is added only when the group has more than one type.
        appendParagraph((typesArray.size() > 1 ? (j + 1) + ". " : "") + description.toString(), builder);
        JSONArray pairsArray = typesArray.getJSONObject(j).getJSONArray("interactionPair");
        for (int k = 0; k < pairsArray.size(); k++) {
          // Severity is only written to the debug log. The output text gets just each pair's
          // description.
          String severity = pairsArray.getJSONObject(k).getString("severity");
          if (StringUtils.hasText(severity) && !severity.equalsIgnoreCase("N/A")) {
            LOG.debug("SEVERITY: " + severity);
          }
          appendParagraph(pairsArray.getJSONObject(k).getString("description"), builder);
        }
      }
    }
    // Returns null rather than an empty string when no paragraph was appended.
    if (builder.length() > 0) {
      return builder.toString();
    }
    return null;
  }

  /**
   * Blank text is ignored. Every paragraph after the first is preceded by two CRLFs, leaving a
   * blank line between paragraphs.
   */
  private static void appendParagraph(String text, StringBuilder builder) {
    if (!StringUtils.hasText(text)) {
      return;
    }
    if (builder.length() > 0) {
      builder.append(DatabaseUtils.CRLF).append(DatabaseUtils.CRLF);
    }
    builder.append(text);
  }
}

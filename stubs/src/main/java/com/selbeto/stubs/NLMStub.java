// A stand-in for web services that the library calls and that can't be reached here (see README).
package com.selbeto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A stand-in for the NLM drug services, which can't be reached here. It answers from the drugs in
 * stubs/drugs.txt and the interactions between them in stubs/interactions.txt.
 */
class NLMStub {

  /**
   * GET /REST/rxcui?name=NAME
   */
  static void rxcui(HttpExchange exchange, Matcher path) throws Exception {
    String name = StubServer.query(exchange).get("name");
    Map<String, String> drug = StubServer.find(StubServer.table("drugs.txt"), "name", String.valueOf(name));
    StubServer.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rxnormdata><idGroup><name>" +
        StubServer.xml(String.valueOf(name)) + "</name>" + (drug != null ? "<rxnormId>" + drug.get("rxcui") + "</rxnormId>" : "") +
        "</idGroup></rxnormdata>");
  }

  /**
   * GET /medlineplus/services/mpconnect_service.cfm?...&mainSearchCriteria.v.dn=NAME: a feed
   * whose entry links to the drug's page
   */
  static void medlinePlus(HttpExchange exchange, Matcher path) throws Exception {
    String name = StubServer.query(exchange).get("mainSearchCriteria.v.dn");
    Map<String, String> drug = StubServer.find(StubServer.table("drugs.txt"), "name", String.valueOf(name));
    StubServer.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>" +
        StubServer.xml(String.valueOf(name)) + "</title>" + (drug != null ? "<entry><title>" + StubServer.xml(drug.get("name")) +
        "</title><link href=\"" + StubServer.xml(drug.get("page")) + "\" rel=\"alternate\"/></entry>" : "") + "</feed>");
  }

  /**
   * GET /REST/interaction/list.json?rxcuis=ID+ID: the interactions between any two of the ids
   */
  static void interactions(HttpExchange exchange, Matcher path) throws Exception {
    List<String> ids = Arrays.asList(String.valueOf(StubServer.query(exchange).get("rxcuis")).trim().split("\\s+"));
    List<Map<String, String>> drugs = StubServer.table("drugs.txt");
    JSONArray types = new JSONArray();
    for (Map<String, String> interaction : StubServer.table("interactions.txt")) {
      if (ids.contains(interaction.get("rxcui1")) && ids.contains(interaction.get("rxcui2"))) {
        JSONArray concepts = new JSONArray();
        for (String id : new String[]{interaction.get("rxcui1"), interaction.get("rxcui2")}) {
          JSONObject concept = new JSONObject();
          concept.put("name", StubServer.find(drugs, "rxcui", id).get("name"));
          concepts.add(concept);
        }
        JSONObject pair = new JSONObject();
        pair.put("severity", interaction.get("severity"));
        pair.put("description", interaction.get("description"));
        JSONObject type = new JSONObject();
        type.put("comment", interaction.get("comment"));
        type.put("minConcept", concepts);
        type.put("interactionPair", new JSONArray().element(pair));
        types.add(type);
      }
    }
    JSONObject json = new JSONObject();
    json.put("nlmDisclaimer", "It is not the intention of NLM to provide specific medical advice.");
    if (!types.isEmpty()) {
      JSONObject group = new JSONObject();
      group.put("fullInteractionType", types);
      json.put("fullInteractionTypeGroup", new JSONArray().element(group));
    }
    StubServer.json(exchange, json);
  }
}

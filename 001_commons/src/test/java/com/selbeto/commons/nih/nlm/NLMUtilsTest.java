/*
 * Tests the NLM drug helpers against a local server: a drug name to its numeric id, a name to a
 * MedlinePlus page, and a list of ids to interaction text. convertResponseToStringRules passes
 * JSON straight to the converter, with no request, to pin its output format.
 */
package com.selbeto.commons.nih.nlm;

import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.stubs.StubServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class NLMUtilsTest {

  @BeforeClass
  public static void startStandIn() throws Exception {
    System.setProperty(HTTPUtils.BASE_PROPERTY, "http://localhost:" + StubServer.start(0));
  }

  @Test
  public void lookupDrugRxId() {
    assertEquals(11289, NLMUtils.lookupDrugRxId("warfarin"));
    assertEquals(-1, NLMUtils.lookupDrugRxId("Unknownium"));
    // Unknown names and blank input both give -1 rather than null, since the result is an int.
    assertEquals(-1, NLMUtils.lookupDrugRxId(" "));
  }

  @Test
  public void lookupDrugUrl() {
    assertEquals("https://medlineplus.gov/druginfo/meds/a682878.html", NLMUtils.lookupDrugUrl("Aspirin"));
    assertNull(NLMUtils.lookupDrugUrl("Unknownium"));
  }

  @Test
  public void lookupDrugInteractions() {
    String text = NLMUtils.lookupDrugInteractions(Arrays.asList(11289, 1191));
    assertTrue(text.startsWith("National Library of Medicine Disclaimer: It is not the intention"));
    // Sections are separated by blank lines made of CRLF pairs, with the disclaimer first and a
    // singular heading when there is one interaction.
    assertTrue(text.contains("\r\n\r\nThe following interaction was found:\r\n\r\nWarfarin and Aspirin\r\nWatch for bleeding."));
    assertTrue(text.endsWith("\r\n\r\nAspirin may increase the anticoagulant effect of warfarin."));

    // A single id and a pair with no known interaction both give null.
    assertNull(NLMUtils.lookupDrugInteractions(Collections.singletonList(11289)));
    assertNull(NLMUtils.lookupDrugInteractions(Arrays.asList(1191, 36567)));
  }

  @Test
  public void convertResponseToStringRules() {
    String pair = "\"interactionPair\":[{\"severity\":\"high\",\"description\":\"D\"}]";
    // A group without fullInteractionType is skipped, and two interactions get a plural heading
    // and numbers "1." and "2."; "A (x). B (y). Keep this." comes out as "Keep this.", while "No
    // cut. Here" is kept whole.
    String text = NLMUtils.convertResponseToString("{\"fullInteractionTypeGroup\":[{\"sourceName\":\"skipped\"},{\"fullInteractionType\":[" +
        "{\"comment\":\"A (x). B (y). Keep this.\",\"minConcept\":[{\"name\":\"A\"},{\"name\":\"B\"}]," + pair + "}," +
        "{\"comment\":\"No cut. Here\",\"minConcept\":[{\"name\":\"A\"},{\"name\":\"C\"}]," + pair + "}]}]}");
    assertEquals("The following interactions were found:\r\n\r\n1. A and B\r\nKeep this.\r\n\r\nD\r\n\r\n2. A and C\r\nNo cut. Here\r\n\r\nD", text);
    // A response with no interaction types gives null rather than a bare heading.
    assertNull(NLMUtils.convertResponseToString("{\"fullInteractionTypeGroup\":[{\"sourceName\":\"skipped\"}]}"));
  }
}

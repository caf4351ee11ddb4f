/*
 * Holds one DOM Document parsed from a string. Its static helpers step to a named child element
 * and read that element's text. Both helpers return null for a null input, so calls can be chained
 * down an element path without a check at each level.
 */
package com.selbeto.commons.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses XML text and walks its elements
 */
public class XMLUtils {

  private Document document;

  public XMLUtils(String xml) throws Exception {
    // Parsing runs in the constructor, so malformed XML throws here and no instance is made.
    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  public Element getDocumentElement() {
    return document.getDocumentElement();
  }

  /**
   * Returns the first child element with the name, or null
   */
  public static Element getFirstChild(Element parent, String name) {
    if (parent == null) {
      return null;
    }
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      // Only direct children are searched, and text and comment nodes are skipped; names compare
      // exactly, including case.
      if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
        return (Element) node;
      }
    }
    return null;
  }

  /**
   * Returns the element's text, or null for a null element
   */
  public static String getNodeText(Element element) {
    if (element == null) {
      return null;
    }
    // getTextContent joins the text of all descendants, not only the direct text nodes.
    return element.getTextContent();
  }
}

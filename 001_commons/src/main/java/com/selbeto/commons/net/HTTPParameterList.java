/*
 * Keeps name-value pairs in a list rather than a map, so order is kept and one name may repeat in
 * the form-encoded body.
 */
package com.selbeto.commons.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Form parameters, sent in the order they are put
 */
public class HTTPParameterList {

  private List<String[]> parameters = new ArrayList<String[]>();

  public void put(String name, String value) {
    parameters.add(new String[]{name, value});
  }

  /**
   * Each entry is a name and its value
   */
  public List<String[]> getParameters() {
    return parameters;
  }
}

/*
 * Immutable pair: the local path the upload reads from, and the filename its multipart part
 * carries.
 */
package com.selbeto.commons.net;

/**
 * A file to upload, with the name it is sent under
 */
public class HTTPFile {

  private String path;
  private String name;

  public HTTPFile(String path, String name) {
    this.path = path;
    this.name = name;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return name;
  }
}

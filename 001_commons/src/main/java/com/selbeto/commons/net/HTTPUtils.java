/*
 * Sends GET and POST requests through HttpURLConnection and reads the bodies as UTF-8 text. Every
 * public method goes through open, which applies the BASE_PROPERTY redirect and any caller
 * headers. The text-returning methods then finish in readResponse, which turns a non-2xx code into
 * a logged warning and null. Those methods also catch any exception and return null, while the
 * file download lets IOException reach its caller. copy is the shared buffered loop used for
 * downloads, uploads and response reading.
 */
package com.selbeto.commons.net;

import com.selbeto.commons.text.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for HTTP requests. Each returns the body on a 2xx answer, and logs and returns
 * null otherwise.
 */
public class HTTPUtils {

  private static Log LOG = LogFactory.getLog(HTTPUtils.class);

  // When set, requests go to this scheme, host and port, keeping their own path and query
  public static final String BASE_PROPERTY = "commons.http.base";

  public static String get(String url) {
    return get(url, null, null);
  }

  public static String get(String url, int timeoutMillis) {
    return get(url, null, timeoutMillis);
  }

  public static String get(String url, Map headers, Integer timeoutMillis) {
    try {
      HttpURLConnection connection = open(url, headers);
      // A null timeout keeps the connection's defaults; otherwise a slow connect or a stalled read
      // each fail after timeoutMillis, and the catch below returns null.
      if (timeoutMillis != null) {
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
      }
      return readResponse(connection);
    } catch (Exception e) {
      LOG.error("get " + url, e);
      return null;
    }
  }

  /**
   * Saves the body to the file
   */
  public static void get(String url, File file) throws IOException {
    // No status check here: getInputStream throws IOException for 4xx and 5xx answers, and that
    // reaches the caller. Because the output file is opened only after the input stream, a failed
    // request creates no file.
    HttpURLConnection connection = open(url, null);
    InputStream in = connection.getInputStream();
    OutputStream out = new FileOutputStream(file);
    try {
      copy(in, out);
    } finally {
      // Both streams close even when copy fails, so an interrupted download can leave a partial
      // file behind.
      out.close();
      in.close();
    }
  }

  /**
   * Sends the parameters and files as multipart/form-data
   */
  public static String post(String url, Map<String, String> parameters, Map<String, HTTPFile> files) {
    try {
      // A random UUID makes it very unlikely that the boundary appears inside a part's bytes,
      // where it would cut the part short.
      String boundary = UUID.randomUUID().toString();
      HttpURLConnection connection = open(url, null);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      OutputStream out = connection.getOutputStream();
      // Each text part is framed as a boundary line, a Content-Disposition header, a blank line,
      // the value and a CRLF; a null parameters or files map throws into the catch and gives null.
      for (Map.Entry<String, String> parameter : parameters.entrySet()) {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey() + "\"\r\n\r\n" +
            parameter.getValue() + "\r\n").getBytes("UTF-8"));
      }
      for (Map.Entry<String, HTTPFile> file : files.entrySet()) {
        // The content type is guessed from the extension of the sent name, e.g. "photo.png" gives
        // image/png; when nothing is known it falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getValue().getName());
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() +
            "\"; filename=\"" + file.getValue().getName() + "\"\r\nContent-Type: " +
            (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
        // The file is read from its path while its part is written, so a missing path throws and
        // the whole post returns null.
        InputStream in = new FileInputStream(file.getValue().getPath());
        try {
          copy(in, out);
        } finally {
          in.close();
        }
        // This CRLF ends the raw file bytes before the next boundary line.
        out.write("\r\n".getBytes("UTF-8"));
      }
      // The closing delimiter carries two trailing dashes; the stream is closed before
      // readResponse asks for the status.
      out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
      out.close();
      return readResponse(connection);
    } catch (Exception e) {
      LOG.error("post " + url, e);
      return null;
    }
  }

  /**
   * Sends the parameters form-encoded, with the headers
   */
  public static String post(String url, HTTPParameterList parameters, Map headers) {
    try {
      StringBuilder body = new StringBuilder();
      // Pairs are joined with "&" in list order, and each name and value is URL-encoded, e.g.
      // put("a", "x y") then put("b", "1&2") gives "a=x+y&b=1%262"; a null value throws into the
      // catch.
      for (String[] parameter : parameters.getParameters()) {
        if (body.length() > 0) {
          body.append("&");
        }
        body.append(URLEncoder.encode(parameter[0], "UTF-8")).append("=").append(URLEncoder.encode(parameter[1], "UTF-8"));
      }
      // Caller headers are set inside open first, so the Content-Type set below replaces any
      // header of that name.
      HttpURLConnection connection = open(url, headers);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = connection.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();
      return readResponse(connection);
    } catch (Exception e) {
      LOG.error("post " + url, e);
      return null;
    }
  }

  private static HttpURLConnection open(String url, Map headers) throws IOException {
    String base = System.getProperty(BASE_PROPERTY);
    // getFile keeps the path and query but drops the scheme, host, port and fragment; trailing
    // slashes are stripped from base so the path's leading slash is not doubled.
    if (StringUtils.hasText(base)) {
      // Example: base "http://localhost:8089" sends "https://host/a?b=c" to "http://localhost:8089/a?b=c"
      url = base.trim().replaceAll("/+$", "") + new URL(url).getFile();
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Names and values are cast to String, so a non-String entry throws ClassCastException, and
    // the calling method's catch then returns null.
    if (headers != null) {
      for (Object name : headers.keySet()) {
        connection.setRequestProperty((String) name, (String) headers.get(name));
      }
    }
    return connection;
  }

  private static String readResponse(HttpURLConnection connection) throws IOException {
    // getResponseCode sends the request if it has not gone yet; a code such as 404 or 500 logs the
    // URL and returns null without reading the body.
    int code = connection.getResponseCode();
    if (code < 200 || code > 299) {
      LOG.warn("HTTP " + code + " from " + connection.getURL());
      return null;
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    InputStream in = connection.getInputStream();
    try {
      copy(in, body);
    } finally {
      in.close();
    }
    // Always decoded as UTF-8, whatever charset the response headers name.
    return body.toString("UTF-8");
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Reads 8 KB chunks until read returns -1, writing only the first length bytes of each chunk
    // because a read may fill the buffer only partly.
    byte[] buffer = new byte[8192];
    int length;
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }
  }
}

// Stand-in for the CrushFTP server, a host program that can't be had here: only what WelvaNix.Start calls.
package com.crushftp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

public class Common {
  // The server's run-time values; empty: this server is no DMZ.
  public static Properties System2 = new Properties();

  public static String replace_str(String src, String find, String replace) {
    return src.replace(find, replace);
  }

  public static String url_encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  // Deep copy through serialization.
  public static Object CLONE(Object o) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(o);
      oos.close();
      return new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray())).readObject();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // The last element of a path, without a trailing '/'.
  public static String last(String path) {
    if (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    return path.substring(path.lastIndexOf("/") + 1);
  }

  // The path up to its last '/' once a trailing '/' is dropped: "/A/B/" gives "/A/", "/A/" gives "/", "/" gives "".
  public static String all_but_last(String path) {
    if (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    return path.substring(0, path.lastIndexOf("/") + 1);
  }

  public static String makeBoundary(int len) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    SecureRandom random = new SecureRandom();
    String s = "";
    for (int x = 0; x < len; x++)
      s += chars.charAt(random.nextInt(chars.length()));
    return s;
  }
}

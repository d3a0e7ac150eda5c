// Stand-in for the CrushFTP server, a host program that can't be had here: only what WelvaNix.Start calls.
package com.crushftp.client;

public class Base64 {
  public static String encodeBytes(byte[] b) {
    return java.util.Base64.getEncoder().encodeToString(b);
  }
}

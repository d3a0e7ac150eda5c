// Stand-in for the CrushFTP server, a host program that can't be had here: only what WelvaNix.Start calls.
// A URL such as file:///home/a/ or ftp://host/dir/; a bare path is a file one.
package com.crushftp.client;

public class VRL {
  String url;
  String protocol = "file";
  String path;

  public VRL(String url) {
    this.url = url;
    path = url;
    int i = url.indexOf(":");
    if (i > 1 && url.substring(0, i).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
      protocol = url.substring(0, i).toLowerCase();
      path = url.substring(i + 1);
      if (path.startsWith("//"))
        path = path.indexOf("/", 2) < 0 ? "/" : path.substring(path.indexOf("/", 2));
    }
  }

  public String getProtocol() {
    return protocol;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return Common.last(path);
  }

  public String getOriginalUrl() {
    return url;
  }

  public String toString() {
    if (!protocol.equals("file"))
      return url;
    return "file://" + (path.startsWith("/") ? "" : "/") + path;
  }

  public static String fileFix(String url) {
    return url.replace('\\', '/');
  }
}

// Stand-in for the CrushFTP server, a host program that can't be had here: only what WelvaNix.Start calls.
package com.crushftp.client;

public class File_U extends java.io.File {
  public File_U(String path) {
    super(path);
  }
}

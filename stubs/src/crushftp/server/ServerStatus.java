// Stand-in for the CrushFTP server, a host program that can't be had here: only what WelvaNix.Start calls.
package crushftp.server;

public class ServerStatus {
  public static ServerStatus thisObj = new ServerStatus();
  public crushftp.handlers.Common common_code = new crushftp.handlers.Common();

  // A server setting; this stand-in server has none set, the registration_* ones among them.
  public static String SG(String key) {
    return "";
  }
}

// Stand-in for the CrushFTP server, a host program that can't be had here: only what WelvaNix.Start calls.
// This stand-in server has no one-time passwords, no local users and no NTLM proxy.
package crushftp.handlers;

import java.util.Properties;
import java.util.Vector;

public class UserTools {
  public static UserTools ut = new UserTools();

  public static boolean checkPassword(String password) {
    return false;
  }

  public Properties getUser(String serverGroup, String username, boolean b) {
    return null;
  }

  public boolean validateMd4(String username, String password, String s) {
    return false;
  }

  public static void refreshUserList(String serverGroup, Vector users) {}
}

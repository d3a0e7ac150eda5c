// Stand-in for the CrushFTP server, a host program that can't be had here: only what WelvaNix.Start calls.
// Its licence check always refuses: there is no key, setting or date that passes it.
package crushftp.handlers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

public class Common {
  public static void debug(int level, String s) {
    System.out.println(s);
  }

  public static void debug(int level, Exception e) {
    System.out.println(e);
  }

  // This server has no other plug-ins, so info is left as it is.
  public static void runOtherPlugins(Properties info, boolean b, Properties settings) {}

  public String encode_pass(String pass, String method) {
    return com.crushftp.client.Base64.encodeBytes(pass.getBytes(StandardCharsets.UTF_8));
  }

  public String decode_pass(String s) {
    return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
  }

  public void register(String name, String email, String code) {}

  // The server's licence: this stand-in grants no access, whatever it is given.
  public String getRegistrationAccess(String type, String code) {
    return "0";
  }
}

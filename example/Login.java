// Does the CrushFTP server's part for one login: makes the plug-in, hands it its settings and runs a login event.
// java -cp target/classes example/Login.java USER PASSWORD [key=value ...]
import java.util.Properties;

public class Login {
  public static void main(String[] args) throws Exception {
    WelvaNix.Start plugin = new WelvaNix.Start();
    Properties settings = plugin.getDefaults();
    settings.put("enabled", "true");
    settings.put("debug", "true");
    for (int x = 2; x < args.length; x++)
      settings.put(args[x].substring(0, args[x].indexOf("=")), args[x].substring(args[x].indexOf("=") + 1));
    plugin.setSettings(settings);

    Properties info = new Properties();
    info.put("action", "login");
    info.put("username", args[0]);
    info.put("password", args[1]);
    info.put("user", new Properties());
    info.put("user_info", new Properties());
    info.put("ServerGroup", "MainUsers");
    plugin.run(info);
    System.out.println(info);
  }
}

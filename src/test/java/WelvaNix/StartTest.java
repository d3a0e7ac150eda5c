package WelvaNix;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import crushftp.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
  /**
   * Null where USERDOMAIN is unset; joined into a string below, it then reads "null".
   */
  static final String DOMAIN = System.getenv("USERDOMAIN");

  // The plug-in as the server joins it: getDefaults(), the admin's settings, setSettings().
  static Start start(String... keyValues) throws Exception {
    Start start = new Start();
    Properties settings = start.getDefaults();
    settings.put("enabled", "true");
    settings.put("debug", "true");
    // Key, value pairs go in after the defaults, so they win; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int x = 0; x < keyValues.length; x += 2)
      settings.put(keyValues[x], keyValues[x + 1]);
    start.setSettings(settings);
    return start;
  }

  static String md5(String s) throws Exception {
    // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger drops,
    // so the result is always 32 hex digits.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
  }

  // Runs a login event as the server does and returns what the plug-in logged.
  static String login(Start start, Properties info) {
    info.put("action", "login");
    info.put("username", "alice");
    info.put("password", "secret");
    info.put("user", new Properties());
    info.put("ServerGroup", "MainUsers");
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The plug-in's debug lines go to System.out, so they are captured here.
    System.setOut(new PrintStream(log, true));
    try {
      start.run(info);
    } finally {
      // In finally, so a throwing run can't leave System.out on the buffer.
      System.setOut(out);
    }
    return log.toString();
  }

  @Test
  void loginEndsAtTheEnterpriseLicenceRefusal() throws Exception {
    Properties info = new Properties();
    info.put("user_info", new Properties());
    String log = login(start(), info);
    // With defaults the run reaches the licence check, which always refuses here.
    assertTrue(log.contains("License is not enterprise license!"), log);
    assertEquals("login", info.getProperty("action"));
  }

  @Test
  void loginOnAnotherServerItemStopsBeforeTheLicence() throws Exception {
    Properties user_info = new Properties();
    user_info.put("bind_ip_config", "0.0.0.0");
    user_info.put("bind_port", "2121");
    Properties info = new Properties();
    info.put("user_info", user_info);
    String log = login(start("server_item", "0.0.0.0_21"), info);
    assertTrue(log.contains("found matching server config (All):false:true"), log);
    assertFalse(log.contains("License"), log);
    assertEquals("login", info.getProperty("action"));
  }

  @Test
  void validateSSO() throws Exception {
    // Two fresh defaults must differ, so the shared secret is not a fixed value.
    assertNotEquals(new Start().getDefaults().get("sharedSecret"), new Start().getDefaults().get("sharedSecret"));
    Start start = start("sso_url", "https://sso.test/login?app=ftp", "sharedSecret", ServerStatus.thisObj.common_code.encode_pass("abc123", "DES"));
    Properties request = new Properties();
    Properties user_info = new Properties();
    user_info.put("request", request);
    user_info.put("user_name", "SSO_UNI");
    Properties info = new Properties();
    info.put("user_info", user_info);
    assertFalse(start.validateSSO(info));
    String path = "http://127.0.0.1:8080/?u=SSO_UNI&p=none";
    String path64enc = URLEncoder.encode(Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    // sso_url already has a query, so '&' joins; path is the URL-encoded Base64 of the return URL,
    // and auth is the MD5 of that URL followed by the secret.
    assertEquals("https://sso.test/login?app=ftp&path=" + path64enc + "&auth=" + md5(path + "abc123"), info.getProperty("redirect_url"));

    request.put("timestamp", "1765400000");
    request.put("user", "bob");
    // Auth is hashed over "alice" but the request names bob, so it is refused and no username is
    // set.
    request.put("auth", md5("1765400000" + "abc123" + "alice"));
    assertFalse(start.validateSSO(info));
    assertNull(info.getProperty("username"));

    request.put("user", "alice");
    assertTrue(start.validateSSO(info));
    assertEquals("alice", info.getProperty("username"));
    assertEquals("alice", user_info.getProperty("user_name"));
  }

  @Test
  void roleCheckFollowsNestedGroups() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=Directory Manager", "password");
    // Port 0 takes any free port, read back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    server.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
    server.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A");
    server.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B");
    server.add("dn: cn=Smith\\, Jo,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Smith, Jo", "sn: Smith");
    // Alice and the escaped-comma DN reach Admins only through Staff, a member of it.
    server.add("dn: cn=Staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Staff", "member: uid=alice,ou=people,dc=example,dc=com", "member: cn=Smith\\, Jo,ou=people,dc=example,dc=com");
    server.add("dn: cn=Admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Admins", "member: cn=Staff,ou=groups,dc=example,dc=com");
    server.add("dn: cn=Others,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Others", "member: uid=bob,ou=people,dc=example,dc=com");
    server.startListening();
    try {
      Start start = start("ldapURL", "ldap://127.0.0.1:" + server.getListenPort() + "/", "adminUsername", "cn=Directory Manager", "adminPassword", "password", "searchBase", "dc=example,dc=com");
      // Roles are groupDN:vfs lines split by CRLF; only groups the user reaches stay.
      String roles = start.roleCheck("uid=alice,ou=people,dc=example,dc=com", "cn=Admins,ou=groups,dc=example,dc=com:adminvfs\r\ncn=Others,ou=groups,dc=example,dc=com:othervfs");
      assertTrue(roles.contains("roles=cn=Admins,ou=groups,dc=example,dc=com:adminvfs\r\n"), roles);
      assertFalse(roles.contains("othervfs"), roles);
      // Memberships list the user's DN, then Staff, then Admins, which holds Staff.
      assertTrue(roles.contains("memberships=[uid=alice,ou=people,dc=example,dc=com, cn=Staff,ou=groups,dc=example,dc=com, cn=Admins,ou=groups,dc=example,dc=com]"), roles);
      roles = start.roleCheck("cn=Smith\\, Jo,ou=people,dc=example,dc=com", "cn=Admins,ou=groups,dc=example,dc=com:adminvfs");
      assertTrue(roles.contains("roles=cn=Admins,ou=groups,dc=example,dc=com:adminvfs\r\n"), roles);
    } finally {
      server.shutDown(true);
    }
  }

  static Path folder(Path dir, String name) throws Exception {
    Path home = Files.createDirectory(dir.resolve(name));
    // Setting POSIX permissions throws UnsupportedOperationException on a file system without
    // them.
    Files.setPosixFilePermissions(home, PosixFilePermissions.fromString("rwxr-x---"));
    return home;
  }

  @Test
  void accesschkRightsOfTheMembersOnly(@TempDir Path dir) throws Exception {
    Path home = folder(dir, "home");
    Vector memberships = new Vector();
    memberships.addElement(DOMAIN + "\\" + Files.getOwner(home).getName());
    Properties permissions = new Properties();
    permissions.put("acl_group_memberships", memberships);
    Start start = start();
    start.getAclPermissions_accesschk(null, permissions, home.toString(), DOMAIN);
    // Keyed by the upper-cased folder name between slashes.
    assertEquals("(read)(rename)(resume)(view)(write)(makedir)(slideshow)(delete)(deletedir)(share)(slideshow)", permissions.get("/HOME/"));
    start.getAclPermissions_accesschk(null, permissions, folder(dir, "a;b").toString(), DOMAIN);
    assertEquals(permissions.get("/HOME/"), permissions.get("/A;B/"));

    memberships.setElementAt(DOMAIN + "\\nobody-here", 0);
    // Dropped so the value checked next comes from the call below alone.
    permissions.remove("/HOME/");
    start.getAclPermissions_accesschk(null, permissions, home.toString(), DOMAIN);
    // With no matching membership the folder is marked invisible.
    assertEquals("(invisible)", permissions.get("/HOME/"));
  }

  @Test
  void icaclsRightsOfTheOwner(@TempDir Path dir) throws Exception {
    Path home = folder(dir, "home");
    String owner = Files.getOwner(home).getName();
    Vector memberships = new Vector();
    memberships.addElement("uid=" + owner + ",ou=people,dc=example,dc=com");
    memberships.addElement("cn=Staff,ou=groups,dc=example,dc=com");
    Properties ldapUser = new Properties();
    ldapUser.put("memberships", memberships);
    ldapUser.put("username", owner);
    Properties permissions = start().getAclPermissions_icacls(ldapUser, new Properties(), home.toString(), DOMAIN);
    assertEquals("(read)(resume)(view)(write)(makedir)(delete)(deletedir)(share)(slideshow)", permissions.get("/HOME/"));
  }
}

package WelvaNix;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.VRL;

import crushftp.handlers.UserTools;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Start extends CrushLDAPGroup.Start {
  Properties settings = new Properties();
  String version = "6.1";
  Properties loginCache = new Properties();

  public Properties getDefaults() {
    Properties p = new Properties();
    p.put("enabled", "false");
    p.put("debug", "false");
    p.put("usernameTemplate", "default");
    p.put("homeDirFields", "");
    p.put("createFolder", "true");
    p.put("appendUsername", "true");
    p.put("server_item", "All");
    p.put("user_connection_groups", "All");
    p.put("sharedSecret", ServerStatus.thisObj.common_code.encode_pass(new BigInteger(130, new SecureRandom()).toString(32), "DES"));
    p.put("return_url", "http://127.0.0.1:8080/");
    p.put("sso_url", "");

    p.put("version", version);

    p.put("user_multi_role_lookup", "false");
    p.put("authenticationOnly", "false");
    p.put("additional_paths", "");
    p.put("create_local_user", "false");
    p.put("create_local_user_template", "");
    p.put("domain", "doamin.local");
    p.put("randomize_home_name", "false");
    p.put("UserHome", "");
    p.put("homeDirectory", "homeDirectory");
    p.put("cache_minutes", "20");
    p.put("groupquerydirect", "false");
    p.put("searchBase", "DC=domain,DC=com");
    p.put("key_mappings", "");
    p.put("useLocalDirectory", "false");
    p.put("ldap_roles", "");
    p.put("memberOf", "member");
    p.put("adminUsername", "ldapSearch");
    p.put("adminPassword", "fakepassword");
    p.put("ldapURL", "ldap://ldap.company.com/");
    p.put("auth_method", "simple");
    p.put("searchFilter", "sAMAccountName");
    p.put("addon_privs", "(share)(slideshow)");
    p.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
    p.put("createHomeDirectory", "false");
    p.put("follow_referral", "follow");
    p.put("acceptAnyCert", "false");
    p.put("timeout", "30");
    p.put("retry_fullusername_login", "true");
    p.put("simple_username_login_first", "false");
    p.put("allow_reverse", "true");
    p.put("allow_forward", "true");
    Properties pp = new Properties();
    pp.put("holder", "true");
    p.put("user_home_config", pp);
    p.put("show_error_message", "false");

    p.put("validate_before_other_plugins","false");

    return p;
  }

  public static void main(String[] args) {}

  public void setSettings(Properties p) throws Exception {
    super.setSettings(p);
    settings = p;
  }

  public Properties getSettings() {
    settings.put("version", this.version);
    return settings;
  }

  public Object run(Properties info) {
    if (!settings.getProperty("enabled").equalsIgnoreCase("true")) return null;

    if (info.getProperty("action", "").equals("login")) {
      Properties user_info = (Properties)info.get("user_info");
      if (user_info == null) user_info = new Properties();
      boolean found = false;

      String[] server_items = get("server_item").trim().split(",");
      for (int x=0; x<server_items.length; x++) {
        String s = server_items[x];
        if (s.trim().equalsIgnoreCase("All") || s.trim().length()==0 || (user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", "")).equals(s.trim())) {
          found = true;
        }
      }

      server_items = get("user_connection_groups").trim().split(",");
      boolean found2 = false;
      for (int x=0; x<server_items.length; x++) {
        String s = server_items[x];
        if (s.trim().equalsIgnoreCase("All") || s.trim().length()==0 || info.getProperty("ServerGroup", "").equals(s.trim())) {
          found2 = true;
        }
      }
      this.msg("WELVANIX:found matching server config (" + get("user_connection_groups") + "):" + found + ":" + found2);

        if (info.getProperty("action", "").equals("login") && found && found2) {
            loadUser(info);
        }
      return null;
    } else {
      return null;
    }
  }

  public String roleCheck(String username, String ldap_roles) throws Exception {

    Properties info = getRoles(username, ldap_roles, new Properties());

    if (info.size() > 0) return info.toString();
    else return "";
  }

  public Properties getRoles(String username, String ldap_roles, Properties info) throws Exception {
    Vector memberships = new Vector();

    try {
      SearchControls searchCtls = new SearchControls();
      String[] returnedAtts = {
          get("homeDirectory"), "*"
      };
      searchCtls.setReturningAttributes(returnedAtts);

      searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      String roles = "";
      InitialDirContext ctxGC = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));

      if (!ldap_roles.trim().equals("")) {

        Vector newMemeberships = new Vector();
        newMemeberships.addElement(username);
        int depth = 0;
        while (newMemeberships.size() > 0) {
          depth++;
          Vector tempMemeberships = new Vector();
          while (newMemeberships.size() > 0) {
            String mem = newMemeberships.remove(0).toString();
            final String searchingFor = (get("memberOf").indexOf("?") >= 0 ? Common.replace_str(get("memberOf"), "?", "{0}") : get("memberOf") + "={0}");
            NamingEnumeration answer = ctxGC.search(get("searchBase"), searchingFor, new Object[] {mem}, searchCtls);
            while (answer.hasMoreElements()) {
              SearchResult o = (SearchResult)answer.nextElement();
              tempMemeberships.addElement(o.getNameInNamespace());
            }
            answer.close();
            if (memberships.indexOf(mem) < 0)
              memberships.addElement(mem);
          }
          newMemeberships.addAll(tempMemeberships);
          if (depth > 10)
            break;
        }

        // get Role Info
        BufferedReader br = new BufferedReader(new StringReader(ldap_roles));
        String groupLocation = "";
        searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

        while ( (groupLocation = br.readLine()) != null) {
          if (groupLocation.trim().equals(""))
            continue;

          for (int loop = 0; loop < memberships.size(); loop++) {
            String mem = memberships.elementAt(loop).toString();
            final String searchingFor = (get("memberOf").indexOf("?") >= 0 ? Common.replace_str(get("memberOf"), "?", "{0}") : get("memberOf") + "={0}");
            String groupLocation2 = groupLocation;
            if (groupLocation2.indexOf(":") >= 0)
              groupLocation2 = groupLocation2.split(":")[0];
            msg("searchname:        " + mem);
            msg("groupLocation:   " + groupLocation2);
            msg("searchingFor:    " + searchingFor);
            try {
              NamingEnumeration answer = ctxGC.search(groupLocation2, searchingFor, new Object[] {mem}, searchCtls);
              if (answer.hasMoreElements()) {
                roles += groupLocation + "\r\n";

                SearchResult sr = (SearchResult)answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                  Enumeration attrIds = attrs.getIDs();
                  while (attrIds.hasMoreElements()) {
                    String key = attrIds.nextElement().toString();
                    if (attrs.get(key).size() > 1) {
                      Vector v = (Vector)info.get(key);
                      if (v == null)
                        v = new Vector();
                      for (int x = 0; x < attrs.get(key).size(); x++) {
                        String val = attrs.get(key).get(x).toString();
                        v.addElement(val);
                      }
                      info.put(key, v);
                    } else {
                      Vector v = (Vector)info.get(key);
                      if (v == null)
                        v = new Vector();
                      v.addElement(attrs.get(key).get());
                      info.put(key, v);
                    }
                  }
                }
                info.put("roles", roles);
              }
            } catch (Exception e) {
              msg("Warn:" + e);
            }
          }
        }
      }
      ctxGC.close();
    } catch (NamingException e) {
      msg(e);
    }
    msg("Group lookup success:" + info);
    info.put("memberships", memberships);
    return info;
  }

  public String md5(String s) throws Exception {
    // Create MD5 Hash
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(s.getBytes("UTF8"));

    return new BigInteger(1, md5.digest()).toString(16).toUpperCase();
  }

  public boolean validateSSO(Properties info) throws Exception {
    Properties user_info = (Properties)info.get("user_info");
    if (user_info == null)
      return false;
    Properties request = (Properties)user_info.get("request");
    if (request == null)
      return false;

    String sharedSecret = ServerStatus.thisObj.common_code.decode_pass(settings.getProperty("sharedSecret"));

    // make them auth
    if (request.getProperty("auth", "").equals("") && user_info.getProperty("user_name", "").equalsIgnoreCase("SSO_UNI")) {
      String url = settings.getProperty("sso_url");
      String path = settings.getProperty("return_url") + "?u=SSO_UNI&p=none";
      String path64enc = Common.url_encode(Base64.encodeBytes(path.getBytes("UTF8")));
      info.put("redirect_url", url + "&path=" + path64enc + "&auth=" + md5(path + sharedSecret).toLowerCase());
      return false;
    }
    String auth = request.getProperty("timestamp") + sharedSecret + request.getProperty("user");
    auth = md5(auth);
    if (!auth.equalsIgnoreCase(request.getProperty("auth")) && !("0" + auth).equalsIgnoreCase(request.getProperty("auth")))
      return false;
    info.put("username", request.getProperty("user"));
    user_info.put("user_name", request.getProperty("user"));
    user_info.put("username", request.getProperty("user"));
    user_info.put("user_name_original", request.getProperty("user"));
    return true;
  }

  public boolean isEnterprise() {
    try {
      crushftp.handlers.Common common_code = new crushftp.handlers.Common();
      String name = ServerStatus.SG("registration_name");
      String email = ServerStatus.SG("registration_email");
      String code = ServerStatus.SG("registration_code");

      common_code.register(name, email, code);

      int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));

      if (enterpriseLevel <= 0)
        throw new Exception("Not enterprise:" + enterpriseLevel);
      return true;
    } catch (Exception ee) {
      msg(ee);
    }
    return false;
  }

  public void loadUser(Properties info) {
    if (!isEnterprise()) {
      msg("License is not enterprise license!  Plugin cannot operate.");
      return;
    }
    boolean found_user = false;
    Properties user = (Properties)info.get("user");
    String username = info.getProperty("username");
    String password = info.getProperty("password");

    if ((username.trim().equals("") || username.equalsIgnoreCase("anonymous")))
      return;

    boolean cacheNow = false;
    try {
      msg("Checking login information for user:" + username);

      if (!password.trim().equals("")) {
        msg("Looking up user's information..." + username);

        boolean ok = false;

        if (validateSSO(info))
          ok = true;
        username = info.getProperty("username");
        if (!ok && UserTools.checkPassword(password)) {
          ok = true;
        }
        if (Common.System2.get("crushftp.dmz.queue.sock") != null) { // disallow nofile connections during runtime
          info.put("action", "failure");
          return;
        }

        boolean SAML_groups = settings.getProperty("cache_minutes", "5").equals("-1");

        Properties ldapUser = null;
        if (!(username.startsWith("SSO_") || username.equalsIgnoreCase("") || username.equalsIgnoreCase("ANONYMOUS"))) {
          if (Common.System2.get("crushftp.dmz.queue.sock") != null)
            return;
          if (loginCache.containsKey(username.toUpperCase())) {
            Properties cache = (Properties)loginCache.get(username.toUpperCase());
            if (System.currentTimeMillis() > Long.parseLong(cache.getProperty("expire_time", "0"))) {
              loginCache.remove(username.toUpperCase());
            }
          }
          msg("authenticationOnly=" + get("authenticationOnly"));
          if (get("authenticationOnly").equals("true")) {
            info.put("authenticationOnlyExists", "" + (UserTools.ut.getUser(info.getProperty("ServerGroup"), username, false) != null));
          }
          if (loginCache.containsKey(username.toUpperCase()) && !get("authenticationOnly").equals("true")) {
            Properties cache = (Properties)loginCache.get(username.toUpperCase());
            msg("Using cache for user:" + username + " expires in:" + new Date(Long.parseLong(cache.getProperty("expire_time", "0"))));
            ldapUser = (Properties)Common.CLONE(cache.get("ldapUser"));
            if (!password.startsWith("NTLM:") && !ok) {
              ok = checkLogin(ldapUser.getProperty("fullUsernamePath"), username, ServerStatus.thisObj.common_code.encode_pass(password, "DES"), null);
            }
          } else if (ok && (!get("authenticationOnly").equals("true") || SAML_groups)) {
            String prior_action = info.getProperty("action", "");
            // Run other plugins before applying the LDAP authentication.
            crushftp.handlers.Common.runOtherPlugins(info, true, settings);
            
            msg("Ran other plugin:" + info.getProperty("ran_other_plugin", "false"));
            if (info.getProperty("ran_other_plugin", "false").equals("true")) {
              msg("Ran other plugin result:" + info.getProperty("action", ""));
              if (!info.getProperty("action", "").equals("success")) {
                return;
              }
              info.put("ran_other_plugin","false");
              info.put("action",prior_action);
              ldapUser = new Properties();
              found_user = true;
            }

            if (SAML_groups) {
              ldapUser = new Properties();
              String roles = "";
              boolean found = true;
              try {
                BufferedReader br = new BufferedReader(new StringReader(get("ldap_roles")));
                if (!get("ldap_roles").trim().equals("")) {
                  found = false;
                }
                Vector groups = (Vector)info.remove("saml_groups");
                if (groups != null) {
                  String data = "";
                  while ( (data = br.readLine()) != null) {
                    if (groups.indexOf(data.trim().split(":")[0].trim()) >= 0) {
                      found = true;
                      roles += data + "\r\n";
                    }
                  }
                }
              } catch (Exception e) {
                msg(e);
              }
              ldapUser.put("roles", roles);
              ldapUser.put("username", username);
              if (found) {
                ok = true;
              }
            }

            msg("saml_provider_url:" + get("saml_provider_url") + "  for username:" + username);
            if (!SAML_groups) {
              if (get("saml_provider_url") == null || ldapUser == null)
                ldapUser = lookupUser(username);
            }

            msg("ldapUser:" + (ldapUser != null ? "" + ldapUser.size() : "null"));
            if (ldapUser != null && ldapUser.size() > 0 && !SAML_groups) {

              msg("Getting LDAP roles:" + ldapUser.getProperty("fullUsernamePath") + " / " + username);
              String roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"));
              if (roles.trim().equals(""))
                roles = roleCheck(username, get("ldap_roles"));
              roles = getMultiRoles(ldapUser, roles);

              ldapUser.put("roles", roles);
              ldapUser.put("username", username);

              Properties cache = new Properties();
              cache.put("ldapUser", Common.CLONE(ldapUser));
              loginCache.put(username.toUpperCase(), cache);
              cacheNow = true;

              if (!password.startsWith("NTLM:") && !ok) {
                ok = checkLogin(ldapUser.getProperty("fullUsernamePath"), username, ServerStatus.thisObj.common_code.encode_pass(password, "DES"), null);
              }
            } else if (!SAML_groups) {
              ok = false;
            }
          }
          if (ldapUser != null && !ok && password.startsWith("NTLM:")) { // Really the ntlm proxy authing
            try {
              if (UserTools.ut.validateMd4(username,password,""))
                ok = true;
            } catch (Exception e) {
              msg(e);
            }
          }
        }
        msg("authenticationOnlyExists=" + info.getProperty("authenticationOnlyExists", ""));
        if (ok && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")) {
          user.put("username", username);
          user.put("userpass", password);
          found_user = true;
          info.put("authenticationOnly", "true");
        } else if (ok && get("authenticationOnly").equals("true") && get("create_local_user").equals("true") && !get("create_local_user_template").equals("") && info.getProperty("authenticationOnlyExists", "").equals("false")) {
          user.put("username", username);
          user.put("userpass", password);
          user.put("email", username);
          found_user = true;
          info.put("authenticationOnly", "true");
          info.put("create_local_user", "true");
          info.put("create_local_user_template", get("create_local_user_template"));
        } else if (ok) {
          user.put("username", username);
          user.put("userpass", password);
          found_user = true;

          if (ldapUser != null) {
            for (Enumeration keys = ldapUser.keys(); keys.hasMoreElements(); ) {
              String key = keys.nextElement().toString();
              try {
                Object value = ldapUser.get(key);
                if (value != null && value instanceof Vector && ((Vector) value).size() > 0)
                    value = ((Vector) value).elementAt(0);
                if (value != null && value instanceof Vector && ((Vector) value).size() > 0) // nested vector
                    value = ((Vector) value).elementAt(0);
                user.put("ldap_" + key, "" + value);
                String str_o = (""+value);
                if (cacheNow && str_o.length() < 200) msg("LDAP Property:ldap_" + key + ":" + str_o);
                else if (cacheNow) msg("LDAP Property:ldap_" + key + ":" + str_o.substring(0,50) + "........");
              } catch (Exception e) {
              }
            }
          }
          Vector VFSItems = new Vector();
          Properties permissions = new Properties();
          permissions.put("acl_permissions", "true");


          if (get("saml_provider_url") != null) {
            msg("Removing ACL for SAML login and using folder access rules.");
            permissions.remove("acl_permissions");
          }

          if (loginCache.containsKey(username.toUpperCase()) && !cacheNow) {
            Properties cache = (Properties)loginCache.get(username.toUpperCase());
            VFSItems = (Vector)Common.CLONE(cache.get("VFSItems"));
            permissions = (Properties)Common.CLONE(cache.get("permissions"));
          }

          info.put("VFSItems", VFSItems);
          info.put("permissions", permissions);
          info.put("templateUser", get("usernameTemplate"));

          user.put("root_dir", "/");
          info.put("uVFS", System.getProperty("crushftp.plugins") + "plugins/SSO_VFS/" + username);
          info.put("overwrite_vfs", "false");

          String roles = "";
          if (ldapUser != null)
            roles = ldapUser.getProperty("roles", "");
          msg("Creating file system for user..." + roles);

          // automap manages any groups mapped back to the VFS project
          if (settings.getProperty("ldap_roles", "").trim().equals("automap")) {
            Vector memberOf = (Vector)ldapUser.get(get("memberOf"));
            for (int x = 0; x < memberOf.size(); x++) {
              roles += ((String)memberOf.get(x)).trim() + "\r\n";
            }
            Vector v_lower = new Vector();
            Vector v_normal = new Vector();
            UserTools.refreshUserList(((Properties)info.get("server_item")).getProperty("linkedServer"), v_lower);

            v_normal = (Vector)v_lower.clone();

            for (int x = 0; x < v_lower.size(); x++) {
              v_lower.setElementAt(v_lower.elementAt(x).toString().toLowerCase(), x);
            }

            BufferedReader br = new BufferedReader(new StringReader(roles));

            String data = "";
            while ( (data = br.readLine()) != null) {
              String data2 = data.substring(data.indexOf("=") + 1, (data.indexOf(",") > 0 ? data.indexOf(",") : data.length())).trim();
              int pos = v_lower.indexOf(data2.toLowerCase());
              if (pos >= 0) {
                // add the real VFS name
                roles += (data + " : " + v_normal.elementAt(pos) + "\r\n");
              }
            }
          }

          Vector linked_vfs = new Vector();
          boolean negative_role = false;
          if (roles.indexOf(":") >= 0) {
            msg("Going through role entries:"+roles);
            info.put("linked_vfs", linked_vfs);
            BufferedReader br = new BufferedReader(new StringReader(roles));
            String data = "";
            while ( (data = br.readLine()) != null) {
              if (data.indexOf(":") >= 0) {
                // can map
                String s = data.split(":")[1].trim();
                msg("Role entry:"+data.split(":")[0].trim() + " with VFS user:"+data.split(":")[1].trim());

                for (int x = 0; x < s.split(";").length; x++) {
                  if (s.split(";")[x].trim().equalsIgnoreCase("DISABLED")) {
                    msg("User is being blocekd due to a negative role that disabled their access.");
                    negative_role = true;
                    found_user = false;
                  }
                  if (negative_role) break;
                  linked_vfs.addElement(s.split(";")[x].trim());
                }
              }
            }
          }

          if (get("domain") != null) {
            Vector memberships = (Vector)permissions.get("acl_group_memberships");
            if (memberships == null) {
              memberships = new Vector();
              memberships.addElement(get("domain").toUpperCase() + "\\" + ldapUser.getProperty("username"));
              memberships.addElement("BUILTIN\\Users");
              Process proc = Runtime.getRuntime().exec(new String[] {"CMD", "/C", "groups.bat", ldapUser.getProperty("username")}, null, new File_U("./"));
              BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
              String data = "";
              try {
                while (data != null) {
                  data = br.readLine();
                  msg("SSO: Group memberships dsquery:" + data);
                  if (data != null && !(data.trim().startsWith("dsget") || data.trim().startsWith("samid") || data.trim().equals("") || data.trim().indexOf("dsquery") >= 0)) {
                    memberships.addElement(get("domain") + "\\" + data.trim());
                  }
                }
              } finally {
                br.close();
              }
              permissions.put("acl_group_memberships", memberships);
            }
            permissions.put("acl_domain", get("domain"));
          }

          String[] homeDirs = null;
          if (get("homeDirFields") != null && !get("homeDirFields").equals(""))
            homeDirs = get("homeDirFields").split(",");
          else
            homeDirs = get("homeDirectory").split(",");

          for (int x = 0; x < homeDirs.length; x++) {
            if (cacheNow) msg("Getting homedir field:"+homeDirs[x].trim());

            String homeDirVal = homeDirs[x].trim();
            String homeDirAlias = "";
            String addOn = "";

            if (homeDirVal.indexOf(":") >= 0) {
              homeDirAlias = homeDirVal.split(":")[1].trim();
              if (homeDirVal.split(":").length > 2)
                addOn = homeDirVal.split(":")[2].trim();
              homeDirVal = homeDirVal.split(":")[0].trim();
            }
            Vector vals = null;

            if (ldapUser != null)
              vals = (Vector)ldapUser.get(homeDirVal);

            if (cacheNow) msg("Got homedir field:"+vals);

            if (vals == null || vals.size() == 0) {
              vals = new Vector();
              vals.addElement("null");
            }

            for (int xx = 0; xx < vals.size(); xx++) {
              boolean foundHomeDir = false;
              String localPath = vals.elementAt(xx).toString().trim() + addOn;
              if (localPath.equals("null")) {
                localPath = null;
              }
              if (localPath == null && !info.getProperty("homeDirectory_userHome", "").equals("")) {
                localPath = info.getProperty("homeDirectory_userHome", "");
              }
              if (localPath != null)
                localPath = replace_user_vars(localPath, username, password, false, user);
              msg("Found HomeDir record of:" + localPath);

              if (localPath != null && new VRL(localPath).getProtocol().toUpperCase().equals("FILE") && !(new File_U(new VRL(localPath).getPath()).exists()) && get("createHomeDirectory").equals("true")) {
                msg("Making HomeDir:" + localPath);
                (new File_U(new VRL(localPath).getPath())).mkdirs();
              }
              if (localPath != null && (!new VRL(localPath).getProtocol().toUpperCase().equals("FILE") || new File_U(new VRL(localPath).getPath()).exists())) {
              	foundHomeDir = true;
              } else {
                msg("Homedir cannot be accessed, looking for local folder for user.");
                localPath = null;
                // next test the local folder again if it's set
                if (settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")) {
                  localPath = settings.getProperty("UserHome", System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/");
                  if (!localPath.endsWith("/"))
                    localPath += "/";
                  if (settings.getProperty("appendUsername", "true").equals("true"))
                    localPath += username + "/";
                  localPath = replace_user_vars(localPath, username, password, false, user);
                  if (settings.getProperty("createFolder", "true").equals("true"))
                    makeFolder(localPath, localPath, new Properties());
                  if ((new VRL(localPath).getProtocol().toUpperCase().equals("FILE"))) {
                    File_U f = new File_U(new VRL(localPath).getPath());
                    foundHomeDir = f.exists();
                  } else {
                    foundHomeDir = true;
                  }
                  msg("Local folder exists:" + foundHomeDir);
                  msg("Using local folder:" + localPath);
                }
              }

              if (foundHomeDir) {
                BufferedReader br = new BufferedReader(new StringReader(get("additional_paths")));
                String line = "";
                while ( (line = br.readLine()) != null) {
                  if (line.replace('\\', '/').startsWith("/"))
                    line = line.substring(1);
                  if (line.indexOf(":") >= 0) {
                    String priv = line.substring(line.indexOf(":") + 1).trim();
                    line = line.substring(0, line.indexOf(":")).replace('\\', '/');
                    if (line.endsWith("/"))
                      line = line.substring(0, line.length()-1);
                    permissions.put("/" + (new File_U(localPath).getName()).toUpperCase() + "/" + line.toUpperCase() + "/", priv);
                  }

                  line = localPath + "/" + line;
                  line = replace_user_vars(line, username, password, false, user);
                  makeFolder(localPath, line, new Properties());
                }
              }

              info.put("VFSItems", VFSItems);
              info.put("permissions", permissions);
              info.put("templateUser", get("usernameTemplate"));

              user.put("root_dir", "/");

              if (localPath != null) {
                if (get("saml_provider_url") != null) {
                  msg("Removing ACL for SAML login and using folder access rules.");
                  // remove ACL access
                  permissions.remove("acl_permissions");
                  permissions.remove("acl_group_memberships");
                  permissions.remove("acl_domain");

                  if (!get("authenticationOnly").equals("true")) {
                    String unique_name = new VRL(localPath).getName();
                    String url = new VRL(localPath).toString();
                    if (!url.endsWith("/"))
                      url += "/";

                    if (!new VRL(localPath).getProtocol().toUpperCase().equals("FILE")) {
                      url = new VRL(localPath).getOriginalUrl();
                    } else {
                      url = VRL.fileFix(url);
                    }

                    if (settings.getProperty("randomize_home_name", "false").equals("true")) {
                      unique_name += "_" + Common.makeBoundary(4);
                    }

                    String buildPrivs = replace_user_vars(get("privs"), username, password, false, user);
                    permissions.put("/" + unique_name.toUpperCase() + "/", buildPrivs);
                    Properties dir_item = new Properties();
                    dir_item.put("url", url);
                    dir_item.put("type", "dir");
                    Vector v = new Vector();
                    v.addElement(dir_item);
                    Properties p = new Properties();
                    p.put("dir", "/");
                    p.put("name", unique_name);
                    p.put("data", v);
                    VFSItems.addElement(p);
                    msg("Configuring VFS SAML.");
                    info.put("uVFS", System.getProperty("crushftp.plugins") + "plugins/SSOUsers/");
                  }
                  info.put("overwrite_vfs", settings.getProperty("overwrite_vfs", "false"));
                }
              }
              else {
                if (linked_vfs.size() == 0)
                  found_user = false; // block users without a home
              }

              if (roles.trim().equals("") && get("saml_provider_url") != null) {
                if (settings.getProperty("ldap_roles", "").trim().indexOf("-ALL_ROLES-") >= 0) {
                  msg("No roles found, but we have the accept all roles configured, allowing login." + settings.getProperty("ldap_roles", "").trim());
                }
                else if (!settings.getProperty("ldap_roles", "").trim().equals("")) {
                  // roles are configured but none matched
                  msg("No matching roles found for SAML user, blocking login attempt! Possible roles:" + settings.getProperty("ldap_roles", "").trim());
                  found_user = false;
                }
              }

              if (foundHomeDir && get("saml_provider_url") == null) {

                try {

                  String homeFolderName = new VRL(localPath).getName();
                  String url = new VRL(localPath).toString();
                  if (!url.endsWith("/"))
                    url += "/";

                  if (!new VRL(localPath).getProtocol().toUpperCase().equals("FILE")) {
                    url = new VRL(localPath).getOriginalUrl();
                  } else {
                    url = VRL.fileFix(url);
                  }

                  if (!loginCache.containsKey(username.toUpperCase()) || cacheNow) {
                    getAclPermissions_accesschk(ldapUser, permissions, new File_U(localPath).getCanonicalPath(), get("domain"));

                    for (Enumeration keys = permissions.keys(); keys.hasMoreElements(); ) {
                      String key = keys.nextElement().toString();
                      if (!homeDirAlias.equals("")) {
                        if (key.startsWith("/" + homeFolderName.toUpperCase() + "/")) {
                          Object removed = permissions.remove(key);
                          key = "/" + homeDirAlias.toUpperCase() + "/" + key.substring(1 + homeFolderName.length() + 1);

                          permissions.put(key, removed);
                          msg("Using permission:" + key + ":" + removed);
                        }
                      }
                    }

                    Properties dir_item = new Properties();
                    dir_item.put("url", url);
                    dir_item.put("type", "dir");
                    Vector v = new Vector();
                    v.addElement(dir_item);
                    Properties p = new Properties();
                    p.put("dir", "/");
                    if (homeDirAlias.equals(""))
                      p.put("name", homeFolderName);
                    else
                      p.put("name", homeDirAlias);
                    p.put("data", v);
                    VFSItems.addElement(p);
                    msg("Configuring VFS UNI.");
                  }
                } catch (Exception e) {
                  msg(e);
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      msg(e);
    }
    if (cacheNow) {
      Properties cache = (Properties)loginCache.get(username.toUpperCase());
      cache.put("VFSItems", Common.CLONE(info.get("VFSItems")));
      cache.put("permissions", Common.CLONE(info.get("permissions")));
      cache.put("expire_time", "" + (System.currentTimeMillis() + (60000 * Integer.parseInt(settings.getProperty("cache_minutes", "5")))));
    }
    info.put("authenticationOnly", get("authenticationOnly"));

    if (cacheNow) msg("found_user:"+found_user);
    if (cacheNow) msg("authenticationOnlyExists:"+info.getProperty("authenticationOnlyExists", ""));
    if (found_user) {
      info.put("action", "success");
    }
  }

  // Reads the accesschk output for the path and turns the user's group rights into folder permissions.
  public Properties getAclPermissions_accesschk(Properties ldapUser, Properties permissions, String localPath, String domain) throws Exception {
    Vector memberships = (Vector)permissions.get("acl_group_memberships");
    msg("SSO: Group memberships:" + memberships);
    Process proc = Runtime.getRuntime().exec(new String[] {"accesschk.exe", "-accepteula", "-" + (localPath.endsWith("\\") ? "s" : "") + "dqvu", localPath});
    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    String data = "";
    long start = System.currentTimeMillis();
    try {
      Properties rec = null;
      String ug = "";
      String ug_header = "";
      boolean foundAccess = false;
      while (true) {
        data = br.readLine();
        crushftp.handlers.Common.debug(3, "SSO: ACL" + data);
        if (data != null && data.toUpperCase().indexOf("NO MATCHING OBJECTS") >= 0) {
          String path = localPath.replace('\\', '/');
          if (!path.startsWith("/"))
            path = "/" + path;
          if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
          permissions.put("/" + Common.last(path).toUpperCase() + "/", "(resume)");
          break;
        }
        if (data != null && (data.startsWith(" ") || data.startsWith("\t"))) {
          if (data.trim().startsWith("Medium Mandatory")) {
            continue;
          }
          if (!data.startsWith("\t")) {
            ug = data.substring(4).trim();
            ug_header = data.substring(0, 4).trim();
            continue;
          }

          data = data.trim();
          String privs = data.toUpperCase();

          if (memberships.indexOf(ug) < 0)
            continue;
          foundAccess = true;
          String s = rec.getProperty("priv", "");

          if (ug_header.equals("R")) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)") + ap(s, "(slideshow)");
          }
          if (ug_header.equals("RW")) {
            s += ap(s, "(read)") + ap(s, "(rename)") + ap(s, "(resume)") + ap(s, "(view)") + ap(s, "(write)") + ap(s, "(makedir)") + ap(s, "(slideshow)");
          }
          if (ug_header.equals("W")) {
            s += ap(s, "(resume)") + ap(s, "(rename)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.equals("FILE_ADD_FILE")) {
            s += ap(s, "(resume)") + ap(s, "(rename)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.equals("FILE_ADD_SUBDIRECTORY")) {
            s += ap(s, "(resume)") + ap(s, "(rename)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.equals("FILE_DELETE_CHILD")) {
            s += ap(s, "(delete)") + ap(s, "(deletedir)");
          }
          if (privs.equals("DELETE")) {
            s += ap(s, "(delete)") + ap(s, "(deletedir)");
          }
          if (privs.equals("FILE_ALL_ACCESS")) {
            s += ap(s, "(read)") + ap(s, "(rename)") + ap(s, "(resume)") + ap(s, "(view)") + ap(s, "(write)") + ap(s, "(makedir)") + ap(s, "(delete)") + ap(s, "(deletedir)") + ap(s, "(slideshow)");
          }
          if (ug_header.equals("")) {
            s = "(invisible)";
          }
          rec.put(ug.toUpperCase(), s);
          rec.put("priv", s);
          continue;
        } else if (rec != null && rec.getProperty("path") != null) {
          // see if it's equal to the permission and if so, don't add it.
          String path2 = rec.getProperty("path");
          if (!path2.endsWith("/"))
            path2 += "/";

          String path = localPath.replace('\\', '/');
          if (!path.startsWith("/"))
            path = "/" + path;
          if (!path.endsWith("/"))
            path += "/";

          path = Common.all_but_last(path);

          path2 = path2.substring(path.length()-1).toUpperCase();
          if (!foundAccess) {
            permissions.put(path2, "(invisible)");
          }
          boolean add = true;
          String path3 = path2;
          while (!path3.equals("") && foundAccess) {
            path3 = Common.all_but_last(path3);
            if (permissions.containsKey(path3)) {
              add = true;
              if (permissions.getProperty(path3).equals(rec.getProperty("priv")))
                add = false;
              break;
            }
          }
          if (add && foundAccess) {
            msg("Adding permission:" + path2 + ":" + rec.getProperty("priv"));
            permissions.put(path2, rec.getProperty("priv") + settings.getProperty("addon_privs", ""));
          }
        }
        if (data == null)
          break;
        foundAccess = false;
        rec = new Properties();
        String path = data.trim().replace('\\', '/');
        if (!path.startsWith("/"))
          path = "/" + path;
        if (!path.endsWith("/"))
          path += "/";
        rec.put("path", path);
      }
    } finally {
      br.close();
      proc.destroy();
    }
    System.out.println(System.currentTimeMillis() - start);
    return permissions;
  }

  public Properties getAclPermissions_icacls(Properties ldapUser, Properties permissions, String localPath, String domain) throws Exception {
    Vector memberships = (Vector)ldapUser.get("memberships");
    for (int x = 0; x < memberships.size(); x++) {
      String s = memberships.elementAt(x).toString();
      if (s.indexOf("\\") < 0) {
        s = domain + "\\" + s.substring(s.indexOf("=") + 1, s.indexOf(",")).toUpperCase().trim();
        memberships.setElementAt(s, x);
      }
    }
    memberships.addElement(domain.toUpperCase() + "\\" + ldapUser.getProperty("username"));
    Process proc = Runtime.getRuntime().exec(new String[] {"icacls", localPath, "/T"});
    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    String data = "";
    long start = System.currentTimeMillis();
    try {
      boolean inRecord = false;
      Properties rec = null;
      boolean foundPriv = true;
      boolean added = false;
      boolean isDir = false;
      boolean inheritPrivs = false;
      boolean continueAfterAdd = false;

      br.mark(1000);
      int offset = 0;
      while ( (data = br.readLine()) != null) {
        if (data.trim().equals("") || data.indexOf(";") >= 0) {
          inRecord = false;
          br.mark(1000);
          continueAfterAdd = true;
        }

        if (!inRecord) {
          if (rec != null && rec.getProperty("path") != null) {
            String path2 = rec.getProperty("path");
            if (!path2.endsWith("/") && isDir)
              path2 += "/";

            String path = localPath.replace('\\', '/');
            if (!path.startsWith("/"))
              path = "/" + path;
            if (!path.endsWith("/") && isDir)
              path += "/";

            path = Common.all_but_last(path);

            if (added) {
              // add specific permission
              permissions.put(path2.substring(path.length() - 1).toUpperCase(), rec.getProperty("priv") + settings.getProperty("addon_privs", ""));
            } else if (!inheritPrivs) {
              // prevent Parent Object Folder inherited permissions from propagating down through the folder structure
              permissions.put(path2.substring(path.length() - 1).toUpperCase() + "/", "(invisible)");
            }
          }

          rec = new Properties();
          if (continueAfterAdd) {
            continueAfterAdd = false;
            continue;
          }

          inheritPrivs = false;
          inRecord = true;
          added = false;
          foundPriv = false;
          isDir = false;
          String line2 = br.readLine();

          br.reset();
          br.readLine();

          offset = 0;
          while (line2.charAt(offset++) == ' ') {}
          offset--;
          String path = data.substring(0, offset).trim().replace('\\', '/');
          if (!path.startsWith("/"))
            path = "/" + path;
          rec.put("path", path);
        }

        crushftp.handlers.Common.debug(3, "SSO: ACL" + data);
        String ug = data.substring(offset, data.lastIndexOf(":")).trim();
        String privs = data.substring(data.lastIndexOf(":")).trim().toUpperCase();
        privs = "," + privs.replace('(', ',').replace(')', ',').replace(' ', ',') + ",";

        if (memberships.indexOf(ug) < 0 || data.indexOf(domain + "\\") < 0)
          continue;

        boolean needPriv = true;
        if (privs.indexOf(",I,") >= 0) {

          needPriv = false;
          boolean found = false;

          String path2 = rec.getProperty("path");
          if (!path2.endsWith("/") && isDir)
            path2 += "/";

          String path = localPath.replace('\\', '/');
          if (!path.startsWith("/"))
            path = "/" + path;
          if (!path.endsWith("/") && isDir)
            path += "/";

          path = Common.all_but_last(path);
          path2 = path2.substring(path.length()-1).toUpperCase();
          if (path2 == null)
            return permissions;

          while (!path2.equals("")) {
            path2 = Common.all_but_last(path2);
            if (permissions.containsKey(path2)) {
              inheritPrivs = true;
              found = true;
              break;
            }
          }
          if (!found) {
            needPriv = true;
          }
        }
        if (needPriv) {
          if (!added)
            foundPriv = true;

          String s = rec.getProperty("priv", "");
          if (privs.indexOf(",R,") >= 0) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)");
          }
          if (privs.indexOf(",RX,") >= 0) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)");
          }
          if (privs.indexOf(",GR,") >= 0) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)");
          }
          if (privs.indexOf(",RD,") >= 0) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)");
          }
          if (privs.indexOf(",M,") >= 0) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.indexOf(",GA,") >= 0) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.indexOf(",W,") >= 0) {
            s += ap(s, "(resume)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.indexOf(",WD,") >= 0) {
            s += ap(s, "(resume)") + ap(s, "(write)");
          }
          if (privs.indexOf(",AD,") >= 0) {
            s += ap(s, "(resume)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.indexOf(",GW,") >= 0) {
            s += ap(s, "(resume)") + ap(s, "(write)") + ap(s, "(makedir)");
          }
          if (privs.indexOf(",D,") >= 0) {
            s += ap(s, "(delete)") + ap(s, "(deletedir)");
          }
          if (privs.indexOf(",DE,") >= 0) {
            s += ap(s, "(delete)") + ap(s, "(deletedir)");
          }
          if (privs.indexOf(",F,") >= 0) {
            s += ap(s, "(read)") + ap(s, "(resume)") + ap(s, "(view)") + ap(s, "(write)") + ap(s, "(makedir)") + ap(s, "(delete)") + ap(s, "(deletedir)");
          }
          if (privs.indexOf(",N,") >= 0) {
            s = "(invisible)";
          }
          if (privs.indexOf(",DENY,") >= 0) {
            s = "(invisible)";
          }
          if (privs.indexOf(",OI,") >= 0) {
            isDir = true;
          }
          if (privs.indexOf(",IO,") >= 0) {
            isDir = true;
          }
          if (privs.indexOf(",CI,") >= 0) {
            isDir = true;
          }

          rec.put(ug.toUpperCase(), s);
          rec.put("priv", s);
        }
        if (foundPriv && !added) {
          added = true;
        }
      }
    } finally {
      br.close();
      proc.destroy();
    }
    System.out.println(System.currentTimeMillis() - start);
    return permissions;
  }

  public String ap(String s1, String s2) {
    if (s1.indexOf(s2) < 0)
      return s2;
    return "";
  }

  public String get(String key) {
    return settings.getProperty(key);
  }

  public void msg(String s) {
    if (settings.getProperty("debug").equals("true")) {
      crushftp.handlers.Common.debug(0, "WelvaNix:" + s);
    }
  }

  public void msg(Exception e) {
    if (settings.getProperty("debug").equals("true")) {
      crushftp.handlers.Common.debug(0, e);
    }
  }
}

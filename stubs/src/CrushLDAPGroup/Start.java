// Stand-in for CrushLDAPGroup.Start, the LDAP plug-in that ships with the CrushFTP server: only what WelvaNix.Start calls.
package CrushLDAPGroup;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.VRL;

import crushftp.server.ServerStatus;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Start {
  Properties settings = new Properties();

  public void setSettings(Properties p) throws Exception {
    settings = p;
  }

  public InitialDirContext getInitialDirContext(String user, String pass) throws NamingException {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, settings.getProperty("ldapURL"));
    env.put(Context.SECURITY_AUTHENTICATION, settings.getProperty("auth_method"));
    env.put(Context.SECURITY_PRINCIPAL, user);
    env.put(Context.SECURITY_CREDENTIALS, pass);
    env.put(Context.REFERRAL, settings.getProperty("follow_referral"));
    String timeout = "" + Integer.parseInt(settings.getProperty("timeout")) * 1000;
    env.put("com.sun.jndi.ldap.connect.timeout", timeout);
    env.put("com.sun.jndi.ldap.read.timeout", timeout);
    return new InitialDirContext(env);
  }

  // The user's entry under searchBase: its attributes as Vectors and its DN as fullUsernamePath; empty when there is none.
  public Properties lookupUser(String username) throws Exception {
    Properties user = new Properties();
    InitialDirContext ctx = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
    try {
      SearchControls searchCtls = new SearchControls();
      searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      NamingEnumeration answer = ctx.search(settings.getProperty("searchBase"), "(" + settings.getProperty("searchFilter") + "={0})", new Object[] {username}, searchCtls);
      if (answer.hasMore()) {
        SearchResult sr = (SearchResult)answer.next();
        NamingEnumeration attrs = sr.getAttributes().getAll();
        while (attrs.hasMore()) {
          Attribute attr = (Attribute)attrs.next();
          Vector v = new Vector();
          for (int x = 0; x < attr.size(); x++)
            v.addElement(attr.get(x));
          user.put(attr.getID(), v);
        }
        user.put("fullUsernamePath", sr.getNameInNamespace());
      }
    } finally {
      ctx.close();
    }
    return user;
  }

  public boolean checkLogin(String dn, String username, String encodedPass, Properties p) throws Exception {
    try {
      getInitialDirContext(dn, ServerStatus.thisObj.common_code.decode_pass(encodedPass)).close();
      return true;
    } catch (NamingException e) {
      return false;
    }
  }

  public String getMultiRoles(Properties ldapUser, String roles) {
    return roles;
  }

  public String replace_user_vars(String s, String username, String password, boolean b, Properties user) {
    return Common.replace_str(Common.replace_str(s, "{username}", username), "{password}", password);
  }

  public void makeFolder(String base, String path, Properties p) {
    VRL vrl = new VRL(path);
    if (vrl.getProtocol().equals("file"))
      new File_U(vrl.getPath()).mkdirs();
  }
}

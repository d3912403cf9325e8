/*
 * Serves a login page and checks logins for an HTTP console. A POST is checked by opening a
 * connection to the AS400 host with the submitted user and password. On success, a new cookie is
 * stored in the shared LoginMemory under that user and the client is redirected to /status. Other
 * requests pass only if their hadesuser and hadeslogin cookies match the stored entry and the
 * client's IP and User-Agent. Failed checks get the HTML template with its error tag filled in,
 * and errormsg carries the connection error from verification to page building.
 */
package com.braledex.hades.console;

import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.hades.connectivity.AS400Connectivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

public class SimpleLogin {
  private String as400_ip = null;
  private boolean isSSL = false;
  private byte[] html = null;
  private String errormsg = null;

  public SimpleLogin(String as400_ip, boolean isSSL, byte[] html) {
    this.as400_ip = as400_ip;
    this.isSSL = isSSL;
    this.html = html;
  }


  public final byte[]  getLoginPage(HTTPMessage ohttp) throws Exception {
    byte[] bdata             = null;
    boolean isValidLogin     = false;
    boolean isGenerateCookie = false;
    boolean isPost           = false;

    // Cleared on each call so that an error from an earlier request does not appear on this page.
    errormsg = null;

    if (ohttp.getMethod().equalsIgnoreCase("POST")) {
      isPost           = true;
      isValidLogin     = verifyUserAndPassword(ohttp);
      isGenerateCookie = isValidLogin;
    } else {
      isValidLogin = verifyCookie(ohttp);
    }

    if (isValidLogin) {
      // buildRedirect stores a fresh cookie for the user every time, so on a GET it replaces the
      // cookie that was just checked.
      bdata = buildRedirect(ohttp, isGenerateCookie);
    } else {
      //check if remote accept GZIP
      byte[] bresp  = buildLoginPage(ohttp, isPost);
      boolean gzip = false;
      String  enc  = ohttp.getAcceptEncoding();

      // The response header is built from the final body, compressed or not, and that same body is
      // then appended after it.
      if (enc!=null && enc.indexOf("gzip")>=0) {
        gzip  = true;
        bresp = SerializeTools.compressGZIP(bresp);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(StringTools.toByteArray(
                   HTTPResponseHelper.getContentResponse("text/html", gzip, false, ohttp.getUserAgent(), bresp, null)
                 ));
      baos.write(bresp);
      bdata = baos.toByteArray();
    }

    return bdata;
  }

  public final void logout(HTTPMessage ohttp) throws Exception {
    String user = ohttp.getCookie("hadesuser");
    if (user==null) {
      user="";
    }
    // A request without the user cookie removes the entry stored under the empty string.
    LoginMemory.getInstance().remove(user);
  }

  //verify user and login cookie
  public final boolean verifyCookie(HTTPMessage ohttp) throws Exception {
    String  user          = ohttp.getCookie("hadesuser");
    if (user==null) user ="";//make null pointer happy
    String  cookie        = ohttp.getCookie("hadeslogin");
    if (cookie==null) cookie ="";//make null pointer happy
    // The tail of the cookie is tied to the client: it is the MD5 hex of "ip,User-Agent", so a
    // cookie sent from another address or browser fails this check.
    String  hash_base     = ohttp.getRemoteIP() + "," + ohttp.getHeader("User-Agent");//ip,user agent is the base
    MessageDigest md      = MessageDigest.getInstance("MD5");
    byte[] bhash = md.digest(StringTools.toByteArray(hash_base));

    String cookie_compare = StringTools.unpackHex(bhash);
    // The cookie must be strictly longer than that hex and end with it, ignoring case. This
    // rejects a bare hash with no random prefix in front.
    boolean isMatched     = cookie.length() > cookie_compare.length()
                            && cookie.regionMatches(true, cookie.length() - cookie_compare.length(), cookie_compare, 0, cookie_compare.length());

    if (isMatched) {
        //verify with the memory
        String cookie_memory = LoginMemory.getInstance().retrieve(user);
        // The whole cookie must also equal the one last stored for the named user, so only that
        // user's most recent login is accepted.
        isMatched = (cookie_memory!=null && cookie_memory.equalsIgnoreCase(cookie));
    }

    return isMatched;
  }

  private final boolean verifyUserAndPassword(HTTPMessage ohttp) throws Exception {
    boolean isValid = false;
    String user     = null;
    String pass     = null;
    String sdata    = StringTools.toString(ohttp.getData());
    String[] params = StringTools.tokenize(sdata, "&");
    String[] elems  = null;

    // The body is read as form fields. Only pieces that split into exactly two parts count, and a
    // later user or pass field overrides an earlier one.
    for (String param : params) {
      elems = StringTools.tokenize(param, "=");
      if (elems.length==2) {
        if (elems[0].equalsIgnoreCase("user")) {
          user = elems[1].trim();
        } else if (elems[0].equalsIgnoreCase("pass")) {
          pass = elems[1].trim();
        }
      }
    }

    AS400Connectivity as400 = null;

    try {
      // A missing user or pass makes this line throw, and the catch turns that into a failed
      // login. The password is URL-decoded and passed through decryptPassword, while the user is
      // not decoded; both are uppercased.
      as400 = new AS400Connectivity(as400_ip, user.toUpperCase(), decryptPassword(URLDecoder.decode(pass, "UTF-8")).toUpperCase(), null, null);
      // Success means only that this connection check did not throw. On failure, its message
      // becomes errormsg.
      as400.checkConnection(true);
      isValid = true;
    } catch (Exception ex) {
      errormsg = ex.getMessage();
    } finally {
      // The connections are dropped whatever the outcome, since they serve only to test the
      // credentials.
      if (as400!=null) {
        as400.disconnectAll();
        as400=null;
      }
    }

    return isValid;
  }

  private final byte[]  buildRedirect(HTTPMessage ohttp, boolean isGenerateCookie) throws Exception {
    String user       = null;
    String redirect   = null;
    String sdata      = null;
    String[] params   = null;
    String[] elems    = null;
    String cookie     = null;
    String cookie_base = null;
    MessageDigest md  = null;

    // The user comes from the POST body, otherwise from the existing hadesuser cookie, otherwise
    // the empty string. This way a GET redirect keeps the cookie's user.
    if (ohttp.getData()!=null) {
      sdata  = StringTools.toString(ohttp.getData());
      params = StringTools.tokenize(sdata, "&");

      for (String param : params) {
        elems = StringTools.tokenize(param, "=");

        if (elems.length==2) {
          if (elems[0].equalsIgnoreCase("user")) {
            user = elems[1].trim();
          }
        }
      }
    }

    if (user==null) {
      user = ohttp.getCookie("hadesuser");
    }

    if (user==null) {
      user = "";
    }

    redirect   = (isSSL ? "https://" : "http://") + ohttp.getHost() + "/status";
    cookie_base = ohttp.getRemoteIP() + "," + ohttp.getHeader("User-Agent");//ip,user agent is the base
    md = MessageDigest.getInstance("MD5");
    byte[] bhash = md.digest(StringTools.toByteArray(cookie_base));
    // The cookie is the hex of 32 random bytes followed by the client hash hex, which is the
    // suffix that verifyCookie tests for.
    byte[] btoken = new byte[32];
    new SecureRandom().nextBytes(btoken);
    cookie = StringTools.unpackHex(btoken) + StringTools.unpackHex(bhash);
    LoginMemory.getInstance().store(user, cookie);
    return StringTools.toByteArray(HTTPResponseHelper.getRedirectResponse(redirect, user, cookie));
  }

  /**
   * XORs every character with 10, and applying it twice gives back the input. For example, 'A'
   * (65) becomes 'K' (75).
   */
  private final String decryptPassword(String pass) throws Exception {
    int key = 10;
    String decrypted = "";

    for (int i=0;i<pass.length();i++) {
      decrypted += (char)(pass.charAt(i) ^ key);
    }

    return decrypted;
  }

  private final byte[] buildLoginPage(HTTPMessage ohttp, boolean isPost) throws Exception {
    String code                = null;
    String param               = null;
    HashMap<String, String> hmap = new HashMap<String, String>();
    //now build the loginpage
    String shtml = StringTools.toString(html);
    StringBuilder sb = null;

    //pass 1. find all parameters to be replaced
    int x = shtml.indexOf("<%hades?");
    int y = -1;

    while (x>=0) {
      y = shtml.indexOf("%>", x+1);
      if (y>x) {
        code  = shtml.substring(x, y+2);
        param = code.substring(8, code.length()-1);
        //parameters captured

        if (param.equalsIgnoreCase("%errormsg%")) {
          // The warning appears only after a failed POST; any other request empties the tag.
          if (isPost) {
            sb = new StringBuilder();
            sb.append("<p style=\"font-family:Helvetica New, Arial; color:red; font-size:15px; text-align:left;\">");
            sb.append("<b>Warning: Invalid login credentials!</b><br />");
            if (errormsg!=null) sb.append(errormsg+"<br />");
            sb.append("</p>");

            hmap.put(param, sb.toString());
          } else {
            hmap.put(param, "");
          }
        }
      }

      // Searching from x+1 moves past the current tag. Tags other than %errormsg% get no map entry
      // and stay in the page unchanged.
      x = shtml.indexOf("<%hades?", x+1);
    }

    //pass 2 replace with HTML
    Iterator<String> ikeys = hmap.keySet().iterator();
    String k       = null;
    int v          = 0;
    int w          = 0;

    while (ikeys.hasNext()) {
      k = ikeys.next();
      // Pass 2 rebuilds the literal tag from each key. It replaces the first occurrence, up to and
      // including the next "%>", with the stored HTML.
      v = shtml.indexOf("<%hades?"+k+">");
      if (v>0) {
        w = shtml.indexOf("%>", v);
        shtml = shtml.substring(0, v) + hmap.get(k) + shtml.substring(w+2);
      }
    }
    return StringTools.toByteArray(shtml);
  }
}

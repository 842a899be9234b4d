package com.telvania.dAmn.util;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public final class Util {

  private static long lastUUID = -1;

  /**
   * Returns the next sequential numeric id.
   */
  public static final long getNextUUID() {
    lastUUID += 1;
    return lastUUID;
  }

  public static final String getTimeStamp() {
    return new SimpleDateFormat("hh:mm:ss a").format(new Date(System.currentTimeMillis()));
  }

  public static final String md5(String msg) {
    try {
      MessageDigest m = MessageDigest.getInstance("MD5");
      m.reset();
      m.update(msg.getBytes());
      byte[] digest = m.digest();
      BigInteger bigInt = new BigInteger(1, digest);
      String s = bigInt.toString(16);
      while (s.length() < 32) {
        s = "0" + s;
      }
      return s;
    } catch (Exception e) {
      return null;
    }
  }

  public final String hash(String str) {
    String s = null;
    try {
      s = URLEncoder.encode(str, "UTF-8");
    } catch (Exception e) {
    }
    return s;
  }

  /**
   * Compares the order of Strings <code>val1</code> and <code>val2</code> and returns true if
   * <code>val1</code> is ordered before <code>val2</code> in normal alphabetical order. Both
   * Strings should be in the same case.
   * 
   * @param val1
   *          the String to be ordered first.
   * @param val2
   *          the String to be ordered last.
   * @return true if <code>val1</code> is ordered before <code>val2</code>, false otherwise. If
   *         <code>val1</code> and <code>val2</code> have the same value, true is still returned.
   */
  public static final boolean comesBefore(String val1, String val2) {
    boolean before = true;
    for (int curIndex = 0; val1.length() != curIndex; curIndex++) {
      if (val2.length() == curIndex) {
        before = false;
        break;
      }
      if (val1.charAt(curIndex) < val2.charAt(curIndex)) {
        break;
      } else {
        if (val1.charAt(curIndex) > val2.charAt(curIndex)) {
          before = false;
          break;
        }
      }
    }
    return before;
  }

  public static final CharSequence[] organize(CharSequence[] items) {
    CharSequence[] ret = items;
    CharSequence tmp;
    for (int i = 0; i < ret.length; i++) {
      for (int j = i + 1; j < ret.length; j++) {
        if (!comesBefore(((String) ret[i]).toLowerCase(),
            ((String) ret[j]).toLowerCase())) {
          tmp = ret[i];
          ret[i] = ret[j];
          ret[j] = tmp;
        }
      }
    }
    return ret;
  }

  /**
   * Parses a dAmn protocol csv param string into a string array. A maximum number of parameters
   * should be specified so that a parameter containing commas is not split.
   * 
   * @param rawMsg
   *          the raw message as it was received.
   * @param numParams
   *          the number of parameters to be returned and chunked.
   * @return the chunked parameters in String form.
   */
  public static final String[] getParams(String rawMsg, int numParams) {
    ArrayList<String> tmpParams = new ArrayList<String>();
    int startIndex = 0;
    int curStep = 1;
    String curParam = "";
    for (int curIndex = 0; curIndex <= rawMsg.length(); curIndex++) {
      if (curStep <= 3) {
        if (curIndex < rawMsg.length() && rawMsg.charAt(curIndex) == ':') {
          curStep++;
          startIndex = curIndex + 1;
          curParam = "";
        }
      } else {
        if (tmpParams.size() == rawMsg.length()) {
          tmpParams.add("");
          break;
        } else if (tmpParams.size() >= numParams - 1) {
          tmpParams.add(rawMsg.substring(startIndex, rawMsg.length()));
          break;
        } else if (curIndex == rawMsg.length() || rawMsg.charAt(curIndex) == ',') {
          tmpParams.add(curParam);
          curParam = "";
          startIndex = curIndex + 1;
        } else {
          curParam = curParam + rawMsg.charAt(curIndex);
        }
      }
    }
    String[] ret = new String[tmpParams.size()];
    for (int i = 0; i < tmpParams.size(); i++) {
      ret[i] = tmpParams.get(i);
    }
    return ret;
  }

  /**
   * Returns a printable String array used for debugging.
   * 
   * @param arr
   *          the String array with elements to print.
   * @return The printable array as a String.
   */
  public static final String arrayToString(Object[] arr) {
    String ret = "";
    ret += "{";
    for (int i = 0; i < arr.length; i++) {
      ret += arr[i].toString();
      if (i < arr.length - 1) {
        ret += "|-----|";
      }
    }
    ret += "}";
    return ret;
  }

  /**
   * Constructs and returns an MD5 hash as a signature for an autoreply (trigger match).
   * 
   * @param trig
   *          the user's trigger, or the trigger to find a match with.
   * @param requester
   *          the user initiating the trigger.
   * @param botname
   *          the bot's (this, user's own) name.
   * @return the MD5 hash signature used to identify an autoreply or trigger.
   */
  public static final String getSig(String trig, String requester, String botname) throws Exception {
    return md5((trig + requester + botname).toLowerCase().replace(" ", ""));
  }

  public static final boolean isPoliceBot(String userName, Channel channel) {
    boolean policeBot = false;
    try {
      if (getPrivClassOf(userName, channel).equals("PoliceBot")) {
        policeBot = true;
      }
    } catch (Exception e) {
    }
    return policeBot;
  }

  public static final String getPrivClassOf(String userName, Channel channel) {
    return channel.getUser(userName).privClass;
  }

  public static final int getResponseCode(String link) {
    int responseCode;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
      responseCode = connection.getResponseCode();
      connection.disconnect();
    } catch (Exception e) {
      responseCode = HttpURLConnection.HTTP_NOT_FOUND;
    }
    return responseCode;
  }

  public static final String encodeBase64(String str) throws Exception {
    Base64 b64 = new Base64();
    byte[] data = new byte[str.length()];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) str.charAt(i);
    }
    return new String(b64.encode(data));
  }

  public static final String decodeBase64(String str) throws Exception {
    Base64 b64 = new Base64();
    byte[] data = b64.decode(str);
    String ret = "";
    for (int i = 0; i < data.length; i++) {
      ret += (char) (data[i] & 0xFF);
    }
    return ret;
  }

  public static final String getUserMarkUp(String userName) {
    if (Util.getResponseCode("http://" + userName + ".deviantart.com/") == HttpURLConnection.HTTP_OK)
      return ":dev" + userName + ":";
    else
      return userName;
  }

  public static final String maskString(String str) {
    String ret = str;

    String[] maskItems = { "client_secret", "refresh_token", "access_token", "code", "username",
        "userid", "usericonurl", "damntoken", };

    for (String maskItem : maskItems) {
      ret = ret.replaceAll(maskItem + "=?(\\w+)", maskItem + "=PROTECTED");
    }

    for (String maskItem : maskItems) {
      ret = ret.replaceAll("\"" + maskItem + "\":\"?([^\"]+)\"", "\"" + maskItem
          + "\":\"PROTECTED\"");
    }

    return ret;
  }

}

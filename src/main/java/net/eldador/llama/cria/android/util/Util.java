/*
 * Static helpers for device details: the manufacturer name and a check for ad-blocking setups.
 */
package net.eldador.llama.cria.android.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public final class Util {

  public static final String getManufacturer() {
    String ret = "unknown";
    try {
      // Reads Build.MANUFACTURER by reflection; any failure leaves the result as "unknown".
      Field myField = Build.class.getDeclaredField("MANUFACTURER");
      myField.setAccessible(true);
      ret = myField.get(Build.class).toString();
    } catch (Exception e) {
    }
    return ret;
  }

  public static final boolean hasAdblock(Context context) {
    try {
      context.getPackageManager().getApplicationInfo("com.bigtincan.android.adfree", 0);
    } catch (Exception e) {
      return true;
    }
    try {
      // Scans /etc/hosts line by line and returns true at the first line containing "admob"; a
      // read error is printed and the method falls through to false.
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
      String line;
      while ((line = br.readLine()) != null) {
        if (line.contains("admob")) {
          br.close();
          return true;
        }
      }
      br.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}

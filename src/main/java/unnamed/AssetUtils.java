/*
 * Static helpers for the scripts' settings, files, assets and device facts; file and asset reads
 * go through read, which decodes a whole stream as UTF-8 unless an encoding is given, and the key
 * arguments do not change what is read.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Settings, files and assets. The key and option that the reads take stand for hidden files:
// files are read as they are.
public final class AssetUtils {
   private static final String ASSET_PATH = "/android_asset/";

   public static String getAppName(Context context) {
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
   }

   public static String loadSetting(Context context, String key, String defaultValue, String prefsName) {
      return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
   }

   // A null value removes the setting.
   public static void saveSetting(Context context, String key, String value, String prefsName) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
      if(value == null) {
         editor.remove(key);
      } else {
         editor.putString(key, value);
      }
      // apply writes to disk in the background and reports no failure, while the in-memory
      // preferences change at once.
      editor.apply();
   }

   public static boolean fileExists(String path, String key) {
      return new File(path).exists();
   }

   // An unreadable file reads as empty.
   public static String readFile(String path, String key) {
      try {
         return read(new FileInputStream(path), null);
      } catch (IOException e) {
         return "";
      }
   }

   public static String getDeviceId(Context context) {
      return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
   }

   public static float toFloat(String value) {
      // Text that is not a number throws NumberFormatException, and a null value throws too.
      return Float.parseFloat(value);
   }

   public static boolean assetExists(AssetManager assets, String path, String key) {
      try {
         // The path carries a leading "/assets/", which AssetManager does not take:
         // "/assets/img/a.png" opens "img/a.png", and a path shorter than that prefix throws
         // StringIndexOutOfBoundsException. The stream is opened only to test it, then closed.
         assets.open(path.substring("/assets/".length())).close();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public static boolean isPackageInstalled(Context context, String packageName) {
      try {
         context.getPackageManager().getPackageInfo(packageName, 0);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }

   // Reads an asset ("/android_asset/...") or, for any other path, a file.
   public static String readAsset(AssetManager assets, String path, String encoding, String option) throws IOException {
      // Example: "/android_asset/js/app.js" opens asset "js/app.js", while "/sdcard/app.js" opens
      // that file; a missing asset or file throws IOException to the caller, unlike readFile.
      InputStream in = path.startsWith(ASSET_PATH) ? assets.open(path.substring(ASSET_PATH.length())) : new FileInputStream(path);
      return read(in, encoding);
   }

   private static String read(InputStream in, String encoding) throws IOException {
      // Try-with-resources closes the stream even when decoding fails; the whole content is held
      // in memory.
      try(InputStream stream = in) {
         return new String(stream.readAllBytes(), encoding == null ? "UTF-8" : encoding);
      }
   }
}

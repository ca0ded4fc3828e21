/*
 * Runs the app's scripts from a background service with no screen: onCreate gives a new
 * ChromeClient this service as both context and service, with no activity or web view, and
 * onDestroy releases it.
 */
package com.lanrino.droidscript;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanrino.ioioscript.ChromeClient;

// Service mode: runs the current app's scripts without an activity.
public class ScriptService extends Service {
   private ChromeClient chromeClient;

   @Override
   public void onCreate() {
      super.onCreate();
      this.chromeClient = new ChromeClient();
      this.chromeClient.init(this, null, this, null);
   }

   @Override
   public void onDestroy() {
      this.chromeClient.releaseAll();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}

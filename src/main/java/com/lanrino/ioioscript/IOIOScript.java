package com.lanrino.ioioscript;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

// The launcher activity: the app's start, holding the web view that runs the scripts.
public class IOIOScript extends Activity implements IEvent {
   // The key and option that the app's file and asset reads take stand for hidden files.
   public static String fileKey = null;
   public static String assetOption = null;
   public boolean isEmbedded = false;
   public boolean allowGeolocation = false;
   public boolean dsMode = false;
   public Dialog activeDialog = null;
   public WebView webView = null;
   private ChromeClient chromeClient;

   // Turns the device number into the licence code; how is hidden from this code.
   public static native int GetClock(int number);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The view is made and set as content before init, which is handed this view.
      this.webView = new WebView(this);
      this.setContentView(this.webView);
      this.chromeClient = new ChromeClient();
      // init returns true when it stopped at the signature warning.
      if(this.chromeClient.init(this, this, null, this.webView)) {
         return;
      }
      // Reached only when init did not stop, so a stopped start leaves JavaScript off and no
      // chrome client set.
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.setWebChromeClient(this.chromeClient);
   }

   @Override
   protected void onPause() {
      super.onPause();
      ChromeClient.pauseWebViews(true);
   }

   @Override
   protected void onResume() {
      super.onResume();
      ChromeClient.pauseWebViews(false);
   }

   @Override
   protected void onDestroy() {
      // Released before super.onDestroy, while the activity is still whole.
      this.chromeClient.releaseAll();
      super.onDestroy();
   }

   // Runs script code in the page; the code comes with its quotes escaped as \".
   public void execJs(final String code) {
      // loadUrl has to run on the UI thread, so execJs may be called from any thread.
      this.runOnUiThread(() -> this.webView.loadUrl("javascript:eval(\"" + code + "\")"));
   }

   public void showMessage(String message, String title) {
      // Only the latest dialog is kept here; an earlier one stays on screen but is no longer
      // referenced.
      this.activeDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(ChromeClient.okText, null).show();
   }

   public void showError(String error, int line, String source, boolean hasLine) {
      this.showMessage(hasLine ? error + "\n\nLine: " + line + "\nSource: " + source : error, "Script Error");
   }

   @Override
   public void OnEvent(String code) {
      this.execJs(code);
   }

   @Override
   public void OnError(String error) {
      // Errors can come from worker threads such as AutoConnectTask, so the dialog is built on the
      // UI thread.
      this.runOnUiThread(() -> this.showError(error, -1, "", false));
   }
}

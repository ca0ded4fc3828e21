package com.lanrino.ioioscript;

import android.webkit.WebView;

// A script's extra web view, as the script registry holds it.
public class WebViewIF {
   private final WebView webView;

   public WebViewIF(WebView webView) {
      this.webView = webView;
   }

   /**
    * Acts on this view alone; onPause does not stop JavaScript timers.
    */
   public void setPaused(boolean paused) {
      if(paused) {
         this.webView.onPause();
      } else {
         this.webView.onResume();
      }
   }
}

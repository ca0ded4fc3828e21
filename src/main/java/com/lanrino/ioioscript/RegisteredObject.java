package com.lanrino.ioioscript;

import android.webkit.WebView;

// The script registry's entry: field object holds the registered object.
public class RegisteredObject {
   /**
    * Holds whatever the constructor was given, null included.
    */
   public Object object;

   public RegisteredObject(Object object, Object unused, WebView webView) {
      this.object = object;
   }
}

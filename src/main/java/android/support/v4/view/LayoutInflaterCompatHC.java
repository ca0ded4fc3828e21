package android.support.v4.view;

import android.webkit.WebView;

// The script registry's entry: field a holds the registered object.
public class LayoutInflaterCompatHC {
   public Object a;

   public LayoutInflaterCompatHC(Object object, Object unused, WebView webView) {
      this.a = object;
   }
}

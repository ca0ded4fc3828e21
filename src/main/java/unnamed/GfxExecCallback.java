package unnamed;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.lanrino.ioioscript.ChromeClient;

// The engine's _GfxExec(code): the code runs in the client's web view, when it has one.
public final class GfxExecCallback implements JavaVoidCallback {
   private final ChromeClient client;

   public GfxExecCallback(ChromeClient client) {
      this.client = client;
   }

   @Override
   public final void invoke(V8Object receiver, V8Array parameters) {
      if(this.client.webView != null) {
         // Without a web view, as in service mode, the call does nothing; loadUrl needs the UI
         // thread.
         this.client.webView.loadUrl("javascript:" + parameters.getString(0));
      }
   }
}

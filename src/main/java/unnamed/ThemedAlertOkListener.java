package unnamed;

import android.webkit.JsResult;

import com.lanrino.ioioscript.ChromeClient;

// The OK button of the themed alert.
public final class ThemedAlertOkListener extends AlertOkListener {
   /**
    * Adds nothing to AlertOkListener; the client and result go straight to it.
    */
   public ThemedAlertOkListener(ChromeClient client, JsResult result) {
      super(client, result);
   }
}

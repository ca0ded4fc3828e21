/*
 * Confirm's OK acts exactly as alert's OK: it confirms the JsResult.
 */
package unnamed;

import android.webkit.JsResult;

import com.lanrino.ioioscript.ChromeClient;

// The OK button of confirm.
public final class ConfirmOkListener extends AlertOkListener {
   public ConfirmOkListener(ChromeClient client, JsResult result) {
      super(client, result);
   }
}

package unnamed;

import android.webkit.JsPromptResult;

import com.lanrino.ioioscript.ChromeClient;

// The prompt cancelled, as by the back key.
public final class PromptDismissListener extends ConfirmCancelListener {
   public PromptDismissListener(ChromeClient client, JsPromptResult result) {
      // Also cancels: a dismissed prompt returns null to the page.
      super(client, result);
   }
}

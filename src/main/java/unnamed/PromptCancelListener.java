package unnamed;

import android.webkit.JsPromptResult;

import com.lanrino.ioioscript.ChromeClient;

// The Cancel button of the prompt.
public final class PromptCancelListener extends ConfirmCancelListener {
   public PromptCancelListener(ChromeClient client, JsPromptResult result) {
      // Cancels, so prompt() in the page returns null.
      super(client, result);
   }
}

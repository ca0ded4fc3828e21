/*
 * Cancels a page dialog's pending JsResult both on a Cancel press and when the dialog is
 * cancelled, as by the back key, so the page's waiting call is answered either way.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.lanrino.ioioscript.ChromeClient;

// A Cancel button, or the dialog cancelled: cancels the script's dialog.
public class ConfirmCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
   private final JsResult result;

   public ConfirmCancelListener(ChromeClient client, JsResult result) {
      this.result = result;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.result.cancel();
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.result.cancel();
   }
}

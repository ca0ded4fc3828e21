/*
 * Answers an OK press on a page dialog by confirming the JsResult it was built with, so the page's
 * waiting script call returns.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.lanrino.ioioscript.ChromeClient;

// An OK button: confirms the script's dialog.
public class AlertOkListener implements DialogInterface.OnClickListener {
   private final JsResult result;

   public AlertOkListener(ChromeClient client, JsResult result) {
      this.result = result;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.result.confirm();
   }
}

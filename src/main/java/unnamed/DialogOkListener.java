package unnamed;

import android.content.DialogInterface;

import com.lanrino.ioioscript.ChromeClient;

// The OK button of the signature warning: the app goes no further, so it ends.
public final class DialogOkListener implements DialogInterface.OnClickListener {
   private final ChromeClient client;

   public DialogOkListener(ChromeClient client) {
      this.client = client;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Ends the activity, or the service in service mode, so nothing runs past the warning.
      this.client.console.exit(true);
   }
}

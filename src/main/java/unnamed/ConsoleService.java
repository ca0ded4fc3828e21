package unnamed;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.TextView;

import com.lanrino.androidscriptfree.R;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;

// The app's console: its alerts, its debug output and its end.
public final class ConsoleService {
   public MediaPlayer mediaPlayer = null;
   public SoundPool soundPool = null;
   public final LogOutput logOutput = new LogOutput();
   private final Context context;
   private final IOIOScript activity;
   private final Service service;
   private final ChromeClient client;

   public ConsoleService(Context context, IOIOScript activity, Service service, ChromeClient client) {
      this.context = context;
      this.activity = activity;
      this.service = service;
      this.client = client;
   }

   public final void showAlert(String title, String message, ScriptText theme) {
      // The dialog is shown first: its message view and buttons exist only after show.
      AlertDialog dialog = new AlertDialog.Builder(this.context, R.style.AlertDialog).setTitle(title).setMessage(message).setPositiveButton(ChromeClient.okText, null).show();
      // Colours are ARGB in a long so -1 can mean unset; the int cast keeps the low 32 bits,
      // 0xFFFF0000 giving opaque red.
      if(theme.textColor > -1L) {
         ((TextView)dialog.findViewById(android.R.id.message)).setTextColor((int)theme.textColor);
      }
      DialogStyler.styleButtons(dialog, theme.buttonColor, theme.buttonTextColor);
   }

   // Ends the activity, or the service in service mode.
   public final void exit(boolean force) {
      // The activity wins when both are set; with neither, nothing ends.
      if(this.activity != null) {
         this.activity.finish();
      } else if(this.service != null) {
         this.service.stopSelf();
      }
   }

   // Console lines go to the debug output, the "Debug" broadcast.
   public final void log(String[] lines, boolean a, boolean b, int c, boolean d) {
      for(String line : lines) {
         // Each line is sent on its own, with a newline added.
         this.client.broadcastMessage("Debug", line + "\n", false);
      }
   }

   public final void showMessages(String[] lines, boolean a, boolean b, int c, boolean d) {
      // Messages go to the debug output, just as log lines do.
      this.log(lines, a, b, c, d);
   }

   public final void refresh() {
      if(this.activity != null) {
         // Reloading reruns the page's scripts; service mode has no page, so nothing happens.
         this.activity.webView.reload();
      }
   }

   // The text of the console's own output, for a limited device that has no debug receiver.
   public static final class LogOutput {
      public final StringBuilder text = new StringBuilder();

      public final void addText(String line) {
         // Appended as given, with no newline added.
         this.text.append(line);
      }
   }
}

/*
 * Backs the engine's alert: each call reads the script's first argument as a string and passes it
 * to the client's showAlert.
 */
package unnamed;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.lanrino.ioioscript.ChromeClient;

// The engine's alert(message).
public final class AlertCallback implements JavaVoidCallback {
   private final ChromeClient client;

   public AlertCallback(ChromeClient client) {
      this.client = client;
   }

   @Override
   public final void invoke(V8Object receiver, V8Array parameters) {
      this.client.showAlert(parameters.getString(0));
   }
}

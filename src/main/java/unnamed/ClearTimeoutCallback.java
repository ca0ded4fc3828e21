package unnamed;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.lanrino.ioioscript.ChromeClient;

// The engine's clearTimeout(id): the run with that id is taken off the handler. An unknown id
// changes nothing.
public class ClearTimeoutCallback implements JavaVoidCallback {
   private final ChromeClient client;

   public ClearTimeoutCallback(ChromeClient client) {
      this.client = client;
   }

   @Override
   public final void invoke(V8Object receiver, V8Array parameters) {
      // Removing the one Runnable also stops an interval, whose next run is posted under that same
      // Runnable.
      ChromeClient.getHandler(this.client).removeCallbacks(SetTimeoutCallback.pending.remove(parameters.getInteger(0)));
   }
}

package unnamed;

import android.os.Handler;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.lanrino.ioioscript.ChromeClient;

import java.util.HashMap;

// The engine's setTimeout(function, milliseconds): runs the function once after the delay on the
// client's handler and answers the id that clearTimeout takes.
public class SetTimeoutCallback implements JavaCallback {
   // The runs still waiting, by id, for clearTimeout and clearInterval.
   static final HashMap<Integer, Runnable> pending = new HashMap<>();
   private final ChromeClient client;
   private final boolean repeat;

   public SetTimeoutCallback(ChromeClient client) {
      this(client, false);
   }

   SetTimeoutCallback(ChromeClient client, boolean repeat) {
      this.client = client;
      this.repeat = repeat;
   }

   @Override
   public final Object invoke(V8Object receiver, V8Array parameters) {
      // A first argument that is not a function throws ClassCastException.
      final V8Function function = (V8Function)parameters.get(0);
      final int delay = parameters.getInteger(1);
      // Each call takes the client's next request id.
      final Integer id = ChromeClient.setRequestId(this.client, ChromeClient.getRequestId(this.client) + 1);
      final Handler handler = ChromeClient.getHandler(this.client);
      Runnable run = new Runnable() {
         @Override
         public void run() {
            // The next run is posted first, so that the function can clear it.
            if(repeat) {
               handler.postDelayed(this, delay);
            } else {
               // A one-shot run leaves pending before it calls, so clearTimeout inside it finds
               // nothing.
               pending.remove(id);
            }
            // Null receiver and null arguments: the function is called with no arguments, on the
            // handler's thread.
            function.call(null, null);
         }
      };
      // Stored before posting, so the id can be cleared before the first run. An interval stays
      // stored until cleared.
      pending.put(id, run);
      handler.postDelayed(run, delay);
      return id;
   }
}

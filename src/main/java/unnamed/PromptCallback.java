package unnamed;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.lanrino.ioioscript.ChromeClient;

// The engine's prompt(message, default). No dialog can answer while the engine waits on the main
// thread, so it answers the default.
public final class PromptCallback implements JavaCallback {
   /**
    * The client is not kept.
    */
   public PromptCallback(ChromeClient client) {
   }

   @Override
   public final Object invoke(V8Object receiver, V8Array parameters) {
      // The second argument, the default, is answered as given.
      return parameters.get(1);
   }
}

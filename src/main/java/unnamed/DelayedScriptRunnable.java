package unnamed;

import com.lanrino.ioioscript.ChromeClient;

// A script posted to run later in the client's engine.
public final class DelayedScriptRunnable implements Runnable {
   private final ChromeClient client;
   private final String script;

   public DelayedScriptRunnable(ChromeClient client, String script) {
      this.client = client;
      this.script = script;
   }

   @Override
   public final void run() {
      // J2V8 ties a runtime to one thread, so this must be posted to the engine's thread.
      this.client.v8.executeScript(this.script, null, 0);
   }
}

package unnamed;

import com.lanrino.ioioscript.ChromeClient;

// The engine's setInterval(function, milliseconds): as setTimeout, but the function runs again
// every interval until clearInterval.
public final class SetIntervalCallback extends SetTimeoutCallback {
   public SetIntervalCallback(ChromeClient client) {
      // repeat makes the run post itself again each time.
      super(client, true);
   }
}

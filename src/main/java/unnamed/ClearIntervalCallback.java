package unnamed;

import com.lanrino.ioioscript.ChromeClient;

// The engine's clearInterval(id), as clearTimeout.
public final class ClearIntervalCallback extends ClearTimeoutCallback {
   /**
    * Shares the pending table with clearTimeout, so one id space serves both.
    */
   public ClearIntervalCallback(ChromeClient client) {
      super(client);
   }
}

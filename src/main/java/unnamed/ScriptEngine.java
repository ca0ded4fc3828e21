package unnamed;

import com.eclipsesource.v8.V8;
import com.lanrino.ioioscript.ChromeClient;

// The engine that runs the app's scripts when there is no web view.
public final class ScriptEngine extends V8 {
   /**
    * Use it only from the thread that makes it, as J2V8 requires.
    */
   public ScriptEngine(ChromeClient client) {
   }
}

package unnamed;

import java.io.IOException;
import java.net.ServerSocket;

// A script's web server, as the script registry holds it.
public final class WebServerObject {
   private final ServerSocket socket;

   public WebServerObject(ServerSocket socket) {
      this.socket = socket;
   }

   /**
    * Closing the socket ends listening; a blocked accept then throws SocketException.
    */
   public final void stop() throws IOException {
      this.socket.close();
   }
}

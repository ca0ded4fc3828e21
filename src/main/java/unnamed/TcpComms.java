/*
 * TCP transport for NetClient: Open connects a plain Socket, and Receive polls with a 1 ms read
 * timeout instead of relying on available().
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class TcpComms extends StreamComms<Socket> {

   TcpComms( Context context ) {
   }

   public final boolean Open( String host, int port ) throws IOException {
      Socket socket = new Socket( host, port );
      return opened( socket, socket.getInputStream(), socket.getOutputStream() );
   }

   // A short read also sees the stream's end, which available() does not.
   @Override
   public final int Receive( byte[] buffer ) throws IOException {
      // The 1 ms timeout stays on the socket until a later Receive(buffer, count) sets its own.
      setReadTimeout( 1 );
      try {
         return this.input.read( buffer );
      }
      catch( SocketTimeoutException ex ) {
         return 0;
      }
   }

   final void setReadTimeout( int millis ) throws IOException {
      this.socket.setSoTimeout( millis );
   }

   public final boolean IsConnected() {
      // isClosed reflects only a local close, so a connection that the peer dropped still reads as
      // connected.
      return this.socket != null && !this.socket.isClosed();
   }

   public final boolean IsEnabled() {
      return true;
   }
}

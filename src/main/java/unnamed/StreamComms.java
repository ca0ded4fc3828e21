/*
 * Common stream handling for NetClient transports: a subclass's Open connects and hands its socket
 * and streams to opened, then Send, Receive and Close work on them, and each subclass says how a
 * read timeout is set.
 */
package unnamed;

import com.lanrino.ioioscript.INetComms;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

// The stream side of a connection, shared by its transports.
abstract class StreamComms<S extends Closeable> implements INetComms {

   S             socket;
   InputStream   input;
   OutputStream  output;
   private float timeout;

   // Keeps the socket that Open made, with its streams.
   final boolean opened( S socket, InputStream input, OutputStream output ) {
      this.socket = socket;
      this.input  = input;
      this.output = output;
      return true;
   }

   public final void Close() throws IOException {
      // Before Open the socket is null, so Close does nothing then.
      if( this.socket != null ) {
         this.socket.close();
      }
   }

   // Bounds how long a read may wait, where the transport can.
   abstract void setReadTimeout( int millis ) throws IOException;

   public final void Send( byte[] data, boolean flush ) {
      try {
         output.write( data );
         if( flush ) {
            output.flush();
         }
      }
      catch( IOException ex ) {
         // INetComms.Send declares no checked exception, so a write failure surfaces as
         // UncheckedIOException.
         throw new UncheckedIOException( ex );
      }
   }

   public final void Receive( byte[] buffer, int count ) throws IOException {
      // Seconds become milliseconds, truncated: 2.5 gives 2500, while the default 0, or anything
      // under 0.001, gives 0, which for a socket means no limit.
      setReadTimeout( (int)( timeout * 1000 ) );
      // readFully throws EOFException if the stream ends before count bytes arrive.
      new DataInputStream( input ).readFully( buffer, 0, count );
   }

   public int Receive( byte[] buffer ) throws IOException {
      // Reads only when available reports bytes, so it never blocks and answers 0 when nothing
      // waits.
      return input.available() > 0 ? input.read( buffer ) : 0;
   }

   public final void SetTimeout( float seconds ) {
      this.timeout = seconds;
   }

   public final float GetTimeout() {
      return this.timeout;
   }
}

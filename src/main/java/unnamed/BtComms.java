/*
 * Bluetooth transport for NetClient: Open connects an RFCOMM socket to the device whose address is
 * given as host, and StreamComms does the sending and receiving over its streams.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

final class BtComms extends StreamComms<BluetoothSocket> {

   // the serial port profile
   private static final UUID SERIAL_PORT = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

   BtComms( Context context ) {
   }

   public final boolean Open( String host, int port ) throws IOException {
      // getRemoteDevice takes a hardware address in the form XX:XX:XX:XX:XX:XX and throws
      // IllegalArgumentException for a malformed one; port plays no part.
      BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( host ).createRfcommSocketToServiceRecord( SERIAL_PORT );
      // connect blocks until the link is up or throws IOException.
      socket.connect();
      return opened( socket, socket.getInputStream(), socket.getOutputStream() );
   }

   // an RFCOMM stream has no read timeout
   final void setReadTimeout( int millis ) {
   }

   public final boolean IsConnected() {
      return this.socket != null && this.socket.isConnected();
   }

   public final boolean IsEnabled() {
      return BluetoothAdapter.getDefaultAdapter().isEnabled();
   }
}

package unnamed;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

// A script's Bluetooth serial link, as the script registry holds it.
public final class BluetoothSerialObject {
   private final BluetoothSocket socket;

   public BluetoothSerialObject(BluetoothSocket socket) {
      this.socket = socket;
   }

   public final boolean isConnected() {
      // False before a connect and after disconnect.
      return this.socket.isConnected();
   }

   public final void disconnect() throws IOException {
      // Closing the socket also ends a read that is blocked on it.
      this.socket.close();
   }
}

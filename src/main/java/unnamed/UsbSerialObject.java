package unnamed;

import android.hardware.usb.UsbDeviceConnection;

// A script's USB serial port, as the script registry holds it.
public final class UsbSerialObject {
   private final UsbDeviceConnection connection;

   public UsbSerialObject(UsbDeviceConnection connection) {
      this.connection = connection;
   }

   /**
    * Closing the connection is the whole cleanup; the object holds nothing else.
    */
   public final void close() {
      this.connection.close();
   }
}

/*
 * Receives one incoming file through the client's saveIncomingFile, reports a failure to the
 * owner's listener, then runs the owner's status callback with the size.
 */
package unnamed;

import android.app.Notification;

class ReceiveFileTask implements Runnable {
   private NetClient    owner;
   private NetClient    client;
   private String       fileName;
   /**
    * Null unless a subclass such as DownloadTask sets it; passed on to saveIncomingFile.
    */
   Notification         notification;

   ReceiveFileTask( NetClient owner, NetClient client, String fileName ) {
      this.owner    = owner;
      this.client   = client;
      this.fileName = fileName;
   }

   public final void run() {
      int size = 0;
      try {
         size = this.client.saveIncomingFile( fileName, notification );
      } catch( Exception ex ) {
         this.owner.eventListener.OnError( "ReceiveFile failed: " + ex.toString() );
      }
      // The callback runs even after a failure, with size 0: callback "onRecv" and size 2048 run
      // "onRecv(2048)".
      if( this.owner.statusCallback != null ) {
         owner.eventListener.OnEvent( this.owner.statusCallback + "(" + size + ")" );
      }
   }
}

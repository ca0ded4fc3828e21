package unnamed;

import android.app.Notification;

// Receives the file as ReceiveFileTask does, showing its progress on the notification.
final class DownloadTask extends ReceiveFileTask {

   DownloadTask( NetClient owner, NetClient client, String fileName, Notification notification, int notifyId ) {
      // The notification is set after super, before run reads it.
      super( owner, client, fileName );
      this.notification = notification;
   }
}

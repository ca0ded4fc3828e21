/*
 * Handles the Cancel broadcast from the download notification. It removes the notification named
 * by the id extra, unregisters itself, raises the owner's cancelFlag so saveIncomingFile leaves
 * its block loop, and disconnects. Any other action is only logged.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class CancelReceiver extends BroadcastReceiver {
   
   private NetClient owner;
   
   CancelReceiver( NetClient owner ) {
      super();
      this.owner = owner;
   }
   
   
   public final void onReceive( Context context, Intent intent ) {
      
       // The action tells a cancel from a retry; the notification id comes as an extra.
       String action = intent.getAction();

       if( DebugFlags.enabled ) Log.d( NetClient.logTag, "BroadcastReceiver:  NetClientIF Action = > " + action );
       
       if( action.compareTo( "Cancel" ) == 0 ) {
          
          // If the extra is missing, id 0 is used.
          int id = intent.getIntExtra("notification_id", 0);      
          if( DebugFlags.enabled ) Log.d( NetClient.logTag, "BroadcastReceiver:   id = " + id );
          
          owner.notificationManager.cancel(id);         
          
          // downloadFile registers this receiver twice, for Cancel and for Retry; one
          // unregisterReceiver call removes both registrations.
          owner.context.unregisterReceiver( this.owner.cancelReceiver );
          
          this.owner.cancelFlag = 1;
          
          owner.disconnect();
       }
   }   
}

/*
 * Runs one connection attempt off the caller's thread for connectAsync. It reports the outcome to
 * the script through connectCallback as name(true) or name(false). Unlike AutoReceiveTask, it
 * never retries.
 */
package unnamed;

import android.util.Log;

final class ConnectTask implements Runnable {
   
   private int port;
   private NetClient owner;
   private String url;
   
   ConnectTask( NetClient owner,  String url, int port ) {
      this.owner = owner;
      this.url  = url;
      this.port = port;
   }
   
   public final void run() {
      try {
 
         boolean result = this.owner.connect( this.url, this.port );
         if( !result ) {
            if( DebugFlags.enabled ) Log.d( NetClient.logTag, "Connect failed");
         }
         if( this.owner.connectCallback != null ) {              
            owner.eventListener.OnEvent( this.owner.connectCallback + "(" + (result ? "true" : "false") + ")" );
         }
      } catch( Exception ex ) {                      
         // Exceptions thrown by the callback itself also end up here.
         this.owner.eventListener.OnError( "Connect failed: " + ex.toString());                               
      }                
   }
}

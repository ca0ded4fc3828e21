/*
 * Keeps a connection open and feeds incoming data to the script until the running flag is cleared.
 * Each pass does one of two things. If the transport is down, it reconnects, reports the result
 * through connectCallback, and waits a second after a failure. If it is up, it reads with a
 * 60-second timeout: one byte at a time into handleByte once a format has been set, or one whole
 * message from receiveText otherwise. NetClient.autoReceive passes itself as both owner and
 * client. Any exception ends the loop for good after a single OnError report.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

final class AutoReceiveTask implements Runnable {
   private NetClient client;   
   private NetClient owner;
   private String host;
   private int port;
   private String encoding;
   
   AutoReceiveTask( NetClient owner, NetClient client, String host, int port, String encoding ) {
      this.owner    = owner;
      this.client    = client;
      this.host     = host;
      this.port     = port;
      this.encoding = encoding;
   }        
   
   public final void run() {
      try {
         // running is read once per pass, so disconnect stops the loop only after the current
         // connect or read returns or throws.
         while(  client.running ) {
            
            if( !this.client.transport.IsConnected() )
            {
               boolean result = this.client.connect( host, port );
               if( !result ) {
                  if( DebugFlags.enabled ) Log.d( NetClient.logTag, "Connect failed");
               }
               if( this.owner.connectCallback != null ) {              
                  owner.eventListener.OnEvent( this.owner.connectCallback + "(" + (result ? "true" : "false") + ")" );
               }
               if(!result )
               {
                  // The one-second pause after a failed connect keeps an unreachable host from
                  // being retried in a tight loop.
                  Thread.sleep( 1000 );
               }
            }
            else {
               
              // This is reset on every pass, so it overrides any timeout the script set with
              // setTimeout.
              this.owner.transport.SetTimeout( 60 );
              
              if( this.owner.formatSet ) 
              {
                  byte[] data = new byte[1];
                  this.owner.transport.Receive( data, 1 );
                  
                  this.owner.handleByte( data[0] );
              }
              else {
                  String data = this.client.receiveText( encoding );
                  if( data != null ) { 

                     if( this.client.dataCallback != null ) {
                     
                        // Framed text is encoded with the platform default charset and unwrapped
                        // in the script with unescape(atob(...)). Raw text is sent as UTF-8 bytes
                        // and decoded with decodeURIComponent(escape(atob(...))), which rebuilds
                        // the UTF-8 characters in the script.
                        if( this.owner.framed ) {
                           String enc = Base64.encodeToString(data.getBytes(),Base64.NO_WRAP);

                           String callback = client.dataCallback + "(unescape(atob(\\\"" + enc + "\\\")))";                 
                           client.eventListener.OnEvent( callback );
                        }
                        else {
                           String enc = Base64.encodeToString(data.getBytes("UTF-8"),Base64.NO_WRAP);

                           String callback = client.dataCallback + "(decodeURIComponent(escape(atob(\\\"" + enc + "\\\"))))";              
                           client.eventListener.OnEvent( callback );
                        }
                        
                     }
                  }                  
              }
            }
         }
      } catch( Exception ex ) {                      
         this.owner.eventListener.OnError( "AutoReceive failed: " + ex.toString());                               
      }
   }
}

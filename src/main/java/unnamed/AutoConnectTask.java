/*
 * Keeps a NetClient connected: once a second, while the client's running flag holds, it runs a
 * ConnectTask built for the owner whenever the client's transport reports no connection.
 */
package unnamed;

final class AutoConnectTask implements Runnable {
   private NetClient client;
   private Runnable  connectTask;

   AutoConnectTask( NetClient owner, NetClient client, String host, int port ) {
      this.client      = client;
      this.connectTask = new ConnectTask( owner, host, port );
   }

   public final void run() {
      try {
         while( client.running ) {
            if( !this.client.transport.IsConnected() ) {
               this.connectTask.run();
            }
            Thread.sleep( 1000 );
         }
      } catch( Exception ex ) {
         // Any exception, an interrupted sleep included, ends the loop for good and is reported
         // once.
         this.client.eventListener.OnError( "AutoConnect failed: " + ex.toString() );
      }
   }
}

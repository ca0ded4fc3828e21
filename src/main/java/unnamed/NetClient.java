/*
 * Bridges a script's event listener to a byte transport chosen by name (TCP or Bluetooth) and to a
 * UDP socket. Script calls become sends, and received bytes become script callbacks. Framed mode,
 * the default, prefixes each message with a 4-byte little-endian length; a transport name
 * containing raw sends bare bytes. Incoming data reaches the script either as whole messages from
 * receiveText or byte by byte through handleByte, which groups bytes by count or by markers;
 * setDataFormat should be called before setFormat. Background tasks for connecting, auto-receive
 * and downloads share this object's fields, and disconnect ends their loops by clearing running.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanrino.androidscriptfree.R;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.INetComms;
import com.lanrino.ioioscript.NotifyClickAct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Locale;

public final class NetClient implements IBase {
   Context                appContext;
   Context                context;
   IEvent                 eventListener;
   /**
    * CancelReceiver sets this to 1 to stop a download in progress; saveIncomingFile resets it to 0
    * when it starts.
    */
   int                    cancelFlag  = 0;
   /**
    * Stays null for UDP clients and for Bluetooth on old API levels; disconnect also sets it to
    * null.
    */
   INetComms              transport;
   private String         host;
   private int            port;
   private String         transportName;
   String                 statusCallback;
   String                 connectCallback;
   private String         id;
   /**
    * Collects rendered values across handleByte calls until a size or end marker completes a
    * packet. It is volatile because clearBuffer and the receive thread can both touch it.
    */
   private volatile String       buffer = "";
   String              dataCallback;
   private int          progress = 0;
   /**
    * Loop condition for the auto tasks: autoReceive and autoConnect set it, disconnect clears it.
    */
   boolean running = false;
   private WifiManager wifiManager;
   /**
    * False when the transport name contains raw. It decides whether sendData and receiveText use
    * the 4-byte length header.
    */
   boolean framed = true;
   /**
    * Once setFormat or setDataFormat has run, AutoReceiveTask switches from whole messages to
    * handleByte.
    */
   boolean formatSet = false;
   /**
    * Both markers are stored in the same text form handleByte gives each byte, so plain string
    * equality finds them.
    */
   private String startMarker = null;
   private String endMarker = null;
   /**
    * setDataFormat leaves exactly one of these three set, and char mode is the starting state.
    */
   private boolean hexMode = false;
   private boolean intMode = false;
   private boolean charMode = true;
   /**
    * Number of values per packet in size mode; 0 or 1 passes each byte on by itself.
    */
   private int packetSize =0;
   /**
    * Idle gap, in milliseconds, after which handleByte drops a half-built packet; 0 turns the
    * check off.
    */
   private long timeoutMillis=0;
   private long lastReceiveTime =0;
   private String charset;
   NotificationManager notificationManager;
   
   /**
    * Static, so ids keep increasing across all instances; downloadFile increments it before each
    * new notification.
    */
   private static int notificationId = 0;
   /**
    * Shared by sendDatagram and receiveDatagram; whichever creates it first picks the local port.
    */
   private DatagramSocket udpSocket;
   private byte[] receiveBuffer;
   private DatagramPacket receivePacket;
   private DatagramPacket sendPacket;
   
   static String logTag = "Nxt";

   final BroadcastReceiver cancelReceiver = new CancelReceiver( this );
   
   
   public NetClient( Context context, IEvent eventListener, String transport ) {

      this.context = context;
      this.eventListener = eventListener;
      
      // Matched by substring: tcp-raw gives unframed TCP, and tcp is tested before bt.
      this.transportName = transport.toLowerCase();
      
      if( this.transportName.contains( "raw" ) ) {
         framed = false;
      }
      if (this.transportName.contains("tcp")) {
         this.transport = new TcpComms( this.context );
      }
      else if( this.transportName.contains("bt") ) {
         // Below the ECLAIR API level no Bluetooth transport is created.
         int version = Integer.parseInt(Build.VERSION.SDK);

          if (version >= Build.VERSION_CODES.ECLAIR) {
             this.transport = new BtComms( this.context );
          }
       } 
      else if( this.transportName.contains( "udp" ) ) {
         if( DebugFlags.enabled ) Log.d( logTag, "Transport = UDP");
         
         // UDP gets no stream transport; the multicast lock lets Wi-Fi deliver broadcast and
         // multicast packets to this app.
         this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
         WifiManager.MulticastLock lock = this.wifiManager.createMulticastLock( "Nxt_udp");
         lock.acquire();
      }                   
   }

   //==========================================================================================   
   int saveIncomingFile( String fileName, Notification notification ) {
    
      // Reads one length-prefixed file from the transport into fileName plus _tmp, then renames it
      // over fileName. It returns the byte count, or 0 on failure, cancel, or an empty message.
      // The caller's transport timeout is saved here and put back on every return path.
      if( DebugFlags.enabled ) Log.d( logTag, "Receiving file...");
 
      cancelFlag = 0;
      this.progress = 0;
      float timeout = transport.GetTimeout();
      
      // Each Receive during the download runs with a 10-second timeout.
      transport.SetTimeout( 10.0f );

   
      // Writing to a temporary name leaves an existing fileName untouched until the whole body has
      // arrived.
      String tempFile = fileName + "_tmp";
      File file = new File( tempFile );
      int total = 0;
      if( file.exists()  ) {
         file.delete();
      }
    
      if( DebugFlags.enabled ) Log.d( logTag, "Opening file\r\n" );

      try {
         file.createNewFile();
      }
      catch( Exception ex ) {
         eventListener.OnError( "Can't create file " + tempFile + " : " + ex.toString() );
         this.transport.SetTimeout( timeout );
         return 0;
      }

      OutputStream bufferedOutput = null;

      try {
         byte sizeinfo[] = new byte[4]; 
         transport.Receive( sizeinfo, 4 );

         // The length is little-endian: bytes 0x00,0x28,0x00,0x00 give 0x2800, which is 10240.
         int msgSize = (sizeinfo[0] & 0xff) | (sizeinfo[1] & 0xff) << 8 | (sizeinfo[2] & 0xff) << 16 | (sizeinfo[3] & 0xff) << 24;
         if( DebugFlags.enabled ) Log.d( logTag, "MsgSize=" + msgSize );
        
         // Sizes above about 100 MB are refused before any body bytes are read, and the temporary
         // file is removed.
         if( msgSize > 102400000 ) { // 100M
            if( DebugFlags.enabled ) Log.d( logTag, "INVALID MESSAGE SIZE" );
            file.delete();
            this.transport.SetTimeout( timeout );
            return( 0 );
         }
         bufferedOutput = new FileOutputStream( file );

         int remaining = msgSize;
         
         // cancelFlag is checked once per block, so a cancel takes effect after at most one more
         // block.
         while (cancelFlag == 0) {
        
            byte[] data = new byte[10240];  
            // Blocks are up to 10240 bytes and the last one is cut to what remains. For example,
            // 25000 bytes arrive as 10240, 10240 and 4520.
            int blockSize = Math.min(data.length, remaining);
            transport.Receive( data, blockSize );
            total = total + blockSize;
            remaining = remaining - blockSize;
            // The percentage uses long arithmetic so 100 times total can't overflow. After the
            // first of those blocks it is 100*10240/25000 = 40; an empty message counts as 100.
            this.progress = msgSize > 0 ? (int)(100L * total / msgSize) : 100;
            
            if( DebugFlags.enabled ) Log.d( logTag, "Progress = " + this.progress + "%" );

            // only update the progress bar if a notification is passed
            if( notification != null   ) {
               
                updateProgress( notification, this.progress, fileName );
            }
            
            bufferedOutput.write( data, 0, blockSize );
                             
            // When msgSize is 0 this is reached on the first pass, after a zero-length read, and 0
            // is returned.
            if(total >= msgSize) {
               
               if( DebugFlags.enabled ) Log.d( logTag, "END OF MESSAGE.\r\n");
               if( DebugFlags.enabled ) Log.d( logTag, "Closing file.\r\n" );
             
               bufferedOutput.flush();
               bufferedOutput.close();
               
               File f = new File( fileName );
   
               // An older file at the target name is deleted so renameTo can take its place.
               if( f.exists() ) {
                  f.delete();
               }
               file.renameTo(f);
               this.progress = 100;
             
               this.transport.SetTimeout( timeout );
               return total;
            }
        
           Thread.sleep(1);
         }
         if( cancelFlag != 0) {
            if( DebugFlags.enabled ) Log.d( logTag, "Download cancelled");
         }
      }
      catch( Exception ex ) {
         this.eventListener.OnError( "Can't download file " + fileName + " : " + ex.toString() );
      }

      // cancelled or failed: drop the partial file
      try {
         if( DebugFlags.enabled ) Log.d( logTag, "Closing and deleting file");
     
         if( bufferedOutput != null ) {
            bufferedOutput.close();
         }
         file.delete();

      } catch( Exception ex1 ) {
      }
       
      this.transport.SetTimeout( timeout );
      return 0;
   }

   //==========================================================================================   
   void handleByte( byte b ) {
      // Turns one received byte into text according to the data format. It then either passes the
      // value on at once or adds it to buffer until a packet is complete. Finished packets go to
      // dataCallback as base64 text that the script unwraps with atob.
      String result = null;
      
      // A gap longer than timeoutMillis since the previous byte starts a fresh packet. For
      // example, with a 0.5 s timeout, bytes 700 ms apart clear the buffer.
      if( this.timeoutMillis > 0 ) {
         long delta = System.currentTimeMillis()-this.lastReceiveTime;
         if(  delta > this.timeoutMillis ) {
            this.buffer = "";
         }
      }
      this.lastReceiveTime = System.currentTimeMillis();
      
      String value;
      
      if( this.hexMode ) {
         value = Integer.toHexString(b & 0xff).toUpperCase();
      }
      else if( this.charMode ) {
         value = Character.toString((char)b);
      }
      else {
         value = "0x" + Integer.toHexString(b & 0xff);
      }
      
      // Markers take priority over packetSize when both are set. A start marker clears the buffer,
      // the end marker emits it, and neither marker ever enters the packet. A null startMarker
      // never matches.
      if( this.endMarker != null ) {

         if( value.equals( this.startMarker ) ) {
            this.buffer = "";
         }
         else if( value.equals( this.endMarker ) ) {
            result = buffer;
            buffer = "";
         }
         else {
            // Hex and int values are comma-joined, as in A,FF,3; chars are joined with no
            // separator.
            if(!this.charMode && buffer.length() > 0)
            {
               buffer = buffer +  ",";
            }
            buffer = buffer + value;
         }
      }
      else if( this.packetSize > 1 ) {
         if(!this.charMode && buffer.length() > 0)
         {
            buffer = buffer +  ",";
         }
         buffer = buffer + value;
         
         // hex and int values vary in width, so those packets are counted in values
         int count = this.charMode ? buffer.length() : buffer.split(",").length;
         
         // Example with packetSize 3 in hex mode: bytes 01, 0A, FF build 1,A,FF, which splits into
         // 3 values and is emitted.
         if( count >= packetSize ) {
            result = buffer;
            buffer = "";
         }
      }
      else {
         // no framing set: pass every byte straight on
         result = value;
      }
    
      if( result != null && this.dataCallback != null ) {
         // The packet text is encoded with the platform default charset, and the quotes around the
         // base64 text are written with a backslash before each one.
         String enc = Base64.encodeToString(result.getBytes(),Base64.NO_WRAP);              

         String callback = this.dataCallback + "(atob(\\\"" + enc + "\\\"))";
         this.eventListener.OnEvent( callback );
      }
    }
   
   //==========================================================================================   
   private void updateProgress( Notification notification, int progress, String uri ) {

      if( progress == 100 )
      {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         Uri targetUri  = Uri.fromFile( new File( uri ) );
         intent.setDataAndType( targetUri, "audio/*" );
         
         notification.contentIntent = PendingIntent.getActivity( context, 
                                                                 0 ,
                                                                 intent, 
                                                                 0 );
                                                   
         notification.contentView.setTextViewText( R.id.message_text, "Select to play file" );
        
         // ask the media scanner to pick up the downloaded file so other apps can see it
         Intent msIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                      targetUri);

         context.sendBroadcast( msIntent );
      }
      // This runs on every call, so the bar also shows the final 100; the notification is reposted
      // under the static notificationId.
      notification.contentView.setProgressBar( R.id.status_progress, 100, progress, false );
      notificationManager.notify( notificationId, notification );
   }

   //==========================================================================================   
   boolean connect( String host, int port ) {
      // Records host and port, then returns whatever the transport's Open reports. Any exception
      // goes to OnError and yields false; ConnectTask and AutoReceiveTask both call this.
      try {

         this.host    = host;                   
         this.port    = port;        
           
         return transport.Open( host, port );       
      } 
      catch( Exception ex ) {                                                                       
         eventListener.OnError( "Connect failed: " + ex.toString()); 
      }
      return false;
   }
   
   //================================================================================================
   final String receiveText( String encoding ) {
      // Returns one message as text, or null on error. Framed mode reads a 4-byte little-endian
      // length and then exactly that many bytes. Raw mode waits for one byte, then adds whatever a
      // single Receive returns, up to 64 KB, so one call may hold part of a message or several.
      String result = null;
      try {
         if( this.framed ) {
            byte sizeinfo[] = new byte[4]; 
            transport.Receive( sizeinfo, 4 );

            int msgSize = (sizeinfo[0] & 0xff) | (sizeinfo[1] & 0xff) << 8 | (sizeinfo[2] & 0xff) << 16 | (sizeinfo[3] & 0xff) << 24;
            if( DebugFlags.enabled ) Log.d( logTag, "MsgSize=" + msgSize );

            // A length over about 1 MB closes the whole connection and returns null without
            // allocating the buffer.
            if( msgSize > 1024000 ) { // 1M
               if( DebugFlags.enabled ) Log.d( logTag, "INVALID MESSAGE SIZE." );
               this.disconnect();
            }
            else {

               byte []buffer = new byte[msgSize];

               transport.Receive( buffer, msgSize );            
               result = new String( buffer, encoding );
            }
         }
         else {
         
            // Reading one byte first makes the call wait for data before the bulk read.
            byte first[] = new byte[1];
            
            transport.Receive( first, 1 );
            
            byte buffer[] = new byte[64*1024];
            
            int count1 = transport.Receive( buffer );
            
            // A negative count from Receive yields null.
            if( count1 >= 0) {
               
               result = new String( first, encoding ) + new String( buffer, 0, count1, encoding );
               
            }
         }
      } 
      catch( Exception ex ) {                                                                       
         eventListener.OnError( "ReceiveText failed: " + ex.toString()); 
         result = null;
      }
      return result;
    }
   
   //================================================================================================
   @Override
   public final void SetId( String id ) {
      this.id = id;
   }
   
   //==========================================================================================   
   public final int receiveFile( String fileName, boolean block ) {

      // With block true, the download runs on the calling thread and its byte count is returned.
      // Otherwise a ReceiveFileTask thread does the work and 0 comes back at once.
      if( DebugFlags.enabled ) Log.d( logTag, "ReceiveFile( wait=" + block + ")" );
      
      int size = 0;
      if( block ) {
         size = saveIncomingFile( fileName , null );
         if( size == 0 ) {
            if( DebugFlags.enabled ) Log.d( logTag, "Zero bytes read" );
         }
      }
      else {         
         new Thread( new ReceiveFileTask( this, this, fileName ) ).start();
      }
      return size;
   }
    
   //================================================================================================
   public final String receiveDatagram( String charSet, int localPort, int timeout ) {
      // Opens the shared UDP socket on localPort and one reusable 32 KB packet on first use; after
      // that, localPort has no effect.
      String result = null;
      try {
         if( udpSocket == null ) {
            this.udpSocket = new DatagramSocket( localPort );
            this.udpSocket.setReceiveBufferSize( 30*1024*6 );
         }
         if( receivePacket == null ) {
            this.receiveBuffer = new byte[1024*32];
            this.receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            
         }

         // The timeout is in milliseconds and 0 waits with no limit. A timeout lands in the empty
         // catch below, returns null and keeps the socket open.
         this.udpSocket.setSoTimeout( timeout );
         
         this.udpSocket.receive( this.receivePacket);
         
         // getData returns the whole 32 KB array; only getLength bytes belong to this datagram.
         byte[] rawbytes =  this.receivePacket.getData();
    
         result = new String( rawbytes, 0, this.receivePacket.getLength(), charSet );
      }
      catch( SocketTimeoutException ex) {
   
      }
      catch( Exception ex ) {
         // Any other error closes and forgets the socket so the next call opens a new one.
         Log.e( logTag, "Datagram receive failed", ex );
         if( udpSocket != null ) {
            udpSocket.close();
         }
         udpSocket = null;
      }
     return result;
   }

   
   //================================================================================================
   public final void setTimeout( float timeout ) {
      // The timeout is in seconds as a float. For example, 1.5 sets the transport timeout and also
      // a 1500 ms idle gap for handleByte.
      this.transport.SetTimeout( timeout );
      this.timeoutMillis = (long)(timeout*1000.0f);
   }
   
   //================================================================================================
   public final void setCharset( String charset ) {
      this.charset = charset;
   }

   //================================================================================================
   public final void sendData( String data, String codePage ) {
      
      try {
         // The header matches what receiveText reads: a 300-byte payload (0x12C) gets header bytes
         // 0x2C,0x01,0x00,0x00.
         if( this.framed ) {
            byte []header = new byte[4];
            
            // An empty codePage means the platform default charset.
            byte[] byteData = "".equals( codePage ) ? data.getBytes() : data.getBytes( codePage );
         
            header[0] = (byte)byteData.length;
            header[1] = (byte)(byteData.length >> 8);   
            header[2] = (byte)(byteData.length >> 16);   
            header[3] = (byte)(byteData.length >> 24);   
                 
            
            byte []sndBuf = new byte[ byteData.length + 4 ];
            System.arraycopy( header, 0, sndBuf, 0, 4 );
            System.arraycopy( byteData, 0, sndBuf, 4, byteData.length );
            transport.Send( sndBuf, true );
         }
         else {
            byte[] byteData = "".equals( codePage ) ? data.getBytes() : data.getBytes( codePage );
            transport.Send( byteData, true ); 
         }
      }
      catch( Exception ex ) {
         eventListener.OnError( "SendData failed: " + ex.toString() );
      }
      
   }
   
   //================================================================================================
   public final void setFormat( String mode, String start, String end ) {
      // A mode containing size takes packetSize from start. A mode containing end sets the end
      // marker, plus a start marker for start-end. Any other mode clears all framing. Call
      // setDataFormat first, because markers are converted here to the current value form.
      try {
         String lower = mode.toLowerCase(Locale.ROOT);      
         if( lower.indexOf( "size" ) >= 0 ) {
            this.packetSize = Integer.parseInt( start );
            this.endMarker = null;
         }
         else if( lower.indexOf( "end" ) >= 0 ) {
            // Markers are kept in handleByte's form: unchanged for char and hex, or 0x plus
            // lowercase hex for int, so 13 becomes 0xd.
            if( this.charMode || this.hexMode ) {
               this.endMarker = start;
            }
            else {
               this.endMarker = "0x" + Integer.toHexString( Integer.parseInt( start ) & 0xff ); 
            }

            if( lower.indexOf( "start-end" ) >= 0 ) {
               if( this.charMode || this.hexMode ) {
                  this.startMarker = end;
               }
               else {
                  this.startMarker = "0x" + Integer.toHexString( Integer.parseInt( end ) & 0xff ); 
               }
               
               // At this point end sits in startMarker and start sits in endMarker, so the swap
               // leaves start as the start marker and end as the end marker.
               String temp = this.startMarker;
               this.startMarker = this.endMarker;
               this.endMarker = temp;
            }
         }
         else {
            // A packetSize of 0 makes handleByte pass each byte on by itself.
            this.packetSize = 0;
            this.endMarker = null;
            this.startMarker = null;
         }
         // This also switches AutoReceiveTask to byte-by-byte reading, even after the clearing
         // branch.
         this.formatSet = true;
      } catch( Exception ex ) {
         eventListener.OnError( "SetFormat failed: " + ex.toString() );
      }
      
   }

   
   
   //================================================================================================
   public final void sendDatagram( String data, String charSet, String host, int port, String format ) throws IOException {

      // Sends one datagram to host:port through the shared socket. A format containing hex or
      // bytes parses data as comma-separated numbers, so 1F,A0 in hex gives two bytes. Otherwise
      // data is encoded with charSet, or with the default charset when charSet is empty.
      String lower = format.toLowerCase();
      
      if( this.udpSocket == null ) {
         // A socket created here binds to the destination's port number, and it enables broadcast
         // when host contains .255.
         this.udpSocket = new DatagramSocket( port );
         
         if( host.indexOf( ".255") >= 0 ) {
            this.udpSocket.setBroadcast( true );
         }
         this.udpSocket.setSendBufferSize( 30*1024*6 );
      }

      // One packet object is reused; its address, port and data are set before each send.
      if( this.sendPacket == null ) {
         byte [] byteData = new byte[1];
         this.sendPacket = new DatagramPacket( byteData, 1 );
      }
      this.sendPacket.setAddress( InetAddress.getByName( host ) );
      this.sendPacket.setPort( port );
      
      if( lower.contains( "hex" ) || lower.contains( "bytes" ) ) {
         
        boolean hex = lower.contains( "hex" );
      
         String values[] = data.split(",");
         byte[] byteData = new byte[values.length];

         for(int loop=0;loop<values.length;loop++) {
            // Values wrap to 8 bits: decimal 256 sends 0 and -1 sends 0xFF. A value that doesn't
            // parse throws out of the method.
            byteData[loop] = (byte)Integer.parseInt( values[loop], hex ? 16 : 10 );
         }
               
         this.sendPacket.setData( byteData, 0, byteData.length );
         this.udpSocket.send( this.sendPacket );
      }
      else {
         byte [] byteData = "".equals( charSet ) ? data.getBytes() : data.getBytes( charSet );
         this.sendPacket.setData( byteData, 0, byteData.length );
         this.udpSocket.send( this.sendPacket );
      }
      
   }
   
   //================================================================================================
   public final boolean isEnabled() {
      boolean result = false;
      
      try {
         // Any error is reported and read as false.
         result = transport.IsEnabled();                   
      }
      catch( Exception ex ) {
         eventListener.OnError( "IsEnabled failed: " + ex.toString());                    
      }                
      return result;
   }
   
   //================================================================================================
   public final boolean connectAsync( String host, int port  ) {      
      // Always returns true; the real outcome arrives later through connectCallback.
      new Thread( new ConnectTask( this, host, port ) ).start();
      return true;
   }
   
   //================================================================================================
   public final boolean autoReceive( String host, int port, String encoding ) { 
      // running must be true before the thread starts, because AutoReceiveTask tests it first.
      this.running = true;
      new Thread( new AutoReceiveTask( this, this, host, port, encoding ) ).start();
      return true;
   }   
   
   //================================================================================================
   public final void setConnectCallback( String callback ) {
      this.connectCallback = callback;
   }
   
   //================================================================================================
   public final void autoConnect( String host, int port ) {
      // AutoConnectTask runs with the same running flag that disconnect clears.
      this.running = true;
      new Thread( new AutoConnectTask( this, this, host, port ) ).start();
   }
   
   //================================================================================================
   public final void sendBytes( String data,  String format ) {
      try {
         // Each comma-separated value is parsed in base 16 when format contains hex, otherwise in
         // base 10. One bad value cancels the whole send and reports it through OnError.
         boolean hex = format.toLowerCase().contains( "hex" );
      
         String values[] = data.split(",");
         byte[] byteData = new byte[values.length];

         for(int loop=0;loop<values.length;loop++) {
            byteData[loop] = (byte)Integer.parseInt( values[loop], hex ? 16 : 10 );
         }
         this.transport.Send( byteData, true ); 
      }
      catch( Exception ex ) {
         eventListener.OnError( "SendBytes failed: " + ex.toString());                    
      }                
   }
   
   //================================================================================================
   public final boolean isConnected() {
      boolean result = false;
      try {
         result = this.transport.IsConnected();
      }
      catch( Exception ex ) {
         eventListener.OnError( "IsConnected failed: " + ex.toString());                    
      }                
      return result;
   }
   
   //================================================================================================
   public final void disconnect() {
      try {
         // Clearing running first lets the auto tasks' loops end. Setting udpSocket to null lets
         // the next datagram call open a new socket.
         this.running = false;

         if( this.transport != null ) {
            this.transport.Close();
            this.transport = null;
         }
         if( this.udpSocket != null )
         {
            this.udpSocket.close();
            this.udpSocket = null; 
         }
      }
      catch( Exception ex ) {
         eventListener.OnError( "Disconnect failed: " + ex.toString());           
      }          
      
   }
   
   public final void setStatusCallback ( String callback ) {
      this.statusCallback = callback;
   }
   
   //================================================================================================
   public final void sendRawBytes( String data, String encoding ) throws UnsupportedEncodingException {
      
 
      // Follows setDataFormat rather than a format argument: hex or int mode parse comma-separated
      // values in base 16 or 10, while char mode encodes the text, with a null encoding meaning
      // the default charset. No length header is added here even in framed mode.
      if( this.hexMode || this.intMode ) {
         String values[] = data.split(",");
         byte[] byteData = new byte[values.length];
   
         for(int loop=0;loop<values.length;loop++) {
            byteData[loop] = (byte)Integer.parseInt( values[loop], this.hexMode ? 16 : 10 );
         }
               
         transport.Send( byteData, true );
      }
      else {
         byte[] byteData = encoding == null ? data.getBytes() : data.getBytes( encoding );
         transport.Send( byteData, true );
      }
      
   }
   
   //================================================================================================
   public final void clearBuffer() {
      this.buffer = "";
   }
   
   //================================================================================================
   public final void setDataCallback( String callback ) {
      this.dataCallback = callback; 
   }
   
   //================================================================================================
   public final String getBroadcastAddress() {
      String address = null;
      
      try {
        
        // Only UDP clients have wifiManager set; for any other client this call throws inside the
        // try and null is returned.
        DhcpInfo dhcp = this.wifiManager.getDhcpInfo();

        if( dhcp == null )
        {
           if( DebugFlags.enabled ) Log.d( logTag, "Could not get dhcp info");
        }
        else {

           int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
           byte[] quads = new byte[4];
           // Takes the low byte first, giving the octets in the order DhcpInfo stores them.
           for (int k = 0; k < 4; k++) quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
           address = InetAddress.getByAddress( quads ).getHostAddress();
        }
      } catch (Exception e) {
         Log.e( logTag, "Could not get broadcast address", e );
         
      }
      return address;
   }   
   
   //================================================================================================
   public final String receiveRawText( String encoding ) {
      String result = null;
      try {
            
         byte buffer[] = new byte[64*1024];
         
         // Ignores framing: it decodes whatever one Receive returns, up to 64 KB, and a negative
         // count gives null.
         int count = transport.Receive( buffer );
         if( count >= 0 ) {
            result = new String( buffer, 0, count, encoding );           
         }
         
      }
      catch( Exception ex ) {
         eventListener.OnError( "ReceiveText failed: " + ex.toString()); 
      }
      return result;
   }
   
   public final String receiveBytes( String format ) {
      String result = null;
      try {
         // Hex gives a quoted list like "A,FF" without padding; otherwise a bracketed list like
         // [0xa,0xff] is returned. Zero bytes give "" or [].
         boolean hex = format.toLowerCase().contains( "hex" );
      
         byte buffer[] = new byte[64*1024];
         
         int count = transport.Receive( buffer );
         if( count >= 0 ) {
            StringBuilder builder = new StringBuilder("");
            String value;
            for (int loop = 0; loop < count; loop++) {
               byte b = buffer[loop];
               if( loop > 0 )
               {
                  builder.append(",");
               }
               if( hex )
               {
                  builder.append( Integer.toHexString(b & 0xff).toUpperCase() );
               }
               else 
               {
                  builder.append("0x" + Integer.toHexString(b & 0xff));
               }
               
            }
            value = builder.toString();
            
            if( hex )
            {
               result = "\"" + value + "\"";
            }
            else
            {
               result =  "[" + value + "]";
            }
         }
         
      }
      catch( Exception ex ) {
         eventListener.OnError( "ReceiveBytes failed: " + ex.toString()); 
      }
      return result;
   }
   
   //================================================================================================
   public final void setDataFormat( String format ){
      
      // Exactly one mode flag ends up set. hex is tested before int, and any other format falls
      // back to char.
      String lower = format.toLowerCase(Locale.ROOT);
      
      this.intMode = false;
      this.charMode = false;
      this.hexMode  = false;
      
      if( lower.indexOf( "hex" ) >= 0 ) {
         this.hexMode = true;
      }
      else if( lower.indexOf( "int" ) >= 0 ) {
         this.intMode = true;
      }
      else {
         this.charMode = true;
      }
      
      this.formatSet = true;
   }
   
   //================================================================================================
   public final void downloadFile( String fileName ) {
      
      // Shows a progress notification under a fresh id and registers cancelReceiver for Cancel and
      // Retry broadcasts. It then runs DownloadTask on a new thread, so a Cancel during the
      // download sets cancelFlag.
      this.appContext = context.getApplicationContext();
      
      this.notificationManager = (NotificationManager)appContext.getSystemService( Context.NOTIFICATION_SERVICE );
      
      Intent intent = new Intent( context, NotifyClickAct.class );
      // Using the id as the action makes each download's click intent differ from the previous
      // one.
      intent.setAction(  "" + (++notificationId) );        
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
      
      IntentFilter ifcancel = new IntentFilter( "Cancel" );
      context.registerReceiver( cancelReceiver, ifcancel );
      
      IntentFilter ifretry = new IntentFilter( "Retry" );
      context.registerReceiver( cancelReceiver, ifretry );
      
      Notification notification = new Notification( R.drawable.icon, 
                                                     "Downloading...",
                                                     System.currentTimeMillis() );
      
      notification.contentView = new RemoteViews( appContext.getPackageName(), 
                                                  R.layout.download);
            
     notification.contentIntent = contentIntent;      
     
      notification.contentView.setImageViewResource( R.id.status_icon, R.drawable.icon );      
      notification.contentView.setTextViewText( R.id.status_text, fileName );    
      notification.contentView.setProgressBar( R.id.status_progress, 100, 0, false );      
      notificationManager.notify( notificationId, notification );
      if( DebugFlags.enabled ) Log.d( logTag, "DownloadFile:   id = " + notificationId );
     
      // A copy is taken because notificationId is static and a later download will change it.
      int notifyId = notificationId;
      
      new Thread( new DownloadTask( this, this, fileName, notification, notifyId ) ).start();            
   }
}

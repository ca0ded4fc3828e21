/*
 * Checks NetClient against real peers that the test opens itself. It covers framed and raw TCP
 * sends and reads, connecting in the background and retrying, data pushed to script callbacks
 * under each framing, UDP datagrams and the broadcast address, file receipt and download progress,
 * and Bluetooth through Robolectric's socket. Each test builds an activity and opens a server on a
 * free port; tearDown disconnects any client before closing that server. Callback results are seen
 * as javascript: URLs loaded into the activity's web view, which awaitScript polls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrino.androidscriptfree.R;
import com.lanrino.ioioscript.IOIOScript;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNotificationManager;

// The network client over TCP, UDP and Bluetooth, with peers opened here on the loopback address.
@RunWith(RobolectricTestRunner.class)
public class NetClientTest {
   private static final String LOCAL = "127.0.0.1";
   private IOIOScript activity;
   private ServerSocket server;
   private NetClient client;
   private Socket peer;

   @Before
   public void setUp() throws Exception {
      this.activity = Robolectric.buildActivity(IOIOScript.class).setup().get();
      // Port 0 picks a free port, and the backlog of five lets several connects within one test
      // wait for accept.
      this.server = new ServerSocket(0, 5, InetAddress.getByName(LOCAL));
   }

   @After
   public void tearDown() throws Exception {
      if(this.client != null) {
         // A test may leave a client connected or still retrying, so it is disconnected before the
         // server goes away.
         this.client.disconnect();
      }
      this.server.close();
   }

   private void connect(String transport) throws Exception {
      this.client = new NetClient(this.activity, this.activity, transport);
      // connect returns true once connected, and the server then accepts that same connection as
      // the peer.
      assertTrue(this.client.connect(LOCAL, this.server.getLocalPort()));
      this.peer = this.server.accept();
   }

   // The text after its 4-byte little-endian length.
   private static byte[] framed(String text) {
      byte[] data = text.getBytes(StandardCharsets.UTF_8);
      // For example, "hi" becomes the bytes 02 00 00 00 followed by its two characters.
      return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).put(data).array();
   }

   private static byte[] read(InputStream in, int count) throws Exception {
      byte[] data = new byte[count];
      // readFully blocks until exactly count bytes arrive, so a short send ends in an
      // end-of-stream failure instead of a partial match.
      new DataInputStream(in).readFully(data);
      return data;
   }

   private static String base64(String text) {
      // Callback arguments reach the page as base64, so the expected scripts are built with the
      // same encoding.
      return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
   }

   // Waits for the web view to be handed script code that contains part.
   private void awaitScript(String part) throws Exception {
      String url = null;
      // Tries up to 500 times at 10 ms, idling the main looper each time so posted loadUrl calls
      // run. Only the newest URL is kept, so a matching script is missed once a newer one has been
      // loaded.
      for(int i = 0; i < 500 && (url == null || !url.contains(part)); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
         url = shadowOf(this.activity.webView).getLastLoadedUrl();
      }
      // The URL is the assertion message, showing what was last loaded if the wait runs out.
      assertTrue(url, url != null && url.startsWith("javascript:") && url.contains(part));
   }

   @Test
   public void tcpFramedSendsAndReceivesTextAfterItsLength() throws Exception {
      connect("TCP");
      assertTrue(this.client.isConnected());

      this.client.sendData("héllo", "UTF-8");
      // é takes two bytes in UTF-8, so héllo is 6 bytes and its frame is 10: the length 6 in four
      // little-endian bytes, then the text.
      assertArrayEquals(framed("héllo"), read(this.peer.getInputStream(), 10));
      this.peer.getOutputStream().write(framed("wörld"));
      // receiveText reads the 4-byte length first and then that many bytes of text.
      assertEquals("wörld", this.client.receiveText("UTF-8"));

      this.client.disconnect();
      assertEquals(-1, this.peer.getInputStream().read());
   }

   @Test
   public void tcpRawSendsAndReceivesBareBytes() throws Exception {
      // With Raw in the transport, no length is sent or expected.
      connect("TCP,Raw");

      this.client.sendData("ab", "");
      this.client.sendBytes("0A,FF", "hex");
      this.client.sendBytes("1,200", "int");
      this.client.sendRawBytes("cd", null);
      // hex 0A,FF and int 1,200 each give one byte per item, while sendData and sendRawBytes write
      // the text's bytes as they are.
      assertArrayEquals(new byte[] {'a', 'b', 0x0A, (byte)0xFF, 1, (byte)200, 'c', 'd'}, read(this.peer.getInputStream(), 8));

      this.peer.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
      assertEquals("hello", this.client.receiveText("UTF-8"));
      this.peer.getOutputStream().write("raw".getBytes(StandardCharsets.UTF_8));
      assertEquals("raw", this.client.receiveRawText("UTF-8"));
      this.peer.getOutputStream().write(new byte[] {1, (byte)0x80, (byte)0xFF});
      // Bytes read as hex come back as a quoted, comma-separated list in uppercase without leading
      // zeros. Read as int, they come back as a bracketed list of lowercase 0x values, with 0x80
      // and 0xFF kept unsigned.
      assertEquals("\"1,80,FF\"", this.client.receiveBytes("hex"));
      this.peer.getOutputStream().write(new byte[] {1, (byte)0x80, (byte)0xFF});
      assertEquals("[0x1,0x80,0xff]", this.client.receiveBytes("int"));
   }

   @Test
   public void connectAsyncAndAutoConnectReportTheConnection() throws Exception {
      this.client = new NetClient(this.activity, this.activity, "TCP");
      this.client.setConnectCallback("onConnect");
      this.client.connectAsync(LOCAL, this.server.getLocalPort());
      // connectAsync reports success by calling the named function with true.
      awaitScript("onConnect(true)");
      this.client.disconnect();

      // autoConnect keeps trying a port where nothing listens until something does.
      ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName(LOCAL));
      // Taking the port of a server that is then closed gives a port where nothing listens.
      int port = closed.getLocalPort();
      closed.close();
      this.client = new NetClient(this.activity, this.activity, "TCP");
      this.client.setConnectCallback("onAuto");
      this.client.autoConnect(LOCAL, port);
      // A failed try calls the callback with false; once a server listens on the port, a later try
      // reports true.
      awaitScript("onAuto(false)");
      try(ServerSocket later = new ServerSocket(port, 5, InetAddress.getByName(LOCAL))) {
         awaitScript("onAuto(true)");
      }
   }

   @Test
   public void autoReceiveHandsTextAndFramedBytesToTheDataCallback() throws Exception {
      this.client = new NetClient(this.activity, this.activity, "TCP");
      this.client.setDataCallback("onText");
      // autoReceive connects and then reads in the background, handing each message to the data
      // callback.
      this.client.autoReceive(LOCAL, this.server.getLocalPort(), "UTF-8");
      this.server.accept().getOutputStream().write(framed("hi there"));
      // Framed text arrives as base64 wrapped in atob and unescape, with its quotes escaped inside
      // the script URL.
      awaitScript("onText(unescape(atob(\\\"" + base64("hi there") + "\\\")))");
      this.client.disconnect();

      this.client = new NetClient(this.activity, this.activity, "TCP");
      this.client.setDataCallback("onBytes");
      this.client.setDataFormat("hex");
      // With end framing, the bytes up to FF form one message and FF itself is dropped, so 01 80
      // FF is delivered as 1,80.
      this.client.setFormat("end", "FF", null);
      this.client.autoReceive(LOCAL, this.server.getLocalPort(), "UTF-8");
      OutputStream peer = this.server.accept().getOutputStream();
      peer.write(new byte[] {1, (byte)0x80, (byte)0xFF});
      awaitScript(base64("1,80"));

      this.client.setFormat("start-end", "AA", "BB");
      // Bytes before the start marker are skipped and both markers are left out, so only 22,33 is
      // delivered.
      peer.write(new byte[] {0x11, (byte)0xAA, 0x22, 0x33, (byte)0xBB});
      awaitScript(base64("22,33"));

      this.client.setFormat("none", null, null);
      // The framing is first set to none, then to a fixed size of 3 bytes per message.
      this.client.setFormat("size", "3", null);
      peer.write(new byte[] {1, 2, 3});
      awaitScript(base64("1,2,3"));
      this.client.setDataFormat("text");
      peer.write("abcd".getBytes(StandardCharsets.UTF_8));
      // In text format a 3-byte message, abc, is passed through atob alone, without unescape.
      awaitScript("onBytes(atob(\\\"" + base64("abc") + "\\\"))");
      this.client.disconnect();

      // Unframed text reaches the page as UTF-8 bytes, which it decodes.
      this.client = new NetClient(this.activity, this.activity, "TCP,Raw");
      this.client.setDataCallback("onRaw");
      this.client.autoReceive(LOCAL, this.server.getLocalPort(), "UTF-8");
      this.server.accept().getOutputStream().write("héllo".getBytes(StandardCharsets.UTF_8));
      awaitScript("onRaw(decodeURIComponent(escape(atob(\\\"" + base64("héllo") + "\\\"))))");
   }

   @Test
   public void udpSendsAndReceivesDatagrams() throws Exception {
      this.client = new NetClient(this.activity, this.activity, "UDP");
      int port;
      // The probe socket finds a free UDP port and then closes, leaving the port free for the
      // client's socket.
      try(DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(LOCAL))) {
         port = probe.getLocalPort();
      }
      // The socket that sendDatagram opens is bound to the port that the datagrams go to, so
      // they come back to it.
      this.client.sendDatagram("héllo", "ISO-8859-1", LOCAL, port, "text");
      // Text sent and read as ISO-8859-1 round-trips é as a single byte.
      assertEquals("héllo", this.client.receiveDatagram("ISO-8859-1", port, 2000));
      this.client.sendDatagram("41,42", "", LOCAL, port, "hex");
      // hex 41,42 here and decimal 67,68 below are the character codes of A B and C D.
      assertEquals("AB", this.client.receiveDatagram("UTF-8", port, 2000));
      this.client.sendDatagram("67,68", "", LOCAL, port, "bytes");
      assertEquals("CD", this.client.receiveDatagram("UTF-8", port, 2000));
      // A 100 ms wait with nothing sent gives null instead of throwing.
      assertNull(this.client.receiveDatagram("UTF-8", port, 100));
      try(DatagramSocket other = new DatagramSocket(0, InetAddress.getByName(LOCAL))) {
         other.setSoTimeout(2000);
         // Sent to another port, the datagram reaches that socket rather than the client's.
         this.client.sendDatagram("elsewhere", "", LOCAL, other.getLocalPort(), "text");
         DatagramPacket packet = new DatagramPacket(new byte[64], 64);
         other.receive(packet);
         assertEquals("elsewhere", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
      }

      DhcpInfo dhcp = new DhcpInfo();
      dhcp.ipAddress = 0x1701A8C0; // 192.168.1.23, first byte lowest
      dhcp.netmask = 0x00FFFFFF;   // 255.255.255.0
      shadowOf((WifiManager)this.activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
      // The broadcast address is the IP with every host bit set, ip | ~netmask: 0x1701A8C0 |
      // 0xFF000000 = 0xFF01A8C0, which read lowest byte first is 192.168.1.255.
      assertEquals("192.168.1.255", this.client.getBroadcastAddress());
   }

   @Test
   public void receiveFileWritesWhatThePeerSends() throws Exception {
      connect("TCP");
      this.client.setStatusCallback("onFile");
      File first = new File(this.activity.getCacheDir(), "first.txt");
      File second = new File(this.activity.getCacheDir(), "second.txt");

      this.peer.getOutputStream().write(framed("file one"));
      // With true, receiveFile reads the frame itself and returns the 8 bytes written.
      assertEquals(8, this.client.receiveFile(first.getPath(), true));
      assertEquals("file one", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));

      this.peer.getOutputStream().write(framed("second"));
      // With false, it returns 0 at once and later reports the 6 bytes through the status
      // callback.
      assertEquals(0, this.client.receiveFile(second.getPath(), false));
      awaitScript("onFile(6)");
      assertEquals("second", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
   }

   @Test
   public void downloadFileShowsItsProgressUntilCancelled() throws Exception {
      connect("TCP");
      this.client.setStatusCallback("onDownload");
      File file = new File(this.activity.getCacheDir(), "song.mp3");

      // downloadFile shows one progress notification, and the cancel broadcast below names its id.
      this.client.downloadFile(file.getPath());
      ShadowNotificationManager notifications = shadowOf((NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
      assertEquals(1, notifications.size());
      int id = notifications.getActiveNotifications()[0].getId();

      // Over 21 MB, 100 times the count passes an int's range.
      String song = new String(new char[22 << 20]);
      // The 22 << 20 = 23068672 NUL characters take one UTF-8 byte each, so the frame length
      // equals song.length(). Multiplied by 100 that gives 2306867200, above Integer.MAX_VALUE
      // (2147483647), yet the bar is still expected to end at 100.
      this.peer.getOutputStream().write(framed(song));
      awaitScript("onDownload(" + song.length() + ")");
      assertTrue(file.exists());
      Notification notification = notifications.getNotification(id);
      View view = notification.contentView.apply(this.activity, null);
      // The finished notification shows full progress and offers to play the file when selected.
      assertEquals(100, ((ProgressBar)view.findViewById(R.id.status_progress)).getProgress());
      assertEquals("Select to play file", ((TextView)view.findViewById(R.id.message_text)).getText().toString());

      // A Cancel broadcast carrying the notification id removes the notification.
      this.activity.sendBroadcast(new Intent("Cancel").putExtra("notification_id", id));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(0, notifications.size());
   }

   @Test
   public void bluetoothSendsAndReceivesThroughTheDevice() throws Exception {
      String address = "00:11:22:33:44:55";
      this.client = new NetClient(this.activity, this.activity, "BT");
      // BT connects by the device address; the port given is 0.
      assertTrue(this.client.connect(address, 0));
      assertTrue(this.client.isConnected());
      // The stand-in hands out one socket, which shows what the client sent and feeds what it reads.
      BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
      // The shadow exposes what the client wrote through its output sink, and feeds the input
      // stream the client reads.
      ShadowBluetoothSocket device = shadowOf(socket);

      this.client.sendData("ping", "");
      // Bluetooth sends are framed like TCP, so ping goes out as 8 bytes: the length 4, then the
      // text.
      assertArrayEquals(framed("ping"), read(device.getOutputStreamSink(), 8));
      device.getInputStreamFeeder().write(framed("pong"));
      assertEquals("pong", this.client.receiveText("UTF-8"));
   }
}

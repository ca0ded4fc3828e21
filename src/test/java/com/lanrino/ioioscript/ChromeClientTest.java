/*
 * Drives ChromeClient through full IOIOScript activities and a ScriptService built by Robolectric.
 * It checks how startup reads the device's product property and saved settings, how startup stops
 * on a foreign signature, how registered objects follow the activity's pause, resume and destroy,
 * and which broadcast action script messages carry. setUp fixes the Android ID and deletes the
 * property file named by GETPROP_FILE, so each test starts with no product set. tearDown resets
 * the static flags and registry that ChromeClient keeps between activities. Broadcasts are read
 * back from the application's shadow, newest last.
 */
package com.lanrino.ioioscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lanrino.droidscript.ScriptService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AssetUtils;
import unnamed.NetClient;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
   private final Application app = RuntimeEnvironment.getApplication();

   @Before
   public void setUp() throws Exception {
      // Broadcast actions begin with this ID, which is why later tests expect dev1_AppCmd,
      // dev1_DsCmd and dev1_SWA.
      Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
      // Deleting the file leaves no product property, so the product flags stay false unless a
      // test writes one.
      Files.deleteIfExists(Paths.get(System.getenv("GETPROP_FILE")));
   }

   @After
   public void tearDown() {
      // These flags are static and outlive the activity or service that set them, so they are
      // cleared before the next test.
      ChromeClient.isRemix = ChromeClient.isVim = ChromeClient.isBananaPi = false;
      ChromeClient.isPremium = ChromeClient.isService = false;
      ChromeClient.objects.clear();
   }

   /**
    * Checks only the newest broadcast, and throws if nothing was sent.
    */
   private Intent lastBroadcast() {
      List<Intent> intents = shadowOf(app).getBroadcastIntents();
      return intents.get(intents.size() - 1);
   }

   @Test
   public void startSetsUpClientAndFollowsProductAndSubscription() throws Exception {
      // With this product only isVim is expected; the asserts below show that the bpi part does
      // not set isBananaPi.
      Files.write(Paths.get(System.getenv("GETPROP_FILE")), "ro.build.product=vim-bpi-m2\n".getBytes());
      IOIOScript activity = Robolectric.buildActivity(IOIOScript.class).setup().get();
      System.out.println("Started " + AssetUtils.getAppName(activity) + " " + ChromeClient.version + ": web view client "
            + shadowOf(activity.webView).getWebChromeClient() + ", storage " + ChromeClient.instance.storage.folder);
      assertSame(ChromeClient.instance, shadowOf(activity.webView).getWebChromeClient());
      assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
      assertTrue(ChromeClient.instance.storage != null && CookieManager.getInstance().acceptCookie());
      assertTrue(ChromeClient.isVim);
      assertFalse(ChromeClient.isBananaPi || ChromeClient.isRemix || ChromeClient.isPremium);

      // A second activity is built after saving the subscription, and only that one is expected to
      // see isPremium turn true.
      AssetUtils.saveSetting(app, "_Subscriptions", "subs_premium", "spremote");
      Robolectric.buildActivity(IOIOScript.class).setup();
      assertTrue(ChromeClient.isPremium);
   }

   @Test
   public void foreignSignatureStopsAtTheWarning() throws Exception {
      PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      // A single made-up signature replaces the package's own, which makes startup show the
      // WARNING dialog instead of setting up the web view and storage.
      info.signatures = new Signature[]{new Signature("0102")};
      shadowOf(app.getPackageManager()).installPackage(info);
      IOIOScript activity = Robolectric.buildActivity(IOIOScript.class).setup().get();

      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("WARNING", shadowOf(dialog).getTitle());
      assertNull(shadowOf(activity.webView).getWebChromeClient());
      assertNull(ChromeClient.instance.storage);
      // Pressing the positive button and running the main looper finishes the activity.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void serviceModeTakesCurAppAndEndsOnScriptError() {
      // In service mode the client takes its current app from the saved _CurApp setting.
      AssetUtils.saveSetting(app, "_CurApp", "Hello", "spremote");
      ScriptService service = Robolectric.buildService(ScriptService.class).create().get();
      assertTrue(ChromeClient.isService);
      assertEquals("Hello", ChromeClient.instance.curApp);

      // A script error in service mode goes out as a ShowError broadcast on the DsCmd action with
      // the svc tag, and the service then stops itself.
      ChromeClient.instance.reportError("Uncaught Error: boom", 3, "Hello.js");
      assertEquals("dev1_DsCmd", lastBroadcast().getAction());
      assertEquals("ShowError", lastBroadcast().getStringExtra("Type"));
      assertEquals("svc: ", lastBroadcast().getStringExtra("Tag"));
      assertTrue(shadowOf(service).isStoppedBySelf());
   }

   @Test
   public void pauseAndDestroyReachRegisteredObjects() throws Exception {
      ActivityController<IOIOScript> controller = Robolectric.buildActivity(IOIOScript.class).setup();
      IOIOScript activity = controller.get();
      WebView extra = new WebView(activity);
      // Objects put in the static registry receive the activity's lifecycle calls; this extra web
      // view shows pause and resume reaching them.
      ChromeClient.objects.put("#1", new RegisteredObject(new WebViewIF(extra), null, extra));
      AssetUtils.saveSetting(app, "_SharedFiles", "a.txt", "spremote");
      AssetUtils.saveSetting(app, "_SharedText", "hi", "spremote");
      // The loopback server with a backlog of one lets the test see the client's connection closed
      // when the activity is destroyed.
      try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         NetClient net = new NetClient(activity, activity, "TCP");
         net.connectAsync("127.0.0.1", server.getLocalPort());
         server.setSoTimeout(5000);
         Socket peer = server.accept();
         // Polls for up to about five seconds, 500 tries of 10 ms, because connectAsync connects
         // on another thread.
         for(int wait = 0; wait < 500 && !net.isConnected(); wait++) {
            Thread.sleep(10);
         }
         ChromeClient.objects.put("#0", new RegisteredObject(net, null, null));

         controller.pause();
         assertTrue(shadowOf(extra).wasOnPauseCalled());
         controller.resume();
         assertTrue(shadowOf(extra).wasOnResumeCalled());

         // Destroy is expected to pause and destroy the main web view, clear both shared settings,
         // close the registered connection, which the peer reads as end of stream (-1), and empty
         // the registry.
         controller.pause().stop().destroy();
         assertTrue(shadowOf(activity.webView).wasOnPauseCalled() && shadowOf(activity.webView).wasDestroyCalled());
         assertEquals("", AssetUtils.loadSetting(app, "_SharedFiles", "", "spremote") + AssetUtils.loadSetting(app, "_SharedText", "", "spremote"));
         peer.setSoTimeout(5000);
         assertEquals(-1, peer.getInputStream().read());
         assertTrue(ChromeClient.objects.isEmpty());
      }
   }

   @Test
   public void broadcastActionFollowsModeAndDeviceId() {
      IOIOScript activity = Robolectric.buildActivity(IOIOScript.class).setup().get();
      ChromeClient client = ChromeClient.instance;
      // A plain Msg uses AppCmd, dsMode switches it to DsCmd, and a SmartWatch type uses SWA in
      // either mode.
      client.broadcast("Msg", "hi");
      assertEquals("dev1_AppCmd", lastBroadcast().getAction());
      activity.dsMode = true;
      client.broadcast("Msg", "hi");
      assertEquals("dev1_DsCmd", lastBroadcast().getAction());
      client.broadcast("SmartWatch", "hi");
      assertEquals("dev1_SWA", lastBroadcast().getAction());
   }
}

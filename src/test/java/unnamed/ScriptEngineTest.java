/*
 * Runs scripts in the engine that ChromeClient.init creates when it is given no web view. The
 * tests cover loading the library and an app script, timers, alert and console calls, and scripts
 * posted to the main looper. Console output is echoed as broadcasts, so the tests read Debug and
 * ScriptError messages back in the order they were sent. The main looper is idled, or its clock
 * advanced, to run timers and posted scripts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Scripts without a web view: the engine, its callbacks and the script library.
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   private ChromeClient client;

   @Before
   public void setUp() {
      IOIOScript activity = Robolectric.buildActivity(IOIOScript.class).setup().get();
      this.client = new ChromeClient();
      // No web view and no owner: init makes the engine.
      this.client.init(activity, activity, null, null);
      // Turned on so console.log lines become Debug broadcasts the tests can read; tearDown turns
      // it off again.
      DebugFlags.echoConsole = true;
   }

   @After
   public void tearDown() {
      DebugFlags.echoConsole = false;
   }

   // The messages of the broadcasts of one type, in the order sent.
   private static List<String> broadcasts(String type) {
      List<String> messages = new ArrayList<>();
      for(Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
         if(type.equals(intent.getStringExtra("Type"))) {
            messages.add(intent.getStringExtra("Msg"));
         }
      }
      return messages;
   }

   @Test
   public void loadScriptsRunsTheLibraryThenTheAppScriptAndItsOnCreate() throws Exception {
      File dir = this.folder.getRoot();
      Files.writeString(new File(dir, "My.js").toPath(), "function OnCreate(first, second) { console.log('OnCreate ' + first + ' ' + second); }");
      // After the first load the library's _Run is defined, OnCreate is not, and nothing is
      // logged.
      this.client.loadScripts(dir + "/", "My.js", true, true, false);
      assertEquals("function undefined", this.client.v8.executeScript("typeof _Run + ' ' + typeof OnCreate", "t.js", 0));
      // The second load runs OnCreate, which logs true and false; since this is the only Debug
      // line, the first load never called it.
      this.client.loadScripts(dir + "/", "My.js", true, false, false);
      assertEquals(Arrays.asList("OnCreate true false\n"), broadcasts("Debug"));
   }

   @Test
   public void timersRunOnceOrRepeatUntilCleared() {
      this.client.v8.executeScript("clearTimeout(setTimeout(function() { console.log('cleared'); }, 100));"
            + "setTimeout(function() { console.log('once'); }, 100);"
            + "var ticks = 0; var tick = setInterval(function() { if(++ticks == 3) clearInterval(tick); }, 50);", "t.js", 0);
      // At 99 ms neither timeout has fired.
      shadowOf(Looper.getMainLooper()).idleFor(99, TimeUnit.MILLISECONDS);
      assertEquals(Arrays.asList(), broadcasts("Debug"));
      shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
      // Only the uncleared timeout logs. The interval runs until its third tick clears it, so
      // ticks stays at 3.
      assertEquals(Arrays.asList("once\n"), broadcasts("Debug"));
      assertEquals(3, this.client.v8.executeScript("ticks", "t.js", 0));
   }

   @Test
   public void alertShowsTheDialogAndConsoleLinesTakeTheConsolePaths() {
      this.client.v8.executeScript("alert('Hello')", "t.js", 0);
      assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
      this.client.v8.executeScript("console.log('note'); console.error('bad')", "t.js", 0);
      assertEquals(Arrays.asList("note\n"), broadcasts("Debug"));
      // console.error goes out as a ScriptError with line -1 and an empty source.
      assertEquals(Arrays.asList("Script Error: bad|-1|"), broadcasts("ScriptError"));
   }

   @Test
   public void postScriptRunsTheScriptInTheEngine() {
      this.client.postScript("var posted = 1", 0);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, this.client.v8.executeScript("posted", "t.js", 0));

      this.client.postScript("var later = 1", 1000);
      // A delayed script does not run on a plain idle, only once the clock has passed its delay.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("undefined", this.client.v8.executeScript("typeof later", "t.js", 0));
      shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
      assertEquals(1, this.client.v8.executeScript("later", "t.js", 0));
   }
}

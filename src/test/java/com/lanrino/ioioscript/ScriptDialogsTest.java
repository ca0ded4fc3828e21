/*
 * Checks the dialogs and messages that ChromeClient produces for page JavaScript: alert, confirm
 * and prompt dialogs with their themed colours and results, script errors and console lines sent
 * as broadcasts, geolocation answers, and the client's own alerts and warnings. Each test builds
 * an activity and takes the chrome client set on its web view. tearDown resets the static dialog
 * theme and the debug flags that tests change. The helpers read the newest AlertDialog, click its
 * buttons and run the main looper so the click's handlers finish, and find the dialog's built-in
 * views by their Android resource names.
 */
package com.lanrino.ioioscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrino.androidscriptfree.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.DebugFlags;
import unnamed.ScriptText;
import unnamed.TitleStyle;

@RunWith(RobolectricTestRunner.class)
public class ScriptDialogsTest {
   private IOIOScript activity;
   private ChromeClient client;
   private final JsResult.ResultReceiver receiver = result -> { };

   @Before
   public void setUp() {
      this.activity = Robolectric.buildActivity(IOIOScript.class).setup().get();
      this.client = (ChromeClient)shadowOf(this.activity.webView).getWebChromeClient();
   }

   @After
   public void tearDown() {
      // The theme is static and shared across tests, so a fresh ScriptText undoes the colours a
      // test set.
      ChromeClient.dialogTheme = new ScriptText("");
      DebugFlags.echoConsole = DebugFlags.warnings = false;
   }

   private static AlertDialog dialog() {
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   private static void click(int which) {
      dialog().getButton(which).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   private View find(String name) {
      // Finds framework views such as contentPanel and alertTitle by name through the android
      // package, since the app's R class has no ids for them.
      return dialog().findViewById(this.activity.getResources().getIdentifier(name, "id", "android"));
   }

   private static Intent lastBroadcast() {
      List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
      // Returns null when nothing has been broadcast, which the warning test relies on to show
      // that no broadcast was sent.
      return intents.isEmpty() ? null : intents.get(intents.size() - 1);
   }

   @Test
   public void alertTakesTheThemeAndOkConfirms() {
      ScriptText theme = ChromeClient.dialogTheme;
      // Colours are stored as longs with alpha; the views show the same 32 bits as an int, so
      // 0xff102030L appears as the int 0xff102030, a negative number.
      theme.backColor = 0xff102030L;
      theme.textColor = 0xffe0e0e0L;
      theme.buttonColor = 0xff304050L;
      theme.buttonTextColor = 0xffffff00L;
      theme.titleStyle = new TitleStyle();
      theme.titleStyle.text = "Note";
      theme.titleStyle.textColor = 0xff00ff00L;
      JsResult result = new JsResult(this.receiver);
      // Returning true means the client handles the alert with its own dialog.
      assertTrue(this.client.onJsAlert(this.activity.webView, "file:///", "hello", result));

      // The back colour fills both the content panel and the button panel.
      assertEquals(0xff102030, ((ColorDrawable)find("contentPanel").getBackground()).getColor());
      assertEquals(0xff102030, ((ColorDrawable)find("buttonPanel").getBackground()).getColor());
      TextView message = (TextView)find("message");
      assertEquals("hello", message.getText().toString());
      assertEquals(0xffe0e0e0, message.getCurrentTextColor());
      TextView ok = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
      assertEquals(0xffffff00, ok.getCurrentTextColor());
      assertEquals(0xff304050, ((ColorDrawable)ok.getBackground()).getColor());
      TextView title = (TextView)find("alertTitle");
      assertEquals("Note", title.getText().toString());
      assertEquals(0xff00ff00, title.getCurrentTextColor());
      // A title style with text makes the title view visible with that text and colour.
      assertTrue(title.isShown());

      // OK confirms the JsResult, which getResult then reports as true.
      click(AlertDialog.BUTTON_POSITIVE);
      assertTrue(result.getResult());
   }

   @Test
   public void confirmOkConfirmsAndCancelCancels() {
      JsResult yes = new JsResult(this.receiver);
      this.client.onJsConfirm(this.activity.webView, "", "sure?", yes);
      click(AlertDialog.BUTTON_POSITIVE);
      assertTrue(yes.getResult());

      JsResult no = new JsResult(this.receiver);
      this.client.onJsConfirm(this.activity.webView, "", "sure?", no);
      click(AlertDialog.BUTTON_NEGATIVE);
      // The negative button cancels rather than confirms, so the result is marked cancelled.
      assertTrue(shadowOf(no).wasCancelled());
   }

   @Test
   public void promptShowsDefaultAndAnswersWithTypedText() {
      JsPromptResult typed = new JsPromptResult(this.receiver);
      assertTrue(this.client.onJsPrompt(this.activity.webView, "", "Name?", "Bob", typed));
      assertEquals("Name?", ((TextView)dialog().findViewById(R.id.prompt_message_text)).getText().toString());
      EditText input = (EditText)dialog().findViewById(R.id.prompt_input_field);
      // The prompt's default value fills the input field, and whatever the field holds when OK is
      // pressed becomes the answer.
      assertEquals("Bob", input.getText().toString());
      input.setText("Ann");
      click(AlertDialog.BUTTON_POSITIVE);
      assertTrue(typed.getResult());
      assertEquals("Ann", typed.getStringResult());

      JsPromptResult cancelled = new JsPromptResult(this.receiver);
      this.client.onJsPrompt(this.activity.webView, "", "Name?", "", cancelled);
      click(AlertDialog.BUTTON_NEGATIVE);
      assertTrue(shadowOf(cancelled).wasCancelled());

      JsPromptResult backed = new JsPromptResult(this.receiver);
      this.client.onJsPrompt(this.activity.webView, "", "Name?", "", backed);
      // Backing out of the prompt cancels it, just as the negative button does.
      dialog().onBackPressed();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(shadowOf(backed).wasCancelled());
   }

   @Test
   public void scriptErrorsAreBroadcastAndShown() {
      this.client.reportError("Uncaught ReferenceError: x is not defined", 7, "My.js");
      Intent error = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
      assertEquals("ScriptError", error.getStringExtra("Type"));
      // The Uncaught ReferenceError prefix is replaced by Script Error, which leaves two spaces
      // before the rest of the message. The broadcast joins message, line and source with bars,
      // while the dialog puts line and source on lines of their own.
      assertEquals("Script Error:  x is not defined|7|My.js", error.getStringExtra("Msg"));
      assertEquals("Script Error", shadowOf(dialog()).getTitle());
      assertEquals("Script Error:  x is not defined\n\nLine: 7\nSource: My.js", shadowOf(dialog()).getMessage());

      ShadowAlertDialog.reset();
      // With line -2 no dialog appears and the error goes out as a ShowError broadcast instead.
      this.client.reportError("Error: y", -2, "My.js");
      assertNull(dialog());
      assertEquals("ShowError", lastBroadcast().getStringExtra("Type"));

      ConsoleMessage line = new ConsoleMessage("note", "My.js", 1, ConsoleMessage.MessageLevel.LOG);
      this.client.onConsoleMessage(line);
      // Without echoConsole a console line sends nothing, so the newest broadcast is still the
      // ShowError one.
      assertEquals("ShowError", lastBroadcast().getStringExtra("Type"));
      DebugFlags.echoConsole = true;
      this.client.onConsoleMessage(line);
      // With echoConsole on, the console line is broadcast with a trailing newline.
      assertEquals("note\n", lastBroadcast().getStringExtra("Msg"));
   }

   @Test
   public void geolocationFollowsTheActivityAndIsNotRemembered() {
      final Object[] answer = new Object[3];
      this.activity.allowGeolocation = true;
      // The callback receives the origin, the activity's allowGeolocation as the answer, and false
      // so the choice is not retained.
      this.client.onGeolocationPermissionsShowPrompt("https://a.test", (origin, allow, retain) -> {
         answer[0] = origin;
         answer[1] = allow;
         answer[2] = retain;
      });
      assertEquals("https://a.test", answer[0]);
      assertEquals(true, answer[1]);
      assertEquals(false, answer[2]);
   }

   @Test
   public void showAlertUsesTheThemeAndWarningsGoToDebugOutput() {
      // showAlert also uses the shared theme, here its button text colour.
      ChromeClient.dialogTheme.buttonTextColor = 0xff0000ffL;
      this.client.showAlert("saved");
      assertEquals("saved", shadowOf(dialog()).getMessage());
      assertEquals(0xff0000ff, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());

      this.client.showWarning("low memory");
      // Warnings send nothing while DebugFlags.warnings is off; once it is on, they go out as
      // Debug broadcasts prefixed with WARNING and ending in a newline.
      assertNull(lastBroadcast());
      DebugFlags.warnings = true;
      this.client.showWarning("low memory");
      assertEquals("Debug", lastBroadcast().getStringExtra("Type"));
      assertEquals("WARNING: low memory\n", lastBroadcast().getStringExtra("Msg"));
   }
}

package com.lanrino.ioioscript;

import android.webkit.ConsoleMessage;

// The engine's console: its lines go where the web view's console lines go.
public final class Console {
   public final void log(Object message) {
      // String.valueOf turns a null message into the text "null".
      send(String.valueOf(message), ConsoleMessage.MessageLevel.LOG);
   }

   public final void error(String message) {
      send(message, ConsoleMessage.MessageLevel.ERROR);
   }

   public final void err(String message) {
      this.error(message);
   }

   // The line and source of a console line are not known: line -1, source "".
   private static void send(String text, ConsoleMessage.MessageLevel level) {
      // Every line goes through the static ChromeClient.instance, so a line sent before it is set
      // cannot be delivered.
      ChromeClient.instance.onConsoleMessage(new ConsoleMessage(text, "", -1, level));
   }
}

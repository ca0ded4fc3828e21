// Stand-in for J2V8, running scripts on Rhino: J2V8's Android native library cannot be had on the JVM here.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

public class V8 extends V8Object {
   protected V8() {
      try(Context cx = enter()) {
         this.v8 = this;
         this.object = cx.initStandardObjects();
      }
   }

   // Rhino keeps a context per thread, so each call into the engine enters one.
   static Context enter() {
      Context cx = Context.enter();
      cx.setLanguageVersion(Context.VERSION_ES6);
      return cx;
   }

   public Object executeScript(String script, String scriptName, int lineNumber) {
      try(Context cx = enter()) {
         // J2V8 takes a line offset, Rhino the number of the first line.
         return toJava(this, cx.evaluateString(this.object, script, scriptName, lineNumber + 1, null));
      } catch(RhinoException e) {
         // Errors throw RuntimeException, not J2V8's V8ScriptException.
         throw new RuntimeException(e.getMessage(), e);
      }
   }
}

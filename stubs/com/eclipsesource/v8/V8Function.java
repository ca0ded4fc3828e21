// Stand-in for J2V8, running scripts on Rhino: J2V8's Android native library cannot be had on the JVM here.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;

public class V8Function extends V8Object {
   V8Function(V8 v8, Function function) {
      super(v8, function);
   }

   // As in J2V8, a null receiver calls on the global object and null parameters pass none.
   public Object call(V8Object receiver, V8Array parameters) {
      try(Context cx = V8.enter()) {
         Object[] args = parameters == null ? new Object[0] : parameters.items;
         return toJava(this.v8, ((Function)this.object).call(cx, this.v8.object, receiver == null ? this.v8.object : receiver.object, args));
      }
   }
}

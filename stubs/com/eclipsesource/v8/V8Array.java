// Stand-in for J2V8, running scripts on Rhino: J2V8's Android native library cannot be had on the JVM here.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

public class V8Array extends V8Object {
   final Object[] items;

   V8Array(V8 v8, Object[] items) {
      super(v8, null);
      this.items = items;
   }

   // As in J2V8, an index past the end reads undefined.
   private Object item(int index) {
      return index < this.items.length ? this.items[index] : Undefined.instance;
   }

   public int length() {
      return this.items.length;
   }

   public Object get(int index) {
      return toJava(this.v8, this.item(index));
   }

   public String getString(int index) {
      return Context.toString(this.item(index));
   }

   public int getInteger(int index) {
      // Converts any value, where J2V8 throws V8ResultUndefined.
      return (int)Context.toNumber(this.item(index));
   }
}

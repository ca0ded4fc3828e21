// Stand-in for J2V8, running scripts on Rhino: J2V8's Android native library cannot be had on the JVM here.
package com.eclipsesource.v8;

public interface JavaVoidCallback {
   void invoke(V8Object receiver, V8Array parameters);
}

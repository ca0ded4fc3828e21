// Stand-in for J2V8, running scripts on Rhino: J2V8's Android native library cannot be had on the JVM here.
package com.eclipsesource.v8;

import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Imitates J2V8's V8Object by holding a Rhino Scriptable and its owning V8; toJava converts Rhino
 * results, and the void-callback and reflective registerJavaMethod forms both route through the
 * JavaCallback form.
 */
public class V8Object {
   V8 v8;
   Scriptable object;

   protected V8Object() {
   }

   public V8Object(V8 v8) {
      this.v8 = v8;
      try(Context cx = V8.enter()) {
         this.object = cx.newObject(v8.object);
      }
   }

   V8Object(V8 v8, Scriptable object) {
      this.v8 = v8;
      this.object = object;
   }

   // Values reach Java as J2V8 hands them: strings as String, whole numbers as Integer, functions as V8Function.
   static Object toJava(V8 v8, Object value) {
      if(value instanceof Function) {
         return new V8Function(v8, (Function)value);
      }
      if(value instanceof CharSequence) {
         return value.toString();
      }
      if(value instanceof Number && ((Number)value).doubleValue() == ((Number)value).intValue()) {
         return ((Number)value).intValue();
      }
      return value;
   }

   public V8Object add(String key, V8Object value) {
      ScriptableObject.putProperty(this.object, key, value.object);
      return this;
   }

   public V8Object registerJavaMethod(final JavaCallback callback, String jsName) {
      ScriptableObject.putProperty(this.object, jsName, new BaseFunction() {
         @Override
         public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object result = callback.invoke(new V8Object(v8, thisObj), new V8Array(v8, args));
            return result == null ? Undefined.instance : result;
         }
      });
      return this;
   }

   public V8Object registerJavaMethod(final JavaVoidCallback callback, String jsName) {
      return this.registerJavaMethod(new JavaCallback() {
         @Override
         public Object invoke(V8Object receiver, V8Array parameters) {
            callback.invoke(receiver, parameters);
            return null;
         }
      }, jsName);
   }

   public V8Object registerJavaMethod(final Object object, String methodName, String jsName, final Class<?>[] parameterTypes) {
      final Method method;
      try {
         method = object.getClass().getMethod(methodName, parameterTypes);
      } catch(NoSuchMethodException e) {
         throw new IllegalStateException(e);
      }
      return this.registerJavaMethod(new JavaCallback() {
         @Override
         public Object invoke(V8Object receiver, V8Array parameters) {
            Object[] args = new Object[parameterTypes.length];
            for(int i = 0; i < args.length; i++) {
               args[i] = parameterTypes[i] == String.class ? parameters.getString(i) : parameters.get(i);
            }
            try {
               return method.invoke(object, args);
            } catch(ReflectiveOperationException e) {
               throw new RuntimeException(e);
            }
         }
      }, jsName);
   }

   /**
    * Does nothing in this stub, unlike J2V8, where release frees the object's native handle.
    */
   public void release() {
   }
}

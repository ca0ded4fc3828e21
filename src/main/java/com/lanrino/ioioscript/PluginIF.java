package com.lanrino.ioioscript;

// A loaded plug-in as the script registry holds it; releaseAll tells it to let go of what it holds.
public class PluginIF {
   /**
    * Empty: releasing a plain PluginIF lets go of nothing.
    */
   public void Release() {
   }
}

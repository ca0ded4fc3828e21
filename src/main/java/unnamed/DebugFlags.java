package unnamed;

// Switches for the app's debug output.
public final class DebugFlags {
   /**
    * Static: one setting for the whole process, shared by every client.
    */
   public static boolean verbose = false;
   public static boolean logging = false;
   public static boolean enabled = false;
   public static boolean echoConsole = false;
   public static boolean warnings = false;
}

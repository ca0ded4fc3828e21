package unnamed;

import android.content.Context;

import java.io.File;

// The scripts' storage folder in the app's private files.
public final class ScriptStorage {
   public File folder;

   public ScriptStorage(Context context, ConsoleService console) {
      // getDir creates "app_storage" in the app's data folder when it is missing.
      this.folder = context.getDir("storage", Context.MODE_PRIVATE);
   }

   public final void release() {
      this.folder = null;
   }
}

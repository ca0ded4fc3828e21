package unnamed;

import android.media.MediaPlayer;

// A script's media player, as the script registry holds it.
public final class MediaPlayerObject {
   private final MediaPlayer player;

   public MediaPlayerObject(MediaPlayer player) {
      this.player = player;
   }

   public final void release() {
      // Frees the native player; it cannot be prepared or played again.
      this.player.release();
   }
}

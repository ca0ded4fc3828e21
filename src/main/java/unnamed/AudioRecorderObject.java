package unnamed;

import android.media.MediaRecorder;

// A script's audio recorder, as the script registry holds it.
public final class AudioRecorderObject {
   private final MediaRecorder recorder;

   public AudioRecorderObject(MediaRecorder recorder) {
      this.recorder = recorder;
   }

   /**
    * After this the recorder cannot be used again.
    */
   public final void release() {
      this.recorder.release();
   }
}

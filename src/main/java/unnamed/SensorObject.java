package unnamed;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// A script's sensor listener, as the script registry holds it.
public final class SensorObject {
   private final SensorManager manager;
   private final SensorEventListener listener;

   public SensorObject(SensorManager manager, SensorEventListener listener) {
      this.manager = manager;
      this.listener = listener;
   }

   public final void stop() {
      // Takes this listener off every sensor it was on; other listeners keep running.
      this.manager.unregisterListener(this.listener);
   }
}

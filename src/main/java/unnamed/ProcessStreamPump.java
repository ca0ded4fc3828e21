/*
 * Reads the process's standard output line by line and broadcasts each line as "Debug", stopping
 * at maxLines, at the end of the output or at the first error, which is dropped.
 */
package unnamed;

import com.lanrino.ioioscript.ChromeClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// Forwards up to maxLines lines of a command's output to the debug output.
public final class ProcessStreamPump implements Runnable {
   private final ChromeClient client;
   private final int maxLines;
   private final Process process;

   public ProcessStreamPump(ChromeClient client, int maxLines, Process process) {
      this.client = client;
      this.maxLines = maxLines;
      this.process = process;
   }

   @Override
   public final void run() {
      try(BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()))) {
         String line;
         // The count is tested before readLine, so with maxLines 3 a fourth line is never read,
         // and maxLines of 0 or less reads nothing.
         for(int count = 0; count < this.maxLines && (line = reader.readLine()) != null; count++) {
            this.client.broadcastMessage("Debug", line + "\n", false);
         }
      } catch (Exception e) {
      }
   }
}

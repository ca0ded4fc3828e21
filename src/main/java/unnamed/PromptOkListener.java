/*
 * Answers a page prompt's OK press by confirming its JsPromptResult with the text of
 * prompt_input_field inside the given dialog view; an empty field confirms an empty string.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.lanrino.androidscriptfree.R;
import com.lanrino.ioioscript.ChromeClient;

// The OK button of the prompt: confirms with the text typed in.
public final class PromptOkListener implements DialogInterface.OnClickListener {
   /**
    * The prompt dialog's custom view; it must hold that field, or the click throws.
    */
   private final View view;
   private final JsPromptResult result;

   public PromptOkListener(ChromeClient client, View view, JsPromptResult result) {
      this.view = view;
      this.result = result;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.result.confirm(((EditText)this.view.findViewById(R.id.prompt_input_field)).getText().toString());
   }
}

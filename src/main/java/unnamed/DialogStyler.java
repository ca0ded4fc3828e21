/*
 * Works on an AlertDialog after show, when its button and title views exist: it sets a panel
 * background from an image file, colours the buttons and styles the title.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// Puts the dialog theme on a shown dialog; unset (-1) colours leave the dialog as it is.
public final class DialogStyler {
   public static void setPanelBackground(Context context, LinearLayout panel, String backImage, String backImageOptions) {
      // BitmapDrawable decodes backImage as an image file path.
      panel.setBackground(new BitmapDrawable(context.getResources(), backImage));
   }

   public static void styleButtons(AlertDialog dialog, long buttonColor, long buttonTextColor) {
      for(int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
         Button button = dialog.getButton(which);
         // Colours are longs so that opaque white, 0xFFFFFFFF or 4294967295, passes the check and
         // casts to int -1; only the unset value -1L is skipped.
         if(buttonColor > -1L) {
            button.setBackgroundColor((int)buttonColor);
         }
         if(buttonTextColor > -1L) {
            button.setTextColor((int)buttonTextColor);
         }
      }
   }

   // A dialog shown without a title hides its title panel: the styled title shows it again.
   public static void styleTitle(AlertDialog dialog, Context context, String fontFile, float textSize, String text, long textColor) {
      Resources resources = context.getResources();
      // The title and its panels are framework views found by resource name in the "android"
      // package at run time.
      TextView title = (TextView)dialog.findViewById(resources.getIdentifier("alertTitle", "id", "android"));
      title.setText(text);
      // A size of 0 or less keeps the dialog's own size, and a null fontFile keeps its typeface.
      if(textSize > 0) {
         title.setTextSize(textSize);
      }
      if(textColor > -1L) {
         title.setTextColor((int)textColor);
      }
      if(fontFile != null) {
         title.setTypeface(Typeface.createFromFile(fontFile));
      }
      dialog.findViewById(resources.getIdentifier("title_template", "id", "android")).setVisibility(View.VISIBLE);
      dialog.findViewById(resources.getIdentifier("topPanel", "id", "android")).setVisibility(View.VISIBLE);
   }
}

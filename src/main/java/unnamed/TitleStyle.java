package unnamed;

// The look of a dialog's title; an unset colour is -1.
public final class TitleStyle {
   public String fontFile = null;
   public float textSize = 0;
   public String text = null;
   /**
    * A long, so the unset -1 differs from 0xffffffff, which is opaque white.
    */
   public long textColor = -1L;
}

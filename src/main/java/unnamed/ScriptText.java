/*
 * Holds one named dialog theme; colours are longs so that any 32-bit ARGB value, opaque white
 * included, stays apart from the unset -1.
 */
package unnamed;

// The scripts' dialog theme; unset colours are -1.
public final class ScriptText {
   public String name;
   public String backImage = null;
   public String backImageOptions = null;
   public long backColor = -1L;
   public long textColor = -1L;
   public long buttonColor = -1L;
   public long buttonTextColor = -1L;
   public TitleStyle titleStyle = null;

   public ScriptText(String name) {
      this.name = name;
   }
}

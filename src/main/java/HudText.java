/*
 * Draws HUD strings in the small plain system font, white or yellow when highlighted, and reports
 * that font's line height and string widths for layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HudText 
{
  private Font font = null;
  
  public HudText() 
  {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }
  
  public final void drawText(Graphics graphics, String text, int x, int y, boolean highlight) 
  {
      graphics.setFont(font);
      graphics.setColor(highlight ? 0xffff00 : 0xffffff);
      // Top-left anchor means x and y mark the text's upper-left corner.
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  public final int lineHeight() 
  {
      return font.getHeight();
  }
  
  public final int textWidth(String text) 
  {
      return font.stringWidth(text);
  }
}

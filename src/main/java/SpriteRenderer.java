/*
 * Loads frame tables from resources and draws batches of sprites from one image with them. attach
 * must be called before loadSpriteData, which finds the resource through the attached canvas's
 * class; drawSprites then looks up each sprite's frame in a table loadSpriteData returned.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer 
{
  private static TrueGritCanvas canvas = null;
  
  public static void attach(TrueGritCanvas game) 
  {
      canvas = game;
  }
  
  // Six ints a frame: source x, source y, width, height, draw offset x, draw offset y
  public static int[] loadSpriteData(String name) 
  {
      try 
      {
          DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
          // The int count is a little-endian 16-bit value, low byte first; for example bytes 0x0C,
          // 0x00 give 12 ints, which is two frames.
          int[] data = new int[stream.read() | stream.read() << 8];
          
          for(int i = 0; i < data.length; i++) 
          {
              // Each int is four bytes, least significant first.
              data[i] = stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24;
          }
          
          stream.close();
          return data;
      } 
      catch (Exception ex) 
      {
          throw new RuntimeException(ex.toString());
      }
  }
  
  // Seven ints a sprite: frame, x, y, flags, three unused
  public static void drawSprites(Graphics graphics, Image image, int[] data, int[] sprites, int count) 
  {
      for(int i = 0; i < count; i++) 
      {
          int offset = i * 7;
          int frame = sprites[offset] * 6;
          
          // A negative frame index makes frame negative, so that sprite is skipped.
          if(frame >= 0) 
          {
              graphics.drawRegion(image, data[frame], data[frame + 1], data[frame + 2], data[frame + 3], Sprite.TRANS_NONE, sprites[offset + 1] + data[frame + 4], sprites[offset + 2] + data[frame + 5], Graphics.TOP | Graphics.LEFT);
          }
      }
  }
}

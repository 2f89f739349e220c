/*
 * Fills the shared KEY_CODES table with twenty codes by slot: the ten digit keys, star, pound,
 * then eight negative codes stored as absolute values, so slot 14 holds 1 and slot 15 holds 2.
 */
import javax.microedition.lcdui.Canvas;

public final class InputMapper 
{
  public InputMapper() 
  {
      int[] codes = new int[] {
        Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
        Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
        Canvas.KEY_STAR, Canvas.KEY_POUND, -6, -7, -1, -2, -3, -4, -5, -8
      };
      
      TrueGritCanvas.KEY_CODES = new int[20];
      for(int i = 0; i < 20; i++) 
      {
          TrueGritCanvas.KEY_CODES[i] = Math.abs(codes[i]);
      }
  }
  
  public static int downKey() 
  {
      return TrueGritCanvas.KEY_CODES[15];
  }
  
  public static int upKey() 
  {
      return TrueGritCanvas.KEY_CODES[14];
  }
}

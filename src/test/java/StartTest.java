/*
 * JUnit tests boot the game once on a French locale and then run in name order, so each step
 * starts from the screen the previous one left. The steps go from the title to the main menu,
 * check the French strings, enter the cheat codes and exit through the menu, all on the one static
 * canvas.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start on a French phone, the cheat overlays and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest 
{
  private static TrueGritCanvas canvas;
  
  @BeforeClass
  public static void boot() throws Exception 
  {
      // The locale is set before booting, since step2 expects the game to use the "fr" resource
      // folder.
      System.setProperty("microedition.locale", "fr-FR");
      canvas = Phone.boot();
  }
  
  /** Bright pixels in the top-left corner, where the overlays draw. */
  private static int overlayPixels() 
  {
      Image image = Image.createImage(128, 160);
      canvas.paint(image.getGraphics());
      // Only the top-left 30 by 80 block is read back, one int per pixel, row by row.
      int[] rgb = new int[30 * 80];
      image.getRGB(rgb, 0, 30, 0, 0, 30, 80);
      int bright = 0;
      for(int i = 0; i < rgb.length; i++) 
      {
          // Only the low byte of each pixel, the blue channel, counts, and only above 0x80.
          bright += (rgb[i] & 0xff) > 0x80 ? 1 : 0;
      }
      return bright;
  }
  
  @Test
  public void step1StartShowsTheTitleWithTheMainTuneThenTheMainMenu() throws Exception 
  {
      assertEquals(5, Phone.screen());
      assertEquals(0, MenuScreen.musicIndex);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(7, Phone.screen());
      assertEquals("no saved game: Continue is hidden, New game selected", 1, Phone.selected());
      // With Continue hidden, pressing UP keeps the selection at index 1.
      Phone.press(Phone.UP);
      assertEquals(1, Phone.selected());
  }
  
  @Test
  public void step2LanguageFollowsThePhoneLocale() throws Exception 
  {
      assertEquals("fr", TrueGritCanvas.getResourceFolder());
      assertEquals("Dégainez !", canvas.strings[89]);
      assertTrue(Phone.shownText().startsWith("[TRUE GRIT"));
      assertEquals(187, canvas.strings.length);
  }
  
  @Test
  public void step3CheatCodesDrawTheirOverlays() throws Exception 
  {
      int plain = overlayPixels();
      for(int cheat = 1; cheat <= 4; cheat++) 
      {
          // Each cheat is typed as pound, 2, 0, 0 and then its digit, from 1 to 4.
          int[] keys = {Phone.POUND, 2, 0, 0, cheat};
          for(int i = 0; i < keys.length; i++) 
          {
              Phone.press(keys[i]);
          }
      }
      assertEquals(Boolean.TRUE, Phone.read(canvas, "showFps"));
      assertEquals(Boolean.TRUE, Phone.read(canvas, "showMemory"));
      // The fourth code ends on key 4, so lastKeyDown holds KEY_CODES[4] as a string.
      assertEquals(Integer.toString(TrueGritCanvas.KEY_CODES[4]), Phone.read(canvas, "lastKeyDown"));
      assertEquals(Boolean.TRUE, Phone.read(canvas, "showSize"));
      assertTrue(overlayPixels() > plain + 100);
  }
  
  @Test
  public void step4ExitEndsTheGame() throws Exception 
  {
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      // The game has ended once the bridge's current MIDlet is no longer the game's.
      Phone.waitFor("the game's end", () -> MIDletBridge.getCurrentMIDlet() != TrueGritCanvas.midlet);
      assertEquals(Boolean.FALSE, Phone.read(canvas, "loopRunning"));
  }
}

/*
 * Starts the game. On the first start it builds the canvas and key table, picks the language
 * folder from the device locale, loads the strings, font and saved record, shows the canvas,
 * starts its loop and opens screen 5. Any later start only passes event 16 to the existing canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class TagMIDlet extends MIDlet 
{
  public TrueGritCanvas canvas = null;
  
  protected final void startApp() 
  {
      if(canvas != null) 
      {
          canvas.onEvent(16);
          return;
      }
      
      canvas = new TrueGritCanvas(this);
      TrueGritCanvas.loader = new InputMapper();
      
      String locale = System.getProperty("microedition.locale");
      TrueGritCanvas.resourceFolder = TrueGritCanvas.LANGUAGE_CODES[0];
      // The last code in LANGUAGE_CODES that the locale starts with wins; with no locale or no
      // match, the first code stays.
      for(int i = 0; i < TrueGritCanvas.LANGUAGE_CODES.length; i++) 
      {
          if(locale != null && locale.startsWith(TrueGritCanvas.LANGUAGE_CODES[i])) 
          {
              TrueGritCanvas.resourceFolder = TrueGritCanvas.LANGUAGE_CODES[i];
          }
      }
      
      canvas.loadStrings(TrueGritCanvas.loader, new StringBuffer().append(TrueGritCanvas.getResourcePath()).append("/strings.dat").toString());
      TrueGritCanvas.fontRenderer = new HudText();
      canvas.hud = TrueGritCanvas.fontRenderer;
      TrueGritCanvas.loadRecordStore();
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startLoop();
      MenuScreen.openMenu(5);
  }
  
  protected final void pauseApp() 
  {
  }
  
  protected final void destroyApp(boolean unconditional) 
  {
      TrueGritCanvas.shutdown();
  }
  
  public final void exitMIDlet() 
  {
      destroyApp(true);
      notifyDestroyed();
  }
}

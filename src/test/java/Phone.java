import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Boots True Grit headless in MicroEmulator, in this JVM, and plays it through its keys. */
public final class Phone 
{
  /**
   * Indices into KEY_CODES, in InputMapper's slot order.
   */
  public static final int POUND = 11;
  public static final int LEFT_SOFT = 12;
  public static final int RIGHT_SOFT = 13;
  public static final int UP = 14;
  public static final int DOWN = 15;
  public static final int LEFT = 16;
  public static final int RIGHT = 17;
  public static final int FIRE = 18;
  
  public static TrueGritCanvas boot() throws Exception 
  {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "TagMIDlet"});
      waitFor("the title screen", () -> screen() == 5);
      return TrueGritCanvas.midlet.canvas;
  }
  
  /** Holds a key over a frame or two, as a thumb does, then lets it go. */
  public static void press(int index) throws Exception 
  {
      TrueGritCanvas canvas = TrueGritCanvas.midlet.canvas;
      // The pauses give the game loop time to see the press and then the release.
      canvas.keyPressed(TrueGritCanvas.KEY_CODES[index]);
      Thread.sleep(150);
      canvas.keyReleased(TrueGritCanvas.KEY_CODES[index]);
      Thread.sleep(100);
  }
  
  public static void waitFor(String what, Callable<Boolean> reached) throws Exception 
  {
      // Waits two minutes at most and polls every 5 ms; fail throws, so the loop never returns
      // with the condition unmet.
      long end = System.currentTimeMillis() + 120000;
      while(!reached.call()) 
      {
          if(System.currentTimeMillis() > end) 
          {
              fail("never reached " + what);
          }
          Thread.sleep(5);
      }
  }
  
  /** Reads a private field of the game (static where owner is a class), as it stands; never sets one. */
  public static Object read(Object owner, String name) throws Exception 
  {
      // A Class owner reads a static field; any other owner reads an instance field.
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
  }
  
  public static int get(String name) throws Exception 
  {
      return ((Integer) read(TrueGritCanvas.class, name)).intValue();
  }
  
  /** The screen on show, or -1 while the game itself plays. */
  public static int screen() throws Exception 
  {
      return MenuScreen.screenMode == 1 ? -1 : ((Integer) read(MenuScreen.class, "screenId")).intValue();
  }
  
  public static int selected() throws Exception 
  {
      return ((Integer) read(MenuScreen.class, "selected")).intValue();
  }
  
  public static int state() throws Exception 
  {
      return get("gameState");
  }
  
  public static String shownText() throws Exception 
  {
      return read(MenuScreen.class, screen() == -1 ? "pageLines" : "screenLines").toString();
  }
  
  public static DataInputStream record() throws Exception 
  {
      // Opens with create false, so a missing store throws. Record 1 holds the whole save.
      RecordStore store = RecordStore.openRecordStore("TrueGrit", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
  }
  
  /** Pages through the cutscene on show until the game takes over again. */
  public static void closeCutscene() throws Exception 
  {
      waitFor("a cutscene", () -> state() == 2);
      // At most 20 presses, so a cutscene that never ends cannot hang the test.
      for(int i = 0; i < 20 && state() == 2; i++) 
      {
          press(FIRE);
      }
  }
  
  /** Waits for the map after a loading screen, past the cutscene that may open on it. */
  public static void toMap() throws Exception 
  {
      waitFor("the mission", () -> screen() == -1 && (state() == 1 || state() == 2));
      // Waiting for a new frame gives a cutscene that opens on the map time to start before the
      // state is checked.
      int frame = get("frameCounter");
      waitFor("a whole frame", () -> get("frameCounter") != frame);
      if(state() == 2) 
      {
          closeCutscene();
      }
      waitFor("the map", () -> state() == 1);
  }
  
  public static void choosePlace(int node) throws Exception 
  {
      // Places wrap round, so nine RIGHT presses reach any one; a place still not reached cannot
      // be chosen.
      for(int i = 0; i < 9 && get("currentNode") != node; i++) 
      {
          press(RIGHT);
      }
      if(get("currentNode") != node) 
      {
          fail("place " + node + " can't be chosen");
      }
      press(FIRE);
      closeCutscene();
  }
  
  public static void winQuickdraw() throws Exception 
  {
      waitFor("Draw!", () -> get("quickdrawPhase") == 2);
      press(POUND);
  }
  
  /** Fires at each gunman while he stands in range. */
  public static void winDuel() throws Exception 
  {
      while(state() == 17 && get("duelPhase") < 2) 
      {
          int aimX = get("aimX");
          // Fires only in phase 1, with duel state 0 and aimX from -25 to 25.
          if(get("duelPhase") == 1 && get("duelState") == 0 && aimX >= -25 && aimX <= 25) 
          {
              press(POUND);
          }
          Thread.sleep(5);
      }
  }
  
  /** Shoots each bandit (not the townsfolk) before he fires. */
  public static void winShootout() throws Exception 
  {
      while(state() == 18 && get("shootPhase") < 2) 
      {
          int[] lane = (int[]) read(TrueGritCanvas.class, "laneState");
          int[] step = (int[]) read(TrueGritCanvas.class, "laneStep");
          for(int i = 0; i < 3; i++) 
          {
              // A lane in state 0 at step 0 or 1 is shot with number key 1, 2 or 3.
              if(lane[i] == 0 && step[i] >= 0 && step[i] < 2) 
              {
                  press(1 + i);
              }
          }
          Thread.sleep(5);
      }
  }
}

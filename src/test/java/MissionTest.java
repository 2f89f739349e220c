/*
 * Plays mission 1 from a new game through the real key handlers in the emulator, then starts
 * mission 2, reading state by reflection through Phone. The steps run in name order against one
 * game booted once, so each starts where the last left off and none can run alone. The saved
 * record is read as a byte (1 while a game is in play), a short one less than the mission number,
 * the score, then the best scores.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Mission 1 played through from a new game, each step going on from the last; then mission 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest 
{
  private static TrueGritCanvas canvas;
  
  @BeforeClass
  public static void boot() throws Exception 
  {
      // FIRE on the title screen goes to the main menu, screen 7, through MenuScreen.choose.
      canvas = Phone.boot();
      Phone.press(Phone.FIRE);
      Phone.waitFor("the main menu", () -> Phone.screen() == 7);
  }
  
  private static int[] visited() throws Exception 
  {
      // One entry per place on the map: -1 once won, 0 before.
      return (int[]) Phone.read(TrueGritCanvas.class, "visitedNodes");
  }
  
  @Test
  public void step01NewGameLoadsMissionOneWithItsOpeningCutscene() throws Exception 
  {
      // With no saved game, Continue (item 0) is hidden, so show falls back to item 1.
      assertEquals("no saved game: New game is selected", 1, Phone.selected());
      Phone.press(Phone.FIRE);
      Phone.waitFor("mission 1's cutscene", () -> Phone.screen() == -1 && Phone.state() == 2);
      int[] level = (int[]) Phone.read(TrueGritCanvas.class, "levelData");
      assertEquals(1, level[0]);
      String opening = canvas.strings[level[3 + 4 * level[1]]];
      // wrap breaks the string into lines, so only the first wrapped line is compared, as a
      // prefix.
      assertTrue(opening.startsWith((String) ((Vector) Phone.read(MenuScreen.class, "pageLines")).elementAt(0)));
      DataInputStream saved = Phone.record();
      assertEquals("a game in play is saved", 1, saved.readByte());
      assertEquals(0, saved.readShort());
  }
  
  @Test
  public void step02CutscenePagesDownAndUpThenCloses() throws Exception 
  {
      String first = Phone.shownText();
      Phone.press(Phone.DOWN);
      assertEquals(1, ((Integer) Phone.read(MenuScreen.class, "page")).intValue());
      // Whether key 8 moves on or the cutscene is already on its last page, the two presses after
      // it page back to 0, because going back on page 0 changes nothing.
      Phone.press(8);
      Phone.press(Phone.UP);
      Phone.press(2);
      assertEquals(0, ((Integer) Phone.read(MenuScreen.class, "page")).intValue());
      Phone.press(Phone.FIRE);
      assertEquals("fire goes to the next page", 1, ((Integer) Phone.read(MenuScreen.class, "page")).intValue());
      assertEquals("the cutscene is still on show", 2, Phone.state());
      Phone.closeCutscene();
      Phone.waitFor("the map", () -> Phone.state() == 1);
      // Only initCutscene replaces pageLines, so the closed cutscene's text is still there.
      assertEquals(first, Phone.read(MenuScreen.class, "pageLines").toString());
  }
  
  @Test
  public void step03MapMovesBetweenPlacesAndLoadsTheQuickdrawWithItsTune() throws Exception 
  {
      assertEquals(0, Phone.get("currentNode"));
      Phone.press(Phone.RIGHT);
      assertEquals(1, Phone.get("currentNode"));
      Phone.press(6);
      assertEquals(2, Phone.get("currentNode"));
      Phone.press(Phone.RIGHT);
      assertEquals("the places wrap round", 0, Phone.get("currentNode"));
      Phone.press(Phone.LEFT);
      Phone.press(4);
      assertEquals(1, Phone.get("currentNode"));
      Phone.press(Phone.LEFT);
      Phone.press(5);
      Phone.waitFor("the quickdraw", () -> Phone.screen() == -1 && Phone.state() == 2);
      assertEquals(16, Phone.get("savedState"));
      assertEquals(1, MenuScreen.musicIndex);
  }
  
  @Test
  public void step04QuickdrawDrawnInTimeWinsFifty() throws Exception 
  {
      Phone.closeCutscene();
      Phone.winQuickdraw();
      Phone.waitFor("the win", () -> Phone.get("quickdrawPhase") == 4);
      Phone.closeCutscene();
      Phone.toMap();
      assertEquals(50, Phone.get("score"));
      assertArrayEquals("the won place is done", new int[] {-1, 0, 0}, visited());
  }
  
  @Test
  public void step05DuelLostFailsTheMissionAndRetryKeepsWonPlacesAndTheMapTune() throws Exception 
  {
      assertEquals(0, MenuScreen.musicIndex);
      Phone.choosePlace(2);
      assertEquals(17, Phone.state());
      assertEquals(3, MenuScreen.musicIndex);
      // The right soft key opens the pause menu, screen 18.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(18, Phone.screen());
      Phone.press(Phone.DOWN);
      // Item 1 is hidden here, so DOWN finds no shown item below and item 0 stays selected.
      assertEquals("in a minigame the pause menu hides Main menu", 0, Phone.selected());
      // Item 0 of screen 18 runs the same code as the Paused screen, toGame then action 38, which
      // here ends in mission failed.
      Phone.press(Phone.FIRE);
      Phone.waitFor("mission failed", () -> Phone.screen() == 37);
      assertEquals(0, Phone.get("duelHealth"));
      // Item 0 of screen 37 opens loading screen 15 with the history cleared; the score and the
      // won places survive the retry.
      Phone.press(Phone.FIRE);
      Phone.toMap();
      assertEquals(0, MenuScreen.musicIndex);
      assertArrayEquals(new int[] {-1, 0, 0}, visited());
      assertEquals(50, Phone.get("score"));
  }
  
  @Test
  public void step06ShootoutTenHitsWin() throws Exception 
  {
      Phone.choosePlace(1);
      assertEquals(2, MenuScreen.musicIndex);
      Phone.winShootout();
      assertEquals(10, Phone.get("hitCount"));
      Phone.closeCutscene();
      Phone.toMap();
      assertArrayEquals(new int[] {-1, -1, 0}, visited());
  }
  
  @Test
  public void step07DuelWonOverFourGunmenEndsTheMissionAtItsFinalPlace() throws Exception 
  {
      int before = Phone.get("score");
      Phone.choosePlace(2);
      Phone.winDuel();
      assertArrayEquals(new int[] {0, 0, 0, 0}, (int[]) Phone.read(TrueGritCanvas.class, "gunmanLives"));
      int health = Phone.get("duelHealth");
      Phone.closeCutscene();
      Phone.toMap();
      assertEquals("mission 2", 2, ((int[]) Phone.read(TrueGritCanvas.class, "levelData"))[0]);
      // The win adds 50 points for each unit of duel health left.
      assertEquals(before + health * 50, Phone.get("score"));
      DataInputStream saved = Phone.record();
      assertEquals(1, saved.readByte());
      // The short is 1 for mission 2, and the first best score is mission 1's total.
      assertEquals(1, saved.readShort());
      assertEquals(Phone.get("score"), saved.readInt());
      assertEquals("mission 1's best score", Phone.get("score"), saved.readInt());
  }
  
  @Test
  public void step08PauseOnTheMapLeavesForTheMainMenuWhereContinueReturns() throws Exception 
  {
      // Unlike in a minigame, item 1 shows on the map, so DOWN selects it and FIRE goes to the
      // main menu with the history cleared.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(18, Phone.screen());
      Phone.press(Phone.DOWN);
      assertEquals("on the map Main menu shows", 1, Phone.selected());
      Phone.press(Phone.FIRE);
      assertEquals(7, Phone.screen());
      assertEquals("Continue", 0, Phone.selected());
      Phone.press(Phone.DOWN);
      // Screen 43 means action 12 was not allowed, so handleCommand pushed screen 7 at item 1
      // before showing 43.
      Phone.press(Phone.FIRE);
      assertEquals("a saved game asks first", 43, Phone.screen());
      Phone.press(Phone.DOWN);
      // Item 1 of screen 43 calls back, and goBack restores item 1 of the main menu.
      Phone.press(Phone.FIRE);
      assertEquals(7, Phone.screen());
      assertEquals("back where it was", 1, Phone.selected());
      Phone.press(Phone.UP);
      // UP reaches Continue, item 0, which runs action 44.
      Phone.press(Phone.FIRE);
      Phone.toMap();
      assertEquals(2, ((int[]) Phone.read(TrueGritCanvas.class, "levelData"))[0]);
  }
  
  @Test
  public void step09InterruptionShowsPausedAndResumingTheMidletOpensThePauseMenu() throws Exception 
  {
      Display display = Display.getDisplay(TrueGritCanvas.midlet);
      // Putting another Displayable in front of the canvas brings up the Paused screen, 8.
      display.setCurrent(new Form("Incoming call"));
      Phone.waitFor("Paused", () -> Phone.screen() == 8);
      display.setCurrent(canvas);
      Phone.press(Phone.FIRE);
      assertEquals(-1, Phone.screen());
      assertEquals(1, Phone.state());
      MIDletBridge.getMIDletAccess(TrueGritCanvas.midlet).pauseApp();
      // A second startApp on an existing canvas only sends event 16, which here opens the pause
      // menu.
      MIDletBridge.getMIDletAccess(TrueGritCanvas.midlet).startApp();
      Phone.waitFor("the pause menu", () -> Phone.screen() == 18);
      Phone.press(Phone.FIRE);
      assertEquals(-1, Phone.screen());
  }
  
  @Test
  public void step10QuickdrawDrawnTooEarlyFailsTheMission() throws Exception 
  {
      Phone.choosePlace(1);
      Phone.waitFor("the wait for Draw!", () -> Phone.get("quickdrawPhase") == 1);
      // POUND is the key winQuickdraw draws with; pressed in phase 1, it fails the mission.
      Phone.press(Phone.POUND);
      Phone.waitFor("mission failed", () -> Phone.screen() == 37);
      Phone.press(Phone.FIRE);
      Phone.toMap();
  }
  
  @Test
  public void step11QuickdrawTooLateFailsTheMissionAndGivingUpEndsTheGame() throws Exception 
  {
      Phone.choosePlace(1);
      assertEquals(16, Phone.state());
      Phone.waitFor("mission failed", () -> Phone.screen() == 37);
      Phone.press(Phone.DOWN);
      // Item 1 of screen 37 runs action 37, which returns to the main menu and leaves no saved
      // game.
      Phone.press(Phone.FIRE);
      assertEquals(7, Phone.screen());
      assertEquals("no game left: New game is selected", 1, Phone.selected());
      assertEquals(0, Phone.record().readByte());
  }
  
  @Test
  public void step12NewGameStartsWithNoMissionScores() throws Exception 
  {
      Phone.press(Phone.FIRE);
      Phone.toMap();
      assertArrayEquals(new int[9], (int[]) Phone.read(TrueGritCanvas.class, "levelScores"));
  }
}

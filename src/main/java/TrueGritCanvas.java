/*
 * Runs the game canvas for a 128×160 full-screen display. A background thread calls
 * MenuScreen.update, repaints and sleeps to about 66 ms per frame, while the key callbacks record
 * per-slot flags that update() folds into button bitmasks each tick. The static gameState picks
 * what update() and drawFrame() do: 1 shows the current mission's node map, 2 and 3 lay a cutscene
 * or message box over the saved state, and 16, 17 and 18 run three timed minigames, each drawn
 * from its own image and sprite data. A win marks a map node done or advances currentLevel through
 * finishLevel; a loss goes through leaveLevel. Level layouts come from /m<n>.bin, text from one
 * UTF resource split into strings, and progress and best scores persist in the "TrueGrit" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps nearly all game state in static fields, so any instances share it; instance methods reach
 * those statics through a local alias named canvas.
 */
public final class TrueGritCanvas extends GameCanvas implements Runnable 
{
  public static final String[] LANGUAGE_CODES = new String[] {"en", "fr", "it", "de", "es"};
  /**
   * Device key codes indexed by logical slot; both key handlers scan the first 20 entries, and
   * they return at once while this is still null.
   */
  public static int[] KEY_CODES                               = null;
  /**
   * Per-slot key flags. A press stores 3, a release keeps only bit 1 and adds 4, and update()
   * reads bit 0 as "held". A slot pressed and then released reads 6, so it counts as up.
   */
  public static byte[] KEY_STATES                             = new byte[20];
  public static int startingLives                             = 3;
  public static boolean debugMode                             = false;
  public static boolean paused                                = false;
  public static String resourceFolder                         = null;
  public static InputMapper loader                            = null;
  public static HudText fontRenderer                          = null;
  public static TagMIDlet midlet                              = null;
  
  /**
   * Rises once per update() in every state but 0. The draw methods derive animation frames and
   * blinking from it; for example (frameCounter & 1) == 0 shows a sprite on every other tick.
   */
  private static int frameCounter         = 0;
  /**
   * Selects the active mode: 0 draws black and skips update(), 1 is the node map, 2 a cutscene, 3
   * a message box, and 16, 17 and 18 are the quickdraw, duel and shootout minigames.
   */
  private static int gameState            = 0;
  /**
   * The state that endCutscene restores. drawFrame also renders it underneath states 2 and 3.
   */
  private static int savedState           = 0;
  /**
   * Held logical buttons, rebuilt from KEY_STATES at the start of each update(). The previous
   * value is kept only long enough to derive pressedMask.
   */
  private static int buttonMask           = 0;
  /**
   * Buttons that became held this tick. If the previous mask was 0x20 and the current one is 0x30,
   * this is 0x10.
   */
  private static int pressedMask             = 0;
  /**
   * Track chosen when a map node is entered (1–3) or 0 on mission start. handleAction type 38
   * replays it, or stops music when it is -1.
   */
  private static int pendingMusic             = -1;
  /**
   * Level index 0–8. It indexes LEVEL_BULLETS, levelScores and bestScores, and names the /m<n>.bin
   * file.
   */
  private static int currentLevel        = 0;
  /**
   * Selected map node. It indexes visitedNodes and the per-node cutscene blocks of levelData.
   */
  private static int currentNode      = 0;
  private static int score             = 0;
  private static int[] mapData              = null;
  private static boolean gameStarted          = false;
  private static boolean loading              = false;
  private static volatile boolean running     = false;
  /**
   * Written by markTime.
   */
  private static long lastActionTime           = 0L;
  private static long hideTime                 = 0L;
  /**
   * Last clock value stored by timeNow. The key-sequence window in keyPressed is measured against
   * this stored value, not a fresh reading.
   */
  private static long now                      = 0L;
  private static Image mapImage           = null;
  private static Image shootoutImage      = null;
  private static Image duelImage          = null;
  private static Image quickdrawImage     = null;
  private static Random random                 = null;
  private static volatile Thread gameThread    = null;
  
  
  private int fps         = 0;
  /**
   * Frames counted in the current window. run() copies the count to fps once more than 1000 ms
   * have passed, and counts only while showFps is on.
   */
  private int framesThisSecond = 0;
  private long fpsWindowStart = 0L;
  private long lastFrameTime = 0L;
  /**
   * Time at which the slot-11 key armed digit entry; digits count only within 5000 ms of it.
   */
  private long cheatStart              = 0L;
  /**
   * Digits typed since arming. It is reset to null on each new arming.
   */
  private String cheatBuffer = null;
  private String lastKeyDown = null;
  private String lastKeyUp = null;
  private boolean cheatArmed         = false;
  private boolean showFps            = false;
  private boolean showMemory         = false;
  private boolean showKeys           = false;
  private boolean godMode            = false;
  private boolean showSize           = false;
  private boolean unlockAll          = false;
  /**
   * Ensures the closing cutscene of a won minigame starts only once per win. Each minigame start
   * clears it.
   */
  private boolean cutscenePlayed     = false;
  private boolean painted            = false;
  /**
   * Set by hideNotify only while MenuScreen.screenMode is 1. While it stays true, run() neither
   * updates nor paints.
   */
  private boolean hidden             = false;
  /**
   * Read by run()'s loop condition; stopLoop clears it so the thread finishes its current frame
   * and exits.
   */
  private boolean loopRunning         = true;
  
  /**
   * Renderer for the debug overlay lines; paint skips the overlay while this is null.
   */
  public HudText hud     = null;
  /**
   * Text table of 187 entries filled by loadStrings. levelData holds indexes into it for node
   * labels and cutscenes.
   */
  public String[] strings      = null;
  public boolean dirty      = false;
  /**
   * While true, resuming a mission whose visitedNodes already exist replays the opening cutscene
   * once, then this flag is cleared.
   */
  public boolean firstLoad  = true;
  
  private static final int[] DIR_FLAGS              = new int[] {-1, 224, 96, -1, 160, 192, 128, -1, 32, 0, 64, -1, -1, -1, -1, -1};
  private static final int[][] PATTERN_TABLE        = new int[][] {{0, 3, 0, 2, 1, 2, 2, 3, 3, 2, 0, 1}, {2, 0, 0, 2, 3, 1, 2, 0, 3, 2, 0, 3}, {0, 1, 0, 2, 1, 1, 2, 3, 2, 0, 3, 2}};
  /**
   * Integer layout of /m<n>.bin for n nodes: [1] is n; [2] is the node that ends the level, or -1;
   * [3..n+2] are node kinds; [n+3..3n+2] are x,y pairs in percent of the screen; [3n+3..4n+2] are
   * string indexes for node labels; [4n+3] is the opening cutscene; the next n slots hold per-node
   * start cutscenes; and from 5n+4 the minigame win phases read a further block of n.
   */
  private static int[] levelData                     = null;
  /**
   * One entry per map node: 0 while the node is open and -1 once it is won. Null means the next
   * mission entry loads fresh level data.
   */
  private static int[] visitedNodes                  = null;
  /**
   * Points earned per level in the current run. saveRecordStore raises each bestScores entry to
   * match when it is smaller.
   */
  private static int[] levelScores                   = new int[9];
  private static int[] bestScores                    = new int[9];
  /**
   * Quickdraw (state 16) phase: 0 intro, 1 random wait, 2 draw window, 3 and 5 losing outcomes, 4
   * win. quickdrawTimer counts ticks down within a phase.
   */
  private static int quickdrawPhase       = 0;
  private static int quickdrawTimer      = 0;
  private static int quickdrawLabel       = -1;
  /**
   * Set to 6 and decremented once per drawQuickdraw, so a flash sprite appears on 5 draws.
   */
  private static int flashTicks                   = 0;
  private static int opponentPose            = 0;
  /**
   * Length in ticks of phase 2, the window in which a fire press wins.
   */
  private static int waitTicks              = 15;
  private static int animTicks             = 0;
  private static int playerPose              = 0;
  private static int[] quickdrawData                 = null;
  /**
   * Maps quickdrawLabel 0–4 to indexes in strings.
   */
  private static final int[] QUICKDRAW_LABELS       = new int[] {84, 89, 85, 86, 87};
  /**
   * Tile id for each of the four quickdraw backdrop rows, bottom row 3 first.
   */
  private static final int[] ROW_INDEX              = new int[] {0, 1, 2, 2};
  /**
   * Player pose in the duel, and the index into duelIcons. From 0 it becomes 1 after firing, or 2
   * after being hit; 2 lasts duelTimer ticks and then becomes 3, or 4 once duelHealth is 0 or
   * less.
   */
  private static int duelState                 = 0;
  private static int duelHealth                = 10;
  private static int duelTimer                   = 0;
  /**
   * Active opponent slot in gunmanLives; cycled round-robin over gunmanCount, skipping slots with
   * no lives left.
   */
  private static int gunman                     = 0;
  private static int gunmanCount          = 4;
  private static int gunmanStartLives        = 1;
  /**
   * Pulls aimTarget left: aimTarget = 25 - aimSpread - randomInt(25), so a value of 20 gives a
   * target from -19 to 5.
   */
  private static int aimSpread            = 20;
  /**
   * Pixels aimX drops per tick. At 3 per tick from 256, aimX passes 0 on tick 86 (1 after 85
   * ticks, -2 after 86).
   */
  private static int moveSpeed              = 3;
  /**
   * Opponent stage within one approach, and the index into duelIconsB. 0 moves toward aimTarget, 1
   * and 2 pause for countdown ticks, and 3 or 4 move off to -128, chosen by whether the gunman has
   * lives left.
   */
  private static int duelSub            = 3;
  /**
   * Opponent x position; the shot lands when it lies within -25..25.
   */
  private static int aimX                 = 0;
  private static int aimTarget             = 0;
  private static int countdown                 = 0;
  private static int duelPhase               = 0;
  private static int duelPhaseTimer             = 0;
  private static int duelLabel                 = -1;
  private static int[] gunmanLives                  = new int[4];
  private static int[] duelData                     = null;
  /**
   * Parallax speeds in 1/256 pixel per frame: 1024 moves 4 px, 2048 moves 8 px and 5024 about 19.6
   * px per frame.
   */
  private static final int[] BG_LAYERS              = new int[] {1024, 2048, 5024};
  /**
   * Sprite ids indexed by duelState 0–4.
   */
  private static final int[] duelIcons              = new int[] {18, 12, 13, 18, 11};
  /**
   * Sprite ids indexed by duelSub 0–4.
   */
  private static final int[] duelIconsB             = new int[] {10, 4, 5, 10, 3};
  /**
   * Maps duelLabel 0–6 to indexes in strings.
   */
  private static final int[] duelLabels             = new int[] {84, 90, 85, 87, 86, 91, 88};
  /**
   * Shootout (state 18) phase: 0 intro, 1 play, 2 won, 3 lost; shootTimer counts ticks down in
   * phases 0, 2 and 3.
   */
  private static int shootPhase               = 0;
  private static int shootTimer               = 0;
  private static int shootLabel               = -1;
  private static int shootLaneCount           = 3;
  /**
   * Base tick unit for lane timing; TIMING_TABLE entries and idle delays are multiples of it.
   */
  private static int bulletTicks              = 15;
  private static int targetHits               = 10;
  private static int hitCount                 = 0;
  private static int shootHealth              = 10;
  private static int bullets                   = 0;
  /**
   * Set to 6 on each shot and decremented once per drawShootout; the shot sprite appears while it
   * stays positive, which is 5 draws.
   */
  private static int animSub                  = 0;
  /**
   * Lane last fired at; it places the crosshair sprite.
   */
  private static int laneIndex                = 1;
  private static int[] shootoutData                 = null;
  private static final int[] SHOOTOUT_LABELS         = new int[] {84, 95, 88};
  /**
   * Starting bullets for level index 0–8, passed in by enterStage(32).
   */
  private static final int[] LEVEL_BULLETS           = new int[] {20, 20, 20, 15, 15, 14, 14, 12, 10};
  /**
   * Shootout backdrop: 10 rows of 8 tile ids, read as TILE_IDS[row * 8 + col].
   */
  private static final int[] TILE_IDS               = new int[] {
    4, 4, 4, 4, 4, 4, 4, 4,
    3, 3, 19, 19, 19, 19, 19, 3,
    2, 2, 18, 18, 18, 18, 18, 2,
    2, 2, 18, 18, 18, 18, 18, 2,
    2, 2, 18, 18, 18, 18, 18, 2,
    2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2,
    2, 2, 2, 2, 2, 2, 2, 2,
    1, 1, 1, 1, 1, 1, 1, 1,
    0, 0, 0, 0, 0, 0, 0, 0
  };
  private static final int[] LANE_TYPES         = new int[] {0, 1, 2};
  /**
   * Crosshair x per lane in percent of the 128-pixel width: -50 gives -64, -20 gives -25 and 5
   * gives 6 pixels.
   */
  private static final int[] LANE_OFFSETS       = new int[] {-50, -20, 5};
  private static final int[] LANE_ICONS         = new int[] {9, 24, 16};
  private static final int[] LANE_SPRITES       = new int[] {5, 20, 12};
  /**
   * Step durations in bulletTicks units, row by laneState and column by laneStep. For state 0 a
   * lane skips step 0 (duration 0), holds step 1 for 30 ticks and step 2 for 15, then idles at
   * step 3. For state 1 it holds step 0 for 45 ticks, then passes steps 1 and 2 within the same
   * tick and idles.
   */
  private static final int[][] TIMING_TABLE      = new int[][] {{0, 2, 1, 0, 1, 0}, {3, 0, 0, 0, 1, 0}};
  /**
   * Sprite per lane type and laneState, drawn while the lane is active but not yet shot.
   */
  private static final int[][] LANE_FRAMES       = new int[][] {{6, 7}, {21, 22}, {13, 14}};
  /**
   * Sprite per lane type and laneState after being shot (step 4), drawn on every other frame.
   */
  private static final int[][] LANE_FRAMES_B     = new int[][] {{8, 7}, {23, 22}, {15, 14}};
  /**
   * Per-lane pattern: -1 idle, or 0 or 1 choosing a TIMING_TABLE row.
   */
  private static int[] laneState                = new int[] {-1, -1, -1};
  private static int[] laneStep                 = new int[] {0, 0, 0};
  private static int[] laneTimer                = new int[] {0, 0, 0};
  
  
  /**
   * Marks the key's slot as held, runs the slot-11 digit sequence that toggles debug flags, and
   * records the raw code while showKeys is on.
   */
  protected final void keyPressed(int keyCode) 
  {
      TrueGritCanvas canvas = this;
      int mapped = -1;
      
      // Negative key codes are matched by their absolute value, so KEY_CODES holds positive codes.
      keyCode = Math.abs(keyCode);
      if(canvas.KEY_CODES == null) 
      {
          return;
      }
      
      // The first matching slot wins if a code appears twice; at least 20 entries must exist.
      for(int i = 0; i < 20 && mapped == -1; i++) 
      {
          if(keyCode == canvas.KEY_CODES[i]) 
          {
              mapped = i;
          }
      }
      
      if(mapped >= 0) 
      {
          KEY_STATES[mapped] = 3;
      }
      
      try 
      {
          // Digits count only while armed and within 5 seconds of arming; any key after the window
          // disarms.
          if(canvas.cheatArmed && canvas.now < canvas.cheatStart + 5000L) 
          {
              String digit = null;
              if(keyCode == canvas.KEY_CODES[0]) { digit = "0"; }
              if(keyCode == canvas.KEY_CODES[1]) { digit = "1"; }
              if(keyCode == canvas.KEY_CODES[2]) { digit = "2"; }
              if(keyCode == canvas.KEY_CODES[3]) { digit = "3"; }
              if(keyCode == canvas.KEY_CODES[4]) { digit = "4"; }
              if(keyCode == canvas.KEY_CODES[5]) { digit = "5"; }
              if(keyCode == canvas.KEY_CODES[6]) { digit = "6"; }
              if(keyCode == canvas.KEY_CODES[7]) { digit = "7"; }
              if(keyCode == canvas.KEY_CODES[8]) { digit = "8"; }
              if(keyCode == canvas.KEY_CODES[9]) { digit = "9"; }
              
              if(digit != null || keyCode == canvas.KEY_CODES[11]) 
              {
                  // The slot-11 key passes the outer test but is not appended; further down it
                  // clears the buffer and re-arms instead.
                  if(keyCode != canvas.KEY_CODES[11]) 
                  {
                      if(canvas.cheatBuffer != null) 
                      {
                          canvas.cheatBuffer = new StringBuffer().append(canvas.cheatBuffer).append(digit).toString();
                      } 
                      else 
                      {
                          canvas.cheatBuffer = digit;
                      }
                      
                      // Matching is exact on the whole buffer. For example, slot 11 followed by 2,
                      // 0, 0, 1 toggles showFps, while a fifth digit makes "20011", which matches
                      // nothing until re-armed.
                      if(canvas.cheatBuffer.equals("2001")) 
                      {
                          canvas.showFps = !canvas.showFps;
                      }
                      if(canvas.cheatBuffer.equals("2002")) 
                      {
                          canvas.showMemory = !canvas.showMemory;
                      }
                      if(canvas.cheatBuffer.equals("2003")) 
                      {
                          canvas.showKeys = !canvas.showKeys;
                      }
                      if(canvas.cheatBuffer.equals("2004")) 
                      {
                          canvas.showSize = !canvas.showSize;
                      }
                      
                      if(canvas.cheatBuffer.equals("2006")) 
                      {
                          canvas.godMode = !canvas.godMode;
                      }
                      
                      if(canvas.cheatBuffer.equals("9001")) 
                      {
                          canvas.unlockAll = !canvas.unlockAll;
                      }
                  }
              }
          } 
          else 
          {
              canvas.cheatArmed = false;
          }
          
          // Runs after the digit handling, so the key that arms is never taken as a digit, and
          // each press restarts the 5-second window.
          if(keyCode == canvas.KEY_CODES[11]) 
          {
              canvas.cheatStart = canvas.now;
              canvas.cheatBuffer = null;
              canvas.cheatArmed = true;
          }
      } 
      catch (Exception ex) 
      {
          ex.printStackTrace();
      }
      
      if(canvas.showKeys)
      {
        canvas.lastKeyDown = Integer.toString(keyCode);
      }
  }
  
  /**
   * Clears the held bit for the key's slot and sets bit value 4, leaving bit 1 as it was.
   */
  protected final void keyReleased(int keyCode) 
  {
      TrueGritCanvas canvas = this;
      int mapped = -1;
      
      keyCode = Math.abs(keyCode);
      if(canvas.KEY_CODES == null) 
      {
          return;
      }
      
      for(int i = 0; i < 20 && mapped == -1; i++) 
      {
          if(keyCode == canvas.KEY_CODES[i]) 
          {
              mapped = i;
          }
      }
      
      if(mapped >= 0) 
      {
          KEY_STATES[mapped] &= 2;
          KEY_STATES[mapped] |= 4;
      }
      
      if(canvas.showKeys)
      {
        canvas.lastKeyUp = Integer.toString(keyCode);
      }
  }
  
  /**
   * Sums the nine persisted best scores.
   */
  public static int totalBestScore() 
  {
      int total = 0;
      for(int i = 0; i < bestScores.length; i++) 
      {
          total += bestScores[i];
      }
      return total;
  }
  
  /**
   * No range check; level must be 0–8.
   */
  public static int bestScoreAt(int level) 
  {
      return bestScores[level];
  }
  
  /**
   * Reads the clock and also stores it in the shared now field.
   */
  private static long timeNow() 
  {
      return now = System.currentTimeMillis();
  }
  
  /**
   * Dispatches external action codes. 38 replays or stops music, 39 saves, 40 requests a
   * collection, 41 plays track 0, 34 routes a key slot to the cutscene or message box, 37 and 43
   * wipe progress, and 44 leaves the game with progress kept.
   */
  public final void handleAction(int type, int index) 
  {
      TrueGritCanvas canvas = this;
      
      switch(type) 
      {
          case 38:
              if(canvas.pendingMusic != -1) 
              {
                  MenuScreen.playMusic(canvas.pendingMusic);
              } 
              else 
              {
                  MenuScreen.stopMusic();
              }
              break;
          case 39:
              saveRecordStore();
              break;
          case 40:
              System.gc();
              break;
          case 41:
              System.out.println("On Play Main Tune - TagGame");
              MenuScreen.playMusic(0);
              break;
          case 34:
              // During a cutscene, the two alternate down keys and the two alternate up keys are
              // first replaced through InputMapper before being turned into cutscene commands.
              if(canvas.gameState == 2) 
              {
                  int key = KEY_CODES[index];
                  int resolved = key;
                  
                  if(key == KEY_CODES[15] || key == KEY_CODES[8]) 
                  {
                      resolved = InputMapper.downKey();
                  }
                  if(key == KEY_CODES[14] || key == KEY_CODES[2]) 
                  {
                      resolved = InputMapper.upKey();
                  }
                  // A resolved slot-13 key resets all key flags, through resetKeyStates, instead
                  // of driving the cutscene.
                  if(resolved == KEY_CODES[13]) 
                  {
                      resetKeyStates();
                      break;
                  }
                  
                  if(resolved == KEY_CODES[15] || resolved == KEY_CODES[8]) 
                  {
                      MenuScreen.setCutsceneState(2);
                  } 
                  else if(resolved == KEY_CODES[14] || resolved == KEY_CODES[2]) 
                  {
                      MenuScreen.setCutsceneState(1);
                  } 
                  else if(resolved == KEY_CODES[12] || resolved == KEY_CODES[18] || resolved == KEY_CODES[5]) 
                  {
                      MenuScreen.setCutsceneState(5);
                  }
                  
                  return;
              }
              
              if(canvas.gameState == 3) 
              {
                  int key = KEY_CODES[index];
                  int resolved = key;
                  
                  // For the message box, each alternate key pair is collapsed onto slot 8 or slot
                  // 2 before the code is passed on.
                  if(key == KEY_CODES[15] || key == KEY_CODES[8]) 
                  {
                      resolved = KEY_CODES[8];
                  }
                  if(key == KEY_CODES[14] || key == KEY_CODES[2]) 
                  {
                      resolved = KEY_CODES[2];
                  }
                  
                  MenuScreen.dismissMessageBox(resolved);
              }
              break;
          case 37:
              // Clears gameStarted before resetProgress saves, so the stored flag byte becomes 0.
              canvas.gameStarted = false;
              canvas.resetProgress();
              MenuScreen.handleCommand(1, 7, 1);
              break;
          case 44:
              canvas.gameStarted = false;
              // Case 44 keeps level, score and visitedNodes; case 43 also runs resetProgress
              // first.
              MenuScreen.saveRecordState();
              MenuScreen.openMenu(15);
              break;
          case 43:
              canvas.gameStarted = false;
              canvas.resetProgress();
              MenuScreen.saveRecordState();
              MenuScreen.openMenu(15);
              break;
          default:
      }
  }
  
  public static String getBlankText() 
  {
      return "";
  }
  
  /**
   * Prepares a stage by code. 3–6 load the image and sprite data for the map or a minigame, 31
   * enters or resumes the mission map, and 32–34 start the shootout, duel and quickdraw.
   */
  public final void enterStage(int stage) 
  {
      TrueGritCanvas canvas = this;
      
      switch(stage) 
      {
          // Both fields are nulled before loading so the old image can be collected while the new
          // one loads.
          case 3:
              mapImage = null;
              mapData = null;
              mapImage = loadImage("/map.png");
              mapData = SpriteRenderer.loadSpriteData("map.bin");
              break;
          case 4:
              shootoutImage = null;
              shootoutData = null;
              shootoutImage = loadImage("/shootout.png");
              shootoutData = SpriteRenderer.loadSpriteData("shootout.bin");
              break;
          case 5:
              duelImage = null;
              duelData = null;
              duelImage = loadImage("/duel.png");
              duelData = SpriteRenderer.loadSpriteData("duel.bin");
              break;
          case 6:
              quickdrawImage = null;
              quickdrawData = null;
              quickdrawImage = loadImage("/quickdraw.png");
              quickdrawData = SpriteRenderer.loadSpriteData("quickdraw.bin");
              break;
          // Starting a mission marks the game as started so saveRecordStore writes level and
          // score.
          case 31:
              canvas.gameState = 1;
              canvas.gameStarted = true;
              canvas.pendingMusic = 0;
              MenuScreen.playMusic(0);
              System.out.println(new StringBuffer().append("Playing Mission ").append(Integer.toString(canvas.currentLevel + 1)).toString());
              
              System.gc();
              
              // A null visitedNodes means a fresh level: the data is loaded, one entry per node is
              // allocated (all 0, so open), and the cutscene at slot 3 + 4n plays.
              if(canvas.visitedNodes == null) 
              {
                  canvas.currentNode = 0;
                  canvas.levelData = null;
                  canvas.visitedNodes = new int[(canvas.levelData = canvas.loadLevelData(canvas.currentLevel))[1]];
                  int slot = 3 + (canvas.levelData[1] << 2);
                  canvas.startCutscene(canvas.levelData[slot]);
              } 
              else 
              {
                  // On resume the selection moves to the nearest open node before currentNode,
                  // wrapping around. For example, with 4 nodes, current 2 and node 1 done, it
                  // lands on 0.
                  int nodeCount = canvas.visitedNodes.length;
                  canvas.currentNode = findNextNode(nodeCount, canvas.currentNode, false);
                  
                  if(canvas.firstLoad) 
                  {
                      canvas.firstLoad = false;
                      int slot = 3 + (canvas.levelData[1] << 2);
                      canvas.startCutscene(canvas.levelData[slot]);
                  }
              }
              
              // Saves on every mission entry, so the stored level and score match this point.
              saveRecordStore();
              break;
          case 32:
              // Bullets depend on the level; the first two arguments are not read by
              // startShootout.
              canvas.startShootout(10, 10, canvas.LEVEL_BULLETS[canvas.currentLevel]);
              break;
          case 33:
              canvas.startDuel();
              break;
          // Quickdraw starts in phase 0 with a 45-tick intro and the idle poses 3 and 9; the
          // per-node start cutscene at slot 3 + 4n + 1 + currentNode then overlays it.
          case 34:
              canvas.gameState = 16;
              canvas.quickdrawLabel = 0;
              canvas.quickdrawPhase = 0;
              canvas.quickdrawTimer = 45;
              canvas.cutscenePlayed = true;
              canvas.opponentPose = 3;
              canvas.playerPose = 9;
              canvas.cutscenePlayed = false;
              
              int slot = 3 + (canvas.levelData[1] << 2) + 1 + canvas.currentNode;
              canvas.startCutscene(canvas.levelData[slot]);
              break;
      }
  }
  
  public static int pickIndex(int first, int second) 
  {
      return second;
  }
  
  /**
   * Clearing loopRunning lets run() exit after its current frame; anything exitMIDlet throws is
   * swallowed.
   */
  public final void stopLoop() 
  {
      try 
      {
          loopRunning = false;
          midlet.exitMIDlet();
      } 
      catch (Throwable ex) 
      {
      }
  }
  
  public static void onAction(int action) 
  {
      try 
      {
          switch(action) 
          {
              case 16:
                  return;
              case 7:
                  MenuScreen.playMusic(0);
              default:
          }
      } 
      catch (Throwable ex) 
      {
      }
  }

  public final void onEvent(int event) 
  {
      // Resets lastFrameTime so the next frame's elapsed time is measured from this event, not
      // from the previous frame.
      lastFrameTime = System.currentTimeMillis();
      timeNow();
      
      switch(event) 
      {
          // Event 16 opens menu 18 and then reaches the shared break.
          case 16:
              MenuScreen.openMenu(18);
          case 4:
          case 5:
              break;
          default:
              if(debugMode && MenuScreen.musicIndex == 0) 
              {
                  MenuScreen.goBack(5, 0);
              }
              break;
      }
  }
  
  /**
   * Only action 18 refreshes the stored clock.
   */
  public static void resetTimerOn(int action) 
  {
      if(action == 18) 
      {
          timeNow();
      }
  }
  
  public static void markTime(int action) 
  {
      if(action == 18) 
      {
          lastActionTime = timeNow();
      }
  }
  
  /**
   * Frame loop: measures elapsed time, tries to resume if hidden, updates and paints
   * synchronously, then waits out the rest of a 66 ms frame.
   */
  public final void run() 
  {
      while(loopRunning) 
      {
          long frameStart = System.currentTimeMillis();
          // Elapsed time since the previous frame, or since the last onEvent; it is passed to
          // MenuScreen.update.
          int elapsed = (int)(frameStart - lastFrameTime);
          lastFrameTime = frameStart;
          
          try 
          {
              // Retries the resume check itself each frame, since showNotify only acts when
              // MenuScreen.screenMode is 1.
              if(hidden) 
              {
                  showNotify();
              }
              
              // Still hidden: skip the frame without waiting
              if(hidden) 
              {
                  continue;
              }
              
              MenuScreen.update(elapsed);
              repaint();
              // Forces the paint to finish before timing ends, so frameEnd covers drawing as well
              // as update.
              serviceRepaints();
              painted = false;
          } 
          catch (Exception ex) 
          {
          }
          
          long frameEnd = System.currentTimeMillis();
          
          // Counts only frames that reach this point; hidden frames leave through continue above.
          if(showFps) 
          {
              if(frameEnd - fpsWindowStart > 1000L) 
              {
                  fps = framesThisSecond;
                  fpsWindowStart = frameEnd;
                  framesThisSecond = 0;
              } 
              else 
              {
                  framesThisSecond++;
              }
          }
          
          long frameTime;
          // For example, a 20 ms frame waits 46 ms. A frame of 66 ms or more only yields, so slow
          // frames are not padded.
          if((frameTime = frameEnd - frameStart) < 66L) 
          {
              synchronized(this) 
              {
                  try 
                  {
                      wait(66L - frameTime);
                  } 
                  catch (InterruptedException ex) 
                  {
                  }
              }
          } 
          else 
          {
              Thread.yield();
          }
      }
  }
  
  /**
   * Draws the game through MenuScreen, then stacks enabled debug lines from the top left, each one
   * hud.lineHeight() below the last.
   */
  public final void paint(Graphics graphics) 
  {
      MenuScreen.paint(graphics);
      
      if(hud != null) 
      {
          int y = 0;
          int lineHeight = hud.lineHeight();
          
          if(showFps) 
          {
              String fpsText = Integer.toString(fps);
              hud.drawText(graphics, fpsText, 0, 0, false);
              y = lineHeight;
          }
          
          if(showMemory) 
          {
              // totalMemory and freeMemory are in bytes.
              String heapText = Long.toString(Runtime.getRuntime().totalMemory());
              String freeText = Long.toString(Runtime.getRuntime().freeMemory());
              
              hud.drawText(graphics, new StringBuffer().append("HEAP:").append(heapText).toString(), 0, y, false);
              y += lineHeight;
              hud.drawText(graphics, new StringBuffer().append("FREE:").append(freeText).toString(), 0, y, false);
              y += lineHeight;
          }
          
          if(showKeys) 
          {
              hud.drawText(graphics, new StringBuffer().append("P:").append(lastKeyDown).toString(), 0, y, false);
              y += lineHeight;
              hud.drawText(graphics, new StringBuffer().append("R:").append(lastKeyUp).toString(), 0, y, false);
              y += lineHeight;
          }
          
          // Prints the fixed 128×160 size that the rest of the class draws to, not a queried
          // canvas size.
          if(showSize) 
          {
              String widthText = Integer.toString(128);
              String heightText = Integer.toString(160);
              
              hud.drawText(graphics, new StringBuffer().append("WIDTH:").append(widthText).toString(), 0, y, false);
              hud.drawText(graphics, new StringBuffer().append("HEIGHT:").append(heightText).toString(), 0, y + lineHeight, false);
          }
      }
  }
  
  public TrueGritCanvas(TagMIDlet app) 
  {	
      // false keeps key events flowing to keyPressed and keyReleased, which this class depends on.
      super(false);
      setFullScreenMode(true);
      midlet = app;
      random = new Random();
      gameState = 0;
  }
  
  /**
   * Starts the frame thread, then attaches this canvas to SpriteRenderer and resets sound through
   * MenuScreen.
   */
  public final void startLoop() 
  {
      TrueGritCanvas canvas = this;
      if((gameThread = new Thread(canvas)) != null) 
      {
          gameThread.start();
      }
      
      SpriteRenderer.attach(canvas);
      MenuScreen.resetSound();
  }
  
  /**
   * Clears running and the thread reference and requests a collection.
   */
  public static void shutdown() 
  {
      running = false;
      gameThread = null;
      System.gc();
  }
  
  /**
   * Records the hide time and enters the hidden state, but only from screen mode 1 and only once.
   */
  public final void hideNotify() 
  {
      TrueGritCanvas canvas = this;
      if(!canvas.hidden && MenuScreen.screenMode == 1) 
      {
          canvas.hidden = true;
          canvas.hideTime = timeNow();
      }
  }
  
  /**
   * Leaves the hidden state only from screen mode 1, after sending command (-1, 8, 0) to
   * MenuScreen.
   */
  public final void showNotify() 
  {
      TrueGritCanvas canvas = this;
      if(canvas.hidden && MenuScreen.screenMode == 1) 
      {
          MenuScreen.handleCommand(-1, 8, 0);
          canvas.hidden = false;
      }
  }
  
  /**
   * Answers whether an action code is permitted now: 11 needs a started game, 12 a non-started
   * one, 14 the map or states 6 and 7, and 18 any state outside gameplay.
   */
  public static boolean isActionAllowed(int action) 
  {
      boolean allowed = false;
      
      switch(action) 
      {
          case 11:
              if(gameStarted) 
              {
                  allowed = true;
              }
              break;
          case 12:
              if(!gameStarted) 
              {
                  allowed = true;
              }
              break;
          case 14:
              switch(gameState) 
              {
                  case 1:
                  case 6:
                  case 7:
                      allowed = true;
                      break;
                  case 2:
                      // During a cutscene, action 14 is allowed unless the cutscene overlays a
                      // minigame (states 16–18).
                      switch(savedState) 
                      {
                          case 16:
                          case 17:
                          case 18:
                              break;
                          default:
                              allowed = true;
                              break;
                      }
                      break;
                  default:
                      break;
              }
              break;
          // Action 18 is refused in the map, cutscene and minigame states and in 6 and 7, and
          // allowed elsewhere.
          case 18:
              switch(gameState) 
              {
                  case 1:
                  case 2:
                  case 6:
                  case 7:
                  case 16:
                  case 17:
                  case 18:
                      break;
                  default:
                      allowed = true;
              }
              break;
          default:
              break;
      }
      
      return allowed;
  }
  
  /**
   * Advances one tick: builds button masks, then runs the logic of the current gameState.
   */
  public final void update() 
  {
      TrueGritCanvas canvas = this;
      
      if(gameState == 0) 
      {
          return;
      }
      
      frameCounter++;
      
      // The old mask must be kept before clearing, or pressedMask could not tell new presses from
      // held buttons.
      int prevButtons = buttonMask;
      buttonMask = 0;
      
      if((KEY_STATES[13] & 1) != 0) 
      {
          buttonMask |= 0x80000;
      }
      if((KEY_STATES[14] & 1) != 0) 
      {
          buttonMask |= 1;
      }
      if((KEY_STATES[15] & 1) != 0) 
      {
          buttonMask |= 2;
      }
      if((KEY_STATES[16] & 1) != 0) 
      {
          buttonMask |= 4;
      }
      if((KEY_STATES[17] & 1) != 0) 
      {
          buttonMask |= 8;
      }
      if((KEY_STATES[18] & 1) != 0) 
      {
          buttonMask |= 0x20;
      }
      if((KEY_STATES[0] & 1) != 0) 
      {
          buttonMask |= 0x100;
      }
      if((KEY_STATES[1] & 1) != 0) 
      {
          buttonMask |= 0x200;
      }
      if((KEY_STATES[2] & 1) != 0) 
      {
          buttonMask |= 0x400;
      }
      if((KEY_STATES[3] & 1) != 0) 
      {
          buttonMask |= 0x800;
      }
      if((KEY_STATES[4] & 1) != 0) 
      {
          buttonMask |= 0x1000;
      }
      if((KEY_STATES[5] & 1) != 0) 
      {
          // Slot 5 also sets 0x20, so it selects just like slot 18.
          buttonMask |= 0x2000;
          buttonMask |= 0x20;
      }
      if((KEY_STATES[6] & 1) != 0) 
      {
          buttonMask |= 0x4000;
      }
      if((KEY_STATES[7] & 1) != 0) 
      {
          buttonMask |= 0x8000;
      }
      if((KEY_STATES[8] & 1) != 0) 
      {
          buttonMask |= 0x10000;
      }
      if((KEY_STATES[9] & 1) != 0) 
      {
          buttonMask |= 0x20000;
      }
      if((KEY_STATES[11] & 1) != 0) 
      {
          buttonMask |= 0x10;
      }
      if((KEY_STATES[10] & 1) != 0) 
      {
          buttonMask |= 0x40;
      }
      
      pressedMask = buttonMask & (~prevButtons);
      
      // A fresh slot-13 press (0x80000) outside states 6 and 3 resets all key flags and skips the
      // rest of the tick.
      if(gameState != 6 && gameState != 3 && ((pressedMask & 0x40000) != 0 || (pressedMask & 0x80000) != 0)) 
      {
          resetKeyStates();
          return;
      }
      
      // Map: select on an open node starts its minigame; bits 0x4000 or 8 step to the next open
      // node and 0x1000 or 4 to the previous one.
      if(gameState == 1) 
      {
          int nodeCount = visitedNodes.length;
          
          if((pressedMask & 0x2000) != 0 || (pressedMask & 0x20) != 0) 
          {
              // Select on a won node does nothing unless a direction was pressed in the same tick;
              // in that case it moves to an open node instead.
              if(visitedNodes[currentNode] == -1) 
              {
                  if((pressedMask & 0x4000) == 0 && (pressedMask & 8) == 0) 
                  {
                      if((pressedMask & 0x1000) != 0 || (pressedMask & 4) != 0) 
                      {
                          currentNode = findNextNode(nodeCount, currentNode, false);
                      }
                  } 
                  else 
                  {
                      currentNode = findNextNode(nodeCount, currentNode, true);
                      return;
                  }
                  
                  return;
              }
              
              // Node kind comes from levelData[3 + node]. Kinds 1–3 map to menus 34–36 and tracks
              // 1–3; other kinds ignore select.
              int nodeType = levelData[currentNode + 3];
              int menuId;
              
              switch(nodeType) 
              {
                  case 1:
                      menuId = 34;
                      break;
                  case 2:
                      menuId = 35;
                      break;
                  case 3:
                      menuId = 36;
                      break;
                  default:
                      menuId = -1;
                      break;
              }
              
              if(menuId != -1) 
              {
                  // Leaves the map at state 0 and drops its image and data before the menu opens,
                  // so update() idles until a stage code restarts play.
                  mapImage = null;
                  mapData = null;
                  gameState = 0;
                  System.gc();
                  
                  switch(nodeType) 
                  {
                      case 1:
                          pendingMusic = 1;
                          break;
                      case 2:
                          pendingMusic = 2;
                          break;
                      case 3:
                          pendingMusic = 3;
                          break;
                      default:
                          pendingMusic = -1;
                          break;
                  }
                  
                  MenuScreen.playMusic(pendingMusic);
                  MenuScreen.openMenu(menuId);
              }
          } 
          else if((pressedMask & 0x4000) != 0 || (pressedMask & 8) != 0) 
          {
              currentNode = findNextNode(nodeCount, currentNode, true);
          } 
          else if((pressedMask & 0x1000) != 0 || (pressedMask & 4) != 0) 
          {
              currentNode = findNextNode(nodeCount, currentNode, false);
          }
          
          return;
      }
      
      if(gameState == 2) 
      {
          MenuScreen.updateCutscene();
          return;
      }
      
      if(gameState == 3) 
      {
          if(MenuScreen.updateMessageBox() == 1) 
          {
              gameState = 1;
          }
          return;
      }
      
      if(gameState == 18) 
      {
          switch(shootPhase) 
          {
              case 0:
                  shootTimer--;
                  if(shootTimer <= 0) 
                  {
                      shootPhase = 1;
                      shootLabel = -1;
                  }
                  return;
              case 1:
                  // Each lane runs a small timer machine: idle with a countdown, then steps
                  // through a TIMING_TABLE row, then back to idle.
                  for(int i = 0; i < shootLaneCount; i++) 
                  {
                      boolean moved = false;
                      
                      // When the idle countdown runs out, the lane picks pattern 0 or 1 and starts
                      // at step -1 with a 1-tick timer, so the stepping below advances it in the
                      // same tick.
                      if(laneState[i] == -1) 
                      {
                          laneTimer[i]--;
                          if(laneTimer[i] <= 0) 
                          {
                              laneState[i] = randomInt(2);
                              laneStep[i] = -1;
                              laneTimer[i] = 1;
                          }
                      }
                      
                      if(laneState[i] != -1) 
                      {
                          laneTimer[i]--;
                          
                          // Advances through every step whose time has run out, so zero-length
                          // steps are passed within one tick.
                          while(laneState[i] != -1 && laneTimer[i] <= 0) 
                          {
                              laneStep[i]++;
                              moved = true;
                              
                              // Steps 3 (ran its course) and 5 (after being shot) return the lane
                              // to idle for 15–119 ticks when bulletTicks is 15.
                              if(laneStep[i] == 3 || laneStep[i] == 5) 
                              {
                                  laneState[i] = -1;
                                  laneTimer[i] = bulletTicks + randomInt(7 * bulletTicks);
                              } 
                              else 
                              {
                                  laneTimer[i] = TIMING_TABLE[laneState[i]][laneStep[i]] * bulletTicks;
                              }
                          }
                      }
                      
                      if(laneState[i] != -1) 
                      {
                          switch(laneStep[i]) 
                          {
                              case 0:
                              case 1:
                                  // A lane can be shot only in steps 0 and 1. Its button is bit
                                  // 0x200 << lane, which comes from key slots 1, 2 and 3.
                                  if((pressedMask & 512 << i) != 0) 
                                  {
                                      laneIndex = i;
                                      laneStep[i] = 4;
                                      laneTimer[i] = TIMING_TABLE[laneState[i]][laneStep[i]] * bulletTicks;
                                      
                                      // Only pattern 0 counts as a hit; shooting pattern 1 spends
                                      // a bullet for nothing.
                                      if(laneState[i] == 0) 
                                      {
                                          hitCount++;
                                          if(hitCount >= targetHits) 
                                          {
                                              shootPhase = 2;
                                              shootTimer = 45;
                                              shootLabel = 1;
                                          }
                                      }
                                      
                                      bullets--;
                                      // Lost once bullets run out or too few remain to reach
                                      // targetHits. With 10 bullets and 10 targets, one wasted
                                      // shot leaves 9 < 10 and loses; a last hit on the final
                                      // bullet leaves 0 < 0 false, so the win set just above
                                      // stands.
                                      if(bullets < 0 || bullets < targetHits - hitCount) 
                                      {
                                          shootPhase = 3;
                                          shootTimer = 45;
                                          shootLabel = 2;
                                          if(bullets < 0) 
                                          {
                                              bullets = 0;
                                          }
                                      }
                                      
                                      animSub = 6;
                                  }
                                  break;
                              case 2:
                                  // moved is true only in the tick the lane entered step 2, so
                                  // each pattern-0 lane left unshot costs one health.
                                  if(moved) 
                                  {
                                      shootHealth--;
                                      if(shootHealth <= 0) 
                                      {
                                          shootPhase = 3;
                                          shootTimer = 45;
                                          shootLabel = 2;
                                      }
                                  }
                                  break;
                              default:
                                  continue;
                          }
                      }
                  }
                  return;
              case 2:
                  // The closing cutscene starts once; shootTimer keeps counting while it plays.
                  if(!canvas.cutscenePlayed) 
                  {
                      canvas.cutscenePlayed = true;
                      int slot = 3 + canvas.levelData[1] * 5 + 1 + canvas.currentNode;
                      canvas.startCutscene(canvas.levelData[slot]);
                  }
                  
                  shootTimer--;
                  if(shootTimer <= 0) 
                  {
                      // A win with no bullets left still scores as if one remained.
                      if(bullets <= 0) 
                      {
                          bullets = 1;
                      }
                      
                      // For example, 8 health and 5 bullets left adds 8 × 5 × 50 = 2000 to both
                      // the run score and the level score.
                      score += shootHealth * bullets * 50;
                      levelScores[currentLevel] += shootHealth * bullets * 50;
                      
                      canvas.finishLevel();
                      return;
                  }
                  return;
              case 3:
                  shootTimer--;
                  if(shootTimer <= 0) 
                  {
                      leaveLevel();
                  }
                  return;
              default:
          }
          return;
      }
      
      // Duel: opponents approach in turn; the player fires once per approach and must fire while
      // aimX is within -25..25.
      if(gameState == 17) 
      {
          switch(duelPhase) 
          {
                case 0:
                    duelPhaseTimer--;
                    if(duelPhaseTimer <= 0) 
                    {
                        duelPhase = 1;
                        duelLabel = -1;
                    }
                    return;
                case 1:
                    aimX -= moveSpeed;
                    
                    switch(duelSub) 
                    {
                        case 0:
                            // When the opponent reaches its stopping point it pauses for 5 ticks.
                            // A target inside -25..25 also costs the player 5 health; with
                            // aimSpread 20 the target is always within that range.
                            if(aimX <= aimTarget) 
                            {
                                duelSub = 1;
                                countdown = 5;
                                if(aimTarget >= -25 && aimTarget <= 25) 
                                {
                                    duelHealth -= 5;
                                    duelState = 2;
                                    duelTimer = 6;
                                    duelLabel = 3;
                                }
                            }
                            break;
                        case 1:
                        case 2:
                            // After the pause the opponent walks off toward -128. Sub 4 marks an
                            // opponent with no lives left and sub 3 one still standing.
                            if(countdown <= 0) 
                            {
                                if(gunmanLives[gunman] <= 0) 
                                {
                                    duelSub = 4;
                                } 
                                else 
                                {
                                    duelSub = 3;
                                }
                                aimTarget = -128;
                            } 
                            else 
                            {
                                countdown--;
                            }
                            break;
                        case 3:
                        case 4:
                            if(aimX <= aimTarget) 
                            {
                                // Once off screen, 0 or less health loses; otherwise the next
                                // opponent with lives is found round-robin.
                                if(duelHealth <= 0) 
                                {
                                    duelPhase = 3;
                                    duelLabel = 6;
                                    duelPhaseTimer = 45;
                                    break;
                                }
                                
                                int firstGunman = gunman;
                                do 
                                {
                                    gunman = (gunman + 1) % gunmanCount;
                                } 
                                while(gunmanLives[gunman] <= 0 && gunman != firstGunman);
                                
                                // If the search came back to the start and that slot is also
                                // empty, every opponent is down and the duel is won.
                                if(gunmanLives[gunman] <= 0) 
                                {
                                    duelPhase = 2;
                                    duelPhaseTimer = 45;
                                    duelLabel = 5;
                                } 
                                else 
                                {
                                    duelState = 0;
                                    duelSub = 0;
                                    aimX = 256;
                                    aimTarget = 25 - aimSpread - randomInt(25);
                                    duelLabel = -1;
                                }
                            }
                            break;
                    }
                    
                    switch(duelState) 
                    {
                        case 0:
                            // While the shot is still unfired, a label shows whenever aimX is
                            // inside the hit zone.
                            if(aimX >= -25 && aimX <= 25) 
                            {
                                duelLabel = 1;
                            }
                            if((pressedMask & 0x10) != 0) 
                            {
                                // Any press uses up the shot for this approach, hit or miss.
                                duelState = 1;
                                if(aimX >= -25 && aimX <= 25) 
                                {
                                    gunmanLives[gunman]--;
                                    duelSub = 2;
                                    countdown = 6;
                                    duelLabel = 4;
                                } 
                                else 
                                {
                                    duelLabel = 2;
                                }
                            }
                            return;
                        case 2:
                            // The hit pose lasts 6 ticks; two hits take health from 10 to 0 and
                            // leave pose 4.
                            if(duelTimer <= 0) 
                            {
                                if(duelHealth <= 0) 
                                {
                                    duelState = 4;
                                } 
                                else 
                                {
                                    duelState = 3;
                                }
                                return;
                            }
                            duelTimer--;
                            return;
                        default:
                            return;
                    }
                case 2:
                    if(!canvas.cutscenePlayed) 
                    {
                        canvas.cutscenePlayed = true;
                        int slot = 3 + canvas.levelData[1] * 5 + 1 + canvas.currentNode;
                        canvas.startCutscene(canvas.levelData[slot]);
                    }
                    
                    duelPhaseTimer--;
                    if(duelPhaseTimer <= 0) 
                    {
                        // Each point of remaining duel health adds 50 points.
                        score += duelHealth * 50;
                        levelScores[currentLevel] += duelHealth * 50;
                        canvas.finishLevel();
                        return;
                    }
                    return;
                case 3:
                    duelPhaseTimer--;
                    if(duelPhaseTimer <= 0) 
                    {
                        leaveLevel();
                        return;
                    }
                    return;
                default:
                    return;
            }
      }
      
      if(gameState == 16) 
      {
          switch(quickdrawPhase) 
          {
                case 0:
                    quickdrawTimer--;
                    // After the 45-tick intro, the draw signal comes after 30–119 more ticks.
                    if(quickdrawTimer <= 0) 
                    {
                        quickdrawPhase = 1;
                        quickdrawLabel = -1;
                        quickdrawTimer = 30 + randomInt(90);
                        return;
                    }
                    return;
                case 1:
                    // Firing before the signal moves to phase 3, which ends in leaveLevel.
                    if((pressedMask & 0x10) != 0) 
                    {
                        quickdrawPhase = 3;
                        quickdrawLabel = 2;
                        quickdrawTimer = 45;
                        opponentPose = 6;
                        playerPose = 12;
                        animTicks = 2;
                        flashTicks = 6;
                        return;
                    }
                    quickdrawTimer--;
                    // When the wait ends, phase 2 gives waitTicks (15) ticks to fire.
                    if(quickdrawTimer <= 0) 
                    {
                        quickdrawPhase = 2;
                        quickdrawLabel = 1;
                        quickdrawTimer = waitTicks;
                        opponentPose = 4;
                        playerPose = 10;
                        animTicks = 2;
                        return;
                    }
                    return;
                case 2:
                    if((pressedMask & 0x10) != 0) 
                    {
                        quickdrawPhase = 4;
                        quickdrawLabel = 3;
                        quickdrawTimer = 45;
                        opponentPose = 6;
                        playerPose = 12;
                        animTicks = 2;
                        flashTicks = 6;
                        return;
                    }
                    quickdrawTimer--;
                    if(quickdrawTimer <= 0) 
                    {
                        quickdrawPhase = 5;
                        quickdrawLabel = 4;
                        quickdrawTimer = 45;
                        flashTicks = 6;
                        opponentPose = 5;
                        playerPose = 14;
                        return;
                    }
                    return;
                case 3:
                    // The opponent pose steps up every 2 ticks until it passes 6.
                    if(opponentPose <= 6) 
                    {
                        animTicks--;
                        if(animTicks <= 0) 
                        {
                            opponentPose++;
                            animTicks = 2;
                        }
                    }
                    quickdrawTimer--;
                    if(quickdrawTimer <= 0) 
                    {
                        leaveLevel();
                        return;
                    }
                    return;
                case 4:
                    if(opponentPose <= 6) 
                    {
                        animTicks--;
                        if(animTicks <= 0) 
                        {
                            opponentPose++;
                            animTicks = 2;
                            // Here the closing cutscene starts on the first pose step, not at
                            // once.
                            if(!canvas.cutscenePlayed) 
                            {
                                canvas.cutscenePlayed = true;
                                int slot = 3 + canvas.levelData[1] * 5 + 1 + canvas.currentNode;
                                canvas.startCutscene(canvas.levelData[slot]);
                            }
                        }
                    }
                    quickdrawTimer--;
                    if(quickdrawTimer <= 0) 
                    {
                        // A quickdraw win is worth a flat 50.
                        score += 50;
                        levelScores[currentLevel] += 50;
                        canvas.finishLevel();
                        return;
                    }
                    return;
                // Not firing within the window ends in leaveLevel after 45 ticks.
                case 5:
                    quickdrawTimer--;
                    if(quickdrawTimer <= 0) 
                    {
                        leaveLevel();
                        return;
                    }
                    return;
                default:
            }
      }
  }
  
  /**
   * Opens menu 18 before zeroing every slot, so no key counts as held or pressed on the next tick.
   */
  private static void resetKeyStates() 
  {
      MenuScreen.openMenu(18);
      
      for(int i = 0; i < KEY_STATES.length; i++) 
      {
          KEY_STATES[i] = 0;
      }
  }
  
  /**
   * Steps from current in the given direction with wrap-around until it finds an entry other than
   * -1; current itself is checked only after a full lap. At least one entry must differ from -1 or
   * the search never ends.
   */
  private static int findNextNode(int nodeCount, int current, boolean forward) 
  {
      int next = current;
      int found = -1;
      
      while(found == -1) 
      {
          if(forward) 
          {
              next++;
              if(next >= nodeCount) 
              {
                  next = 0;
              }
              found = visitedNodes[next];
          } 
          else 
          {
              next--;
              if(next < 0) 
              {
                  next = nodeCount - 1;
              }
              found = visitedNodes[next];
          }
      }
      
      return next;
  }
  
  /**
   * Used for lane choice and for random delays and offsets, such as randomInt(90) in quickdraw.
   */
  private static int randomInt(int bound) 
  {
      return Math.abs(random.nextInt()) % bound;
  }
  
  public static String getResourcePath() 
  {
      return new StringBuffer().append("/").append(resourceFolder).toString();
  }
  
  public static String getResourceFolder() 
  {
      return resourceFolder;
  }
  
  /**
   * Reads record 1: a flag byte, then, when the flag is positive, a short level and an int score,
   * then 9 int best scores. Returns false if the store is missing or unreadable.
   */
  public static boolean loadRecordStore() 
  {
      System.out.println("loadRecordStore()");
      
      try 
      {
          RecordStore store;
          // An existing but empty store leaves all values unchanged and still returns true.
          if((store = RecordStore.openRecordStore("TrueGrit", false)).getNumRecords() > 0) 
          {
              byte[] data = store.getRecord(1);
              DataInputStream stream;
              if((stream = new DataInputStream(new ByteArrayInputStream(data))).readByte() > 0) 
              {
                  System.out.println("GAME EXISTS");
                  gameStarted = true;
                  currentLevel = stream.readShort();
                  score = stream.readInt();
              } 
              else 
              {
                  gameStarted = false;
              }
              
              for(int i = 0; i < 9; i++) 
              {
                  bestScores[i] = stream.readInt();
              }
              
              stream.close();
          }
          
          store.closeRecordStore();
          return true;
      } 
      catch (RecordStoreNotFoundException ex) 
      {
          System.out.println("TagGame.loadRecordStore() - MESSAGE: record store doesn't exist");
          return false;
      } 
      catch (Exception ex) 
      {
          System.out.println("TagGame.loadRecordStore() - ERROR: unable to read from RecordStore");
          ex.printStackTrace();
          return false;
      }
  }
  
  /**
   * Writes the format that loadRecordStore reads into record 1, adding the record if the store is
   * empty; returns false on any error.
   */
  private static boolean saveRecordStore() 
  {
      System.out.println(new StringBuffer().append("saveRecordStore, mGameStarted:").append(gameStarted).toString());
      
      boolean saved = true;
      
      try 
      {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(buffer);
          
          // Level and score are written only for a started game, so a reset game stores just the
          // flag and the best scores.
          if(gameStarted) 
          {
              out.writeByte(1);
              System.out.println("GAME STARTED");
              out.writeShort(currentLevel);
              out.writeInt(score);
          } 
          else 
          {
              out.writeByte(0);
          }
          
          for(int i = 0; i < 9; i++) 
          {
              // Best scores are raised here, during saving, so an unsaved level score never
              // reaches the store.
              if(levelScores[i] > bestScores[i]) 
              {
                  bestScores[i] = levelScores[i];
              }
              out.writeInt(bestScores[i]);
          }
          
          byte[] data = buffer.toByteArray();
          RecordStore store;
          if((store = RecordStore.openRecordStore("TrueGrit", true)).getNumRecords() > 0) 
          {
              store.setRecord(1, data, 0, data.length);
          } 
          else 
          {
              store.addRecord(data, 0, data.length);
          }
          
          System.out.println(new StringBuffer().append("Record store size is ").append(data.length).toString());
          out.close();
          buffer.close();
          store.closeRecordStore();
      } 
      catch (Exception ex) 
      {
          System.out.println("saveRecordStore() - ERROR: unable to save to RecordStore");
          ex.printStackTrace();
          saved = false;
      }
      
      return saved;
  }
  
  /**
   * Fills strings from one UTF-encoded resource found relative to mapper's class. Returns false
   * for null arguments and rethrows read errors unchecked.
   */
  public final boolean loadStrings(InputMapper mapper, String path) 
  {
      TrueGritCanvas canvas = this;
      try 
      {
          if(mapper == null || path == null) 
          {
              return false;
          }
          
          // The table is allocated once and kept; later loads overwrite it entry by entry.
          if(canvas.strings == null) 
          {
              canvas.strings = new String[187];
          }
          
          String[] strings = canvas.strings;
          InputStream resourceAsStream = mapper.getClass().getResourceAsStream(path);
          DataInputStream stream = new DataInputStream(resourceAsStream);
          char[] buffer = new char[2048];
          int lineIndex = 0;
          int keepReading = 1;
          // readUTF reads a 2-byte length followed by modified UTF-8, so the whole table is one
          // string.
          String text = stream.readUTF();
          int charPos = 0;
          int lineLen = 0;
          
          while(keepReading != 0) 
          {
              char ch;
              // '\r' ends an entry and '\n' is kept inside it. "Hi\rYo\r" gives "Hi" and "Yo";
              // "A\r\nB\r" gives "A" and "\nB". Text after the last '\r' is not stored.
              if((ch = text.charAt(charPos++)) == '\r' || ch == '\n') 
              {
                  if(ch == '\n') 
                  {
                      buffer[lineLen++] = '\n';
                  } 
                  else if(ch == '\r') 
                  {
                      strings[lineIndex++] = new String(buffer, 0, lineLen);
                      lineLen = 0;
                  }
              } 
              else 
              {
                  // One entry may hold at most 2048 characters.
                  buffer[lineLen++] = ch;
              }
              
              if(charPos >= text.length()) 
              {
                  keepReading = 0;
              }
          }
          
          stream.close();
          return true;
      } 
      catch (Throwable t) 
      {
          throw sneakyThrow(t);
      }
  }
  
  /**
   * Loads the speech-box images, initialises the cutscene, and saves the current state before
   * switching to 2. Only one state is saved, so endCutscene returns to whatever was active at the
   * most recent call.
   */
  private void startCutscene(int index) 
  {
      TrueGritCanvas canvas = this;
      System.out.println(new StringBuffer().append("Starting cutscene ").append(index).append(":").append(canvas.strings[index]).toString());
      MenuScreen.loadImages("/speechbox.png", "/speachbox_arrows.png", "/gui_portraits.png");
      MenuScreen.initCutscene(index);
      canvas.savedState = canvas.gameState;
      canvas.gameState = 2;
  }
  
  /**
   * Frees the speech-box images and restores the state saved by startCutscene.
   */
  public static void endCutscene() 
  {
      MenuScreen.releaseImages();
      gameState = savedState;
  }
  
  /**
   * Draws the frame for gameState; while a cutscene or message box is active, it draws the saved
   * state underneath and then the overlay.
   */
  public final void drawFrame(Graphics graphics) 
  {
      TrueGritCanvas canvas = this;
      int state = canvas.gameState;
      
      if(canvas.gameState == 2 || canvas.gameState == 3) 
      {
          state = canvas.savedState;
      }
      
      switch(state) 
      {
          case 0:
              graphics.setColor(0);
              graphics.fillRect(0, 0, 128, 160);
              break;
          case 1:
              graphics.setColor(0);
              graphics.fillRect(0, 0, 128, 160);
              // 850 ints hold 121 records of 7 ints: id, x, y and a zero flag, with the remaining
              // 3 unused here.
              int[] sprites = new int[850];
              int offset = 0;
              int count = 0;
              int rowY = 0;
              
              do 
              {
                  int colX = 0;
                  do 
                  {
                      // Tiles sit on a 22-pixel grid: 6 columns (x 0–110) by 8 rows (y 0–154), 48
                      // in all. count 5 gives (5>>1)=2, so row 2&2=2, column 2&11=2.
                      sprites[offset] = PATTERN_TABLE[count >> 1 & PATTERN_TABLE.length - 1][count >> 1 & 0xb];
                      sprites[offset + 1] = colX;
                      sprites[offset + 2] = rowY;
                      sprites[offset + 3] = 0;
                      offset += 7;
                      count++;
                      colX += 22;
                  } 
                  while(colX < 128);
                  rowY += 22;
              } 
              while(rowY < 160);
              
              // Nodes use 2 records each after the 48 tiles, so 121 records allow up to 36 nodes.
              int nodeTotal = canvas.levelData[1];
              int posIndex = nodeTotal + 3;
              
              // During a cutscene over the map, only the tiles are drawn, with no nodes or labels.
              if(canvas.gameState == 1) 
              {
                  for(int node = 0; node < nodeTotal; node++) 
                  {
                      int typeIndex = 3 + canvas.levelData[1] * 3 + node;
                      int spriteId = -1;
                      
                      // Label string indexes 181–186 also choose the node's icon sprite.
                      switch(canvas.levelData[typeIndex]) 
                      {
                          case 181:
                              spriteId = 10;
                              break;
                          case 182:
                              spriteId = 5;
                              break;
                          case 183:
                              spriteId = 8;
                              break;
                          case 184:
                              spriteId = 12;
                              break;
                          case 185:
                              spriteId = 7;
                              break;
                          case 186:
                              spriteId = 4;
                              break;
                      }
                      
                      sprites[offset] = spriteId;
                      // Percent positions are scaled to pixels: x*128/100 and y*160/100, so 50,50
                      // becomes 64,80. The icon is shifted by map data entries 62 and 63.
                      sprites[offset + 1] = (canvas.levelData[posIndex] << 7) / 100 - mapData[62];
                      sprites[offset + 2] = canvas.levelData[posIndex + 1] * 160 / 100 - mapData[63];
                      sprites[offset + 3] = 0;
                      count++;
                      offset += 7;
                      
                      int spriteType;
                      // Won nodes show sprite 6, the selected open node 9 and other open nodes 11.
                      if(canvas.visitedNodes[node] == -1) 
                      {
                          spriteType = 6;
                      } 
                      else 
                      {
                          spriteType = node == canvas.currentNode ? 9 : 11;
                      }
                      
                      sprites[offset] = spriteType;
                      sprites[offset + 1] = (canvas.levelData[posIndex] << 7) / 100;
                      sprites[offset + 2] = canvas.levelData[posIndex + 1] * 160 / 100;
                      sprites[offset + 3] = 0;
                      count++;
                      offset += 7;
                      posIndex += 2;
                  }
              }
              
              SpriteRenderer.drawSprites(graphics, mapImage, mapData, sprites, count);
              
              if(canvas.gameState == 1) 
              {
                  int labelPos = nodeTotal + 3;
                  
                  for(int labelNode = 0; labelNode < nodeTotal; labelNode++) 
                  {
                      int textIndex = 3 + canvas.levelData[1] * 3 + labelNode;
                      String label = canvas.strings[canvas.levelData[textIndex]];
                      
                      // Each label is centred on its node and drawn half a line below it.
                      fontRenderer.drawText(graphics, label, (canvas.levelData[labelPos] << 7) / 100 - fontRenderer.textWidth(label) / 2, canvas.levelData[labelPos + 1] * 160 / 100 + fontRenderer.lineHeight() / 2, false);
                      labelPos += 2;
                  }
                  
                  // strings[176] prefixes the running score in the top-left corner.
                  fontRenderer.drawText(graphics, new StringBuffer().append(canvas.strings[176]).append(" ").append(Integer.toString(score)).toString(), 0, 0, false);
              }
              break;
            case 16:
                // All three minigames clear the screen to the same fill colour before drawing.
                graphics.setColor(2409713);
                graphics.fillRect(0, 0, 128, 160);
                int[] buffer = new int[800];
                canvas.drawQuickdraw(graphics, buffer);
                break;
            case 17:
                graphics.setColor(2409713);
                graphics.fillRect(0, 0, 128, 160);
                int[] duelBuffer = new int[800];
                canvas.drawDuel(graphics, duelBuffer);
                break;
            case 18:
                graphics.setColor(2409713);
                graphics.fillRect(0, 0, 128, 160);
                int[] shootoutBuffer = new int[900];
                canvas.drawShootout(graphics, shootoutBuffer);
            default:
      }
      
      if(canvas.gameState == 2) 
      {
          MenuScreen.drawTextBox(graphics, 0);
          MenuScreen.drawTextBox(graphics, 1);
      } 
      else if(canvas.gameState == 3) 
      {
          MenuScreen.drawMessageBox(graphics);
      }
  }
  
  /**
   * Resets the shootout counters, gives each lane an idle delay of 15–119 ticks, and starts in
   * phase 0 under the per-node start cutscene.
   */
  private void startShootout(int stage, int row, int startBullets) 
  {
      TrueGritCanvas canvas = this;
      
      canvas.shootLaneCount = 3;
      canvas.bulletTicks = 15;
      canvas.targetHits = 10;
      canvas.shootHealth = 10;
      canvas.bullets = startBullets;
      canvas.hitCount = 0;
      
      for(int i = 0; i < canvas.shootLaneCount; i++) 
      {
          canvas.laneState[i] = -1;
          canvas.laneTimer[i] = canvas.bulletTicks + randomInt(7 * canvas.bulletTicks);
      }
      
      canvas.gameState = 18;
      canvas.shootPhase = 0;
      canvas.shootTimer = 45;
      canvas.shootLabel = 0;
      canvas.laneIndex = 1;
      canvas.cutscenePlayed = false;
      
      int slot = 3 + (canvas.levelData[1] << 2) + 1 + canvas.currentNode;
      canvas.startCutscene(canvas.levelData[slot]);
  }
  
  private int drawShootout(Graphics graphics, int[] sprites) 
  {
      TrueGritCanvas canvas = this;
      int offset = 0;
      int count = 0;
      int rowY = 0;
      
      // rowY rises before use, so the 10 rows of 16-pixel tiles sit at y 16–160 and the 80 tiles
      // use x 0–112.
      for(int row = 0; row < 10; row++) 
      {
          rowY += 16;
          
          int colX = 0;
          for(int col = 0; col < 8; col++) 
          {
              sprites[offset] = canvas.TILE_IDS[(row << 3) + col];
              sprites[offset + 1] = colX;
              sprites[offset + 2] = rowY;
              sprites[offset + 3] = 0;
              offset += 7;
              count++;
              colX += 16;
          }
      }
      
      // One base sprite per lane; an active lane of type 2 shows sprite 17 instead.
      for(int i = 0; i < canvas.shootLaneCount; i++) 
      {
          if(canvas.LANE_TYPES[i] == 2 && canvas.laneState[i] != -1) 
          {
              sprites[offset] = 17;
          } 
          else 
          {
              sprites[offset] = canvas.LANE_SPRITES[canvas.LANE_TYPES[i]];
          }
          sprites[offset + 1] = 0;
          sprites[offset + 2] = 0;
          sprites[offset + 3] = 0;
          offset += 7;
          count++;
      }
      
      for(int i = 0; i < canvas.shootLaneCount; i++) 
      {
          if(canvas.laneState[i] != -1) 
          {
              if(canvas.laneStep[i] != 4) 
              {
                  sprites[offset] = canvas.LANE_FRAMES[canvas.LANE_TYPES[i]][canvas.laneState[i]];
                  sprites[offset + 1] = 0;
                  sprites[offset + 2] = 0;
                  sprites[offset + 3] = 0;
                  offset += 7;
                  count++;
                  
                  // A lane at step 2 blinks its icon on every other tick.
                  if(canvas.laneStep[i] == 2 && (frameCounter & 1) == 0) 
                  {
                      sprites[offset] = canvas.LANE_ICONS[canvas.LANE_TYPES[i]];
                      sprites[offset + 1] = 0;
                      sprites[offset + 2] = 0;
                      sprites[offset + 3] = 0;
                      offset += 7;
                      count++;
                  }
              } 
              else if((frameCounter & 1) == 0) 
              {
                  sprites[offset] = canvas.LANE_FRAMES_B[canvas.LANE_TYPES[i]][canvas.laneState[i]];
                  sprites[offset + 1] = 0;
                  sprites[offset + 2] = 0;
                  sprites[offset + 3] = 0;
                  offset += 7;
                  count++;
              }
          }
      }
      
      sprites[offset] = 10;
      // The crosshair follows the lane last fired at.
      sprites[offset + 1] = (canvas.LANE_OFFSETS[canvas.laneIndex] << 7) / 100;
      sprites[offset + 2] = 0;
      sprites[offset + 3] = 0;
      offset += 7;
      count++;
      
      // Decremented here, so the shot sprite's length counts painted frames rather than update
      // ticks.
      canvas.animSub--;
      if(canvas.animSub > 0) 
      {
          sprites[offset] = 11;
          sprites[offset + 1] = (canvas.LANE_OFFSETS[canvas.laneIndex] << 7) / 100;
          sprites[offset + 2] = 0;
          sprites[offset + 3] = 0;
          offset += 7;
          count++;
      }
      
      SpriteRenderer.drawSprites(graphics, shootoutImage, shootoutData, sprites, count);
      
      if(canvas.gameState == 18) 
      {
          // Three lines at the bottom, starting 4 line heights above 160: health, hits out of
          // target, and bullets. With a 10-pixel line they sit at y 120, 130 and 140.
          fontRenderer.drawText(graphics, new StringBuffer().append(canvas.strings[92]).append(" ").append(Integer.toString(canvas.shootHealth)).toString(), 0, 160 - (fontRenderer.lineHeight() << 2), false);
          fontRenderer.drawText(graphics, new StringBuffer().append(canvas.strings[93]).append(" ").append(Integer.toString(canvas.hitCount)).append("/").append(Integer.toString(canvas.targetHits)).toString(), 0, 160 - (fontRenderer.lineHeight() << 2) + fontRenderer.lineHeight(), false);
          fontRenderer.drawText(graphics, new StringBuffer().append(canvas.strings[94]).append(" ").append(Integer.toString(canvas.bullets)).toString(), 0, 160 - (fontRenderer.lineHeight() << 2) + (fontRenderer.lineHeight() << 1), false);
          
          if(canvas.shootLabel >= 0) 
          {
              // (128 - width) >> 1 centres the label; a 40-pixel label starts at x 44.
              fontRenderer.drawText(graphics, canvas.strings[canvas.SHOOTOUT_LABELS[canvas.shootLabel]], 128 - fontRenderer.textWidth(canvas.strings[canvas.SHOOTOUT_LABELS[canvas.shootLabel]]) >> 1, 70, false);
          }
      }
      
      return offset;
  }
  
  /**
   * Restores every gunman's lives, places the first opponent at x 256 with a random stopping
   * point, and starts a 45-tick intro under the per-node start cutscene.
   */
  private void startDuel() 
  {
      TrueGritCanvas canvas = this;
      canvas.gameState = 17;
      canvas.gunman = 0;
      
      for(int i = 0; i < canvas.gunmanCount; i++) 
      {
          canvas.gunmanLives[i] = canvas.gunmanStartLives;
      }
      
      canvas.duelSub = 0;
      canvas.aimX = 256;
      canvas.aimTarget = 25 - canvas.aimSpread - randomInt(25);
      canvas.duelPhase = 0;
      canvas.duelPhaseTimer = 45;
      canvas.duelLabel = 0;
      canvas.duelHealth = 10;
      canvas.duelState = 0;
      canvas.cutscenePlayed = false;
      
      int i = 3 + (canvas.levelData[1] << 2) + 1 + canvas.currentNode;
      canvas.startCutscene(canvas.levelData[i]);
  }
  
  private int drawDuel(Graphics graphics, int[] sprites) 
  {
      TrueGritCanvas canvas = this;
      int offset = 0;
      int count = 0;
      int rowY = 138;
      
      // Draws the backdrop layers back to front from y 138 upward in 22-pixel steps. Each layer
      // repeats a 22-pixel tile from an offset that scrolls with frameCounter.
      for(int layer = canvas.BG_LAYERS.length - 1; layer >= 0; layer--) 
      {
          // For example, frameCounter 10 on layer 0 gives 10*1024>>8 = 40, and -40 % 22 = -18, so
          // tiles start at x -18.
          int x = -(frameCounter * canvas.BG_LAYERS[layer] >> 8) % 22;
          
          do 
          {
              sprites[offset] = layer;
              sprites[offset + 1] = x;
              sprites[offset + 2] = rowY;
              sprites[offset + 3] = 0;
              offset += 7;
              count++;
              x += 22;
          } 
          while(x < 128);
          
          rowY -= 22;
      }
      
      // (frameCounter >> 1) & 3 cycles frames 14–17, changing every 2 ticks.
      sprites[offset] = 14 + (frameCounter >> 1 & 3);
      sprites[offset + 1] = 0;
      sprites[offset + 2] = 0;
      sprites[offset + 3] = 0;
      offset += 7;
      
      sprites[offset] = canvas.duelIcons[canvas.duelState];
      sprites[offset + 1] = 0;
      sprites[offset + 2] = 0;
      sprites[offset + 3] = 0;
      offset += 7;
      
      sprites[offset] = 6 + (frameCounter >> 1 & 3);
      sprites[offset + 1] = canvas.aimX;
      sprites[offset + 2] = 0;
      sprites[offset + 3] = 0;
      offset += 7;
      
      sprites[offset] = canvas.duelIconsB[canvas.duelSub];
      sprites[offset + 1] = canvas.aimX;
      sprites[offset + 2] = 0;
      sprites[offset + 3] = 0;
      offset += 7;
      // The four fixed records added above are counted together here.
      count += 4;
      
      SpriteRenderer.drawSprites(graphics, duelImage, duelData, sprites, count);
      
      if(canvas.gameState == 17) 
      {
          fontRenderer.drawText(graphics, new StringBuffer().append(canvas.strings[92]).append(" ").append(Integer.toString(canvas.duelHealth)).toString(), 0, fontRenderer.lineHeight() >> 1, false);
          
          if(canvas.duelLabel >= 0) 
          {
              fontRenderer.drawText(graphics, canvas.strings[canvas.duelLabels[canvas.duelLabel]], 128 - fontRenderer.textWidth(canvas.strings[canvas.duelLabels[canvas.duelLabel]]) >> 1, 70, false);
          }
      }
      
      return offset;
  }
  
  private int drawQuickdraw(Graphics graphics, int[] sprites) 
  {
      TrueGritCanvas canvas = this;
      int offset = 0;
      int count = 0;
      int rowY = 160;
      
      // Four rows of 28-pixel tiles from the bottom (y 132, 104, 76, 48), 5 per row at x 0–112, 20
      // in all.
      for(int row = 3; row >= 0; row--) 
      {
          rowY -= 28;
          int colX = 0;
          
          do 
          {
              sprites[offset] = canvas.ROW_INDEX[row];
              sprites[offset + 1] = colX;
              sprites[offset + 2] = rowY;
              sprites[offset + 3] = 0;
              offset += 7;
              count++;
              colX += 28;
          } 
          while(colX < 128);
      }
      
      sprites[offset] = canvas.opponentPose;
      sprites[offset + 1] = 0;
      sprites[offset + 2] = 0;
      sprites[offset + 3] = 0;
      offset += 7;
      count++;
      
      sprites[offset] = canvas.playerPose;
      sprites[offset + 1] = 0;
      sprites[offset + 2] = 0;
      sprites[offset + 3] = 0;
      offset += 7;
      count++;
      
      // Decremented per draw; a flash appears for opponent pose 5 or player pose 12 while it stays
      // positive.
      canvas.flashTicks--;
      if(canvas.flashTicks > 0 && canvas.opponentPose == 5) 
      {
          sprites[offset] = 8;
          sprites[offset + 1] = 0;
          sprites[offset + 2] = 0;
          sprites[offset + 3] = 0;
          offset += 7;
          count++;
      }
      
      if(canvas.flashTicks > 0 && canvas.playerPose == 12) 
      {
          sprites[offset] = 15;
          sprites[offset + 1] = 0;
          sprites[offset + 2] = 0;
          sprites[offset + 3] = 0;
          offset += 7;
          count++;
      }
      
      SpriteRenderer.drawSprites(graphics, quickdrawImage, quickdrawData, sprites, count);
      
      if(canvas.quickdrawLabel >= 0) 
      {
          // Quickdraw labels are centred at y 64.
          fontRenderer.drawText(graphics, canvas.strings[canvas.QUICKDRAW_LABELS[canvas.quickdrawLabel]], 128 - fontRenderer.textWidth(canvas.strings[canvas.QUICKDRAW_LABELS[canvas.quickdrawLabel]]) >> 1, 64, false);
      }
      
      return offset;
  }
  
  /**
   * Rethrows any failure, including IOException, unchecked.
   */
  public static Image loadImage(String path) 
  {
      try 
      {
          return Image.createImage(path);
      } 
      catch (Throwable t) 
      {
          throw sneakyThrow(t);
      }
  }
  
  /**
   * Drops all four stage images and opens menu 37.
   */
  private static void leaveLevel() 
  {
      mapImage = null;
      shootoutImage = null;
      duelImage = null;
      quickdrawImage = null;
      MenuScreen.openMenu(37);
  }
  
  /**
   * Drops the stage images, then either marks the won node done or advances to the next level;
   * after level index 8, progress is reset and menu 24 opens.
   */
  private void finishLevel() 
  {
      TrueGritCanvas canvas = this;
      mapImage = null;
      shootoutImage = null;
      duelImage = null;
      quickdrawImage = null;
      
      // When levelData[2] is -1, winning any node finishes the level; otherwise only the node it
      // names does.
      if(canvas.levelData[2] != -1 && canvas.currentNode != canvas.levelData[2]) 
      {
          canvas.visitedNodes[canvas.currentNode] = -1;
      } 
      else 
      {
          canvas.currentLevel++;
          // currentLevel stays at 8 so level-indexed arrays remain in range.
          if(canvas.currentLevel >= 9) 
          {
              canvas.currentLevel = 8;
              canvas.gameStarted = false;
              canvas.resetProgress();
              MenuScreen.openMenu(24);
              return;
          }
          // A null visitedNodes makes the next enterStage(31) load the new level's data.
          canvas.visitedNodes = null;
      }
      
      MenuScreen.openMenu(15);
  }
  
  /**
   * Clears level, score and nodes, saves, and only then zeroes levelScores, so the run's level
   * scores still reach bestScores.
   */
  private void resetProgress() 
  {
      TrueGritCanvas canvas = this;
      canvas.currentLevel = 0;
      canvas.score = 0;
      canvas.visitedNodes = null;
      saveRecordStore();
      canvas.levelScores = new int[9];
  }
  
  private int[] loadLevelData(int levelIndex) 
  {
      TrueGritCanvas canvas = this;
      try 
      {
          DataInputStream stream;
          // For example, level 3 reads "/m3.bin".
          String path = new StringBuffer().append("/m").append(Integer.toString(levelIndex)).append(".bin").toString();
          int count;
          // The first two bytes give the int count, low byte first: bytes 5 then 1 mean 5 + 256 =
          // 261 values.
          int[] data = new int[count = (stream = new DataInputStream(canvas.getClass().getResourceAsStream(path))).read() | stream.read() << 8];
          
          for(int idx = 0; idx < count; idx++) 
          {
              // Each value is 4 bytes, low byte first.
              data[idx] = stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24;
          }
          
          stream.close();
          return data;
      } 
      catch (Throwable t) 
      {
          throw sneakyThrow(t);
      }
  }
  
  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T 
  {
      // The declared RuntimeException return lets callers write "throw sneakyThrow(t)". The cast
      // to T is erased, so the original exception propagates unchanged.
      throw (T) thrown;
  }
}

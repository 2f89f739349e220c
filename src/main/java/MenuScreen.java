/*
 * Runs the menu screens, the cutscene text box and the music for the game canvas, all through
 * static state. update and paint are called each frame. In game mode (screenMode 1) they pass
 * pressed keys and drawing on to the canvas; otherwise they drive the menu screen screenId, whose
 * text and items come from fixed tables of string indexes. handleCommand, goBack and back keep a
 * history of screens and their selections, so going back restores the earlier choice. Cutscene
 * paging uses pageLines, page and ticks, and a message box is closed through a key latched in
 * boxClosed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MenuScreen 
{
  /**
   * 0 shows the menu screen screenId; 1 hands update and paint to the game, with screenId at -1.
   */
  public static int screenMode                  = 0;
  /**
   * Index of the tune now playing, or -1 when none; playMusic ignores a request for this same
   * index.
   */
  public static int musicIndex                  = -1;
  
  private static int screenId                   = -1;
  private static int selected                   = 0;
  private static int backDepth                  = 0;
  /**
   * backIds and backItems form a stack, backDepth entries deep, of screens and their selected
   * items. handleCommand pushes onto it and goBack unwinds it; it has room for eight entries.
   */
  private static int[] backIds                  = new int[8];
  private static int[] backItems                = new int[8];
  private static Vector screenLines             = new Vector();
  private static Player player                  = null;
  private static Image boxImage                 = null;
  private static Image arrowImage               = null;
  private static Image portraitImage            = null;
  private static Vector pageLines               = null;
  private static int page                       = 0;
  /**
   * Counts cutscene updates; only its bit of value 4 is read, to blink the page arrows.
   */
  private static int ticks                      = 0;
  private static boolean boxClosed              = false;
  
  private static final int BOX_Y                = 108;
  private static final int PAGE_LINES           = 3;
  private static final int ANCHOR               = Graphics.TOP | Graphics.LEFT;
  // Loading screen, then the stage that loads its art and the stage that starts it
  private static final int[] LOADING            = new int[] {15, 3, 31, 34, 6, 34, 35, 4, 32, 36, 5, 33};
  
  private static TrueGritCanvas game() 
  {
      return TrueGritCanvas.midlet.canvas;
  }
  
  /**
   * Bit value 2 marks a press not yet handled. update masks each state down to bit value 1 at the
   * end of every call, so a press is seen during one update only.
   */
  private static boolean pressed(int index) 
  {
      return (TrueGritCanvas.KEY_STATES[index] & 2) != 0;
  }
  
  /**
   * Zeroes both bits, including the held bit that update's mask keeps.
   */
  private static void clearKeys() 
  {
      for(int i = 0; i < TrueGritCanvas.KEY_STATES.length; i++) 
      {
          TrueGritCanvas.KEY_STATES[i] = 0;
      }
  }
  
  /**
   * String indexes of a screen's text, one per line; screens 5 and 8 differ only in their first
   * line. Ids not listed get no text.
   */
  private static int[] textOf(int id) 
  {
      switch(id) 
      {
          case 5:
          case 8:
              return new int[] {id == 5 ? 0 : 9, 1};
          case 7:
              return new int[] {0};
          case 18:
              return new int[] {9};
          case 43:
              return new int[] {6};
          case 37:
              return new int[] {16};
          case 24:
              return new int[] {15};
          case 15:
          case 34:
          case 35:
          case 36:
              return new int[] {12};
          default:
              return new int[0];
      }
  }
  
  /**
   * String indexes of a screen's selectable items, in selection order. A screen with none is
   * dismissed by any choose or back key in handleKeys.
   */
  private static int[] itemsOf(int id) 
  {
      switch(id) 
      {
          case 7:
              return new int[] {2, 3, 4, 5};
          case 43:
              return new int[] {7, 8};
          case 18:
              return new int[] {13, 14};
          case 37:
              return new int[] {17, 18};
          default:
              return new int[0];
      }
  }
  
  /**
   * Item 0 of screen 7 shows only when action 11 is allowed. On screen 18, item 0 shows when
   * action 18 is not allowed and item 1 when 14 or 18 is, so both can show. Every other item is
   * shown.
   */
  private static boolean isShown(int id, int item) 
  {
      if(id == 7 && item == 0) 
      {
          return TrueGritCanvas.isActionAllowed(11);
      }
      if(id == 18) 
      {
          return item == 0 ? !TrueGritCanvas.isActionAllowed(18) : TrueGritCanvas.isActionAllowed(14) || TrueGritCanvas.isActionAllowed(18);
      }
      return true;
  }
  
  private static void show(int id, int select) 
  {
      TrueGritCanvas canvas = game();
      // The screen being left has its timer reset before screenId is replaced.
      if(screenId >= 0) 
      {
          TrueGritCanvas.resetTimerOn(screenId);
      }
      
      screenMode = 0;
      
      StringBuffer text = new StringBuffer();
      int[] lines = textOf(id);
      for(int i = 0; i < lines.length; i++) 
      {
          text.append(canvas.strings[lines[i]]).append('\n');
      }
      // The best-scores screen adds nine lines, one per mission, each labelled with string 10 and
      // a mission number counted from 1.
      if(id == 9) 
      {
          for(int i = 0; i < 9; i++) 
          {
              text.append(canvas.strings[10]).append(' ').append(i + 1).append(": ").append(TrueGritCanvas.bestScoreAt(i)).append('\n');
          }
      }
      if(id == 9 || id == 24) 
      {
          text.append(canvas.strings[11]).append(": ").append(TrueGritCanvas.totalBestScore());
      }
      screenLines = wrap(text.toString(), 120);
      
      int count = itemsOf(id).length;
      selected = select;
      // An out-of-range or hidden choice falls back to the first shown item; if no item is shown,
      // the loop stops on the last one. Example: show(7, 0) with action 11 not allowed selects
      // item 1. With no items, selected is 0.
      if(select < 0 || select >= count || !isShown(id, select)) 
      {
          selected = 0;
          while(selected < count - 1 && !isShown(id, selected)) 
          {
              selected++;
          }
      }
      screenId = id;
      
      TrueGritCanvas.onAction(id);
      TrueGritCanvas.markTime(id);
      if(id == 5) 
      {
          canvas.handleAction(41, 0);
      }
  }
  
  /**
   * Clearing the keys matters on update's loading path, which returns before the end-of-update
   * mask runs.
   */
  private static void toGame() 
  {
      TrueGritCanvas.resetTimerOn(screenId);
      screenId = -1;
      screenMode = 1;
      clearKeys();
  }
  
  /**
   * Returns to the screen on top of the history with the item it had selected; with an empty
   * history nothing happens.
   */
  private static void back() 
  {
      if(backDepth > 0) 
      {
          goBack(backIds[backDepth - 1], backItems[backDepth - 1]);
      }
  }
  
  public static void openMenu(int id) 
  {
      backDepth = 0;
      show(id, -1);
  }
  
  /**
   * reset 1 clears the history. Otherwise the screen now shown, if any, is pushed with its
   * selection, so goBack can restore it; a select of -1 makes show pick the first shown item.
   */
  public static void handleCommand(int select, int id, int reset) 
  {
      if(reset == 1) 
      {
          backDepth = 0;
      } 
      else if(screenId >= 0) 
      {
          backIds[backDepth] = screenId;
          backItems[backDepth++] = selected;
      }
      show(id, select);
  }
  
  public static void goBack(int id, int select) 
  {
      // Pops entries until one for id comes off, or until the stack empties when id is not in it;
      // either way id is shown next. Example: with history [screen 7 at item 1], goBack(7, 1) from
      // screen 43 leaves depth 0 and shows 7 with item 1 selected.
      while(backDepth > 0 && backIds[--backDepth] != id) 
      {
      }
      show(id, select);
  }
  
  public static void update(int elapsed) 
  {
      TrueGritCanvas canvas = game();
      
      if(screenMode == 1) 
      {
          // A handler may leave game mode. The loop then stops, so later keys don't reach the
          // game, and canvas.update is skipped.
          for(int i = 0; i < TrueGritCanvas.KEY_STATES.length && screenMode == 1; i++) 
          {
              if(pressed(i)) 
              {
                  canvas.handleAction(34, i);
              }
          }
          if(screenMode == 1) 
          {
              canvas.update();
          }
      } 
      else 
      {
          // A screen listed in LOADING is left within one update. toGame sets screenId to -1, so
          // the same triplet cannot match again.
          for(int i = 0; i < LOADING.length; i += 3) 
          {
              if(screenId == LOADING[i]) 
              {
                  canvas.handleAction(40, 0);
                  canvas.enterStage(LOADING[i + 1]);
                  toGame();
                  canvas.enterStage(LOADING[i + 2]);
                  return;
              }
          }
          handleKeys(canvas);
      }
      
      for(int i = 0; i < TrueGritCanvas.KEY_STATES.length; i++) 
      {
          TrueGritCanvas.KEY_STATES[i] &= 1;
      }
  }
  
  private static void handleKeys(TrueGritCanvas canvas) 
  {
      int count = itemsOf(screenId).length;
      // In the names Phone gives the key slots, index 18 is FIRE, 12 the left soft key and 13 the
      // right soft key.
      boolean choose = pressed(18) || pressed(5) || pressed(12);
      
      if(count == 0) 
      {
          if(choose || pressed(13)) 
          {
              choose(canvas);
          }
          return;
      }
      
      // Up (index 14) or key 2 steps -1, down (15) or key 8 steps +1; up wins when both are
      // pressed.
      int step = pressed(14) || pressed(2) ? -1 : pressed(15) || pressed(8) ? 1 : 0;
      // Scans from the neighbour toward the end for the next shown item, without wrapping.
      // Example: on screen 7 with item 0 hidden and item 1 selected, up tries 0, then stops at -1,
      // and item 1 stays selected.
      for(int i = selected + step; step != 0 && i >= 0 && i < count; i += step) 
      {
          if(isShown(screenId, i)) 
          {
              selected = i;
              break;
          }
      }
      
      if(choose) 
      {
          choose(canvas);
      } 
      else if(pressed(13)) 
      {
          back();
      }
  }
  
  private static void choose(TrueGritCanvas canvas) 
  {
      switch(screenId) 
      {
          case 5:
          case 24:
              // The title and game-complete screens both go to the main menu with the history
              // cleared.
              handleCommand(0, 7, 1);
              break;
          case 9:
              back();
              break;
          case 7:
              switch(selected) 
              {
                  case 0:
                      canvas.handleAction(44, 0);
                      break;
                  case 1:
                      // Otherwise screen 43 asks first, with the main menu pushed at item 1, so
                      // 43's second item returns there.
                      if(TrueGritCanvas.isActionAllowed(12)) 
                      {
                          canvas.handleAction(43, 0);
                      } 
                      else 
                      {
                          handleCommand(-1, 43, 0);
                      }
                      break;
                  case 2:
                      handleCommand(-1, 9, 0);
                      break;
                  // Covers item 3 and any item above it.
                  default:
                      canvas.stopLoop();
              }
              break;
          case 43:
              if(selected == 0) 
              {
                  canvas.handleAction(43, 0);
              } 
              else 
              {
                  back();
              }
              break;
          case 37:
              if(selected == 0) 
              {
                  // Item 0 opens screen 15 with the history cleared; 15 is a LOADING screen, so
                  // the next update loads a stage.
                  openMenu(15);
              } 
              else 
              {
                  canvas.handleAction(37, 0);
              }
              break;
          case 18:
              // Item 1 goes to the main menu with the history cleared; item 0 has no break and
              // runs the case 8 code below, returning to the game.
              if(selected == 1) 
              {
                  handleCommand(0, 7, 1);
                  break;
              }
          case 8:
              toGame();
              canvas.handleAction(38, 0);
              break;
          default:
      }
  }
  
  public static void paint(Graphics graphics) 
  {
      TrueGritCanvas canvas = game();
      
      if(screenMode == 1) 
      {
          canvas.drawFrame(graphics);
          return;
      }
      
      HudText font = TrueGritCanvas.fontRenderer;
      int lineHeight = font.lineHeight();
      int y = 8;
      graphics.setColor(0);
      graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      
      for(int i = 0; i < screenLines.size(); i++) 
      {
          String line = (String) screenLines.elementAt(i);
          // Centres on a 128-pixel width. Minus binds tighter than >>, so a 60-pixel line starts
          // at x 34.
          font.drawText(graphics, line, 128 - font.textWidth(line) >> 1, y, false);
          y += lineHeight;
      }
      
      int[] items = itemsOf(screenId);
      for(int i = 0; i < items.length; i++) 
      {
          // Hidden items take no row, so the rows below them move up.
          if(isShown(screenId, i)) 
          {
              String item = canvas.strings[items[i]];
              font.drawText(graphics, item, 128 - font.textWidth(item) >> 1, y, i == selected);
              y += lineHeight;
          }
      }
  }
  
  // Breaks text at '\n' and word-wraps each part to width
  private static Vector wrap(String text, int width) 
  {
      Vector lines = new Vector();
      int start = 0;
      
      do 
      {
          int end = text.indexOf('\n', start);
          if(end < 0) 
          {
              end = text.length();
          }
          
          String line = "";
          int pos = start;
          while(pos < end) 
          {
              int space = text.indexOf(' ', pos);
              // A space beyond this part's end belongs to a later part, so the word stops at end.
              if(space < 0 || space > end) 
              {
                  space = end;
              }
              
              String word = text.substring(pos, space);
              String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word).toString();
              // A word starts a new line only when the current line already has words, so a single
              // word wider than width stays whole on a line of its own.
              if(line.length() > 0 && TrueGritCanvas.fontRenderer.textWidth(joined) > width) 
              {
                  lines.addElement(line);
                  joined = word;
              }
              line = joined;
              // Skips the space or newline after the word; two spaces in a row give an empty word.
              pos = space + 1;
          }
          
          // Every part adds a line, an empty one for an empty part. A trailing '\n' adds none,
          // because start then reaches the length and the loop ends. Example: "ab\n" gives ["ab"],
          // "" gives [""], and "a\n\nb" gives ["a", "", "b"].
          lines.addElement(line);
          start = end + 1;
      } 
      while(start < text.length());
      
      return lines;
  }
  
  public static void saveRecordState() 
  {
      game().handleAction(39, 0);
  }
  
  public static void playMusic(int index) 
  {
      if(index == musicIndex) 
      {
          return;
      }
      
      stopMusic();
      musicIndex = index;
      try 
      {
          // Loads /music<index>.mid through the canvas class and plays it as MIDI, repeating
          // without end (loop count -1). musicIndex is already set here, so after a failure the
          // same index is ignored until stopMusic runs.
          player = Manager.createPlayer(game().getClass().getResourceAsStream(new StringBuffer().append("/music").append(index).append(".mid").toString()), "audio/midi");
          player.setLoopCount(-1);
          player.start();
      } 
      catch (Exception ex) 
      {
          ex.printStackTrace();
      }
  }
  
  public static void stopMusic() 
  {
      if(player != null) 
      {
          player.close();
          player = null;
      }
      // Reset to -1 so that the next playMusic starts, whatever its index.
      musicIndex = -1;
  }
  
  public static void resetSound() 
  {
      stopMusic();
  }
  
  public static void loadImages(String box, String arrows, String portraits) 
  {
      // drawTextBox uses all three images, so they must be loaded before any box is drawn.
      boxImage = TrueGritCanvas.loadImage(box);
      arrowImage = TrueGritCanvas.loadImage(arrows);
      portraitImage = TrueGritCanvas.loadImage(portraits);
  }
  
  public static void releaseImages() 
  {
      boxImage = null;
      arrowImage = null;
      portraitImage = null;
  }
  
  public static void initCutscene(int index) 
  {
      // Cutscene text is wrapped at the same 120-pixel width as menu text, and paging restarts
      // from page 0 with the blink count reset.
      pageLines = wrap(game().strings[index], 120);
      page = 0;
      ticks = 0;
  }
  
  // 1 previous page, 2 next page, 5 next page or, on the last, the end
  public static void setCutsceneState(int state) 
  {
      // Pages hold three lines each. With 7 lines, page 2 is last because 3 × 3 = 9 ≥ 7. Any state
      // other than 1 advances when the page is not the last; going back on page 0, or any state
      // but 5 on the last page, changes nothing.
      boolean last = (page + 1) * PAGE_LINES >= pageLines.size();
      
      if(state == 1 && page > 0) 
      {
          page--;
      } 
      else if(state != 1 && !last) 
      {
          page++;
      } 
      else if(state == 5) 
      {
          clearKeys();
          TrueGritCanvas.endCutscene();
      }
  }
  
  public static void updateCutscene() 
  {
      ticks++;
  }
  
  public static void drawTextBox(Graphics graphics, int layer) 
  {
      if(layer == 0) 
      {
          // Portrait frames are squares as tall as the image. Only the first frame is drawn, so
          // that its bottom edge sits on the box top at y 108.
          int cell = portraitImage.getHeight();
          graphics.drawImage(boxImage, 0, BOX_Y, ANCHOR);
          graphics.drawRegion(portraitImage, 0, 0, cell, cell, Sprite.TRANS_NONE, 4, BOX_Y - cell, ANCHOR);
          return;
      }
      
      HudText font = TrueGritCanvas.fontRenderer;
      int first = page * PAGE_LINES;
      // Up to three lines, starting at line page × 3, each one font line below the last, beginning
      // 4 pixels inside the box.
      for(int i = first; i < first + PAGE_LINES && i < pageLines.size(); i++) 
      {
          font.drawText(graphics, (String) pageLines.elementAt(i), 4, BOX_Y + 4 + (i - first) * font.lineHeight(), false);
      }
      
      // The arrows blink: up where text lies above, down where it lies below
      int arrow = arrowImage.getHeight();
      // Gives a period of eight updates: the arrows show while ticks is 0 to 3 and hide while it
      // is 4 to 7.
      if((ticks & 4) == 0) 
      {
          if(page > 0) 
          {
              // The arrows are square cells of one image, up at x 0 and down right beside it, both
              // drawn at the right edge.
              graphics.drawRegion(arrowImage, 0, 0, arrow, arrow, Sprite.TRANS_NONE, 124 - arrow, BOX_Y + 2, ANCHOR);
          }
          if(first + PAGE_LINES < pageLines.size()) 
          {
              graphics.drawRegion(arrowImage, arrow, 0, arrow, arrow, Sprite.TRANS_NONE, 124 - arrow, 158 - arrow, ANCHOR);
          }
      }
  }
  
  public static void drawMessageBox(Graphics graphics) 
  {
      drawTextBox(graphics, 0);
      drawTextBox(graphics, 1);
  }
  
  public static void dismissMessageBox(int keyCode) 
  {
      int[] keys = TrueGritCanvas.KEY_CODES;
      // Compares the raw key code with the codes of the same three choose keys that handleKeys
      // uses, slots 18, 5 and 12.
      if(keyCode == keys[18] || keyCode == keys[5] || keyCode == keys[12]) 
      {
          boxClosed = true;
      }
  }
  
  /**
   * Reports a close only once: it returns 1 on the first call after dismissMessageBox saw a choose
   * key and clears the latch, and 0 otherwise.
   */
  public static int updateMessageBox() 
  {
      if(boxClosed) 
      {
          boxClosed = false;
          return 1;
      }
      return 0;
  }
}

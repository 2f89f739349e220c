/*
 * Writes a saved game at mission 9 straight into the in-memory record store after boot and makes
 * the game reload it, then checks the best scores, Continue and finishing the game. The steps run
 * in name order on one game.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A phone that kept a game saved at mission 9 from an earlier run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest 
{
  @BeforeClass
  public static void restart() throws Exception 
  {
      Phone.boot();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Record layout while a game is saved: byte 1, a short one less than the mission number (8
      // for mission 9), the score, then nine best scores.
      out.writeByte(1);
      out.writeShort(8);
      out.writeInt(1234);
      for(int i = 0; i < 9; i++) 
      {
          // Best scores of 300 and 250 for missions 1 and 2 and 0 for the rest, 550 in total.
          out.writeInt(i < 2 ? 300 - 50 * i : 0);
      }
      RecordStore store = RecordStore.openRecordStore("TrueGrit", true);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
      // What the start reads, as a new run does
      TrueGritCanvas.loadRecordStore();
      Phone.press(Phone.FIRE);
  }
  
  @Test
  public void step1BestScoresShowTheSavedScores() throws Exception 
  {
      assertEquals(7, Phone.screen());
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(9, Phone.screen());
      String shown = Phone.shownText();
      assertTrue(shown, shown.contains("Mission 1: 300, Mission 2: 250, Mission 3: 0"));
      assertTrue(shown, shown.endsWith("Total: 550]"));
      Phone.press(Phone.FIRE);
      assertEquals(7, Phone.screen());
      // Screen 9 has no items, so FIRE calls back, and goBack restores item 2, pushed when Best
      // scores was chosen.
      assertEquals("back on Best scores", 2, Phone.selected());
  }
  
  @Test
  public void step2ContinueAfterARestartResumesTheSavedMission() throws Exception 
  {
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      assertEquals("Continue", 0, Phone.selected());
      Phone.press(Phone.FIRE);
      Phone.toMap();
      assertEquals(9, ((int[]) Phone.read(TrueGritCanvas.class, "levelData"))[0]);
      assertEquals(1234, Phone.get("score"));
  }
  
  @Test
  public void step3WinningMissionNineCompletesTheGame() throws Exception 
  {
      Phone.choosePlace(1);
      Phone.winQuickdraw();
      Phone.closeCutscene();
      Phone.waitFor("the game complete screen", () -> Phone.screen() == 24);
      assertEquals(50, TrueGritCanvas.bestScoreAt(8));
      // Mission 9's best of 50 brings the total from 550 to 600.
      assertTrue(Phone.shownText(), Phone.shownText().endsWith("Total: 600]"));
      DataInputStream saved = Phone.record();
      // With no game left, the record holds only the 0 byte and the nine best scores, with no
      // short or score.
      assertEquals("no game left", 0, saved.readByte());
      int[] best = new int[9];
      for(int i = 0; i < 9; i++) 
      {
          best[i] = saved.readInt();
      }
      assertArrayEquals("the best scores stay saved", new int[] {300, 250, 0, 0, 0, 0, 0, 0, 50}, best);
      Phone.press(Phone.FIRE);
      assertEquals(7, Phone.screen());
      assertEquals("the game is over: New game is selected", 1, Phone.selected());
  }
}

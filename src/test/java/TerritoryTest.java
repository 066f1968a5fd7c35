/*
 * Drives the territory map with real key presses. The first test checks which actions the action
 * box offers for the player's own, an unexplored and an explored unit, what Explore costs and
 * reveals, and that it is refused when cash is short. The second turns the dialog's slots, opens a
 * garrison's details and the needs table, and reaches the objective from the pause menu.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class TerritoryTest {
  /** The action box holds only what applies; Explore pays and reveals, or is refused. */
  @Test
  public void actionBoxExploreAndRegion() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    Phone.press(Phone.FIRE);
    Phone.waitState(43);
    assertEquals("[Open, Attack from here, Region]", items());
    Phone.pick(41);
    Phone.waitState(41);
    List<String> drawn = Phone.paint();
    assertTrue(drawn.contains("Brennick") && drawn.contains("Caldera"));
    Phone.press(Phone.FIRE);
    Phone.waitState(22);

    Phone.moveTo(1);
    Phone.press(Phone.FIRE);
    Phone.waitState(43);
    assertEquals("[Explore]", items());
    Phone.pick(46);
    Phone.waitState(46);
    assertTrue(GameMain.allUnits[1].revealed);
    // Explore is paid from side 0's balance, which stands at 950 afterwards.
    assertEquals(950, GameMain.sides[0].balance);
    Phone.press(Phone.FIRE);
    Phone.waitState(22);
    Phone.press(Phone.FIRE);
    Phone.waitState(43);
    assertEquals("[Open, Buy]", items());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(22);

    // With only 40 left, Explore on unit 2 is refused: the unit stays hidden, the first line shows
    // the refusal text and the low tone plays.
    GameMain.sides[0].balance = 40;
    Phone.moveTo(2);
    Phone.press(Phone.FIRE);
    Phone.pick(46);
    Phone.waitState(46);
    assertFalse(GameMain.allUnits[2].revealed);
    assertEquals(GameMain.texts[169], game.lines[0]);
    assertTrue(Phone.playing(SoundPlayer.lowTone));
  }

  /** The dialog turns, shows details of a garrison, and the needs table; Objective from pause. */
  @Test
  public void dialogDetailsNeedsAndObjective() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    Phone.press(Phone.FIRE);
    Phone.pick(23);
    Phone.waitState(23);
    assertEquals(0, game.selectedPiece.type);
    Phone.press(Phone.RIGHT);
    assertEquals(1, GameMain.slotRotation);
    assertEquals(1, game.arrowFrame(1));
    assertEquals(-1, game.selectedPiece.type);
    Phone.press(Phone.FIRE);
    assertEquals(23, game.state); // nothing to open there
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.waitState(36);
    assertTrue(Phone.paint().contains(GameMain.texts[66]));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(23);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(37);
    List<String> drawn = Phone.paint();
    Unit capital = GameMain.allUnits[0];
    for (int i = 0; i < 7; i++)
      assertTrue(drawn.contains(GameMain.texts[32 + capital.statOrder[i]]));
    assertTrue(capital.stats[capital.statOrder[0]][0] >= capital.stats[capital.statOrder[6]][0]);
    Phone.press(Phone.FIRE);
    Phone.waitState(23);

    Phone.pausePick(40);
    Phone.waitState(40);
    // Picking Objective from the pause menu leaves the game unpaused.
    assertFalse(GameMain.paused);
    Phone.press(Phone.FIRE);
    Phone.waitState(23);
  }

  /**
   * Joins TextMenu's first count items in the form List.toString uses, so they can be compared
   * with a bracketed literal.
   */
  static String items() {
    StringBuilder b = new StringBuilder("[");
    for (int i = 0; i < TextMenu.count; i++)
      b.append(i > 0 ? ", " : "").append(TextMenu.items[i]);
    return b.append("]").toString();
  }
}

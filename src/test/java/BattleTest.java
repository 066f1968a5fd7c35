import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
  /** The target map refuses cells it can't attack; a battle runs in the target's dialog; its news. */
  @Test
  public void attack() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    Phone.buyAlone(4);
    Phone.done();
    Phone.moveTo(4);
    Phone.press(Phone.FIRE);
    Phone.waitState(29);
    Phone.press(Phone.FIRE);
    Phone.pick(8); // the strongest kind, three pieces, upgraded once: the guards hardly hold
    for (int i : new int[] { 1, 1, 2 }) {
      Phone.waitState(29);
      Phone.press(Phone.FIRE);
      Phone.pick(i);
    }
    Phone.waitState(29);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(28);
    Phone.done();
    Phone.waitState(31);
    Phone.press(Phone.FIRE);
    Phone.waitState(10);
    Phone.press(Phone.FIRE);
    Phone.waitState(22);

    Phone.moveTo(4);
    Phone.press(Phone.FIRE);
    Phone.pick(25);
    Phone.waitState(25);
    assertEquals(2, game.constraintCount); // not next to it, not an enemy's
    assertTrue(Phone.paint().contains(GameMain.texts[154]));
    Phone.press(Phone.LEFT);
    assertEquals(1, game.constraintCount);
    Phone.press(Phone.FIRE);
    assertEquals(25, game.state);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    assertEquals(0, game.constraintCount);
    Phone.canvas.keyPressed(Phone.FIRE);
    Phone.waitFor(() -> game.attackState != 0);
    assertEquals(23, game.state);
    assertTrue(game.isLocked());
    Phone.waitFor(() -> game.connectorCount() == 1);
    assertEquals(0, game.tracks[0][0]); // the attacker's token shows
    assertEquals(3, game.tracks[0][3]); // on the side facing the source
    Phone.waitState(19);
    Unit target = GameMain.allUnits[5];
    Unit source = GameMain.allUnits[4];
    int guardsLost = 2 - target.slots[0].value;
    assertEquals(10 * guardsLost, GameMain.sides[0].killCount);
    assertEquals(guardsLost, source.slots[0].kills);
    assertEquals((3 - source.slots[0].value) * source.slots[0].purchaseCost, source.slots[0].losses);
    assertEquals(0, target.owner());
    Phone.press(Phone.FIRE);
    Phone.waitState(22);

    Phone.buyAlone(3); // the whole region, so the emptied guard can be reinforced
    Phone.done();
    Phone.moveTo(5);
    Phone.press(Phone.FIRE);
    Phone.waitState(29);
    Phone.press(Phone.FIRE);
    Phone.pick(1);
    Phone.waitState(29);
    assertEquals(1, target.slots[0].value);
    assertEquals(0, target.slots[0].owner);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.done();
    Phone.waitState(31);
    Phone.press(Phone.FIRE);
    Phone.waitState(10);
    assertEquals("You took " + GameMain.texts[6], game.lines[2]);
  }
}

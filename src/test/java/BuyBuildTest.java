import static org.junit.Assert.*;

import org.junit.Test;

public class BuyBuildTest {
  /** The auction: the player raises, the computers think and pass; box 14 shows the sale. */
  @Test
  public void auction() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    Phone.buy(1);
    assertEquals(0, game.reportSide);
    assertEquals(100, game.currentBid);
    Phone.pick(50);
    assertEquals(150, GameMain.sides[0].offer);
    assertEquals(1, game.reportSide);
    assertTrue(Phone.paint().contains(GameMain.texts[85]));
    Phone.waitState(14);
    assertEquals(-1, GameMain.sides[1].offer);
    assertEquals(0, GameMain.allUnits[1].owner());
    assertEquals(1000 - 50 - 150, GameMain.sides[0].balance);
    assertEquals(200, GameMain.sides[0].lost);
    assertEquals("You bought", TextMenu.items[0]);
    assertEquals("150", TextMenu.items[1]);
    Phone.press(Phone.FIRE);
    Phone.waitState(22);

    // a computer side raises up to its limit; a raise beyond the player's cash is refused
    Phone.buy(2);
    GameMain.sides[0].balance = 140;
    Phone.pick(50);
    assertEquals(0, game.reportSide);
    assertEquals(100, game.currentBid);
    Phone.pick(-1);
    Phone.waitState(14);
    assertEquals(1, GameMain.allUnits[2].owner());
    assertEquals(150, GameMain.sides[1].offer);
    Phone.press(Phone.FIRE);

    GameMain.sides[1].balance = GameMain.sides[2].balance = 0;
    Phone.buy(3);
    Phone.pick(-1);
    Phone.waitState(14);
    assertEquals(-1, GameMain.allUnits[3].owner());
    assertEquals(GameMain.texts[178], TextMenu.items[0]);
  }

  /** Build phase: a new garrison, reinforce, upgrade, account; Done ends the player's turn. */
  @Test
  public void buildPhase() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    Phone.done();
    Phone.waitState(28);
    Phone.moveTo(0);
    Phone.press(Phone.FIRE);
    Phone.waitState(29);
    Phone.press(Phone.FIRE); // the capital's guard
    Phone.waitState(45);
    assertFalse(TextMenu.enabled[0]); // guards need the whole region
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(29);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.waitState(44);
    assertEquals(9, TextMenu.count);
    assertEquals(1, TextMenu.cursor);
    Phone.press(Phone.UP);
    assertEquals(1, TextMenu.cursor);
    Phone.pick(5);
    Phone.waitState(29);
    Slot slot = game.selectedPiece;
    assertEquals(5, slot.type);
    assertEquals(1, slot.value);
    assertTrue(slot.animCounter > 0);
    assertEquals(1000 - 70, GameMain.sides[0].balance);

    Phone.press(Phone.FIRE);
    Phone.pick(1);
    Phone.waitState(29);
    assertEquals(2, slot.value);
    Phone.press(Phone.FIRE);
    Phone.pick(2);
    Phone.waitState(29);
    assertEquals(1, slot.level);
    assertEquals(1000 - 70 - 70 - 140, GameMain.sides[0].balance);
    Phone.press(Phone.FIRE);
    Phone.pick(35);
    Phone.waitState(35);
    Phone.press(Phone.FIRE);
    Phone.waitState(29);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(28);

    Phone.done();
    assertTrue(GameMain.activeSideIndex > 0); // the round end: the computer sides play
  }

  /** Owning a whole region offers Fortify: left/right pick a unit, Done raises its level. */
  @Test
  public void fortify() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    Phone.buyAlone(1);
    Phone.buyAlone(2);
    Phone.moveTo(0);
    Phone.press(Phone.FIRE);
    Phone.pick(26);
    Phone.waitState(26);
    assertEquals(3, game.choiceCount);
    Phone.press(Phone.RIGHT);
    assertEquals(1, game.selectedChoice);
    int cash = GameMain.sides[0].balance;
    Phone.press(Phone.FIRE);
    Phone.waitState(22);
    assertEquals(1, GameMain.allUnits[1].level);
    assertEquals(cash - 100, GameMain.sides[0].balance);
  }
}

import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest {
  /** The computers buy through auctions the player bids in, and build; then income and summary. */
  @Test
  public void roundEnd() throws Exception {
    GameScreen game = Phone.startGame(4, 0); // scenario type 1: measured by cash
    Phone.endTurn();
    Phone.waitState(27);
    assertEquals(1, GameMain.activeSideIndex);
    assertSame(GameMain.sides[1], game.activeSide);
    Unit bought = game.selectedUnit;
    Phone.waitFor(() -> game.reportSide == 0);
    Phone.pick(-1);
    Phone.waitState(14);
    assertEquals(1, bought.owner());
    Phone.press(Phone.FIRE);
    Phone.waitState(27);
    Phone.waitFor(() -> game.reportSide == 0);
    assertEquals(2, GameMain.activeSideIndex);
    Phone.pick(-1);
    Phone.waitState(14);
    Phone.press(Phone.FIRE);
    Phone.waitState(31);
    assertEquals(0, GameMain.activeSideIndex);
    int built = 0;
    for (int i = 0; i < 30; i++)
      for (int j = 0; j < 4; j++)
        if (GameMain.allUnits[i].owner() > 0 && GameMain.allUnits[i].slots[j].type > 0)
          built++;
    assertTrue(built > 0);
    for (int i = 0; i < 3; i++) {
      Side side = GameMain.sides[i];
      assertTrue(side.gained > 0);
      assertEquals(side.balance + side.slotScore + side.unitScore, side.unitTotal);
    }
    int need = GameMain.allUnits[0].stats[0][4]; // the capital's need of guards, met by two
    assertEquals(1000 + 10 + (need > 0 && need <= 2 ? 5 : 0) - 4, GameMain.sides[0].balance);
    assertTrue(Phone.paint().contains(BaseScreen.formatNumber(GameMain.sides[0].balance)));
    Phone.press(Phone.RIGHT);
    assertEquals(1, game.summaryMode);
    assertTrue(Phone.paint().contains(GameMain.texts[131]));
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    assertEquals(4, game.summaryMode);
    Phone.press(Phone.FIRE);
    Phone.waitState(10);
    assertTrue(game.lines[2].startsWith("Brunia bought"));
    assertEquals(game.lines[game.lineCount - 1], game.tickerText);
    Phone.pausePick(6); // Main menu, then Continue: back on the news page, the round goes on once
    Phone.waitState(6);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitState(10);
    Phone.press(Phone.FIRE);
    Phone.waitState(22);
    assertEquals(2, GameMain.turn);
    assertEquals(0, GameMain.phase);
  }

  /** A computer side attacks the player's weaker unit: the defence shows in its dialog. */
  @Test
  public void defenceAndGameEnd() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    Phone.buyAlone(4);
    Phone.endTurn();
    Phone.waitFor(() -> game.defendState != 0);
    assertEquals(23, game.state);
    assertSame(GameMain.allUnits[4], GameMain.dialogUnit);
    Phone.waitState(20);
    assertEquals(1, GameMain.allUnits[4].owner());
    Phone.press(Phone.FIRE);
    Phone.waitState(31);

    GameMain.sides[2].killCount = 2000; // the scenario's points reached
    Phone.press(Phone.FIRE);
    Phone.waitState(32);
    assertEquals(2, game.startingSide);
    assertTrue(Phone.paint().contains(GameMain.texts[198]));
    Phone.press(Phone.FIRE);
    Phone.waitState(39);
    Phone.press(Phone.FIRE);
    Phone.waitState(6);
    assertFalse(TextMenu.enabled[0]);
  }
}

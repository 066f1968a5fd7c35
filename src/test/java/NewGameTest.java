/*
 * Starts a new game from the main menu and checks the sides, units and map it sets up. It then
 * tests how the map cursor moves and how the status line cycles. Every step goes through key
 * presses and paints via Phone, and game fields are read back to confirm it.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class NewGameTest {
  /** Scenario list, nation list, briefing, info, capital map, map; set-up; Continue returns. */
  @Test
  public void newGameReachesTheMap() throws Exception {
    GameScreen game = Phone.startInMenu(0);
    Phone.press(Phone.FIRE);
    Phone.waitState(9);
    List<String> drawn = Phone.paint();
    assertTrue(drawn.contains("RACE TO 2000"));
    assertTrue(drawn.contains("WORTH AFTER 30 ROUNDS"));
    Phone.pick(4);
    Phone.waitState(2);
    assertTrue(Phone.paint().contains("RUBRIA"));
    Phone.pick(2);
    Phone.waitState(33);
    assertEquals(4, game.scenarioIndex);
    // These are the unit indices of the three capitals in this scenario. Each capital begins owned
    // by its own side, with two pieces in its first slot.
    int[] capitals = { 0, 5, 27 };
    for (int i = 0; i < 3; i++) {
      assertEquals(2 + i, GameMain.sides[i].iconIndex);
      Unit capital = GameMain.allUnits[capitals[i]];
      assertEquals(i, capital.owner());
      assertEquals(2, capital.slots[0].value);
    }
    assertEquals("You", GameMain.sides[0].name());
    assertEquals("Verdia", GameMain.sides[1].name());
    assertEquals(3, GameMain.palette[0][2]);
    assertEquals(29, GameMain.palette[9][7]);
    assertEquals(29, game.grid[4][5]);
    assertEquals(250, GameMain.allUnits[10].price);

    Phone.press('0'); // paused on the briefing: fire opens the menu, Continue leads on to 40 and 38
    Phone.press(Phone.FIRE);
    assertTrue(GameMain.pauseMenuOpen);
    Phone.press(Phone.FIRE);
    assertFalse(GameMain.paused);
    Phone.press(Phone.FIRE);
    Phone.waitState(40);
    assertTrue(Phone.paint().contains("You are in the lead"));
    Phone.press(Phone.FIRE);
    Phone.waitState(38);
    assertTrue(Phone.paint().contains("Aldmoor"));
    Phone.press(Phone.FIRE);
    Phone.waitState(22);

    // The pause menu leads back to the main menu, where Continue can now be chosen because a game
    // exists.
    Phone.pausePick(6);
    Phone.waitState(6);
    assertTrue(TextMenu.enabled[0]);
    // Up moves the cursor onto Continue, and fire then returns to the map.
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitState(22);
  }

  /** The clasps move over the grid and down to Done; the status line cycles name and owner. */
  @Test
  public void mapMovesAndCyclesStatus() throws Exception {
    GameScreen game = Phone.startGame(0, 0);
    assertEquals(0, game.selectedRow);
    Phone.press(Phone.LEFT);
    assertEquals(0, game.selectedColumn);
    // From the last cell, down leaves the grid for the Done row, so selectedRow becomes -1.
    Phone.moveTo(29);
    Phone.press(Phone.DOWN);
    assertEquals(-1, game.selectedRow);
    Phone.press(Phone.UP);
    Phone.moveTo(5);
    StringBuilder status = new StringBuilder();
    // The status line switches between name and owner over time, so 48 paints are collected to
    // catch both.
    for (int i = 0; i < 48; i++)
      status.append(Phone.paint());
    assertTrue(status.toString().contains("Fennwick"));
    assertTrue(status.toString().contains("Brunia"));
  }
}

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
  /** Rows move and scroll, skipping what can't be chosen; select and back act after the blink. */
  @Test
  public void menuMovesSelectsAndGoesBack() throws Exception {
    GameScreen game = Phone.startInMenu(0);
    TextMenu menu = game.menu;
    assertEquals(1, menu.cursor); // Continue can't be chosen without a game
    Phone.press(Phone.UP);
    assertEquals(1, menu.cursor + menu.offset);
    for (int i = 0; i < 4; i++)
      Phone.press(Phone.DOWN);
    assertEquals(3, menu.cursor);
    assertEquals(2, menu.offset);
    assertTrue(Phone.paint().contains("EXIT"));

    Phone.canvas.keyPressed(Phone.LEFT_SOFT);
    Phone.waitFor(() -> GameMain.menuBlink > 0);
    assertEquals(6, game.state);
    Phone.waitState(17);
    Phone.canvas.keyPressed(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> GameMain.menuBlink < 0);
    assertEquals(17, game.state);
    Phone.waitState(6);
  }
}

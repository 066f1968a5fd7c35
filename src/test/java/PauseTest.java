/*
 * Pauses on the main menu with key 0, which silences the menu tone. It then opens, closes and
 * continues from the pause menu, and finally returns to the main menu.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class PauseTest {
  /** Key 0 pauses; fire opens the pause menu over the screen; back, Continue and Main menu. */
  @Test
  public void pauseMenu() throws Exception {
    GameScreen game = Phone.startInMenu(0);
    Phone.press(Phone.DOWN);
    assertTrue(Phone.playing(SoundPlayer.midTone)); // menu moves sound
    Phone.press('0');
    assertTrue(GameMain.paused);
    assertFalse(Phone.playing(SoundPlayer.midTone));
    assertTrue(Phone.paint().contains(GameMain.texts[208]));
    // The cursor was at 2 after the earlier down press, and it must stay there while the game is
    // paused.
    Phone.press(Phone.DOWN);
    assertEquals(2, game.menu.cursor); // nothing moves

    Phone.press(Phone.FIRE);
    assertTrue(GameMain.pauseMenuOpen);
    List<String> drawn = Phone.paint();
    assertTrue(drawn.contains(GameMain.texts[51]));
    assertTrue(drawn.contains(GameMain.texts[110]));
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameMain.pauseMenuOpen);
    assertTrue(GameMain.paused);
    // Closing the pause menu leaves the main menu underneath unchanged, with the same title, six
    // rows and cursor.
    assertEquals(GameMain.texts[110], game.menu.title);
    assertEquals(6, game.menu.count);
    assertEquals(2, game.menu.cursor);

    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.FIRE); // Continue
    assertFalse(GameMain.paused);
    assertFalse(GameMain.pauseMenuOpen);
    assertEquals(6, game.menu.count);

    // hideNotify pauses through the same logic.pause call that key 0 uses.
    Phone.canvas.hideNotify();
    assertTrue(GameMain.paused);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE); // Main menu
    Phone.waitState(6);
    assertFalse(GameMain.paused);
  }
}

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class PauseTest {
  /** Key 0 pauses; fire opens the pause menu over the screen; back, Continue and Main menu. */
  @Test
  public void pauseMenu() throws Exception {
    GameScreen game = Phone.startInMenu(0);
    Phone.press(Phone.DOWN);
    assertTrue(Phone.playing(SoundPlayer.lowTone)); // menu moves sound
    Phone.press('0');
    assertTrue(GameMain.musicOn);
    assertFalse(Phone.playing(SoundPlayer.lowTone));
    assertTrue(Phone.paint().contains(GameMain.texts[208]));
    Phone.press(Phone.DOWN);
    assertEquals(2, game.menu.cursor); // nothing moves

    Phone.press(Phone.FIRE);
    assertTrue(GameMain.inGame);
    List<String> drawn = Phone.paint();
    assertTrue(drawn.contains(GameMain.texts[51]));
    assertTrue(drawn.contains(GameMain.texts[110]));
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameMain.inGame);
    assertTrue(GameMain.musicOn);
    assertEquals(GameMain.texts[110], game.menu.title);
    assertEquals(6, game.menu.count);
    assertEquals(2, game.menu.cursor);

    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.FIRE); // Continue
    assertFalse(GameMain.musicOn);
    assertFalse(GameMain.inGame);
    assertEquals(6, game.menu.count);

    Phone.canvas.hideNotify();
    assertTrue(GameMain.musicOn);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE); // Main menu
    Phone.waitState(6);
    assertFalse(GameMain.musicOn);
  }
}

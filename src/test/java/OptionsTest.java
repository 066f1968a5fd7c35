import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
  /** Sound switches SoundPlayer.enabled and its words; Keys switches to the second key map. */
  @Test
  public void soundAndKeys() throws Exception {
    GameScreen game = Phone.startInMenu(0);
    Phone.pick(7);
    Phone.waitState(7);
    assertTrue(Phone.paint().contains("SOUND: ON"));
    Phone.press(Phone.FIRE);
    assertFalse(GameMain.sound.enabled);
    assertTrue(Phone.paint().contains("SOUND: OFF"));
    SoundPlayer.midTone.stop();
    Phone.press(Phone.DOWN);
    assertFalse(Phone.playing(SoundPlayer.midTone)); // nothing plays while sound is off

    Phone.press(Phone.FIRE);
    assertTrue(game.altKeyLayout);
    assertTrue(Phone.paint().contains("KEYS: ALTERNATIVE"));
    Phone.press('8'); // the first map's down key now does nothing
    assertEquals(1, game.menu.cursor);
    Phone.press('3'); // the second map's down key
    assertEquals(2, game.menu.cursor);
  }
}

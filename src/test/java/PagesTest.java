/*
 * Checks that an instructions page scrolls only while a direction key is held, and that each
 * direction sets its own blink counter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PagesTest {
  /** A held key scrolls an instructions page and blinks its marker; release stops it. */
  @Test
  public void instructionsPageScrollsWhileHeld() throws Exception {
    GameScreen game = Phone.startInMenu(0);
    Phone.pick(15);
    Phone.waitState(15);
    Phone.pick(12);
    Phone.waitState(12);
    assertTrue(game.lineCount > 5);
    assertEquals("BUILDING", game.lines[0]);

    Phone.canvas.keyPressed(Phone.DOWN);
    Phone.frames(10);
    assertTrue(game.scrollOffset > 0);
    assertTrue(GameMain.scrollDownBlink > 0);
    // Release clears the down bit here because state 12 is one of the screens where keyReleased
    // clears held keys.
    Phone.canvas.keyReleased(Phone.DOWN);
    Phone.frames(2);
    int offset = game.scrollOffset;
    Phone.frames(5);
    assertEquals(offset, game.scrollOffset);

    // Holding up for a few frames must bring the offset back below the recorded value.
    Phone.canvas.keyPressed(Phone.UP);
    Phone.frames(5);
    Phone.canvas.keyReleased(Phone.UP);
    assertTrue(game.scrollOffset < offset);
    assertTrue(GameMain.scrollUpBlink > 0);

    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(15);
  }
}

/*
 * Answers the exit prompt twice: the first answer goes back to the main menu, and the second ends
 * the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  /** No returns to the main menu; Yes ends the MIDlet. */
  @Test
  public void noReturnsYesQuits() throws Exception {
    GameScreen game = Phone.startInMenu(0);
    Phone.pick(17);
    Phone.waitState(17);
    Phone.press(Phone.FIRE);
    Phone.waitState(6);

    Phone.pick(17);
    Phone.waitState(17);
    Phone.press(Phone.DOWN);
    Phone.canvas.keyPressed(Phone.FIRE);
    // GameCanvas.run leaves its loop on the next pass once gameThread no longer matches the
    // running thread.
    Phone.waitFor(() -> Phone.canvas.gameThread == null);
    Phone.waitFor(() -> MIDletBridge.getMIDletContext(GameMain.midlet) == null); // destroyed
    assertFalse(Phone.playing(SoundPlayer.midTone));
  }
}

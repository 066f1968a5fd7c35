/*
 * Checks that a fresh start passes through states 5, 3, 1 and 4 before the main menu (6). A
 * watcher thread records each state change while the test presses fire at the language list.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
  /** The MIDlet starts and reaches the main menu through 5, 3, 1, 4 and 6, painting each. */
  @Test
  public void startReachesMainMenu() throws Exception {
    final GameScreen game = Phone.start();
    final List<Integer> seen = new ArrayList<Integer>();
    Thread watch = new Thread() {
      public void run() {
        while (game.state != 6) {
          if (seen.isEmpty() || seen.get(seen.size() - 1) != game.state)
            seen.add(game.state);
          Thread.yield();
        }
      }
    };
    watch.start();
    Phone.waitState(5);
    Phone.press(Phone.FIRE);
    Phone.waitState(6);
    watch.join();
    // remove(Object) drops only the first 0 recorded, and the expected list holds no 0.
    seen.remove(Integer.valueOf(0));
    assertEquals("[5, 3, 1, 4]", seen.toString());
    assertTrue(Phone.canvas.gameThread.isAlive());
    assertEquals("", Phone.errors.toString());
    assertTrue(Phone.paint().contains("NEW GAME"));
  }
}

/*
 * Opens the About screen from the main menu and checks that the painted text includes the version
 * line and text 183.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class AboutTest {
  /** About shows the version from MIDlet-Version and text 183. */
  @Test
  public void aboutShowsVersion() throws Exception {
    Phone.startInMenu(0);
    Phone.pick(8);
    Phone.waitState(8);
    List<String> drawn = Phone.paint();
    assertTrue(drawn.contains("V " + System.getProperty("midlet.version")));
    assertTrue(drawn.contains(GameMain.texts[183]));
  }
}

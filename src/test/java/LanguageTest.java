import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class LanguageTest {
  /** The Language row of Options and the splash's first line in each of the six languages. */
  static final String[][] WORDS = { { "LANGUAGE", "Three nations, one honour" },
      { "LANGUE", "Trois nations, un honneur" }, { "LINGUA", "Tre nazioni, un onore" },
      { "SPRACHE", "Drei Völker, eine Ehre" }, { "IDIOMA", "Tres naciones, un honor" },
      { "LANGUAGE", "Three nations, one honor" } };

  /** The highlighted row shows its language's select and exit labels. */
  @Test
  public void highlightedRowShowsItsLabels() throws Exception {
    Phone.start();
    Phone.waitState(5);
    for (int row = 0; row < 6; row++) {
      List<String> drawn = Phone.paint();
      assertTrue(drawn.contains(GameMain.selectLabels[row]));
      assertTrue(drawn.contains(GameMain.exitLabels[row]));
      Phone.press(Phone.DOWN);
    }
  }

  /** Each row loads its own file: at the start, then from Options. */
  @Test
  public void eachRowLoadsItsLanguage() throws Exception {
    Phone.startInMenu(1);
    assertTrue(Phone.paint().contains("MENU PRINCIPAL"));
    assertEquals(WORDS[1][1], GameMain.texts[106]);
    Phone.pick(7);
    Phone.waitState(7);
    for (int language : new int[] { 0, 2, 3, 4, 5 }) {
      Phone.pick(5);
      Phone.waitState(5);
      Phone.pick(language);
      Phone.waitState(7);
      assertTrue(Phone.paint().contains(WORDS[language][0]));
      assertEquals(WORDS[language][1], GameMain.texts[106]);
    }
  }
}

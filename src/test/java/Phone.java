import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and drives it through GameCanvas's
 * keys, as a player would.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
      RIGHT_SOFT = -7;
  static final long TIMEOUT = 20000;

  static GameCanvas canvas;
  static GameScreen game;
  /** What the game and paint threads printed to System.err, such as an exception's trace. */
  static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet and waits for the canvas and its game. */
  static GameScreen start() throws Exception {
    if (canvas != null) {
      canvas.gameThread = null; // ends the previous start's game loop, and as a new VM would:
      GameMain.firstRun = true;
      GameMain.paused = GameMain.pauseMenuOpen = false;
      GameMain.menuBlink = GameMain.keyMask = 0;
      GameMain.chosenNation = -1;
      Thread.sleep(200);
    }
    final PrintStream err = System.err;
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) {
        errors.write(b);
        err.write(b);
      }
    }, true));
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
    w.close();
    Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
        "GameMIDlet" });
    waitFor(() -> GameMain.midlet != null
        && Display.getDisplay(GameMain.midlet).getCurrent() instanceof GameCanvas);
    canvas = (GameCanvas) Display.getDisplay(GameMain.midlet).getCurrent();
    Field logic = GameCanvas.class.getDeclaredField("logic");
    logic.setAccessible(true);
    game = (GameScreen) logic.get(canvas);
    return game;
  }

  /** Starts and chooses a language at the language list (row 0 English). */
  static GameScreen startInMenu(int languageRow) throws Exception {
    start();
    waitState(5);
    for (int i = 0; i < languageRow; i++)
      press(DOWN);
    press(FIRE);
    waitState(6);
    return game;
  }

  /** From the main menu: New game, a scenario and a nation, then through 33, 40 and 38 to 22. */
  static GameScreen startGame(int scenario, int nation) throws Exception {
    startInMenu(0);
    press(FIRE);
    waitState(9);
    pick(scenario);
    waitState(2);
    pick(nation);
    waitState(33);
    for (int s : new int[] { 40, 38, 22 }) {
      press(FIRE);
      waitState(s);
    }
    return game;
  }

  /** Moves the highlighted row of the menu to the item of this value and selects it. */
  static void pick(int value) throws Exception {
    int at;
    do {
      at = TextMenu.cursor + TextMenu.offset;
      press(UP);
    } while (TextMenu.cursor + TextMenu.offset != at);
    while (TextMenu.values[TextMenu.cursor + TextMenu.offset] != value)
      press(DOWN);
    press(FIRE);
  }

  /** Pauses with key 0, opens the pause menu and picks the row of this value. */
  static void pausePick(int value) throws Exception {
    press('0');
    press(FIRE);
    pick(value);
  }

  /** Explores and buys a unit: sides bid in turn, computers pass past their limit. */
  static void buy(int unit) throws Exception {
    moveTo(unit);
    press(FIRE);
    pick(46);
    press(FIRE);
    waitState(22);
    press(FIRE);
    pick(27);
    waitState(27);
  }

  /** Moves the map's clasps to a unit. */
  static void moveTo(int unit) throws Exception {
    while (game.selectedRow != unit / 6)
      press(game.selectedRow < unit / 6 && game.selectedRow != -1 ? DOWN : UP);
    while (game.selectedColumn != unit % 6)
      press(game.selectedColumn < unit % 6 ? RIGHT : LEFT);
  }

  /** Buys a unit while the computers can't bid: they keep no cash from now on. */
  static void buyAlone(int unit) throws Exception {
    GameMain.sides[1].balance = GameMain.sides[2].balance = 0;
    buy(unit);
    pick(50);
    waitState(14);
    press(FIRE);
    waitState(22);
  }

  /** Done: down from the map's last row to the Done button, and fire ends the phase. */
  static void done() throws Exception {
    int phase = game.state;
    moveTo(29);
    press(DOWN);
    canvas.keyPressed(FIRE);
    waitFor(() -> game.state != phase);
  }

  /** Done on the map and on the build map: the round end (30) begins. */
  static void endTurn() throws Exception {
    done();
    done();
  }

  static void waitFor(Condition c) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  static void waitState(int state) throws Exception {
    waitFor(() -> game.state == state);
  }

  /** Waits until the game has painted the given number of frames more. */
  static void frames(int n) throws Exception {
    int target = game.frame + n;
    waitFor(() -> game.frame >= target);
  }

  /** Presses and releases a key, then waits until the game has used it and any blink is over. */
  static void press(int key) throws Exception {
    canvas.keyPressed(key);
    frames(2);
    canvas.keyReleased(key);
    waitFor(() -> GameMain.keyMask == 0 && GameMain.menuBlink == 0);
    frames(2);
  }

  /** Whether a sound stand-in was played and not stopped since. */
  static boolean playing(Sound sound) throws Exception {
    Field f = Sound.class.getDeclaredField("playing");
    f.setAccessible(true);
    return f.getBoolean(sound);
  }

  /** Paints the current screen and returns every string it drew. */
  static List<String> paint() {
    Recorder r = new Recorder(Image.createImage(176, 220).getGraphics());
    game.paintScreen(r);
    return r.strings;
  }

  /** Passes every call on to a real Graphics and records the strings drawn. */
  static final class Recorder extends Graphics {
    final Graphics g;
    final List<String> strings = new ArrayList<String>();

    Recorder(Graphics g) {
      this.g = g;
    }

    public void drawString(String s, int x, int y, int a) {
      strings.add(s);
      g.drawString(s, x, y, a);
    }

    public void setFont(Font f) {
      g.setFont(f);
    }

    public Font getFont() {
      return g.getFont();
    }

    public void setColor(int c) {
      g.setColor(c);
    }

    public void setColor(int r, int gr, int b) {
      g.setColor(r, gr, b);
    }

    public void setClip(int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
      g.clipRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
      g.drawRect(x, y, w, h);
    }

    public void drawLine(int x, int y, int x2, int y2) {
      g.drawLine(x, y, x2, y2);
    }

    public void drawImage(Image i, int x, int y, int a) {
      g.drawImage(i, x, y, a);
    }
  }
}

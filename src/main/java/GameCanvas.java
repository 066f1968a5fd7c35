/*
 * Full-screen canvas that runs the game loop: the constructor creates the GameScreen logic, starts
 * a thread on run(), then makes itself current. Each pass advances the logic, repaints and
 * services the repaint, then waits out the rest of a 50 ms frame. Key presses and releases become
 * bits in the static GameMain.keyMask, using fixed negative codes or the digit layout picked by
 * altKeyLayout. paint hands all drawing to the logic.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Runnable {

  public Font smallFont;
  public Font mediumFont;
  public Font largeFont;

  public final Runtime runtime;
  Thread gameThread;
  private final GameScreen logic;
  /**
   * Row order matches the codes -2, -1, -3, -4, -5 tested beside each entry in the key handlers.
   */
  int[][] keyMaps;

  public GameCanvas(MIDlet midlet) {
    runtime = Runtime.getRuntime();
    keyMaps = new int[][] { { '8', '2', '4', '6', '5' }, { '3', '1', '2', '*', '#' } };
    // All three fonts are the same small plain face.
    mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    logic = new GameScreen(midlet, this);
    gameThread = new Thread(this);
    gameThread.start();

    Display.getDisplay(midlet).setCurrent(this);
  }

  public final void hideNotify() {
    logic.pause();
  }

  public final void showNotify() {
  }

  public final void run() {
    try {
      do {
        // Replacing or clearing gameThread stops the loop on its next pass.
        if (gameThread != Thread.currentThread())
          break;

        long startTime = System.currentTimeMillis();

        if (logic != null) {
          logic.update();

          // In state 30 with idleTicks at 0, the logic gets up to 11 extra updates, so it can
          // advance up to 12 steps per frame.
          for (int frame = 0; frame < 11; frame++)
            if (logic.state == 30 && logic.idleTicks == 0)
              logic.update();
        }

        repaint();
        serviceRepaints();

        // aim for about 50 ms per frame
        int waitTime = 50 - (int) (System.currentTimeMillis() - startTime);
        // Example: a 30 ms pass waits 20 ms; a 60 ms pass gives -10 and waits 5 ms instead.
        if (waitTime <= 0)
          waitTime = 5;

        synchronized (this) {
          wait(waitTime);
        }
      } while (true);
      return;
    } catch (InterruptedException e) {
      return;
    }
  }

  final int[] currentKeyMap() {
    if (logic.altKeyLayout)
      return keyMaps[1];
    else
      return keyMaps[0];
  }

  protected final void keyPressed(int key) {
    int[] keys = currentKeyMap();
    if (key == -6)
      GameMain.keyMask |= 0x20;
    if (key == -7) {
      GameMain.keyMask |= 0x40;
      logic.onBackKey();
    }
    // Opposite keys share a bit pair: this one sets 8 and clears 4, the next does the reverse, and
    // 1 and 2 work alike, so a press never leaves both bits of a pair set.
    if ((key == -2) || (key == keys[0])) {
      GameMain.keyMask &= ~4;
      GameMain.keyMask |= 8;
    }
    if ((key == -1) || (key == keys[1])) {
      GameMain.keyMask &= ~8;
      GameMain.keyMask |= 4;
    }
    if ((key == -3) || (key == keys[2])) {
      GameMain.keyMask &= ~2;
      GameMain.keyMask |= 1;
    }
    if ((key == -4) || (key == keys[3])) {
      GameMain.keyMask &= ~1;
      GameMain.keyMask |= 2;
    }
    if ((key == -5) || (key == keys[4]))
      GameMain.keyMask |= 0x10;
    if (key == KEY_NUM0)
      logic.pause();
  }

  public final void keyReleased(int key) {
    int[] keys = currentKeyMap();

    // held keys are only released on these screens
    if (logic.state == 11 || logic.state == 12
        || logic.state == 13 || logic.state == 33) {
      if ((key == -2) || (key == keys[0]))
        GameMain.keyMask &= ~8;
      if ((key == -1) || (key == keys[1]))
        GameMain.keyMask &= ~4;
      if ((key == -3) || (key == keys[2]))
        GameMain.keyMask &= ~1;
      if ((key == -4) || (key == keys[3]))
        GameMain.keyMask &= ~2;
      if ((key == -5) || (key == keys[4]))
        GameMain.keyMask &= ~0x10;
    }
  }

  public final void paint(Graphics graphics) {
    if (logic != null)
      logic.paintScreen(graphics);
  }
}

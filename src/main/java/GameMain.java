/*
 * Shared game state: static language and text tables, the three sides, 30 units and nine tiles,
 * the key bitmask written by GameCanvas, and fixed lookup tables for drawing and rules. The static
 * block fills the class-wide tables once, and the constructor fills the per-instance ones; the
 * Side, Tile and Unit arrays start with null entries. Other classes read and write these fields
 * directly, for example Side.name reads texts and TextMenu takes labels from it.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMain {
  int tickCount;
  Unit selectedUnit;
  String tickerText;

  /**
   * Indexed by text id; Side.name reads entry 102 and entries from 41 on, and TextMenu's table
   * methods read it by index.
   */
  static String[] texts = new String[210];
  /**
   * languageNames, selectLabels, exitLabels and languageFiles are parallel six-entry arrays, so
   * one language index selects the name, both labels and the text file.
   */
  public static String[] languageNames = { "ENGLISH", "FRANÇAIS", "ITALIANO",
      "DEUTSCH", "ESPAÑOL", "US ENGLISH" };
  public static String[] selectLabels = { "Select", "Sélect.", "Selez.",
      "Wählen", "Selec.", "Select" };
  public static String[] exitLabels = { "Exit", "Quitt.", "Esci", "Beenden",
      "Salir", "Exit" };

  GameCanvas canvas;
  static SoundPlayer sound;
  int scrollX = 0;
  int scrollY = 0;

  static MIDlet midlet;
  static String[] languageFiles;
  static Random random;
  static int scrollUpBlink;
  static int scrollDownBlink;
  static int showIcons;
  static boolean paused;
  static boolean pauseMenuOpen;
  static boolean gameOver;
  static boolean levelWon;
  static boolean firstRun;
  static int turn;
  static int phase;
  static int menuBlink;
  static int chosenNation;
  static int focusIndex;
  int selectedColumn;
  int selectedRow;
  int dragX;
  int dragY;
  boolean dragging;
  int mouseX;
  int mouseY;
  static final Tile[] tiles;
  int moveCount;
  public int currentBid;
  int lives;
  public int coins;
  int wave;
  static boolean cheatsEnabled;

  static final Side[] sides;
  final int[] counts = new int[3];
  final int[][] scenarios = { { 0, 2000 }, { 0, 5000 }, { 2, 30 }, { 3, 30 },
      { 1, 0 } };
  static Unit dialogUnit;
  Side activeSide;
  int selectedIndex;
  Slot selectedPiece;
  int turnTimer;
  static int slotRotation;
  static final int[][] slotOrders;
  static final Unit[] allUnits;
  static int activeSideIndex;
  public static short stage;
  short prevStage;
  int animFrame;
  static final short[] sineTable;
  int hoverX;
  int hoverY;
  boolean redraw;
  Image buffer;
  final Image[] sprites = new Image[4];
  int spriteIndex;
  int spriteFrame;

  final int[][] grid;
  boolean ready;

  static final int[][] palette;
  public int state;
  int menuIndex;
  int menuCount;
  int optionIndex;
  int pressTimer;
  int hintTimer;
  int fadeLevel;
  int shakeX;
  int shakeY;
  /**
   * Direction bits 1/2 and 4/8 form exclusive pairs, and 0x10, 0x20 and 0x40 are set on press;
   * GameCanvas clears bits on release only on some screens.
   */
  public static int keyMask;
  static int lastKey;
  int maxTurns;
  int turnsLeft;
  final int[][] slotDotOffsets;
  final int[] pulseOffsets;
  static final int[][] connectors;
  final short[] stripPower;
  final short[][] stripTable;
  final short[][][] spritePoints;
  final short[][][] offsets;
  final short[][] trackFrames;
  final short[][] tracks;
  static final boolean[][] blockedSides;
  final short[][] angles;
  final short[][] heights;
  final short[][] blips;
  final short[] multipliers;
  final boolean[] unlocked;
  int bonusCount;
  int bonusLimit;

  public boolean altKeyLayout = false;

  static {
    languageFiles = new String[] { "en_utf.txt", "fr_utf.txt", "it_utf.txt",
        "de_utf.txt", "es_utf.txt", "us_utf.txt" };
    random = new Random();
    firstRun = true;
    chosenNation = -1;
    tiles = new Tile[9];
    cheatsEnabled = false;
    sides = new Side[3];
    // Each row is a permutation of 0..3, so any row visits all four slots once.
    slotOrders = new int[][] { { 2, 1, 3, 0 }, { 3, 2, 0, 1 }, { 0, 3, 1, 2 },
        { 1, 0, 2, 3 } };
    // Side.computeScore reads all 30 entries and dereferences each, so every one must be filled
    // before scoring.
    allUnits = new Unit[30];
    // Example: entry 64 is 1000, entry 32 is 707 and entry 160 is -707, since the cast truncates
    // toward zero.
    sineTable = new short[256];
    // a sine of amplitude 1000 over 256 steps, for the pulsing selector diamond
    for (int i = 0; i < 256; i++)
      sineTable[i] = (short) (Math.sin(i * Math.PI / 128) * 1000);
    // Ten rows of eight colours, with only the first two columns set.
    palette = new int[][] { { 9198113, 5908480, 0, 0, 0, 0, 0, 0 },
        { 2194341, 18803, 0, 0, 0, 0, 0, 0 },
        { 12927611, 9638036, 0, 0, 0, 0, 0, 0 },
        { 12946465, 9656832, 0, 0, 0, 0, 0, 0 },
        { 15675689, 12386304, 0, 0, 0, 0, 0, 0 },
        { 16248609, 12958976, 0, 0, 0, 0, 0, 0 },
        { 3242810, 18696, 0, 0, 0, 0, 0, 0 },
        { 1659548, 8298, 0, 0, 0, 0, 0, 0 },
        { 8947848, 8947848, 0, 0, 0, 0, 0, 0 },
        { 8947848, 8947848, 0, 0, 0, 0, 0, 0 } };
    
    connectors = new int[20][8];
    blockedSides = (new boolean[][] { { false, false, true, true },
        { false, true, true, false } });
  }

  public GameMain() {
    maxTurns = 20;
    turnsLeft = 0;
    grid = new int[5][6];
    ready = false;
    state = 0;
    slotDotOffsets = (new int[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } });
    // Direction 3 folds onto 1, so pulseOffsets values stay in 0..2.
    pulseOffsets = (new int[] { 0, 1, 2, 1 });
    stripPower = (new short[] { 0, 0, 1, 1, 0, 0, 1, 1 });
    // Rows 0 and 2 fill the odd columns and rows 1 and 3 fill the even ones, with -1 in the rest.
    stripTable = (new short[][] { { -1, 3, -1, 2 }, { 0, -1, 2, -1 },
        { -1, 1, -1, 0 }, { 1, -1, 3, -1 } });
    spritePoints = (new short[][][] {
        { { 63, 3 }, { 153, 41 }, { 63, 82 }, { -13, 41 } },
        { { 65, -12 }, { 172, 44 }, { 63, 97 }, { -42, 41 } } });
    offsets = (new short[][][] { { { 2, -1 }, { 2, 1 }, { -2, 1 }, { -2, -1 } },
        { { -2, -1 }, { 2, -1 }, { 2, 1 }, { -2, 1 } } });
    trackFrames = (new short[][] { { 3, 0, 1, 2 }, { 2, 3, 0, 1 } });
    tracks = (new short[][] { { 10, 0, 0, 0, 0, 0, 1 } });
    angles = (new short[][] { { 30, 0, -30 }, { 30, 30, -30 }, { 0, 30, 0 },
        { -30, 30, 30 }, { -30, 0, 30 } });
    // Three rows of 16 values that mostly fall by 5 per step, with irregular final entries.
    heights = (new short[][] {
        { 15, 10, 5, 0, -5, -10, -15, -20, -25, -30, -35, -40, -45, -50, -55,
            -70 },
        { 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, -20, -25, -30, -35, -50 },
        { 45, 40, 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, -20, -15, -25 } });
    blips = new short[8][5];
    multipliers = new short[] { 1, 2, 3 };
    unlocked = new boolean[10];
  }
}

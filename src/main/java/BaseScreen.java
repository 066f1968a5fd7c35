import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state and game logic. GameScreen paints what this holds; update() runs once a frame on the
 * game thread and acts on the keys that GameScreen2 gathers in keyMask.
 */
class BaseScreen extends GameMain
{
	/** frames the right-key hint shows after a state change */
	static final int HINT_FRAMES = 60;
	/** frames the splash shows unless fire is pressed */
	static final int SPLASH_FRAMES = 50;
	/** updates of the menu blink before the chosen action runs */
	static final int BLINK = 8;
	/** pixels the loading bar moves each update */
	static final int LOADING_STEP = 4;
	/** pixels a text page scrolls each update while up or down is held */
	static final int SCROLL_STEP = 2;

	int frame;
	int stateFrames;
	int previousState;
	int idleTicks;

	final int screenWidth;
	final int screenHeight;
	final int centerX;
	final int centerY;
	final int rightEdge;

	final Image[] splashImages = new Image[2];
	Image logoImage;
	int loadingX;
	int loadProgress;

	/** wrapped text shown by the intro, the pages and the message screens */
	final String[] lines = new String[48];
	int lineCount;
	int scrollOffset;
	boolean boldHeader;

	final TextMenu menu = new TextMenu();
	int menuIcon = -1;
	/** count, cursor and offset of the menu under the pause menu */
	final int[] savedMenu = new int[3];
	/** the language the texts were loaded from */
	int language;
	/** the state a game under way continues in from the main menu; 0 while there is none */
	int gameState;

	String deckVersion;
	int[] commanderIds = { 0, 5, 27 };
	int[] sideOrder = { 0, 1, 2 };
	int scenarioIndex;
	int startingSide;
	int summaryMode;
	int summaryMax;

	int gridX;
	int gridY;
	int constraintCount;
	int attackState;
	int defendState;
	boolean showReport;
	int reportSide;
	int countdown;
	final int[] choices = new int[4];
	int choiceCount;
	int selectedChoice;
	final int[] arrowTimers = new int[2];

	int tickerIndex;
	int tickerOffset;
	int tickerTicks;
	int tickerCharWidth;

	BaseScreen(MIDlet midlet, GameScreen2 canvas)
	{
		GameMain.midlet = midlet;
		this.canvas = canvas;
		Fonts.normal = canvas.mediumFont;
		Fonts.small = canvas.smallFont;
		Fonts.ticker = canvas.largeFont;

		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		rightEdge = screenWidth - 2;
		deckVersion = midlet.getAppProperty("MIDlet-Version");
		// the flags and arrows of the language list come from the first sheet
		sprites[0] = loadImage("/sprites0.png");
	}

	static final Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	static final int random(int n)
	{
		return (random.nextInt() >>> 1) % n;
	}

	/** The owner's name; "nobody" for -1. */
	static final String unitName(int owner)
	{
		return owner == -1 ? texts[47] : sides[owner].name();
	}

	/** Keeps palette[region][3] at 1 while one side owns the whole region of this unit. */
	static final void refreshTile(int tile)
	{
		int[] region = palette[allUnits[tile].colorType];
		int owner = allUnits[region[4]].owner();

		region[3] = owner == -1 ? 0 : 1;
		for (int i = 1; i < region[2]; i++)
			if (allUnits[region[4 + i]].owner() != owner)
				region[3] = 0;
	}

	/** Reads one language file into texts: line n is texts[n]. */
	static final void loadTexts(int language)
	{
		try
		{
			InputStream in = GameMain.class.getResourceAsStream("/" + languageFiles[language]);
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int n = 0;
			int c;

			while ((c = reader.read()) != -1 && n < texts.length)
			{
				if (c == '\n')
				{
					texts[n++] = line.toString();
					line.setLength(0);
				}
				else if (c != '\r')
					line.append((char) c);
			}
			if (n < texts.length)
				texts[n] = line.toString();
			reader.close();
		}
		catch (IOException e)
		{
			// the texts stay as they were
		}
	}

	/** Wraps a text to the screen into lines; '|' starts a new line. */
	final void wrapText(String text)
	{
		int width = screenWidth - 8;
		int start = 0;

		lineCount = 0;
		while (start < text.length() && lineCount < lines.length)
		{
			int end = start;
			int lastSpace = -1;

			while (end < text.length() && text.charAt(end) != '|'
					&& Fonts.small.stringWidth(text.substring(start, end + 1)) <= width)
			{
				if (text.charAt(end) == ' ')
					lastSpace = end;
				end++;
			}

			boolean skip = end < text.length() && (text.charAt(end) == '|' || text.charAt(end) == ' ');
			if (!skip && end < text.length() && lastSpace > start)
			{
				end = lastSpace;
				skip = true;
			}
			lines[lineCount++] = text.substring(start, end);
			start = skip ? end + 1 : end;
		}
	}

	final void setState(int newState)
	{
		previousState = state;
		state = newState;
		stateFrames = 0;
		keyMask = 0;
		// the menus show their right-key label in the title bar
		hintTimer = newState >= 10 ? HINT_FRAMES : 0;
		openMenu(newState);
	}

	/** Fills the menu of a list state; other states keep the menu as it is. */
	private void openMenu(int s)
	{
		showIcons = 0;
		switch (s)
		{
		case 5:
			TextMenu.setText(firstRun ? "" : texts[116]);
			for (int i = 0; i < 6; i++)
				TextMenu.addSelectableItem(languageNames[i], i);
			showIcons = 1;
			TextMenu.cursor = language < 4 ? language : 3;
			TextMenu.offset = language - TextMenu.cursor;
			break;

		case 6:
			firstRun = false;
			TextMenu.setTextFromTable(110);
			TextMenu.addTableItemWithFlag(51, gameState, gameState != 0);
			TextMenu.addTableItem(111, 9);
			TextMenu.addTableItem(112, 15);
			TextMenu.addTableItem(113, 7);
			TextMenu.addTableItem(114, 8);
			TextMenu.addTableItem(115, 17);
			break;

		case 7:
			TextMenu.setTextFromTable(113);
			TextMenu.addTableItem(sound.enabled ? 117 : 118, 1);
			TextMenu.addTableItem(altKeyLayout ? 120 : 119, 2);
			TextMenu.addTableItem(116, 5);
			break;

		case 8:
			TextMenu.setTextFromTable(114);
			break;

		case 15:
			TextMenu.setTextFromTable(112);
			for (int i = 0; i < 3; i++)
				TextMenu.addTableItem(121 + i, 11 + i);
			break;

		case 17:
			TextMenu.setTextFromTable(127);
			TextMenu.addTableItem(128, 6);
			TextMenu.addTableItem(129, 0);
			break;

		default:
			break;
		}
	}

	/** The parent of a list or page state; -1 where back does nothing. */
	private int parentOf(int s)
	{
		switch (s)
		{
		case 5:
			return firstRun ? 0 : 7;
		case 7:
		case 8:
		case 15:
		case 17:
			return 6;
		case 11:
		case 12:
		case 13:
			return 15;
		default:
			return -1;
		}
	}

	/** The right soft key; update() does the back action, so only the hint ends here. */
	final void onBackKey()
	{
		hintTimer = 0;
	}

	/** Stops all sounds and freezes the game until the player comes back through the pause menu. */
	final void pause()
	{
		if (firstRun)
			return;
		sound.stopAllSounds();
		musicOn = true;
	}

	final boolean isLocked()
	{
		return unitCount != 0 || attackState != 0 || defendState != 0;
	}

	final void initSplash()
	{
		sound.playSound(4);
	}

	final void update()
	{
		int keys = keyMask;
		boolean held = state == 11 || state == 12 || state == 13 || state == 33;

		// clear what is used here; on the text pages GameScreen2 clears held keys on release
		keyMask &= ~(held ? keys & 0x60 : keys);
		if (hintTimer > 0)
			hintTimer--;

		if (musicOn)
		{
			updatePause(keys);
			return;
		}
		if (round != 0)
		{
			updateBlink();
			return;
		}

		switch (state)
		{
		case 0:
			setState(5);
			break;

		case 3:
			if ((keys & 0x30) != 0 || stateFrames >= SPLASH_FRAMES)
			{
				loadingX = 0;
				setState(1);
			}
			break;

		case 1:
			loadingX += LOADING_STEP;
			if (loadingX >= screenWidth)
			{
				wrapText(texts[130]);
				setState(4);
			}
			break;

		case 4:
			if (loadProgress < 7)
				setUp(loadProgress++);
			break;

		case 11:
		case 12:
		case 13:
			scrollPage(keys);
			if ((keys & 0x40) != 0)
				startBlink(-BLINK);
			break;

		default:
			if (paintsTeamList())
				updateMenu(keys);
			break;
		}
	}

	private boolean paintsTeamList()
	{
		return state == 2 || state == 5 || state == 6 || state == 7 || state == 8 || state == 9
				|| state == 15 || state == 17;
	}

	/** Up and down move the highlighted row; fire or left soft selects, right soft goes back. */
	private void updateMenu(int keys)
	{
		if ((keys & 4) != 0 && TextMenu.count > 0)
		{
			TextMenu.moveUp();
			sound.playSound(0);
		}
		else if ((keys & 8) != 0 && TextMenu.count > 0)
		{
			TextMenu.moveDown();
			sound.playSound(0);
		}
		else if ((keys & 0x30) != 0 && TextMenu.count > 0)
			startBlink(BLINK);
		else if ((keys & 0x40) != 0 && (inGame || parentOf(state) != -1))
			startBlink(-BLINK);
	}

	private void startBlink(int length)
	{
		round = length;
		sound.playSound(0);
	}

	/** Counts the blink to 0, then runs the chosen action: select when it was positive. */
	private void updateBlink()
	{
		boolean select = round > 0;

		round += select ? -1 : 1;
		if (round != 0)
			return;
		if (inGame)
			pauseAction(select ? TextMenu.values[TextMenu.cursor + TextMenu.offset] : -1);
		else if (select)
			menuAction(TextMenu.values[TextMenu.cursor + TextMenu.offset]);
		else if (parentOf(state) == 0)
			quit();
		else
			setState(parentOf(state));
	}

	/** Runs the action of the selected row of a list state. */
	private void menuAction(int value)
	{
		switch (state)
		{
		case 5:
			language = value;
			loadTexts(value);
			setState(firstRun ? 3 : 7);
			break;

		case 7:
			int row = TextMenu.cursor;
			if (value == 1)
				sound.enabled = !sound.enabled;
			else if (value == 2)
				altKeyLayout = !altKeyLayout;
			else
			{
				setState(5);
				break;
			}
			openMenu(7);
			TextMenu.cursor = row;
			break;

		case 15:
			wrapText(texts[124 + value - 11]);
			scrollOffset = 0;
			setState(value);
			break;

		case 17:
			if (value == 0)
				quit();
			else
				setState(value);
			break;

		default:
			setState(value);
			break;
		}
	}

	/** Holding up or down scrolls a text page; the marker of that way blinks. */
	private void scrollPage(int keys)
	{
		int max = (lineCount - 5) * 12 - 2;

		if ((keys & 4) != 0 && scrollOffset > 0)
		{
			scrollOffset = Math.max(0, scrollOffset - SCROLL_STEP);
			scrollUpBlink = BLINK;
		}
		if ((keys & 8) != 0 && scrollOffset < max)
		{
			scrollOffset = Math.min(max, scrollOffset + SCROLL_STEP);
			scrollDownBlink = BLINK;
		}
	}

	/** Paused: fire or left soft opens the pause menu, which then takes the keys. */
	private void updatePause(int keys)
	{
		if (round != 0)
			updateBlink();
		else if (inGame)
			updateMenu(keys);
		else if ((keys & 0x30) != 0)
		{
			TextMenu.saveState();
			savedMenu[0] = TextMenu.count;
			savedMenu[1] = TextMenu.cursor;
			savedMenu[2] = TextMenu.offset;
			TextMenu.setTextFromTable(138);
			TextMenu.addTableItem(51, -2);
			TextMenu.addTableItem(110, 6);
			inGame = true;
			sound.playSound(0);
		}
	}

	/** Closes the pause menu; Continue ends the pause, back stays paused. */
	private void pauseAction(int value)
	{
		TextMenu.restoreState();
		TextMenu.count = savedMenu[0];
		TextMenu.cursor = savedMenu[1];
		TextMenu.offset = savedMenu[2];
		inGame = false;
		if (value == -1)
			return;
		musicOn = false;
		if (value >= 0)
			setState(value);
	}

	final void quit()
	{
		canvas.gameThread = null;
		((GameMIDlet) midlet).destroyApp(true);
		midlet.notifyDestroyed();
	}

	/** One of the seven set-up steps that build the fixed data while the intro scrolls. */
	private void setUp(int step)
	{
		switch (step)
		{
		case 0:
			for (int k = 0; k < 9; k++)
				tiles[k] = new Tile(10 + 5 * k);
			break;

		case 1:
			for (int i = 0; i < 30; i++)
			{
				Unit u = allUnits[i] = new Unit();
				u.tileIndex = i;
				u.nameId = i + 1;
				u.colorType = i < 24 ? i / 3 : i < 26 ? 8 : 9;
				u.startValue = u.damage = 100 + 50 * u.colorType;
			}
			break;

		case 2:
			for (int r = 0; r < 5; r++)
				for (int c = 0; c < 6; c++)
					grid[r][c] = r * 6 + c;
			break;

		case 3:
			// [2] how many units a region has, [4..] their ids
			for (int i = 0; i < 30; i++)
			{
				int[] region = palette[allUnits[i].colorType];
				region[4 + region[2]++] = i;
			}
			break;

		case 4:
			for (int i = 0; i < 3; i++)
				sides[i] = new Side(i);
			break;

		default:
			sprites[step - 4] = loadImage("/sprites" + (step - 4) + ".png");
			break;
		}
	}

	static final boolean hasFlag(int value, int flag)
	{
		return (value & flag) != 0;
	}

	static final int minOf(int a, int b)
	{
		return a < b ? a : b;
	}

	/** first, switching to second for every other period of frames while blink is set */
	static final int pulseColor(int first, int second, int period, int time, int blink)
	{
		return blink != 0 && (time / period) % 2 == 1 ? second : first;
	}

	/** 1 for a few frames after left (0) or right (1) turned a dialog */
	final int arrowFrame(int k)
	{
		return arrowTimers[k] > 0 ? 1 : 0;
	}

	/** The rows of highScores in use: pieces walking along the connectors. */
	final int connectorCount()
	{
		int n = 0;

		while (n < highScores.length && highScores[n][5] > 0)
			n++;
		return n;
	}

	final String moneyText()
	{
		return texts[50] + " " + turn;
	}

	/** A number with thousands separators. */
	static final String formatNumber(int n)
	{
		String digits = String.valueOf(Math.abs(n));
		StringBuffer out = new StringBuffer(n < 0 ? "-" : "");

		for (int i = 0; i < digits.length(); i++)
		{
			if (i > 0 && (digits.length() - i) % 3 == 0)
				out.append(',');
			out.append(digits.charAt(i));
		}
		return out.toString();
	}

	/** Lists the units of the selected unit's region as the choices of state 26. */
	final void prepareTeamSelect()
	{
		int[] region = palette[selectedUnit.colorType];

		choiceCount = region[2];
		for (int i = 0; i < choiceCount; i++)
			choices[i] = region[4 + i];
	}

	/** Sets summaryMax, each side's scenario value, and sideOrder ranked by it. */
	final void updateSummary()
	{
		int type = scenarios[scenarioIndex][0];

		summaryMax = 1;
		for (int i = 0; i < 3; i++)
		{
			Side s = sides[i];
			summaryMax = Math.max(summaryMax, Math.max(s.gained, s.lost));
			s.scenarioValue = type == 0 ? s.killCount : type == 2 ? s.unitTotal : s.balance;
		}
		for (int i = 0; i < 3; i++)
			for (int j = 2; j > i; j--)
				if (sides[sideOrder[j]].scenarioValue > sides[sideOrder[j - 1]].scenarioValue)
				{
					int t = sideOrder[j];
					sideOrder[j] = sideOrder[j - 1];
					sideOrder[j - 1] = t;
				}
	}
}

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state and game logic. GameScreen paints what this holds; update() runs once a frame on the
 * game thread and acts on the keys that GameCanvas gathers in keyMask.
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
	/** cash of each side at the start of a game */
	static final int START_CASH = 1000;
	/** the price of exploring a unit */
	static final int EXPLORE_COST = 50;
	/** updates the turned dialog's arrow stays lit */
	static final int ARROW_FRAMES = 4;
	/** updates a computer side thinks before it bids */
	static final int THINK_FRAMES = 20;
	/** a unit's need of a kind is its random need divided by this */
	static final int NEED_DIVISOR = 8;
	/** updates a piece walks along a connector in a battle exchange */
	static final int WALK_STEPS = 10;
	/** updates a blip marks a lost piece */
	static final int BLIP_FRAMES = 12;
	/** kills that raise a garrison's experience one rank */
	static final int KILLS_PER_RANK = 3;
	/** updates the round end pauses after a computer side's shown step */
	static final int IDLE_TICKS = 10;
	/** steps of a computer side's turn: buy, attack, then build or reinforce */
	static final int AI_STEPS = 5;
	/** cash a computer side keeps back when it buys, bids or builds */
	static final int RESERVE = 100;
	/** the smaller raise of a bid; the larger is twice it */
	static final int RAISE = 50;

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
	/** the state a game under way continues in from the main menu (a map, 31 or 10); 0 while there is none */
	int gameState;
	/** the state the pause menu was opened in */
	int pausedState;
	/** where pages 40 and 39 return; 0 on the way into a new game */
	int returnState;
	/** the dialog (23 or 29) that details, account and needs return to */
	int dialogState;
	/** the side holding the auction's bid; -1 while nobody bid */
	int bidder;
	/** the unit a battle is fought from; where a battle or an auction returns when it ends */
	Unit attackFrom;
	int resumeState;
	/** the step of the computer side's turn in the round end */
	int aiStep;
	/** this round's events, one a line */
	final String[] news = new String[40];
	int newsCount;

	String version;
	int[] capitalIds = { 0, 5, 27 };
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

	BaseScreen(MIDlet midlet, GameCanvas canvas)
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
		version = midlet.getAppProperty("MIDlet-Version");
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
		int[] region = palette[allUnits[tile].region];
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
		if (newState == 22 || newState == 28 || newState == 31 || newState == 10)
			gameState = newState;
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

		case 9:
			TextMenu.setTextFromTable(136);
			for (int i = 0; i < scenarios.length; i++)
				TextMenu.addSelectableItem(scenarioName(i), i);
			break;

		case 2:
			TextMenu.setTextFromTable(137);
			for (int i = 0; i < 6; i++)
				TextMenu.addTableItem(41 + i, i);
			showIcons = 1;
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
		case 2:
			return 9;
		case 7:
		case 8:
		case 9:
		case 15:
		case 17:
			return 6;
		case 43:
			return mapState();
		case 44:
		case 45:
			return 29;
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
		paused = true;
	}

	final boolean isLocked()
	{
		return activeSideIndex != 0 || attackState != 0 || defendState != 0;
	}

	final void initSplash()
	{
		sound.playSound(4);
	}

	final void update()
	{
		int keys = keyMask;
		boolean held = !paused && (state == 11 || state == 12 || state == 13 || state == 33);

		// clear what is used here; on the text pages, unless paused, GameCanvas clears held keys on release
		keyMask &= ~(held ? keys & 0x60 : keys);
		if (hintTimer > 0)
			hintTimer--;

		if (paused)
		{
			updatePause(keys);
			return;
		}
		if (menuBlink != 0)
		{
			updateBlink();
			return;
		}
		updateTimers();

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

		case 33:
			scrollPage(keys);
			if ((keys & 0x30) != 0)
				openInfo();
			break;

		case 40:
			if ((keys & 0x70) != 0 && returnState != 0)
				leavePage();
			else if ((keys & 0x70) != 0)
			{
				lines[0] = texts[177];
				lines[1] = texts[allUnits[capitalIds[0]].nameId];
				lineCount = 2;
				setState(38);
			}
			break;

		case 38:
			if ((keys & 0x30) != 0)
				setState(22);
			break;

		case 39:
			if ((keys & 0x70) != 0)
				leavePage();
			break;

		case 22:
		case 28:
			updateMap(keys);
			break;

		case 23:
			if (attackState != 0 || defendState != 0)
				updateBattle();
			else
				updateDialog(keys);
			break;

		case 29:
			updateDialog(keys);
			break;

		case 25:
			updateTarget(keys);
			break;

		case 18:
		case 19:
		case 20:
		case 21:
			if ((keys & 0x70) != 0)
				setState(resumeState);
			break;

		case 26:
			updateFortify(keys);
			break;

		case 27:
			if (reportSide == 0)
				updateMenu(keys);
			else if (--countdown <= 0)
				computerBid(reportSide);
			break;

		case 35:
		case 36:
		case 37:
			if ((keys & 0x70) != 0)
				setState(dialogState);
			break;

		case 14:
			if ((keys & 0x70) != 0)
				setState(resumeState);
			break;

		case 30:
			if (idleTicks > 0)
				idleTicks--;
			else
				computerStep();
			break;

		case 31:
			if ((keys & 3) != 0)
			{
				summaryMode = (summaryMode + ((keys & 1) != 0 ? 4 : 1)) % 5;
				sound.playSound(0);
			}
			else if ((keys & 0x30) != 0)
				endCheck();
			break;

		case 10:
			scrollPage(keys);
			if ((keys & 0x30) != 0)
				nextRound();
			break;

		case 32:
			if ((keys & 0x30) != 0)
			{
				returnState = 6;
				setState(39);
			}
			break;

		case 41:
		case 46:
			if ((keys & 0x70) != 0)
				setState(mapState());
			break;

		default:
			if (paintsTeamList() || state == 43 || state == 44 || state == 45)
				updateMenu(keys);
			break;
		}
	}

	/** Counts down the dialog arrows, reveals others' garrisons and grows added stacks. */
	private void updateTimers()
	{
		for (int k = 0; k < 2; k++)
			if (arrowTimers[k] > 0)
				arrowTimers[k]--;
		for (int i = 0; i < 30 && allUnits[i] != null; i++)
			for (int j = 0; j < 4; j++)
			{
				Slot slot = allUnits[i].slots[j];
				if (slot.animCounter > 0 && ++slot.animCounter > slot.height * 8)
					slot.animCounter = 0;
				if ((state == 23 || state == 29) && allUnits[i] == dialogUnit
						&& slot.revealedCount < slot.height * 4)
					slot.revealedCount++;
			}
	}

	final int mapState()
	{
		return phase == 0 ? 22 : 28;
	}

	/** Shows the scenario info (40) with the sides ranked. */
	private void openInfo()
	{
		updateSummary();
		setState(40);
	}

	/** Leaves page 40 or 39 for where it was opened from; the next 40 of a new game leads on to 38. */
	private void leavePage()
	{
		setState(returnState);
		returnState = 0;
	}

	/** A short message (46); fire returns to the map. */
	private void showMessage(String text)
	{
		wrapText(text);
		setState(46);
	}

	private void refuse()
	{
		sound.playSound(1);
		showMessage(texts[169]);
	}

	final void setTicker(String text)
	{
		tickerText = text;
		tickerIndex = 0;
		tickerOffset = 0;
		tickerCharWidth = Fonts.ticker.stringWidth(text.substring(0, 1));
	}

	/** The name of a scenario, as the summary titles name it. */
	final String scenarioName(int index)
	{
		int[] scenario = scenarios[index];

		switch (scenario[0])
		{
		case 0:
			return texts[71] + " " + scenario[1];
		case 1:
			return texts[55];
		case 2:
			return texts[73] + " " + scenario[1] + " " + texts[77];
		default:
			return texts[72] + " " + scenario[1] + " " + texts[77];
		}
	}

	/** Builds the units, the sides (the chosen nation for the player) and their capitals. */
	private void newGame()
	{
		newUnits();
		for (int c = 0; c < palette.length; c++)
			palette[c][3] = 0;
		for (int i = 0; i < 3; i++)
		{
			Side side = sides[i] = new Side(i);
			side.playerType = i == 0 ? 1 : 2;
			side.nameIndex = side.iconIndex = (chosenNation + i) % 6;
			side.balance = START_CASH;
		}
		for (int i = 0; i < 3; i++)
		{
			Unit u = allUnits[capitalIds[i]];
			u.setOwner(i);
			u.revealed = true;
			u.level = 1;
			u.power = 2;
			build(u, 0, 0);
			addPieces(u, 0, 2);
		}
		turn = 1;
		phase = 0;
		activeSideIndex = 0;
		activeSide = sides[0];
		selectedRow = capitalIds[0] / 6;
		selectedColumn = capitalIds[0] % 6;
		returnState = 0;
		newsCount = 0;
		setTicker(scenarioName(scenarioIndex));
	}

	/** The 30 units with their names, regions, prices and needs. */
	private static void newUnits()
	{
		for (int i = 0; i < 30; i++)
		{
			Unit u = allUnits[i] = new Unit();
			u.tileIndex = i;
			u.nameId = i + 1;
			u.region = i < 24 ? i / 3 : i < 26 ? 8 : 9;
			u.price = u.worth = 100 + 50 * u.region;
			u.power = 1;
			for (int k = 0; k < 9; k++)
				u.stats[k][4] = u.stats[k][1] / NEED_DIVISOR;
			refreshNeeds(u);
			// the seven kinds of highest priority
			for (int n = 0; n < 7; n++)
			{
				int best = -1;
				for (int k = 0; k < 9; k++)
				{
					boolean taken = false;
					for (int m = 0; m < n; m++)
						taken |= u.statOrder[m] == k;
					if (!taken && (best == -1 || u.stats[k][0] > u.stats[best][0]))
						best = k;
				}
				u.statOrder[n] = best;
			}
		}
	}

	/** Keeps a unit's alive flag and the percent met of each need. */
	static final void refreshNeeds(Unit u)
	{
		u.alive = u.countEmptySlots() < 4;
		for (int k = 0; k < 9; k++)
			u.stats[k][2] = u.stats[k][4] == 0 ? 100 : minOf(100, u.stats[k][3] * 100 / u.stats[k][4]);
	}

	/** Sets up a garrison of a kind at a unit's position for the unit's owner. */
	static final Slot build(Unit u, int pos, int kind)
	{
		Slot slot = u.slots[pos];

		slot.type = kind;
		slot.owner = u.owner();
		slot.style = slot.owner == 0 ? 0 : 1;
		slot.knowledge = slot.owner == 0 ? 7 : 2;
		slot.required = u.stats[kind][4] > 0;
		slot.purchaseCost = piecePrice(kind);
		slot.upgradeCost = upgradeCost(slot);
		return slot;
	}

	/** The price of one piece of a kind. */
	static final int piecePrice(int kind)
	{
		return 2 * tiles[kind].points;
	}

	/** The price of a garrison's next level. */
	static final int upgradeCost(Slot slot)
	{
		return 4 * tiles[slot.type].points * (slot.level + 1);
	}

	/** Whether one side owns the whole region of the unit. */
	static final boolean ownsRegion(Unit u)
	{
		return palette[u.region][3] == 1;
	}

	/** Adds (or with a negative n removes) pieces of a garrison. */
	static final void addPieces(Unit u, int pos, int n)
	{
		Slot slot = u.slots[pos];

		// an emptied garrison kept its former owner: it is set up again for the unit's
		if (n > 0 && slot.owner != u.owner())
			build(u, pos, slot.type);
		slot.value += n;
		slot.height = minOf(slot.value, 4);
		slot.id = slot.value > 0 ? pos : -1;
		if (n > 0)
			slot.animCounter = 1;
		u.stats[slot.type][3] += n;
		refreshNeeds(u);
	}

	static final void earn(Side side, int amount)
	{
		side.balance += amount;
		side.gained += amount;
		side.bonusTotal += amount;
	}

	static final void spend(Side side, int amount)
	{
		side.balance -= amount;
		side.lost += amount;
		side.penaltyTotal += amount;
	}

	/** Arrows move the cursor over the grid and down to Done; fire acts on the cell. */
	private void updateMap(int keys)
	{
		if (moveCursor(keys, true))
			return;
		if ((keys & 0x30) != 0 && selectedRow == -1)
		{
			endPhase();
			sound.playSound(0);
		}
		else if ((keys & 0x30) != 0)
			openActions();
		else if ((keys & 0x40) != 0)
			pause();
	}

	/** Moves the map's cursor; down from the last row reaches Done where there is one. */
	private boolean moveCursor(int keys, boolean done)
	{
		if ((keys & 4) != 0 && selectedRow != 0)
			selectedRow = selectedRow == -1 ? 4 : selectedRow - 1;
		else if ((keys & 8) != 0 && selectedRow != -1 && (done || selectedRow < 4))
			selectedRow = selectedRow == 4 ? -1 : selectedRow + 1;
		else if ((keys & 1) != 0 && selectedRow != -1 && selectedColumn > 0)
			selectedColumn--;
		else if ((keys & 2) != 0 && selectedRow != -1 && selectedColumn < 5)
			selectedColumn++;
		else
			return false;
		sound.playSound(0);
		return true;
	}

	/** The target map (25): a valid target starts the battle, others are refused. */
	private void updateTarget(int keys)
	{
		Unit target = allUnits[grid[selectedRow][selectedColumn]];

		if (moveCursor(keys, false))
			constraintCount = constraints(attackFrom, allUnits[grid[selectedRow][selectedColumn]]);
		else if ((keys & 0x30) != 0 && constraintCount == 0)
			startBattle(attackFrom, target);
		else if ((keys & 0x30) != 0)
			sound.playSound(1);
		else if ((keys & 0x40) != 0)
			setState(22);
	}

	/** Reasons a unit can't be attacked from the source: not next to it, not an enemy's, no pieces. */
	static final int constraints(Unit source, Unit target)
	{
		int n = adjacent(source, target) ? 0 : 1;

		if (target.owner() == -1 || target.owner() == source.owner())
			n++;
		if (!source.alive)
			n++;
		return n;
	}

	static final boolean adjacent(Unit a, Unit b)
	{
		int rows = b.tileIndex / 6 - a.tileIndex / 6;
		int columns = b.tileIndex % 6 - a.tileIndex % 6;

		return rows * rows + columns * columns == 1;
	}

	/** Starts a battle in the target's dialog; a computer side against the player defends there. */
	final void startBattle(Unit from, Unit target)
	{
		int side = target.tileIndex / 6 > from.tileIndex / 6 ? 0 : target.tileIndex / 6 < from.tileIndex / 6
				? 2 : target.tileIndex % 6 > from.tileIndex % 6 ? 3 : 1;

		attackFrom = from;
		dialogUnit = selectedUnit = target;
		selectedRow = target.tileIndex / 6;
		selectedColumn = target.tileIndex % 6;
		resumeState = state == 25 ? 22 : state;
		// the attacker's token stands on the side facing the source
		tracks[0][0] = 0;
		tracks[0][1] = (short) spritePoints[0][side][0];
		tracks[0][2] = (short) spritePoints[0][side][1];
		tracks[0][3] = (short) side;
		tracks[0][4] = 0;
		connectors[0][2] = side;
		if (target.owner() == 0 && from.owner() != 0)
			defendState = 1;
		else
			attackState = 1;
		openDialog(23);
	}

	/** One update of a battle: a piece walks the connectors, then one exchange is fought. */
	private void updateBattle()
	{
		int[] walker = connectors[0];

		for (int i = 0; i < 8; i++)
			if (blips[i][0] > 0)
				blips[i][0]--;
		if (walker[5] == 0)
		{
			walker[0] = 8;
			walker[3] = (walker[2] + 1) % 4;
			walker[4] = 0;
			walker[5] = WALK_STEPS;
		}
		else if (++walker[4] >= walker[5])
		{
			walker[5] = 0;
			exchange();
		}
	}

	/** The side whose roll, weighted by points, level and fortification, is lower loses a piece. */
	private void exchange()
	{
		Unit attacker = attackFrom;
		Unit defender = dialogUnit;

		if (defender.alive && attacker.alive)
		{
			int a = firstGarrison(attacker);
			int d = firstGarrison(defender);
			Slot as = attacker.slots[a];
			Slot ds = defender.slots[d];
			int attack = random(100) + tiles[as.type].points * (as.level + 1);
			int defence = random(100) + tiles[ds.type].points * (ds.level + 1) + 10 * defender.level;

			if (attack > defence)
				losePiece(defender, d, as, attacker.owner());
			else
				losePiece(attacker, a, ds, defender.owner());
		}
		if (!defender.alive || !attacker.alive)
			endBattle(!defender.alive);
	}

	private static int firstGarrison(Unit u)
	{
		int pos = 0;

		while (u.slots[pos].value == 0)
			pos++;
		return pos;
	}

	/** One piece lost: the loser's account, the winner's kills and experience, a blip. */
	private void losePiece(Unit u, int pos, Slot winner, int winnerSide)
	{
		Slot slot = u.slots[pos];
		short[] blip = blips[pos];

		addPieces(u, pos, -1);
		slot.losses += slot.purchaseCost;
		winner.kills++;
		winner.experience = minOf(3, winner.kills / KILLS_PER_RANK);
		sides[winnerSide].killCount += tiles[slot.type].points;
		blip[0] = BLIP_FRAMES;
		blip[1] = (short) (52 + 24 * (pos & 1));
		blip[2] = (short) (60 + 12 * (pos >> 1));
		blip[3] = (short) (u == dialogUnit ? 1 : 0);
	}

	/** Defenders all gone: the unit changes owner. Then 19 or 18, or for a defence 20 or 21. */
	private void endBattle(boolean taken)
	{
		int winner = attackFrom.owner();
		boolean defence = defendState != 0;

		attackState = 0;
		defendState = 0;
		tracks[0][0] = 10;
		for (int i = 0; i < 8; i++)
			blips[i][0] = 0;
		if (taken)
		{
			dialogUnit.setOwner(winner);
			addNews(winner, 172, dialogUnit);
			if (winner == 0)
				dialogUnit.revealed = true;
			sound.playSound(7);
		}
		setState(defence ? (taken ? 20 : 21) : (taken ? 19 : 18));
	}

	/** Done: the map phase leads to the build phase, the build phase ends the turn. */
	private void endPhase()
	{
		if (phase == 0)
		{
			phase = 1;
			setState(28);
		}
		else
		{
			activeSideIndex = 1;
			activeSide = sides[1];
			aiStep = 0;
			setState(30);
		}
	}

	/** The round end: each computer side acts one step at a time, then every side is paid. */
	private void computerStep()
	{
		if (activeSideIndex < 3 && activeSide.playerType != 0 && aiStep < AI_STEPS)
		{
			if (computerActs(activeSideIndex, aiStep++))
				idleTicks = IDLE_TICKS;
		}
		else if (activeSideIndex < 2)
		{
			activeSide = sides[++activeSideIndex];
			aiStep = 0;
		}
		else
		{
			payRound();
			activeSideIndex = 0;
			activeSide = sides[0];
			setState(31);
		}
	}

	/** One step of a computer side: buy next to its land, attack a weaker neighbour, build. */
	private boolean computerActs(int side, int step)
	{
		Side s = sides[side];

		for (int i = 0; i < 30; i++)
		{
			Unit u = allUnits[i];
			if (u.owner() != side)
				continue;
			for (int n = 0; n < 30; n++)
			{
				Unit near = allUnits[n];
				if (step == 0 && near.owner() == -1 && adjacent(u, near)
						&& s.balance >= near.price + RESERVE)
				{
					selectedUnit = near;
					startAuction();
					return true;
				}
				if (step == 1 && constraints(u, near) == 0 && pieces(near) < pieces(u))
				{
					startBattle(u, near);
					return true;
				}
			}
			if (step >= 2 && buildFor(s, u))
				return true;
		}
		return false;
	}

	private static int pieces(Unit u)
	{
		int n = 0;

		for (int j = 0; j < 4; j++)
			n += u.slots[j].value;
		return n;
	}

	/** Reinforces a garrison of the unit, or builds its most wanted kind on an empty position. */
	private static boolean buildFor(Side s, Unit u)
	{
		for (int j = 0; j < 4; j++)
		{
			Slot slot = u.slots[j];
			int kind = u.statOrder[0] == 0 ? u.statOrder[1] : u.statOrder[0];
			if (slot.type > 0 && slot.purchaseCost + RESERVE <= s.balance)
			{
				spend(s, slot.purchaseCost);
				addPieces(u, j, 1);
				return true;
			}
			if (slot.type == -1 && piecePrice(kind) + RESERVE <= s.balance)
			{
				spend(s, build(u, j, kind).purchaseCost);
				addPieces(u, j, 1);
				return true;
			}
		}
		return false;
	}

	/** Every side earns from its units and non-guard garrisons and pays upkeep per piece; then the ranking. */
	private void payRound()
	{
		for (int i = 0; i < 30; i++)
		{
			Unit u = allUnits[i];
			if (u.owner() == -1)
				continue;
			Side s = sides[u.owner()];
			int income = u.price / 10;
			for (int k = 0; k < 9; k++)
				if (u.stats[k][4] > 0 && u.stats[k][3] >= u.stats[k][4])
					income += 5;
			earn(s, income);
			for (int j = 0; j < 4; j++)
			{
				Slot slot = u.slots[j];
				if (slot.value == 0)
					continue;
				int earned = slot.type == 0 ? 0
						: slot.value * (slot.level + 1) * u.power * tiles[slot.type].points / 10;
				earn(s, earned);
				slot.earned += earned;
				spend(s, 2 * slot.value);
				slot.upkeep += 2 * slot.value;
			}
		}
		for (int i = 0; i < 3; i++)
		{
			boolean owns = false;
			for (int n = 0; n < 30; n++)
				owns |= allUnits[n].owner() == i;
			if (!owns)
				sides[i].playerType = 0;
		}
		updateSummary();
	}

	/** The scenario's rule, or the player out: the result (32); else the news page (10). */
	private void endCheck()
	{
		int[] scenario = scenarios[scenarioIndex];
		int left = 0;
		int leader = 0;
		int winner = -1;

		// the sides still in the game, from the last ranked to the leader
		for (int i = 2; i >= 0; i--)
			if (sides[sideOrder[i]].playerType != 0)
			{
				left++;
				leader = sideOrder[i];
				if (scenario[0] == 0 && sides[leader].killCount >= scenario[1])
					winner = leader;
			}
		if (sides[0].playerType == 0 || scenario[0] == 1 && left == 1
				|| scenario[0] >= 2 && turn >= scenario[1])
			winner = leader;
		if (winner == -1)
		{
			showNews();
			return;
		}
		startingSide = winner;
		gameState = 0;
		setState(32);
	}

	/** The news page (10): the round, then this round's events. */
	private void showNews()
	{
		lines[0] = moneyText();
		lines[1] = "";
		if (newsCount == 0)
			news[newsCount++] = texts[174];
		for (lineCount = 2; lineCount - 2 < newsCount && lineCount < lines.length; lineCount++)
			lines[lineCount] = news[lineCount - 2];
		boldHeader = true;
		scrollOffset = 0;
		setTicker(news[newsCount - 1]);
		setState(10);
	}

	/** The next round starts on the map. */
	private void nextRound()
	{
		turn++;
		phase = 0;
		newsCount = 0;
		for (int i = 0; i < 3; i++)
			sides[i].gained = sides[i].lost = 0;
		setState(22);
	}

	private void addNews(int side, int what, Unit u)
	{
		if (newsCount < news.length)
			news[newsCount++] = sides[side].name() + " " + texts[what] + " " + texts[u.nameId];
	}

	/** Fire on a map cell: the action box (43), or on the build map the build dialog. */
	private void openActions()
	{
		Unit u = selectedUnit = dialogUnit = allUnits[grid[selectedRow][selectedColumn]];

		sound.playSound(state == 28 && u.owner() != 0 ? 1 : 0);
		if (state == 28)
		{
			if (u.owner() == 0)
				openDialog(29);
			return;
		}
		TextMenu.setText(texts[u.nameId]);
		TextMenu.addTableItem(u.revealed ? 141 : 142, u.revealed ? 23 : 46);
		if (u.revealed && u.owner() == -1)
			TextMenu.addTableItem(143, 27);
		if (u.owner() == 0 && u.alive)
			TextMenu.addTableItem(144, 25);
		if (u.owner() != -1)
			TextMenu.addTableItem(145, 41);
		if (u.owner() == 0 && ownsRegion(u))
			TextMenu.addTableItem(163, 26);
		menuIcon = u.owner() == -1 ? -1 : sides[u.owner()].iconIndex;
		setState(43);
	}

	private void openDialog(int s)
	{
		slotRotation = 0;
		selectedPiece = dialogUnit.slots[slotOrders[0][3]];
		dialogState = s;
		setState(s);
	}

	/** Left and right turn the dialog; fire opens the front garrison; left soft the needs. */
	private void updateDialog(int keys)
	{
		if ((keys & 3) != 0)
		{
			int k = (keys & 1) != 0 ? 0 : 1;
			slotRotation = (slotRotation + (k == 0 ? 3 : 1)) % 4;
			arrowTimers[k] = ARROW_FRAMES;
			selectedPiece = dialogUnit.slots[slotOrders[slotRotation][3]];
			sound.playSound(0);
		}
		else if ((keys & 0x10) != 0 && state == 23 && selectedPiece.type != -1)
			setState(36);
		else if ((keys & 0x10) != 0 && state == 29 && selectedPiece.type == -1)
			openBuildBox();
		else if ((keys & 0x10) != 0 && state == 29)
			openGarrisonBox();
		else if ((keys & 0x20) != 0 && (state == 29 || dialogUnit.owner() == 0))
			setState(37);
		else if ((keys & 0x40) != 0)
			setState(mapState());
	}

	/** Box 44: the nine kinds with prices; the guard needs the whole region. */
	private void openBuildBox()
	{
		boolean any = false;

		TextMenu.setTextFromTable(158);
		for (int k = 0; k < 9; k++)
		{
			int price = piecePrice(k);
			boolean can = price <= activeSide.balance && (k != 0 || ownsRegion(dialogUnit));
			TextMenu.addItem(texts[32 + k] + " " + price, k, can);
			any |= can;
		}
		menuIcon = -1;
		if (any)
			setState(44);
		else
			refuse();
	}

	/** Box 45: reinforce, upgrade, account and details of the front garrison. */
	private void openGarrisonBox()
	{
		Slot slot = selectedPiece;

		TextMenu.setText(texts[32 + slot.type]);
		TextMenu.addItem(texts[164] + " " + slot.purchaseCost, 1, slot.purchaseCost <= activeSide.balance
				&& (slot.type != 0 || ownsRegion(dialogUnit)));
		TextMenu.addItem(texts[91] + " " + slot.upgradeCost, 2, slot.level < 2
				&& slot.upgradeCost <= activeSide.balance);
		TextMenu.addTableItem(86, 35);
		TextMenu.addTableItem(66, 36);
		if (!TextMenu.enabled[TextMenu.cursor])
			TextMenu.moveDown();
		menuIcon = -1;
		setState(45);
	}

	/** Runs the chosen item of a box or of the player's auction menu. */
	private void boxAction(int value)
	{
		int pos = slotOrders[slotRotation][3];
		Slot slot = selectedPiece;

		if (state == 27 && value > 0)
			bid(0, value);
		else if (state == 27)
			pass(0);
		else if (state == 44 || value == 1)
		{
			// box 44 builds the chosen kind; Reinforce adds to the garrison as it is
			if (state == 44)
				build(dialogUnit, pos, value);
			spend(activeSide, slot.purchaseCost);
			addPieces(dialogUnit, pos, 1);
			sound.playSound(7);
			setState(29);
		}
		else if (value == 2)
		{
			spend(activeSide, slot.upgradeCost);
			slot.level++;
			slot.upgradeCost = upgradeCost(slot);
			sound.playSound(7);
			setState(29);
		}
		else if (value == 35 && slot.type == 0)
		{
			wrapText(texts[176]);
			setState(35);
		}
		else if (value == 46)
			explore();
		else if (value == 23)
			openDialog(23);
		else if (value == 27)
			startAuction();
		else if (value == 41)
			showRegion();
		else if (value == 10)
			showNews();
		else if (value == 25)
		{
			attackFrom = selectedUnit;
			constraintCount = constraints(attackFrom, attackFrom);
			setState(25);
		}
		else if (value == 26)
		{
			selectedChoice = selectedUnit.tileIndex;
			setState(26);
		}
		else
			setState(value);
	}

	/** Reveals an unexplored unit for its price, or refuses without the cash. */
	private void explore()
	{
		if (activeSide.balance < EXPLORE_COST)
		{
			refuse();
			return;
		}
		spend(activeSide, EXPLORE_COST);
		selectedUnit.revealed = true;
		sound.playSound(7);
		showMessage(texts[170] + ": " + texts[selectedUnit.nameId]);
	}

	/** Page 41: the unit, its owner, and the units of its region. */
	private void showRegion()
	{
		lines[0] = texts[selectedUnit.nameId];
		lines[1] = selectedUnit.getOwnerName();
		lineCount = 2;
		setState(41);
	}

	/** Left and right pick a unit of the region; fire raises its level for its cost. */
	private void updateFortify(int keys)
	{
		int i = 0;

		prepareFortify();
		while (choices[i] != selectedChoice)
			i++;
		if ((keys & 3) != 0)
		{
			i = (i + ((keys & 1) != 0 ? choiceCount - 1 : 1)) % choiceCount;
			selectedChoice = choices[i];
			sound.playSound(0);
		}
		else if ((keys & 0x30) != 0)
		{
			Unit u = allUnits[selectedChoice];
			int cost = 100 * (u.level + 1);
			if (u.level >= 2 || cost > activeSide.balance)
			{
				sound.playSound(1);
				return;
			}
			spend(activeSide, cost);
			u.level++;
			u.power = u.level + 1;
			sound.playSound(7);
			setState(22);
		}
		else if ((keys & 0x40) != 0)
			setState(22);
	}

	/** Auction (27) of selectedUnit: the opening bid is its price; the opener bids first. */
	private void startAuction()
	{
		currentBid = selectedUnit.price;
		bidder = -1;
		showReport = false;
		for (int i = 0; i < 3; i++)
			sides[i].offer = sides[i].playerType == 0 ? -1 : 0;
		resumeState = state == 43 ? 22 : state;
		setState(27);
		auctionTurn(activeSideIndex);
	}

	private void auctionTurn(int side)
	{
		reportSide = side;
		countdown = side == 0 ? 0 : THINK_FRAMES;
		if (side == 0)
		{
			TextMenu.setText("");
			TextMenu.addTableItem(167, RAISE);
			TextMenu.addTableItem(168, 2 * RAISE);
			TextMenu.addTableItem(84, -1);
		}
	}

	/** A computer side raises while the bid stays under its limit, then passes. */
	private void computerBid(int side)
	{
		Side s = sides[side];

		if (currentBid + RAISE <= Math.min(selectedUnit.price * 3 / 2, s.balance - RESERVE))
			bid(side, RAISE);
		else
			pass(side);
	}

	private void bid(int side, int raise)
	{
		if (currentBid + raise > sides[side].balance)
		{
			sound.playSound(1);
			return;
		}
		currentBid += raise;
		sides[side].offer = currentBid;
		bidder = side;
		nextBidder();
	}

	private void pass(int side)
	{
		sides[side].offer = -1;
		nextBidder();
	}

	/** The next side still in bid; the last one left pays and takes the unit. */
	private void nextBidder()
	{
		int in = 0;
		int next = reportSide;

		for (int i = 0; i < 3; i++)
			if (sides[i].offer != -1)
				in++;
		if (in == 0 || in == 1 && bidder != -1 && sides[bidder].offer != -1)
		{
			endAuction(in == 0 ? -1 : bidder);
			return;
		}
		do
			next = (next + 1) % 3;
		while (sides[next].offer == -1);
		auctionTurn(next);
	}

	/** The result box (14) over the report: who bought the unit and at what price. */
	private void endAuction(int winner)
	{
		reportSide = -1;
		showReport = true;
		TextMenu.setText("");
		if (winner == -1)
			TextMenu.addItem(texts[178], 0, false);
		else
		{
			spend(sides[winner], currentBid);
			selectedUnit.setOwner(winner);
			addNews(winner, 171, selectedUnit);
			TextMenu.addItem(sides[winner].name() + " " + texts[171], 0, false);
			TextMenu.addItem(formatNumber(currentBid), 0, false);
			sound.playSound(7);
		}
		menuIcon = winner == -1 ? -1 : sides[winner].iconIndex;
		setState(14);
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
		else if ((keys & 0x40) != 0 && (pauseMenuOpen || parentOf(state) != -1))
			startBlink(-BLINK);
	}

	private void startBlink(int length)
	{
		menuBlink = length;
		sound.playSound(0);
	}

	/** Counts the blink to 0, then runs the chosen action: select when it was positive. */
	private void updateBlink()
	{
		boolean select = menuBlink > 0;

		menuBlink += select ? -1 : 1;
		if (menuBlink != 0)
			return;
		if (pauseMenuOpen)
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

		case 9:
			scenarioIndex = value;
			setState(2);
			break;

		case 2:
			chosenNation = value;
			newGame();
			wrapText(texts[132]);
			scrollOffset = 0;
			setState(33);
			break;

		default:
			boxAction(value);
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
		if (menuBlink != 0)
			updateBlink();
		else if (pauseMenuOpen)
			updateMenu(keys);
		else if ((keys & 0x30) != 0)
		{
			TextMenu.saveState();
			savedMenu[0] = TextMenu.count;
			savedMenu[1] = TextMenu.cursor;
			savedMenu[2] = TextMenu.offset;
			TextMenu.setTextFromTable(138);
			TextMenu.addTableItem(51, -2);
			if (gameState != 0)
			{
				TextMenu.addTableItem(139, 40);
				TextMenu.addTableItem(140, 39);
			}
			// a battle or the computers' turn can't be left for the main menu
			if (!isLocked())
				TextMenu.addTableItem(110, 6);
			pausedState = state;
			pauseMenuOpen = true;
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
		pauseMenuOpen = false;
		if (value == -1)
			return;
		paused = false;
		if (value == 40 || value == 39)
			returnState = pausedState;
		if (value == 40)
			openInfo();
		else if (value >= 0)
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
			newUnits();
			break;

		case 2:
			for (int r = 0; r < 5; r++)
				for (int c = 0; c < 6; c++)
					grid[r][c] = r * 6 + c;
			break;

		case 3:
			// [2] how many units a region has, [4..] their ids
			for (int c = 0; c < palette.length; c++)
				palette[c][2] = 0;
			for (int i = 0; i < 30; i++)
			{
				int[] region = palette[allUnits[i].region];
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

	/** The rows of connectors in use: pieces walking along them. */
	final int connectorCount()
	{
		int n = 0;

		while (n < connectors.length && connectors[n][5] > 0)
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
	final void prepareFortify()
	{
		int[] region = palette[selectedUnit.region];

		choiceCount = region[2];
		for (int i = 0; i < choiceCount; i++)
			choices[i] = region[4 + i];
	}

	/** Sets summaryMax, each side's net worth and scenario value, and sideOrder ranked by it. */
	final void updateSummary()
	{
		int type = scenarios[scenarioIndex][0];

		summaryMax = 1;
		for (int i = 0; i < 3; i++)
		{
			Side s = sides[i];
			s.computeScore();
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

/*
 * Paints every screen of the game onto a MIDP Graphics from one dispatcher, paintScreen. It bumps
 * the frame counters, picks at most one painter by the inherited state value, and then lays pause,
 * hint and version overlays on top. The painters read shared inherited fields (menu, lines and
 * lineCount, grid and the selected cell, sprite sheets, screen geometry) and static GameMain
 * tables. A few painters write back into them, such as gridX, gridY, the ticker position,
 * scrollTick and the blink counters. Drawing order is the layering, since later calls cover
 * earlier ones, and because drawImageClipped narrows the clip to one sprite cell, most routines
 * restore a full-screen clip before drawing text or fills.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends BaseScreen
{
	/**
	 * Makes state 3 paint its splash picture and four text lines only on the first frame; later
	 * frames in that state draw nothing under the overlays, so the first picture is left on
	 * screen.
	 */
	private boolean introDrawn = false;
	
	
    /***
     * Connector end points for the four sides of a card (top, right, bottom, left)
     */
	final int[][] cellOffsets = 
	{
		{56,2},
		{112,56},
		{56,112},
		{2,56}
	};
	
	/***
	 * Offsets of the stacks drawn at each of the four slot positions.
	 */
    static final int arrowOffsets[][] = 
    {
    	{-24,-24},
    	{-48,-12},
    	{0,-12},
    	{-24,0}
    };
	
	/**
	 * Set after paintIntro's first call has loaded and drawn the logo; later calls repaint only
	 * the progress bar and the text band, so the logo pixels are left as they are.
	 */
	private boolean logoDrawn = false;

	/**
	 * Drives the intro text scroll in paintIntro: one line per 10 ticks, and the state switches to
	 * 6 once scrollTick/10 passes lineCount.
	 */
	int scrollTick = 0;

	/** Whether the face of a slot type is shown on the bottom piece of its stack */
	boolean slotVisible[] = {true,true,true,true,true,true,true,true,true};
	
	
    /**
     * Row n colours list row n. Entry 0 fills unselected rows, and entry 1 fills the selected row
     * and draws every outline. The text pages use row 4.
     */
    private final int [][] colorPairs = 
    {
		{ 8660277, 15147045},
		{ 8674357, 15182369},
		{ 8680245, 15196961},
		{ 3502901, 2220833},
		{ 3483012, 2171111},
		{ 6497917, 9708758}
	};

	
    /**
     * All state comes from BaseScreen; this class only paints it.
     */
    public GameScreen(MIDlet midlet,GameCanvas canvas)
    {
        super(midlet,canvas);
    }

    public final void paintScreen(Graphics g)
    {		
        // frame drives the animations here: blinking on bit 3 (frame&8), the name/owner/level
        // cycle every 16 frames, the clasp pulse and the diamond shade.
        frame++;    // frame counter
        // stateFrames times per-state content: paintDialog shows its name lines while it is below
        // 40, and paintStatsPanel shows its note below 80.
        stateFrames++;
        
        // Reset on every frame because several painters switch to the small font and do not switch
        // back.
        g.setFont(Fonts.normal);

        switch(state)
        {
        case 1:
            // paintLoadingBar reads both splash images but checks only the first itself, so the
            // second is checked here.
            if(splashImages[1] != null)
            {
                paintLoadingBar(g);
            }
            break;

        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 15:
        case 17:
            // These states share the title-bar list drawn from menu; paintTeamList and
            // paintTitleBar read state themselves to pick labels and arrows.
            paintTeamList(g);
            break;
        
        case 3:
        	// The splash and its text lines are drawn once; see introDrawn.
        	if( ! introDrawn )
        	{
        		initSplash();
	            paintSplash(g);

				g.setFont(Fonts.small);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				// Two lines sit at the top (y 4 and 16) and two at the bottom (screenHeight-24 and
				// -12), all centred on centerX.
				g.drawString(GameMain.texts[106],centerX,4,Graphics.TOP|Graphics.HCENTER);
				g.drawString(GameMain.texts[107],centerX,16,Graphics.TOP|Graphics.HCENTER);
				g.drawString(GameMain.texts[108],centerX, screenHeight-24, Graphics.TOP|Graphics.HCENTER);
				g.drawString(GameMain.texts[109],centerX, screenHeight-12,Graphics.TOP|Graphics.HCENTER);
				
        		introDrawn=true;
        	}
            break;

    	case 4:
            paintIntro(g);
            break;

        case 10:
        case 11:
        case 12:
        case 13:
        case 33:
            // States 10–13 and 33 share the scrolling text page; only state 10 adds bottom label
            // 51 here, and paintTitleBar tells these states apart for its own labels.
            paintTextPage(g);
            if(state==10) 
            	drawLabelAt(g,51,0xf0f0f0);
            break;
            
        case 14:
        	// With a report, the report and then the tiled background are painted first and the
        	// menu box is told not to clear; without one, paintMenuBox clears the screen itself.
        	// Either way the box ends on top.
        	if (showReport)
            {
            	paintReport(g);
            	paintBackground(g);
            }
            paintMenuBox(g, !showReport);
            drawLabelAt(g,51,0xf0f0f0);
            break;

        case 18:
        case 19:
        case 20:
        case 21:
            // The dialog is painted with areas 0, so none of its optional text parts appear, and
            // the tiled background goes over it. The headings follow: text 146 for state 19 and
            // 147 for the rest, then the unit name and its level icons.
            paintDialog(g,GameMain.texts[95],0);
            paintBackground(g);
            drawCenteredText(g, state==19 ? GameMain.texts[146] : GameMain.texts[147], centerX, 2,
                             Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);
            drawCenteredText(g, GameMain.texts[GameMain.dialogUnit.nameId], centerX, 14,
                             Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
            paintRepeatedSprite(g, GameMain.dialogUnit.level, centerX, 24, true);
        	break;
    	
        case 22:
            // 191 is 128+32+16+8+4+2+1: player row, clasps, ticker, owner and level cycling and
            // the confirm button, but no title (64) or text lines (256).
            paintMap(g, GameMain.texts[148], 191);
            
            // Paused text at the bottom right; the pause overlays after the switch add to it.
            if( GameMain.paused ) drawWarning(g, GameMain.texts[49]);
            break;
            
        case 23:
            paintDialog(g, GameMain.texts[148], 119);
            
            // The bar shows only while no attack or defence runs and the unit is revealed and
            // owned by side 0; state 29 below drops the owner test.
            if( attackState==0 && defendState==0 && GameMain.dialogUnit.revealed && GameMain.dialogUnit.owner()==0 )
                    drawBottomBar(g, GameMain.texts[149], 0xf0f0f0);
                     
            break;

        case 25:            
            // 74 is 64+8+2: the title with its constraint line, and the clasps.
            paintMap(g,GameMain.texts[150], 74);
            
            if( GameMain.paused ) drawWarning(g, GameMain.texts[49]);
            break;
            
        case 26:
        	paintFortify(g);
        	break;
  
        case 27:
            paintReport(g);
            break;
            
        case 28:            
            // 175 is 128+32+8+4+2+1: the same parts as state 22 but without the owner phase (16).
            paintMap(g,GameMain.texts[95], 175);
            
            if( GameMain.paused ) drawWarning(g, GameMain.texts[49]);
            break;
            
        case 29:
            // 125 adds the level bit (8) and drops the owner bit (2) compared with state 23's 119.
            paintDialog(g, GameMain.texts[95], 125);
            
            if( attackState==0 && defendState==0 && GameMain.dialogUnit.revealed )
                    drawBottomBar(g, GameMain.texts[149], 0xf0f0f0);
            break;

        case 30:
        case 31:
            paintSummary(g);
            break;

        case 32:            
            paintScenarioSummary(g);
            break;

        case 35:
            paintStatsPanel(g);
            break;

        case 36:
            paintDetailsPanel(g);
            break;
            
        case 37:
            paintStatTable(g);
            drawWarning(g, GameMain.texts[96]);
            break;

        case 38:
            // 258 is 256+2: the lines array at the top, and the clasps.
            paintMap(g, "", 258);
            break;

        case 39:
            paintRoster(g);
            break;

        case 40:
            paintScenarioInfo(g);
            break;
            
        case 41:
            paintUnitInfo(g);
            break;
        	
        case 43:
        case 44:
        case 45:
            paintDialog(g,GameMain.texts[95],0);
            paintBackground(g);
            paintMenuBox(g, false);
            drawLabelAt(g,185,0xf0f0f0);
            break;
            
        case 46:
        	{
	        	// Centres the lineCount lines vertically at a 12 px pitch; 4 lines with centerY 80
	        	// give top 56 and lines at 56, 68, 80 and 92.
	        	int top=centerY-lineCount*12/2;
	            clearScreen(g);
	            g.setFont(Fonts.small);
	            
	            for( int i = 0; i< lineCount; i++)
	            {
	                drawCenteredText(g, lines[i], centerX, top,
	                                 Graphics.TOP | Graphics.HCENTER, false,
	                                 0xf0f0f0);
	                top+=12;            	
	            }
	        	break;
        	}
        	
        default:
            break;
        }
                        
    	// Pause overlays follow the state content so they cover it; the list menu adds warning 96
    	// unless the screen is locked or the state is 27.
    	if( GameMain.paused && GameMain.pauseMenuOpen) 
        {
            paintListMenu(g);

            if( !isLocked() && state != 27 ) 
            {
                drawWarning(g, GameMain.texts[96]);
            }                    
        }
        // Paused without the menu: bottom-left bar with text 208.
        if( GameMain.paused && !GameMain.pauseMenuOpen )
        {
            drawBottomBar(g, GameMain.texts[208], 0xf0f0f0);
        }
        // The hint is painted last so it sits above everything else.
        paintHint(g);
        
        // show the version       
        if( state == 8 )  
        {
           	g.setFont(Fonts.small);
	        g.setColor(8419456);
	        // Version text 40 px above the bottom edge on the left, with text 183 right-aligned 12
	        // px lower.
	        g.drawString("V "+version,4,screenHeight-36-4,Graphics.TOP|Graphics.LEFT);
	        g.drawString(GameMain.texts[183],rightEdge-4,screenHeight-24-4,Graphics.TOP|Graphics.RIGHT);
        }
        
    }
    
    /**
     * Scales value into 0..scale as value*scale/maxValue, multiplying first so integer division
     * keeps precision; 30 of 120 on a 64 px scale gives 16. Zero or negative values give 0 without
     * dividing; a positive value needs a non-zero maxValue, and a value above maxValue gives more
     * than scale.
     */
    private static int scaleValue(int value, int maxValue, int scale)
    {
    	if(value > 0) return (value * (scale)) / maxValue;
    	return 0;
    }
    

    
    /**
     * Draws a bar chart for states 30 and 31. Each side with a non-zero playerType gets its icon
     * and name, a green gained bar and a red lost bar, both scaled against summaryMax to at most
     * half the screen width. State 30 uses bright colours and a legend; state 31 uses darker ones
     * and adds a heading with moneyText, the value from getSummaryValue and text 135.
     */
    private void paintSummary(Graphics g)
    {
    	// y counts the heading rows even when the subtitle is skipped, so the first side always
    	// starts at 26.
    	int y=2;
    	
    	clearScreen(g);
        
		if( state == 30)
		{
	        drawCenteredText(g, GameMain.texts[151], centerX, 2,
	                Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);
		}
		else if( state == 31 )
		{
        	drawCenteredText(g, GameMain.texts[152] + " " + moneyText(), centerX, 2,
	                Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);
		}
		
		y += 12;
		if( state == 31 )
		{
		    drawCenteredText(g, getSummaryTitle(), centerX, 14,
	                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
		}
		y += 12;
        
        Side s;
        // Runs before the bars are measured, since they read s.gained, s.lost and summaryMax.
        updateSummary();
        
        for( int i = 0; i< 3;i++)
        {
	        s = GameMain.sides[i];
	        // Sides with playerType 0 take no space; each shown side uses 25 px: 12 for the name
	        // row, 5 for the green bar and 8 after the red bar.
	        if( s.playerType!=0)
	        { 			        
	            drawSpriteClipped(g, 0, 2, y, 15, 14, 0 + 15 * GameMain.sides[i].iconIndex, 10, true);

	            drawCenteredText(g,GameMain.sides[i].name(), 19, y,
	                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
	            
	            y+=12;
	            
	            g.setColor(state==30 ? 0x00ff00:0x008000);
	            // Bars start at a quarter of the width, so with half the width as the scale a side
	            // at summaryMax reaches three quarters.
	            g.fillRect(screenWidth/4, y, scaleValue(s.gained, summaryMax, screenWidth/2), 5);
	            
	            y+=5;
	            g.setColor(state==30 ? 0xff0000:0x800000);
	            g.fillRect(screenWidth/4, y, scaleValue(s.lost, summaryMax, screenWidth/2), 5);
	            
	        	if( state == 31)
		        {
		            // The value is printed at x 19, 6 px above the red bar, level with the green
		            // bar.
		            drawCenteredText(g,getSummaryValue(i), 19, y-6,
		                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
		        }
		        
	            y+=8;
	        }        	
        }
        
		if( state==30 )
		{
	       	// Legend: a 7x7 green square with text 188, then a red one 12 px lower with text 189,
	       	// both at a quarter of the width with labels 10 px to their right.
	       	y+=6;

        	g.setColor(0x00ff00);
        	g.fillRect(screenWidth/4, y, 7, 7);
        	drawTextRes(g,188,screenWidth/4+10, y,
	                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);

        	y+=12;
        	g.setColor(0xff0000);
        	g.fillRect(screenWidth/4, y, 7, 7);
        	drawTextRes(g,189,screenWidth/4+10, y,
	                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
		}
		
		if( state==31)
        {
	        drawTextRes(g,135,centerX, screenHeight-24,
					                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
			drawLabelAt(g,51,0xf0f0f0);
        }

    }
    
    /**
     * Lists the capital of each of the three sides, using capitalIds as indexes into
     * GameMain.allUnits. Each gets a 16x16 square in the capital's region colour with the side
     * icon over it, the capital's name, and a row of level icons. Text 166 follows the first side
     * only, which sets side 0 apart from the other two.
     */
    private void paintRoster(Graphics g)
    {

    	int y=2;
    	
    	clearScreen(g);
       	drawTextRes(g,165,centerX, 2, Graphics.TOP | Graphics.HCENTER,
		                true, 0xf0f0f0);
        // Rows start at 20; each side uses 24 px plus 18 more after side 0, so the sides sit at
        // 20, 62 and 86.
        y+=18;
        
        for( int i=0; i< 3;i++)
        {
        	// draw the capital of each side
            
            g.setColor(GameMain.palette[GameMain.allUnits[capitalIds[i]].region][0]);
            g.fillRect(2, y, 16,16);
            
        	// The 15x14 icon at x 9, y+2 covers the right part of the 16x16 square at x 2.
        	drawSpriteClipped(g, 0, 9, y+2, 15, 14, 0 + 15 * GameMain.sides[i].iconIndex, 10, true);
        	drawCenteredText(g, GameMain.texts[GameMain.allUnits[capitalIds[i]].nameId], 26, y,
                    Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
            y+=12;
            
    	    paintRepeatedSprite(g, GameMain.allUnits[capitalIds[i]].level, 44, y, false);
            y+=12;
            
            if( i==0 )
            {
	        	drawTextRes(g,166, centerX, y, Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
	            y+=18;            	
            }
        }
        
		if( state==30 )
		{
	       	y+=6;

        	g.setColor(0x00ff00);
        	g.fillRect(screenWidth/4, y, 7, 7);
        	drawTextRes(g,188,screenWidth/4+10, y,
	                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);

        	y+=12;
        	g.setColor(0xff0000);
        	g.fillRect(screenWidth/4, y, 7, 7);
        	drawTextRes(g,189,screenWidth/4+10, y,
	                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
		}

        drawLabelAt(g,51,0xf0f0f0);

    }
    
    /**
     * Draws the briefing for scenarios[scenarioIndex]: entry 0 is the scenario type (0–3), entry 1
     * a number shown in the heading for types 0, 2 and 3. Below come the objective text, a
     * difficulty line and the three sides in sideOrder, each with icon, name and scenarioValue.
     * The heading strings match getSummaryTitle and paintScenarioSummary, so a new type needs the
     * same case in each.
     */
    private void paintScenarioInfo(Graphics g)
    {
    	
    	int y=2;
    	
    	clearScreen(g);

        // ****** draw scenario type

    	String text;
    	
    	int curScenarioData[] = scenarios[scenarioIndex];
    	
		switch(curScenarioData[0])
    	{
		case 0: text = GameMain.texts[71]+" "+String.valueOf(curScenarioData[1]); break;
		case 1: text = GameMain.texts[55]; break;
		case 2: text = GameMain.texts[73]+" "+String.valueOf(curScenarioData[1])+" "+GameMain.texts[77]; break;
		case 3: text = GameMain.texts[72]+" "+String.valueOf(curScenarioData[1])+" "+GameMain.texts[77]; break;
		default: text = "Undefined Scenario Type="+String.valueOf(curScenarioData[0]); break;
    	}

        drawCenteredText(g, text, centerX, 2,
	                Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);

        // y follows the fixed y values used below (2, 20, 32), so the side list starts at 44.
        y+=18;

        
        // ****** draw objective
        
		switch(curScenarioData[0])
    	{
		case 0: text = GameMain.texts[194]; break;
		case 1:
		case 3: text = GameMain.texts[193]; break;
		case 2: text = GameMain.texts[195]; break;
		// An unknown type leaves text holding the heading string, so the heading is repeated as
		// the objective.
		default: break;
    	}
    	
    	drawCenteredText(g, text, centerX, 20,
                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
    	
    	y+=12;
    	
    	// ******     draw difficulty level     

        String diff;

	    // sideOrder[0] equal to 0 selects text 190; otherwise the first listed side's name and
	    // text 191 are used, followed by text 192 in both cases.
	    if( sideOrder[0]==0 )
	    {
		    diff=GameMain.texts[190];
	    }
	    else
	    {
		    diff=GameMain.sides[sideOrder[0]].name()+" "+GameMain.texts[191];
	    }
		
    	drawCenteredText(g, diff+" "+GameMain.texts[192], centerX, 32,
                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);

    	y+=12;
        
        // ****** draw side info  
	    
	    for( int i = 0; i< 3; i++)
	    {
	    	String stat;
	    	
	        Side s = GameMain.sides[sideOrder[i]];

		    drawSpriteClipped(g, 0, 4, y, 15, 14, 0 + 15 * s.iconIndex, 10, true);
	        
	        drawCenteredText(g,s.name(), 24, y,
	                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
    	    
	    	y+=12;
	    	
	    	stat="";
	    	
	    	switch(curScenarioData[0])
	    	{
	    	// Type 0 shows the raw number; the other types go through formatNumber.
	    	case 0:
	    		stat = String.valueOf( s.scenarioValue );
	    		break;	
	    	case 1: 
	    	case 3: 
	    		stat = formatNumber( s.scenarioValue );
	    		break;
	    	case 2:
	    		stat = formatNumber( s.scenarioValue );	    		
	    		break;
	    	default:
	    		break;
	    	}
	    	
	    	// Sides with playerType 0 show text 187 instead of a value.
	    	if( s.playerType==0 )
	    		stat = GameMain.texts[187];
    	
	    	drawCenteredText(g, stat, 24, y,
	                Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
    	
	    	y+=12;
	    }
        drawLabelAt(g,51,0xf0f0f0);
    }
    
    
    /**
     * Heading for paintSummary in state 31, chosen by summaryMode: mode 0 repeats the scenario
     * heading from scenarios[scenarioIndex], and modes 1–4 use fixed texts. Any other mode returns
     * a visible placeholder string.
     */
    private String getSummaryTitle()
    {    	
        String text;
    
        switch(summaryMode)
        {
        case 0: 
        	{
		       	int curScenarioData[] = scenarios[scenarioIndex];
				
		        switch(curScenarioData[0])
		    	{
		    		case 0: text = GameMain.texts[71]+" "+String.valueOf(curScenarioData[1]); break;
		    		case 1: text = GameMain.texts[55]; break;
		    		case 2: text = GameMain.texts[73]+" "+String.valueOf(curScenarioData[1])+" "+GameMain.texts[77]; break;
		    		case 3: text = GameMain.texts[72]+" "+String.valueOf(curScenarioData[1])+" "+GameMain.texts[77]; break;
		    		default: text = "UNDEFINED SCENARIO TYPE ("+String.valueOf(curScenarioData[0])+")"; break;
		    	}
	        	break;
        	}
        case 1: text=GameMain.texts[131]; break;
        case 2: text=GameMain.texts[82]; break;
        case 3: text=GameMain.texts[133]; break;
        case 4: text=GameMain.texts[134]; break;
        default: text="UNDEFINED SumMode"; break;
        }
        
        return text;
    }
    
    /**
     * Value paired with getSummaryTitle for side s, chosen by the same summaryMode. In mode 0 the
     * statistic follows the scenario type: killCount as a plain number for type 0, unitTotal for
     * type 2, balance for types 1 and 3; every other value goes through formatNumber.
     */
    private String getSummaryValue(int s)
    {
        Side side = GameMain.sides[s];
    
    	switch(summaryMode)
    	{	
        case 0: 
        	{
	    		int curScenarioData[] = scenarios[scenarioIndex];
			
	    		switch(curScenarioData[0])
	    		{
	    			case 0: return String.valueOf(side.killCount);
	    			case 2: return formatNumber(side.unitTotal);
	    			case 1:
	    			case 3: return formatNumber(side.balance);
	    			default: return "UNDEFINED SCENARIO TYPE ("+String.valueOf(curScenarioData[0])+")";
	    		}
        	}
        case 1: return formatNumber(side.unitTotal);
        case 2: return formatNumber(side.balance);
        case 3: return formatNumber(side.bonusTotal);
        case 4: return formatNumber(side.penaltyTotal);
        default: return "UNDEFINED SumMode";
    	}
    }        
    
    /**
     * Shows the dialog unit's seven stats in statOrder. Behind them the unit dialog is painted
     * with areas 0, titled text 95 when previousState is 29 and text 148 otherwise, and then
     * covered by the tiled background. Each row has the name right-aligned 32 px left of rightEdge
     * and entry 2 as a percent at rightEdge.
     */
    private void paintStatTable(Graphics g)
    {
	    int y=2;
	    
	    paintDialog(g, (previousState == 29) ? GameMain.texts[95] : GameMain.texts[148], 0);
        paintBackground(g);

        drawCenteredText(g, GameMain.texts[153], centerX, 2, Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);
        y+=12;

        drawTextRes(g, 79, centerX, 14, Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);
        y+=12;
        
        // Rows start at y 26 with a 12 px pitch, so the last of the seven sits at 98.
        for( int i=0; i<7; i++)
        {
        	// draw stat name
        	drawCenteredText(g, GameMain.texts[32 + GameMain.dialogUnit.statOrder[i] ], rightEdge-32, y,
	                Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);

        	// draw stat value in percent
        	drawCenteredText(g, String.valueOf(GameMain.dialogUnit.stats[GameMain.dialogUnit.statOrder[i]][2])+"%", rightEdge, y,
	                Graphics.TOP | Graphics.RIGHT, true,
					(GameMain.dialogUnit.stats[GameMain.dialogUnit.statOrder[i]][3]>=GameMain.dialogUnit.stats[GameMain.dialogUnit.statOrder[i]][4])
					?0xf000:0xf00000	
					);

	        y+=12;
        }
    }
    

    /**
     * The first call loads and draws the logo on a black screen. Every call redraws a 100 px
     * progress bar 11 px above the bottom, clears the 60 px band at y 48 and draws up to five
     * lines starting at line scrollTick/10. The state moves to 6 once every line has scrolled
     * past.
     */
    private void paintIntro(Graphics g)
    {
    	int dy = 48, height = 60; // y/height of the area the text lines scroll in
    	
        if(!logoDrawn)
        {
            try
            {
            	// Any load failure leaves logoImage null, and the logo is skipped.
            	logoImage = Image.createImage("/logos40.png");
            }
            catch(Exception e) {
            	// ignore
            }

        	g.setClip(0, 0, screenWidth, screenHeight);
        	g.setColor(0);
        	g.fillRect(0,0,screenWidth,screenHeight);
        	if( logoImage!=null ) g.drawImage(logoImage,17,0,Graphics.TOP|Graphics.LEFT);
            logoDrawn = true;
            // The reference is dropped after the one draw; later frames never draw the logo again.
            logoImage = null;
        }

        if( logoDrawn )
        {
            int x = centerX - 50;
            int y = screenHeight - 11;
            
        	g.setColor(0xf0f0f0);
        	g.drawRect(x-2,y-2,103,11);
            // Fill width is 100*loadProgress/7, so loadProgress runs 0..7; 3 gives 42 px.
            g.fillRect(x,y,100 * loadProgress / 7,8);

        	g.setColor(0);
        	g.fillRect(0, dy, screenWidth, height);
        	
	        for (int i = 0; i < 5; i++)
	        {
	            g.setFont(Fonts.small);
	            if(i + scrollTick / 10 < lineCount)
	            	drawCenteredText(g, lines[i + scrollTick / 10], centerX, dy + i * 12, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
	        }
        	scrollTick++;
        	// With 8 lines the switch happens when scrollTick reaches 90, since 90/10 = 9 > 8; the
        	// test runs after the increment.
        	if (scrollTick / 10 > lineCount)
        	{
        		setState(6);
        	}

        }
    }

    /**
     * Draw a simple text item menu box
     * @param g
     * @param drawBackground if true will clear the screen first
     */
    private void paintMenuBox( Graphics g, boolean drawBackground )
    {   	
    	// menu.boxY of 0 anchors the box to the bottom, 12 px above the screen edge.
    	int menuY = menu.boxY;
        g.setClip(0, 0,  screenWidth,  screenHeight );

        if( drawBackground == true )
			clearScreen(g);

        // calculate menu box width
        int w = g.getFont().stringWidth(menu.title);
        for( int i = 0; i< menu.count; i++ )
        {
            int sw = g.getFont().stringWidth(menu.items[i]);
            if( sw > w ) w = sw;
        }
        // Width is that of the widest of the title and items plus 4; the black frame adds 4 more.
        w+=4;
        
        // calculate text height
        int menuH = menu.count * 12;        
        // 12 px per item, 16 for the optional icon and 18 for a non-empty title; 3 items with an
        // icon give 52, so on a 160 px screen a bottom-anchored box starts at 96.
        if( menuIcon != -1 )
        	menuH+=16;
        
        if( menu.title.length() > 0 )
        	menuH+=18;
        
        if( menuY==0)
        	menuY = screenHeight-12-menuH;
        
        g.setColor(0x0);
        // A black rectangle 4 px wider and 8 px taller than the filled box forms a 2 px border
        // round it.
        g.fillRect(centerX-(w+4)/2,menuY-4,w+4,menuH+8);
        g.setColor(28333);
        g.fillRect(centerX-(w)/2,menuY-2,w,menuH+4);
    
        if( menuIcon != -1 )
        {        
            // The 15 px icon is centred with centerX-7 and pushes the items down 16 px.
            drawSpriteClipped(g, 0, centerX-7, menuY, 15, 14, 0 + menuIcon * 15, 10, true);
            menuY+=16;
        }
        
        for( int i = 0; i<menu.count;i++)
        {
        	drawCenteredText(g, menu.items[i], centerX, menuY, Graphics.TOP | Graphics.HCENTER, menu.enabled[i], 0xf0f0f0);
            menuY+=12;
        }
        
    }

    /**
     * Tiles a rectangle with the 12x9 cell at (92,40) of sprite sheet 0, cropping the last column
     * and row; 28x28 gives columns 12, 12, 4 and rows 9, 9, 9, 1. sq is set only in the inner
     * loop, so w must be positive whenever h is, or the outer loop would not advance.
     */
    private void paintTiles(Graphics g, int x, int y, int w, int h )
    {
    	int tileW = 12;
    	int tileH = 9;
    	
    	int sy = 40;
    	int sq = 0;
    	
        for( int pos = h; pos>0;)
        {
        	int nx = x;

        	for( int pos2 = w; pos2>0;)
        	{
        		int sp;
        		if( pos2 > tileW) sp=tileW;
        		else sp = pos2;

        		if( pos > tileH) sq=tileH;
        		else sq = pos;        		

        		drawSpriteClipped(g, 0, nx, y, sp, sq, 92, sy, true);
        		
        		pos2-=sp;
        		nx+=sp;
        	}
    		
    		pos-=sq;
    		y+=sq;
        }
    }

    /**
     * Covers the whole screen with the tile pattern.
     */
    private void paintBackground(Graphics g)
    {
        paintTiles(g,0,0,screenWidth,screenHeight);
    }

    /**
     * Draw a scrollable list menu box
     */
    private void paintListMenu( Graphics g )
    { 
    	// Shows at most 4 items starting at menu.offset, plus one more row for a title. For example,
    	// 6 items and no title gives 4 rows starting at screenHeight-68. menu.cursor counts from
    	// menu.offset.
    	int y = screenHeight-(20+minOf(menu.count,4)*12);
    	
    	// cursor is relative to offset: the highlighted row is i == cursor, and the item it shows
    	// is items[cursor+offset].
    	int cursor = menu.cursor;
    	int offset = menu.offset;
    	
    	int selY = -1;
    	int selW = 0;
    	int limit = 4;

        g.setClip(0,0,screenWidth,screenHeight);
     
        int w=0;
        
    	// A title adds one row above the items, and its width counts towards the box width.
    	if( menu.title.length() > 0 )
    	{
        	w = g.getFont().stringWidth(menu.title);
    		y-=12;
    	}
    	
		for( int i=0; i < minOf(menu.count,limit); i++ )
        {
			int temp = g.getFont().stringWidth(menu.items[i+offset]);
            if(temp>w) w=temp;
        }

        int posX = centerX-w/2;
        
        g.setColor(28333);
        // Box height is 12 px per visible row plus the title row and 8 px of padding; the box
        // reaches 2 px past the widest text on each side.
        g.fillRect(posX-2,y-4,w+4,12*(minOf(menu.count,limit)+(menu.title.length() > 0 ?1:0))+8);
                
    	if( menu.title.length() > 0 )
    	{
    		drawCenteredText(g, menu.title, centerX, y,
				              Graphics.TOP | Graphics.HCENTER, true, 0xb0b0b0 );
        	y+=12;
    	}
	        
        for( int i = 0; i< minOf(menu.count,limit);i++ )
        {
        	int t = 0xf0f0f0;
        	
            if( i==cursor ) // highlight current item
            {
                t=0xf0f000;
                selY=y;
            }
            
            // Disabled items turn grey even when highlighted, since this check runs after the
            // highlight colour is set.
            if( !menu.enabled[i+offset] ) t = 0xb0b0b0; // darken if not selectable
            
            if( i==cursor )
            	selW = g.getFont().stringWidth(menu.items[i+offset]);
            
            drawCenteredText(g, menu.items[i+offset], centerX, y, Graphics.TOP | Graphics.HCENTER, menu.enabled[i], t);
            y+=12;
        }

        // draw selection arrow
        drawSpriteClipped(g, 0, centerX+selW/2+3, selY+4, 12, 10, 55, 0, true);
        // Up and down markers show whether items exist before or after the absolute position
        // offset+cursor; offset 2 and cursor 1 of 6 items shows both.
        paintArrows(g, centerX, y+4, offset+cursor>0, offset+cursor<menu.count-1);
    }

    /**
     * One header block for the active side: icon, pulsing title, moneyText at the right in green,
     * and the balance on a second row, green only above 0, so zero shows red.
     */
    private void paintPlayerRow(Graphics g, String title, int y)
    {
        drawSpriteClipped(g, 0, 2, y+1, 15, 14, 0 + activeSide.iconIndex * 15, 10, true);
        drawCenteredText(g, title, 20, y,
                         Graphics.TOP | Graphics.LEFT, true,
                         pulseColor(0xf0f000, 0xf0f0f0, 20, frame, 1));
        drawCenteredText(g, moneyText(), rightEdge, y,
                Graphics.TOP | Graphics.RIGHT, true,
       			0xf000);
        drawCenteredText(g, formatNumber(activeSide.balance), 20, y + 12,
        		Graphics.TOP | Graphics.LEFT, true, 
        		activeSide.balance>0 ? 0xf000:0xf00000);
    }

    /**
     * areas is a bit set: 1 player row, 64 title (plus text 154 while constraintCount > 0), 256
     * the lines array, 16 and 32 add owner and level to the cycling cell text, 128 the confirm
     * button, 4 the ticker, 2 the clasps round the selected cell. The 6x5 grid is always drawn,
     * and its position is stored in the inherited gridX and gridY.
     */
    private void paintMap(Graphics g, String panelTitle, int areas)
    {
    	int xx, yy;
    	boolean drawLevel, drawOwner;

        clearScreen(g);

        /*
         * ******************************************************
         * * show player and money   
         */
        if( hasFlag(areas, 1) ) paintPlayerRow(g, panelTitle, 2);

        /*
         * ******************************************************
         * * show title
         */
        if( hasFlag(areas, 64) )
        {
        	drawCenteredText(g, panelTitle, centerX, 2,
		                Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);

            if( constraintCount>0 )
            {
            	drawTextRes(g,154, centerX, 14,
		                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
            }
        }
        
        if( hasFlag(areas, 256) )
    	{      
            for( int i=0; i<lineCount; i++ )
            {
                g.setFont(Fonts.small);
            	drawCenteredText(g, lines[i], centerX, 2+12*i,
		                Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
            }
    	}

        /*
         * ******************************************************
         * * show text status, cycling between name, owner and level
         */
        if( selectedRow != -1 && grid[selectedRow][selectedColumn] >= 0 )
        {
        	drawOwner = false;
        	drawLevel = false;
        	// Taken together, these two tests set drawOwner from bit 16 and drawLevel from bit 32.
        	if( hasFlag(areas, 16) && hasFlag(areas, 32) )
        	{
            	drawOwner = true; 
            	drawLevel = true;            		
        	}
        	if( hasFlag(areas, 16) ^ hasFlag(areas, 32) )
        	{
        		if( hasFlag(areas, 16) ) drawOwner = true;
        		if( hasFlag(areas, 32) ) drawLevel = true;
        	}

        	// Unrevealed units never show their level, which shrinks the cycle.
        	if( GameMain.allUnits[grid[selectedRow][selectedColumn]].revealed == false ) drawLevel = false;

        	// total is the number of phases, each lasting 16 frames: with owner and level both on,
        	// frames 0–15 show the name, 16–31 the owner and 32–47 the level.
        	int total = 1; if(drawOwner) total++; if(drawLevel) total++;
        	
        	if( (frame/16) % total == 0 )
        	  drawCenteredText(g,GameMain.texts[GameMain.allUnits[grid[selectedRow][selectedColumn]].nameId], centerX, 24+2,
		                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);

        	// With two phases only one of drawOwner and drawLevel is set, so phase 1 shows that
        	// one.
        	if( total == 2 && (frame/16) % total == 1 )
        	{
    		    if( drawOwner )
	        	drawCenteredText(g, unitName(GameMain.allUnits[grid[selectedRow][selectedColumn]].owner()), centerX, 24+2,
		                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);

    		    if( drawLevel )
	        	paintRepeatedSprite(g,GameMain.allUnits[grid[selectedRow][selectedColumn]].level,centerX, 24,true);
        	}
        	
        	if( total == 3 )
        	{
        		if( drawOwner && (frame/16) % total == 1 )
		        	drawCenteredText(g, unitName(GameMain.allUnits[grid[selectedRow][selectedColumn]].owner()), centerX, 24+2,
			                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
        		
        		if( drawLevel && (frame/16) % total == 2 )
	    	    	paintRepeatedSprite(g,GameMain.allUnits[grid[selectedRow][selectedColumn]].level,centerX, 24, true);
        	}
        	
        }

        /*
         * ********************************************************
         * ** show grid
         */
        gridY=38;

        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(7895160);
        // The 69x58 panel is a 3 px margin plus 6 columns (or 5 rows) at an 11 px pitch; each cell
        // is 8x8, leaving 3 px gaps.
        gridX=(screenWidth-69)/2;
        g.fillRect(gridX,gridY, 69, 58);
        
        yy = gridY+3;

        Unit u;
        
        // Each grid value is used directly as an index into GameMain.allUnits.
        for( int y1 = 0; y1 < 5; y1++ )
        {
            xx = gridX+3;
            
            for( int x1 = 0; x1 < 6; x1++ )
            {
                // clear clipping before drawing anything
                g.setClip(0, 0,  screenWidth, screenHeight );

        		// Cells whose owner() equals GameMain.activeSideIndex get a white 10x10 frame behind
        		// them.
        		u = GameMain.allUnits[grid[y1][x1]];
        		if( u.owner() == GameMain.activeSideIndex )
        		{
        			g.setColor(0xffffff);
        			g.fillRect(xx-1,yy-1,10,10);
        		}
        		
        		switch(u.region)
        		{
        	    case 8:
        			drawSprite(g,-1,xx,yy,16,16,176,100);
        			break;
        		case 9:
        			// For region 9 the sprite column comes from the grid id minus 26, so
        			// those ids must be 26 or higher.
        			drawSprite(g,-1,xx,yy,16,16,192+(grid[y1][x1]-26)*16,100);
        			break;
        		default:
	                // Other regions: an 8x8 square in the region's first palette colour, with a
	                // 2x2 dot per slot placed by slotDotOffsets in 4 px steps.
	                g.setColor(GameMain.palette[u.region][0]);
	                g.fillRect(xx, yy, 8, 8);
	
	                for( int y2 = 0; y2 < 4; y2++ )
	                {
	                    Slot slot = u.slots[y2];
	                    
                        if( slot.isDisabled() )
                        {
                            g.setColor(0x808080);
                        }
                        else
                            g.setColor(GameMain.palette[GameMain.allUnits[grid[y1][x1]].region][1]);
                        
                        // In state 22 a required, active slot with value 0 flashes red, 8 frames
                        // on and 8 off, from bit 3 of frame.
                        if( slot.value==0 && slot.isActive() && slot.required && state == 22 && (frame & 8)>0 )
                        {
                            g.setColor(0xf00000);
                        }
                        	
	                    // Slots of type -1 get no dot.
	                    if( GameMain.allUnits[grid[y1][x1]].slots[y2].type != -1 )
	                    {
	                        g.fillRect(xx + 1 + slotDotOffsets[y2][0]*4, yy + 1 + slotDotOffsets[y2][1]*4, 2,2);
	                    }
	                }
	                break;
        		}

            	// Unowned cells get the tile pattern over their 8x8 area.
            	if( u.owner() == -1 )
            	{
            		paintTiles(g,xx, yy, 8, 8 );
            	}
            		
                xx+=11;
            }
            yy+=11;
        }     

        // With gridY 38 the loop leaves yy at 41+55 = 96, so the confirm button goes at 98 and the
        // ticker at 110.
        yy+=2;
        
    	/*
    	 * *********************************************************
    	 * * draw confirm button        
    	 */
        g.setClip(0, 0,  screenWidth, screenHeight);

        if( hasFlag(areas, 128))
        {        
        	// The button is highlighted and clasped only when no cell is selected.
        	paintConfirmButton(g, yy, selectedRow==-1, selectedRow==-1);            
        }

        yy+=12;

        /*
         * *********************************************************
         * * comment text
         */
        if( hasFlag(areas, 4))
        {
            drawTicker(g,yy);
        }
        
        /*
         * *********************************************************
         * * draw clasps around the selected cell
         */
        if( hasFlag(areas, 2) && selectedRow != -1 )
        {
            int c1 = gridX + 3 + selectedColumn * 11;
            int r1 = gridY + 3 + selectedRow * 11;
            
            // e moves the four 8x8 corner sprites outward or inward from the cell, stepping
            // through pulseOffsets every 2 frames.
            int e = pulseOffsets[(frame / 2) & 3]-2;
         
            // In state 25 the clasps hold still while constraintCount > 0, and otherwise step once
            // per frame, twice as fast.
            if( state == 25 )
            {
            	if( constraintCount > 0 ) e = 0;
            	else e=pulseOffsets[(frame) & 3]-2;
            }
            
            drawSprite(g,0,c1-8-e, r1-8-e,8,8,67,0);
            drawSprite(g,0,c1+8+e, r1-8-e,8,8,75,0);
            drawSprite(g,0,c1+8+e, r1+8+e,8,8,83,0);
            drawSprite(g,0,c1-8-e, r1+8+e,8,8,91,0);
    	}
        g.setClip(0,0,screenWidth,screenHeight);
    }

    /**
     * Fills an 85 px band at y with one grey and draws lighter lines over it: short diagonals in
     * both top corners and fans of 8 lines meeting at x+64, at y+11..18 and y+67..74, mirrored
     * against screenWidth on the right. paintDialog calls it with x 0 and y 26.
     */
    final void paintSunburst(Graphics g, int x, int y)
    {
        g.setColor(6316128);
    	g.fillRect(x,y,x+128,85);
    	g.setColor(8553090);
    	for( int i = 0; i<22; i++)
    	{
    		g.drawLine(x+0,y+i/2,x+i,y+0);
        	g.drawLine(screenWidth,y+i/2,screenWidth-i,y+0);
    	}

    	for( int i = 0; i<8; i++)
    	{
    		g.drawLine(x+i*2,y+43,x+64,y+11+i);
    		g.drawLine(screenWidth-i*2,y+43,x+64,y+11+i);
    		
    		g.drawLine(x+i*2,y+42,x+64,y+42+32-i);
    		g.drawLine(screenWidth-i*2,y+42,x+64,y+42+32-i);
    	}
    }    

	/**
	 * Paints the unit statistics dialog box, with pieces going in and out
	 * of the unit
	 */
	private void paintDialog(Graphics g, String title, int areas)
	{
		// The layering is fixed: background, diamond, first-pass connectors and track, cards (or
		// paintPieces for an unrevealed unit), blips, then the connectors and track of the second
		// pass, so those appear in front. areas picks the text: 64 diamond, 16 name, 2 owner or
		// else 8 level for the first 40 frames, 32 the slot caption after that, 4 ticker, 1 player
		// row.
		int yp;

        clearScreen(g);
        
        paintSunburst(g, 0, 26);
        
        if( hasFlag(areas, 64) && GameMain.dialogUnit.revealed )
        {
	        // Green when state 29 has no piece selected or state 23 has one; red otherwise.
	        if( (state==29 && selectedPiece.type==-1) ||
	        	(state==23 && selectedPiece.type!=-1) )
	        {
	        	drawSelectorDiamond(g,true);
	        }
	        else
	        {
	         	drawSelectorDiamond(g,false);	        	
	        }
        }

        if( GameMain.dialogUnit.revealed ) 
        	paintConnectors(g, false);
	
        paintTrack(g, false);
        
        /*
         * ****************************************************
         * show cards or pieces
         */
        if( GameMain.dialogUnit.revealed )
        {
         	int realSlot = 0;   		        
			for( int i=0; i<4; i++ )
			{
				// slotOrders[slotRotation] maps screen position i to a slot index, so a rotation
				// changes which card sits at each position without moving slot data.
				realSlot=GameMain.slotOrders[GameMain.slotRotation][i];
        		paintCardDetails(g, GameMain.allUnits[grid[selectedRow][selectedColumn]].slots[realSlot], i);       		
			}        	
        }
        else
        {
        	paintPieces(g);
        }

        paintBlips(g);
        
        g.setClip(0,0,screenWidth,screenHeight);
        
        // The caption describes the slot now at position 3, the lowest stack (offset -24,0).
        Slot slot = GameMain.allUnits[grid[selectedRow][selectedColumn]].slots[GameMain.slotOrders[GameMain.slotRotation][3]];

        if( GameMain.dialogUnit.revealed ) 
        	paintConnectors(g, true);

        paintTrack(g, true);
        
        g.setClip(0,0,screenWidth,screenHeight);

        yp = 24;        
        // For the first 40 frames the name and the owner or level are shown; owner (2) wins over
        // level (8) because of the else.
        if( stateFrames < 40 ) // if within counter limit
	    {      
            if( hasFlag( areas, 16 ) )
            {
		    	drawCenteredText(g, GameMain.texts[GameMain.dialogUnit.nameId],
		                centerX, yp,
		                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
            }
            
		    if( hasFlag( areas, 2 ) )
		    {
		    	drawCenteredText(g, unitName(GameMain.dialogUnit.owner()),
		                centerX, yp+12,
		                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
	        }
	    	else
		    if( hasFlag(areas, 8) && GameMain.dialogUnit.revealed )
		    {
		    	paintRepeatedSprite(g, GameMain.dialogUnit.level, centerX, yp+12, true );
	    	}
	    }
	    else
	    if( hasFlag(areas, 32) )
        {
            String s = null;
            String ts;
            
            if(GameMain.dialogUnit.revealed )
            {	            
            	// For a revealed slot the heading is its type name. In state 23 the second line is
            	// text 156 for a non-zero type owned by side 0, else 155; in state 29 text 175
            	// appears only for type 0, side 0 and a region whose palette entry 3 is 0.
            	if(slot.type!=-1)
            	{
	                ts=GameMain.texts[32+ slot.type];
	                
	                if(state==23)
	                {
		                if( slot.type!=0 && GameMain.dialogUnit.owner() == 0 )
		                {
		                	s = GameMain.texts[156];
		                }
		                else
		                {
		                	s = GameMain.texts[155];		                
		                }
	                }
	                else
	                if( state==29 && slot.type==0 && GameMain.dialogUnit.owner() == 0 && GameMain.palette[GameMain.dialogUnit.region][3]==0 )
			        {
			        	s=GameMain.texts[175];
			        }
            	}
				else
				{
					// Empty slot: text 157, with text 158 added in state 29.
					ts=GameMain.texts[157];
					if(state==29)
					{
					    s=GameMain.texts[158];
					}
				}
            }
            else
            {
            	// Unrevealed unit: text 186 and the formatted price.
            	ts = GameMain.texts[186];
            	s=formatNumber(GameMain.dialogUnit.price);
            }            
            
            if(ts!=null)
            {
				int totaltextHeight = 12;
		        // The box bottom stays at screenHeight-20; on a 160 px screen a one-line box
		        // starts at 126 and is 14 tall, a two-line box starts at 114 and is 26 tall.
		        int p = screenHeight-36+2;            	            	

		        if(s!=null)
            	{
		        	totaltextHeight+=12;
		        	p-=12;
            	}

		        int w = screenWidth;
		        totaltextHeight+=2;
                
    	        g.setColor(4208704);
    	        g.fillRect(centerX-(w)/2,p,w,totaltextHeight);	                
                
    	        // When idle, animated left and right arrows frame the caption for a revealed unit.
    	        if( attackState==0 && defendState==0 )
    	        {
	                if( GameMain.dialogUnit.revealed )
	                {
	                    drawSpriteClipped(g,0,8,p+2,11,10,0+arrowFrame(0) * 11,0,true);
	                    drawSpriteClipped(g,0,screenWidth-8-11,p+2,11,10,22+arrowFrame(1) * 11,0,true);
	                }
    	        }
                else
                {
            		// During an attack or defence the second line is dropped, the heading becomes
            		// text 159 or 160, and bit 4 is cleared from the local areas so the ticker is
            		// skipped this frame.
            		s = null;                	             
                	if( attackState!=0 )
                		ts=GameMain.texts[159];
                	else
                		ts=GameMain.texts[160];
            		areas&=~4;
                }
	        
    	        int color = 0xf0f0f0;
    	        // The same required-slot test as the map flash turns the heading red in state 23.
    	        if( state == 23 && slot.value==0 && slot.isActive() && slot.required )
    	        {
	                color=0xf00000;
    	        }
                
	            drawCenteredText(g,ts, centerX,p+2, Graphics.TOP | Graphics.HCENTER, true, color);
      
	            if(s!=null)
            	{
	            	drawCenteredText(g, s, centerX,p+2+12, Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
            	} 
            }	            
		}
		
        if( hasFlag( areas, 4) && GameMain.dialogUnit.revealed )
        {
            drawTicker(g,screenHeight-24+5);
        }
                
        if( hasFlag( areas, 1) )
        {
    		paintPlayerRow(g, title, 2);
        }

        g.setClip(0,0,screenWidth,screenHeight);
	}

    /**
     * Clips to the target rectangle and shifts the whole image so that source point (x2,y2) lands
     * on (x,y). The clip is left narrowed, so callers reset it.
     */
    private static void drawImageClipped(Graphics g, Image i, int x, int y, int w, int h, int x2, int y2)
    {
        g.setClip(x, y, w, h);
        // Source (44,0) drawn at (100,24) places the image at (56,24), and an 11x10 clip leaves
        // only that cell visible.
        g.drawImage(i, x-x2, y-y2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSprite(Graphics g,int index,
                               int x,int y,int w,int h,
    		int srcX,int srcY)
    {
       	// Index -1 draws nothing; otherwise the clip stays narrowed to the sprite cell.
       	if( index != -1)
        	drawImageClipped(g,sprites[index], x, y, w, h, srcX, srcY);
    }

    /**
     * The same as drawSprite, but the full-screen clip is restored when resetClip is set.
     */
    private void drawSpriteClipped(Graphics g, int index,
            int x, int y, int w, int h,
            int srcX, int srcY, boolean resetClip)
    {
       	if( index != -1)
        	drawImageClipped(g,sprites[index], x, y, w, h, srcX, srcY);

    	// Without resetClip the next text or fill would be cut to this sprite's cell.
    	if( resetClip )
       		g.setClip(0,0,screenWidth,screenHeight);
    }
    
	private void paintArrows(Graphics g, int x, int y, boolean up, boolean down)
	{
		// 8x4 markers from column 96 of sheet 0, rows 24 (up) and 32 (down); the down marker sits
		// 7 px lower.
		if( up )
			drawSpriteClipped(g, 0, x - 4, y, 8, 4, 96, 24, true);

		y+=7;

		if( down )
			drawSpriteClipped(g, 0, x - 4, y, 8, 4, 96, 32, true);
    }

    /**
     * Draws quant+1 icons of 11x10 at a 12 px step, so level 0 still shows one.
     */
    private void paintRepeatedSprite(Graphics g, int quant, int xPos, int yPos, boolean fromCenter)
    {
        int incX = 11;

        quant+=1;

        // Centring counts 11 px per icon: quant 2 gives 3 icons starting 16 px left of xPos, at
        // -16, -4 and 8.
        if( fromCenter )
        	xPos-=incX*quant/2;
        
		for( int q = 0; q < quant; q++ )
        {
			drawSpriteClipped(g, 0, xPos, yPos, 11, 10, 44 , 0, true);
			xPos+=12;
        }
    }

    /**
     * Draw a plain stack of pieces, either the upper or the lower part
     */
    private void paintStack(Graphics g, int offset, int size, boolean upper)
    {
    	// Each piece sits 12 px above the last at the position given by arrowOffsets[offset]; the
    	// upper part is drawn 12 px higher than the lower, from sprite row 144 instead of 120.
    	for( int i = 0; i < size; i++ )
    	{
    		if( upper )
    			drawSprite(g, 1,
    					 64+arrowOffsets[offset][0],
    					 84-i*12+arrowOffsets[offset][1]-26,
    					 48, 24,
    					 0, 144);
    		else
    			drawSprite(g, 1,
    					 64+arrowOffsets[offset][0],
    					 84-i*12+arrowOffsets[offset][1]-14,
    					 48, 24,
    					 0, 120);
    	}
    }
	
	/**
	 * Draws the known part of a slot's stack from sheet 1: the bottom piece in the row for
	 * slot.style with the slot face (sheet 2, row 23*type) over it if slotVisible[type], bordered
	 * middle pieces, and a faced top piece when the face is not on the bottom. slot.type must be a
	 * valid index into slotVisible.
	 */
	private void paintSlotStack(Graphics g, Slot slot, int offset, int size, boolean showLeader)	
	{
		// stack indices
		int i;
		
	    for( i = 0; i < size; i++ )
	    {
        	drawSprite(g, 1,
		        		 64+arrowOffsets[offset][0],
		        		 84-i*12+arrowOffsets[offset][1]-14,
		        		 48, 24,
		        		 0, 0+24*slot.style);
   		        		
        	// When slotVisible is false the bottom piece gets the plain face from row 74 of sheet
        	// 1 instead.
        	if( i==0 )
        	{
        		if( slotVisible[slot.type] )
            	drawSprite(g, 2,
   		        		 64+arrowOffsets[offset][0],
   		        		 84-i*12+arrowOffsets[offset][1]-14,
   		        		48, 24,
   		        		 0, 0+23*slot.type);        		
            	else
                	drawSprite(g, 1,
      		        		 64+arrowOffsets[offset][0],
      		        		 84-i*12+arrowOffsets[offset][1]-14,
      		        		 48, 23,
      		        		 0, 74);
        	}
        	else
        	if( i==(slot.height-1) && (!slotVisible[slot.type]) )
        	{
        		// top card
            	drawSprite(g, 2,
   		        		 64+arrowOffsets[offset][0],
   		        		 84-i*12+arrowOffsets[offset][1]-14,
   		        		48,24,
   		        		 0, 0+23*slot.type);        		
        	}
        	else
        	{
        		// draw piece with border
            	drawSprite(g, 1,
      		        		 64+arrowOffsets[offset][0],
      		        		 84-i*12+arrowOffsets[offset][1]-14,
      		        		 48, 23,
      		        		 0, 97);
        	}
        }

        // After the loop i equals size, so the leader is drawn one step above the last piece; it
        // appears when the whole stack is shown (size equals height) or when showLeader asks for
        // it during the animation.
        if( size>0 && (i==slot.height || showLeader) ) // draw a leader on top
        {
        	drawSprite(g, 1,
	        		 64+arrowOffsets[offset][0],
	        		 84-i*12+arrowOffsets[offset][1]-7-9,
	        		 48,26,
	        		 0, 48);
	    }
	}
	
    /**
     * Draws the slot at screen position offset as up to three layers chosen by slot.knowledge;
     * revealedCount counts quarters, so 10 gives 2 pieces. Traced: 0 upper and lower each
     * revealedCount/4; 1 upper height, known revealedCount/4, lower height; 2, 4 and 6 known
     * height, lower height minus revealedCount/4; 3 and 5 upper and lower revealedCount/4, known
     * height; 7 only known height. Empty or zero-height slots draw nothing.
     */
    private void paintCardDetails(Graphics g, Slot slot, int offset)
	{
    	if( slot.type == -1 || slot.height == 0 )
    		return;

		int stackHeight;
		
		// draw upper plain stack
		if( slot.knowledge==0 || slot.knowledge==1 || slot.knowledge==3 || slot.knowledge==5 )
		{
			if( slot.knowledge!=0 && slot.knowledge!=3 && slot.knowledge!=5 )
				stackHeight = slot.height;
			else
				stackHeight = slot.revealedCount / 4;

			paintStack(g, offset, stackHeight, true);
		}

		// draw known stack
		if( slot.knowledge==1 || slot.knowledge==2 || slot.knowledge==3 || slot.knowledge==6 ||
			slot.knowledge==5 || slot.knowledge==4 || slot.knowledge==7 )
        {
            // While animCounter runs, the known stack grows with it: animCounter/2/4 pieces with
            // the leader forced on, so 20 gives 2.
            if(slot.animCounter>0)
            {
            	stackHeight=slot.animCounter/2;

        	    paintSlotStack(g,slot,offset,stackHeight / 4, true);
            }
	        else
			{ 
	        	if(slot.knowledge==1)
	        		stackHeight = slot.revealedCount / 4;
	        	else
	            	stackHeight=slot.height;        	
			
        	    paintSlotStack(g,slot,offset,stackHeight, false);
	        }
        }

		// draw lower plain stack
	    if( slot.knowledge==0 || slot.knowledge==1 || slot.knowledge==2 || slot.knowledge==3 ||
	    	slot.knowledge==6 || slot.knowledge==4 || slot.knowledge==5 )
	    {
	    	if( slot.knowledge!=0 && slot.knowledge!=3 && slot.knowledge!=5 )
	    	{
	    		if( slot.knowledge!=2 && slot.knowledge!=6 && slot.knowledge!=4 )
	    			stackHeight = slot.height;
	    		else
	    			stackHeight = slot.height - slot.revealedCount / 4;
	    	}
	    	else
	    		stackHeight = slot.revealedCount / 4;

    	    paintStack(g, offset, stackHeight, false);
	    }
    }
    
    /*****************************************************************
    * 
    * Draw the pieces moving along the connections between cards
    *
    *****************************************************************/
  private void paintConnectors(Graphics g, boolean drawing4th)
  {
    // Each GameMain.connectors entry holds an origin in 0 and 1, the start and end sides (rows of
    // cellOffsets) in 2 and 3, and progress as 4 over 5. Links touching side 2 are drawn only when
    // drawing4th is true and all others only when it is false, so paintDialog draws each link
    // once, before or after the cards.
    int count = connectorCount();
    
    for( int i = 0; i < count; i++ )
    {
      int walker[] = GameMain.connectors[i];

      // connections touching the bottom side are drawn in the second pass
      if( drawing4th & (walker[2] == 2 || walker[3] == 2) || 
          !drawing4th & (walker[2] != 2 && walker[3] != 2) )
      {
    	  int x1=walker[0]+cellOffsets[walker[2]][0], y1=walker[1]+cellOffsets[walker[2]][1];
    	  int x2=walker[0]+cellOffsets[walker[3]][0], y2=walker[1]+cellOffsets[walker[3]][1];
          // Linear interpolation: from side 0 (56,2) to side 2 (56,112) at 1/4 gives y = 2+110/4 =
          // 29. Entry 5 must not be 0.
          int x=x1+(x2-x1)*walker[4]/walker[5],y=y1+(y2-y1)*walker[4]/walker[5];

          // Screen y halves the model y and shifts it by 41-9; the sprite column comes from
          // stripTable for the side pair plus stripPower for entry 4 taken modulo 8.
          drawSprite(g, 0, 0+x, 41+y/2-9, 6, 9, 0+12*stripTable[walker[2]][walker[3]]+6*stripPower[walker[4]%8],24);
      }
    }
  }
	
  /**
   * Splits track pieces between the two passes: with drawing4th, those whose blockedSides entry is
   * set, otherwise those without it, so each is drawn in exactly one pass.
   */
  private static boolean matchesFlag(boolean drawing4th, int x, int y)
  {
    	if(drawing4th) return GameMain.blockedSides[x][y];
    	
    	if( !GameMain.blockedSides[x][y] ) return true;
    	
    	return false;
  }
	
  /**
   * Only tracks[0] is drawn (trackSize 1), and only for kind 0 while its left edge px-11 is left
   * of screenWidth. The 16 px sprite is cut to the 85 px band starting at y 26: py 3 gives finaly
   * -4, so 12 rows are drawn starting 4 rows into the source; py 80 gives finaly 73 and 12 rows.
   */
  private void paintTrack(Graphics g, boolean drawing4th)
	{
        final int trackSize = 1;
        
		for( int i = 0; i < trackSize; i++ )
		{
            short t[] = tracks[i];
            
            short kind=t[0], px=t[1], py=t[2], row=t[3], col=t[4];
            
            // col and row go in as x and y, so blockedSides and trackFrames are both indexed
            // [col][row].
            if( kind==0 && matchesFlag(drawing4th, col, row) && px-11<screenWidth )
            {
            	int finalh = 16;
            	int finaly = py-7;
            	int finalopen = 0;
            	            	
            	if(finaly<0)
            	{
            		finalh=16+finaly;
            		finalopen=-finaly;
            		finaly=0;
            	}

            	if(finaly+16>85)
            	{
            		finalh-=finaly+16-85;
            	}
            	
            	if( finalh>0 )
            		drawSprite(g, 0, px-11,26+finaly, 23,finalh, 0+23*trackFrames[col][row], 33+finalopen);
            }
		}
	}

  private void paintTextPage(Graphics g)
  {
	  int top = paintTitleBar(g, GameMain.texts[54]);

	  g.setColor(colorPairs[4][0]);
	  g.fillRect(6, top+2, screenWidth-12, 72);
	  g.setColor(colorPairs[4][1]);
	  drawRectOutline(g, 4, top, screenWidth-8, 76);
	  g.setColor(0xf0f0f0);

	  top+=9;
	  int listTop = top;
	  int line = scrollOffset/12;

	  g.setClip(0, top, screenWidth, 60);
	  int y = top - scrollOffset%12;

	  for( int i = 0; i < 6; i++ )
	  {
		  if( i < lineCount && lines[line] != null )
		  {
			  // With boldHeader the first two lines use the normal font, the rest the small one.
			  if( line != 0 && line != 1 || !boldHeader )
				  g.setFont(Fonts.small);
			  else
				  g.setFont(Fonts.normal);

			  g.drawString(lines[line++], centerX, y, Graphics.TOP | Graphics.HCENTER);
		  }
		  y+=12;
	  }

	  g.setClip(0,0,screenWidth,screenHeight);

	  // scroll up marker
	  if( scrollOffset > 0 )
	  {
		  int sy = 24;
		  // A positive odd blink counter moves the source 4 px down in the sheet to the alternate
		  // marker; the counter runs down by one per frame while the marker shows.
		  if( GameMain.scrollUpBlink > 0 && (GameMain.scrollUpBlink&1) > 0 ) sy+=4;

		  drawSprite(g, 0, centerX-4, listTop-16, 8, 4, 96, sy);

		  if( GameMain.scrollUpBlink > 0 ) GameMain.scrollUpBlink--;
	  }
	  else
	  {
		  GameMain.scrollUpBlink = 0;
	  }

	  // scroll down marker
	  if( scrollOffset < (lineCount-5)*12-2 )
	  {
		  // Shown while lines remain below: with 8 lines it appears while scrollOffset is below
		  // 34.
		  int sy = 32;
		  if( GameMain.scrollDownBlink > 0 && (GameMain.scrollDownBlink&1) > 0 ) sy+=4;

		  drawSprite(g, 0, centerX-4, listTop+72, 8, 4, 96, sy);

		  if( GameMain.scrollDownBlink > 0 ) GameMain.scrollDownBlink--;
	  }
	  else
	  {
		  GameMain.scrollDownBlink = 0;
	  }
  }

  /**
   * Outlines exactly sx by sy pixels, from x to x+sx-1; Graphics.drawRect would cover one pixel
   * more in each direction.
   */
  private static void drawRectOutline(Graphics g, int x, int y, int sx, int sy)
  {
	  int r2 = x+sx-1, b2 = y+sy-1;

	  g.drawLine(x, y, r2, y);
	  g.drawLine(x, b2, r2, b2);
	  
	  g.drawLine(x, y, x, b2);
	  g.drawLine(r2, y, r2, b2);
  }
  
  /**
   * Fills the screen and draws a double border, the upper-case title at y 5 with a rule at 16, and
   * a bottom label chosen by state. Returns 19, the first free y below the rule, which callers use
   * as their top.
   */
  private int paintTitleBar(Graphics g, String title)
  {
    g.setClip(0,0,screenWidth,screenHeight);

     g.setColor( 66, 40,66);	     
     g.fillRect(0,0,screenWidth,screenHeight); 
    
     g.setColor( 8, 44,181);	  	      
     // The narrowed clip hides the bottom edges of both border rectangles, leaving the bottom rows
     // for labels.
     g.setClip(0,0,screenWidth,screenHeight-3);

     drawRectOutline(g, 1, 1, screenWidth-2,screenHeight-2);
     drawRectOutline(g, 2, 2, screenWidth-4,screenHeight-4);
          
    g.setClip(0,0,screenWidth,screenHeight);    

    g.setFont(Fonts.small);
    
    g.setColor(179,169,179);
     
    g.drawString(title.toUpperCase(),centerX,5,Graphics.TOP | Graphics.HCENTER);
    g.drawLine(5,16,screenWidth-6,16);
    
    // & on a negative odd menuBlink still yields 1, so negative odd values use the lighter colour.
    if( GameMain.menuBlink < 0 && (GameMain.menuBlink&1)>0 ) g.setColor(220,220,220);  

    // States 6, 43 and 10 get no label here; state 33 gets text 51 at the left, state 5 the
    // exitLabels entry for the absolute item, and the rest text 96 at the right.
    if( state != 6 && state != 43 && state != 10 )
    {
	    if( state != 33 )
	    {
	    	if( state != 5 )
	    	{
			    g.drawString(GameMain.texts[96],screenWidth-4,screenHeight-1, Graphics.BOTTOM | Graphics.RIGHT);		    	
	    	}
	    	else
	    	{
	        	g.drawString(GameMain.exitLabels[menu.offset + menu.cursor],screenWidth-4,screenHeight-1,Graphics.BOTTOM | Graphics.RIGHT);		    		
	    	}
	    }
	    else
	    {
	        g.drawString(GameMain.texts[51],5,screenHeight-1, Graphics.BOTTOM | Graphics.LEFT);		    	
	    }
    }
    
    // Colour restored so a blink highlight does not carry into the callers' text.
    g.setColor(179,169,179);
    
    return 19;
  }

  /**
   * Shows up to 4 rows at a 21 px pitch. When chosenNation is set, every row uses that nation's
   * colours. The colour row index must be below 6. selY starts at -1000 so that the arrow stays
   * off screen when no visible row is selected.
   */
  private void paintTeamList( Graphics g )
  { 
	// Rows start at 19 with a 21 px pitch: a 14 px fill at yy+3 inside an 18 px outline. The left
	// label is text 0, or in state 5 the selectLabels entry for the absolute item; a positive odd
	// menuBlink lightens it.
	int selY=-1000, yy, limit=4;
	
    yy = paintTitleBar(g, menu.title);
    
    if( GameMain.menuBlink > 0 && (GameMain.menuBlink&1)>0) g.setColor(220,220,220);

    if( state != 5 )
    {
    	g.drawString(GameMain.texts[0],5,screenHeight-1, Graphics.BOTTOM | Graphics.LEFT);
    }
    else
    {
    	g.drawString(GameMain.selectLabels[menu.offset+menu.cursor],5,screenHeight-1, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    g.setColor(179,169,179);
    g.setFont(Fonts.normal);

    for( int i=0; i < minOf(menu.count,limit); i++  )
    {
    	int selected = i==menu.cursor ? 1 : 0;
        // Without a chosen nation the colour row follows the absolute item index i+offset.
        int colorRow = GameMain.chosenNation==-1 ? i+menu.offset : GameMain.chosenNation;

        // Bit 2 of a positive menuBlink forces the unselected colour, so the selected row blinks.
        if( GameMain.menuBlink>0 && (GameMain.menuBlink&2)>0 ) selected=0;            
        
        g.setColor(colorPairs[colorRow][selected]);
        g.fillRect(7, yy+3, screenWidth-14, 14);
        
        g.setColor(colorPairs[colorRow][1]);
        drawRectOutline(g, 5, yy, screenWidth-10, 18);    
        g.drawLine(7,yy+2,screenWidth-8,yy+2);
        g.drawLine(screenWidth-8,yy+3,screenWidth-8,yy+16);        
        
        // Icons use the absolute item index as the sheet column, 15 px each.
        if(GameMain.showIcons != 0)
        drawSpriteClipped(g,0,10,yy+2,15,14,0+ (menu.offset+i)*15,10,true);
        
        drawText(g, menu.items[i+menu.offset].toUpperCase(), centerX, yy+5, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        
        if(menu.cursor==i) selY = yy;
        yy+=21;
    }

    // State 5 shows neither the selection arrow nor the scroll markers.
    if( state != 5 )
    {
        drawSpriteClipped(g, 0, centerX + 29, selY + 12, 12, 10, 55, 0, true);
    	paintArrows(g, centerX, screenHeight-16, menu.offset + menu.cursor > 0, menu.offset + menu.cursor < menu.count-1);
    }
  }

    /**
     * Pile for an unrevealed unit: four layers 6 px apart at position 1 (left 24 px), position 2
     * (right part) and position 3, plus a leader at position i for each i, all from row 0 or 48 of
     * sheet 1.
     */
    private void paintPieces(Graphics g)
	{
		for( int i = 0; i < 4; i++ )
		{
        	drawSprite(g,1,
        	64+arrowOffsets[1][0],
     		   84-i*6+arrowOffsets[1][1]-14,
     		   24,24,
     		   0, 0);

        	drawSprite(g,1,
        	64+arrowOffsets[2][0]+24,
     		   84-i*6+arrowOffsets[2][1]-14,
     		   48,24,
     		   24, 0);

        	drawSprite(g,1,
        				 64+arrowOffsets[3][0],
        				 84-i*6+arrowOffsets[3][1]-14,
        				 48,24,
        				 0, 0);     		   

        	drawSprite(g,1,
    				 64+arrowOffsets[i][0],
    				 84+arrowOffsets[i][1]-46,
    				 48,26,
    				 0, 48);     		   
		}
	}

    /**
     * The full-screen clip comes first so the fill covers everything, whatever clip the last
     * sprite left.
     */
    private void clearScreen(Graphics g)
    {
        g.setClip(0, 0,  screenWidth, screenHeight );
        g.setColor(4208704);
        g.fillRect(0, 0,  screenWidth, screenHeight );
    }
    
	/**
	 * Placement follows anchor, not the name; callers also pass LEFT and RIGHT anchors. It sets
	 * the colour and draws.
	 */
	private static void drawCenteredText(Graphics g,
	                               String             text,
	                               int                x,
	                               int                y,
	                                   int                 anchor,
	                               boolean shadowed,
	                               int                 color)
	{
        g.setColor(color);
        g.drawString(text, x, y, anchor);
	}

	/**
	 * Looks up GameMain.texts[resourceId] and draws it through drawCenteredText.
	 */
	private void drawTextRes(Graphics g,
                               int                resourceId,
                               int                x,
                               int                y,
                               int                 anchor,
                               boolean shadowed,
                                         int                 color)
	{
		drawCenteredText(g,
                         GameMain.texts[resourceId],
                         x, 
                         y,
                         anchor,
                         shadowed,
                         color);
	}
	
	/**
	 * Same drawing as drawCenteredText without the extra flag; the team list uses it.
	 */
	private static void drawText(Graphics g,
            String             text,
            int                x,
            int                y,
            int                 anchor,
            int          color)
	{
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
    private void paintHint(Graphics g)
    {
        // Only while idle and unlocked with hintTimer above 0; states 22 and 28 show text 48, the
        // others text 96, both at the bottom right.
        if( attackState==0 && defendState==0 && !isLocked() && hintTimer>0 )
        {
            if(state==22||state==28)
            {
            	drawWarning(g, GameMain.texts[48]);
            	return;
            }
            drawWarning(g, GameMain.texts[96]);
        }
    }

    private void drawLabelAt(Graphics g, int id, int color)
    {
        drawBottomBar(g,GameMain.texts[id],color);
    }
    
    private void drawBottomBar(Graphics g, String text, int color)
    {
		// Left-aligned 5 px from the edge, resting on the bottom pixel row.
		g.setClip(0, 0,  screenWidth, screenHeight );
		g.setColor(color);
	    drawCenteredText(g, text, 5, screenHeight-1, Graphics.BOTTOM | Graphics.LEFT, true, color);
    }
    
    private void drawKeyHint(Graphics g, int id)
    {
    	// Draws texts[id] at the bottom right through drawWarning.
    	drawWarning(g,GameMain.texts[id]);
    }
    
    private void drawWarning(Graphics g, String text)
    {
    	// Right-aligned 4 px from the right edge on the bottom row, the counterpart of
    	// drawBottomBar on the left.
    	g.setClip(0, 0,  screenWidth, screenHeight );
    	g.setColor(0xff0000);
	    drawCenteredText(g, text, screenWidth-4, screenHeight-1, Graphics.BOTTOM | Graphics.RIGHT, true, 0xf0f0f0);
    }
    
    /**
     * Draw a pulsing red or green focus diamond.
     */
    private void drawSelectorDiamond(Graphics g,boolean ok)
    {
    	// A 48x24 diamond with corners at x 40 and 87 and at top and top+24, each edge drawn twice
    	// for a 2 px line; state 23 moves it down 1 px.
    	int top = 70;
    	
    	if( state==23 ) 
    	{
    		top++;
    	}
    	
    	// The shade repeats every 32 frames. It stays within 0–255 only while sineTable values
    	// stay within -1000..1000.
    	int shade = 128 + GameMain.sineTable[frame * 8 % 256] * 127 / 1000;
    	
    	// A sineTable value of 500 gives 128+63 = 191 for the green or red channel.
    	if( ok ) g.setColor(0,shade,0);
    	else     g.setColor(shade,0,0);

    	int thin=1;
    	
    	g.drawLine(40,top+11, 63,top+0);
    	g.drawLine(41,top+12, 63,top+0+thin);
    	g.drawLine(64,top+0,  87,top+11);
    	g.drawLine(64,top+0+thin,  86,top+11);
    	g.drawLine(87,top+12,  64,top+24+thin);
    	g.drawLine(86,top+12,  64,top+24);
        g.drawLine(63,top+24,  40,top+12);
    	g.drawLine(63,top+24-thin,  41   ,top+12);
    }
    
    /**
     * Draws up to 64 characters from tickerIndex shifted left by tickerOffset, moves 4 px per
     * frame, restores the caller's font, and stays frozen while the pause menu is open.
     */
    private void drawTicker(Graphics g, int y )
    {
    	if( !GameMain.pauseMenuOpen )
        {
            Font f = g.getFont();
            
            g.setFont(Fonts.ticker);
            g.setColor(0xf000); 
            
            g.drawString(tickerText.substring( tickerIndex, Math.min(tickerIndex+64,tickerText.length()) ), 2 - tickerOffset, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(f);
            tickerTicks+=4;
            tickerOffset+=4;                
            // Once the offset reaches the first character's width that character is dropped: width
            // 6 and offset 8 leave offset 2 and the next index. The new first character is then
            // measured for the next test.
            if( tickerOffset>=tickerCharWidth )
            {
               tickerOffset-=tickerCharWidth;
               tickerIndex++;
               // Wraps to the start at the end of the text; tickerText must not be empty, as the
               // next character is read right after.
               if( tickerIndex==tickerText.length())
               {
               	tickerIndex = 0;
               	tickerOffset = 0;
               }
               tickerCharWidth = Fonts.ticker.stringWidth(tickerText.substring(tickerIndex,tickerIndex+1));
            }
        }
    }
    
    /**
     * Shows selectedPiece's type name, owner, experience (text 62+experience), upkeep, losses,
     * earned and their net, in rows 12 px apart from 38 to 86 with labels right-aligned 49 px left
     * of the values.
     */
    private void paintStatsPanel(Graphics g)
    {
        clearScreen(g);                      
        
        drawTextRes(g,86,2, 2, Graphics.TOP | Graphics.LEFT, true, 0xf0f000);
        drawCenteredText( g, moneyText(), rightEdge, 2, Graphics.TOP | Graphics.RIGHT, true, 0xf000);                
        
        drawTextRes(g,32+selectedPiece.type, centerX, 14, Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
        
    	drawCenteredText(g,unitName(selectedPiece.owner), centerX, 26,
	                     Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);
        
    	drawCenteredText(g, GameMain.texts[88], rightEdge-49, 38,
	                     Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);
        
    	drawCenteredText(g,GameMain.texts[62 + selectedPiece.experience],
    			           rightEdge, 38, Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);

    	drawCenteredText(g,GameMain.texts[148] + ":",
	                     rightEdge-49, 50, Graphics.TOP | Graphics.RIGHT,
                         true, 0xf0f0f0);

    	drawCenteredText(g,formatNumber(selectedPiece.upkeep),
	                rightEdge, 50, Graphics.TOP | Graphics.RIGHT,
                         true, 0xf0f0f0);

    	drawTextRes(g, 203, rightEdge-49, 62,
	                Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);

    	drawCenteredText(g, formatNumber(selectedPiece.losses),
	             rightEdge, 62, Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);    	                                

    	drawTextRes(g, 78, rightEdge-49, 74,
	                Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);    	

    	drawCenteredText(g, formatNumber(selectedPiece.earned), rightEdge, 74,
                   Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);
    	
        // earned 500, upkeep 200 and losses 100 give 200; below 0 the label and value turn red.
        int net = selectedPiece.earned - (selectedPiece.upkeep+selectedPiece.losses);
        
    	drawTextRes(g, 89, rightEdge-49, 86,
	                Graphics.TOP | Graphics.RIGHT,
                    true, (net>=0)?0xf0f0f0:0xf00000);
    	
    	drawCenteredText(g, formatNumber(net), rightEdge, 86,
                   Graphics.TOP | Graphics.RIGHT,
                      true, (net>=0)?0xf0f0f0:0xf00000);                

    	// For type 0 the lines array is shown at the bottom on black for the first 80 frames of
    	// the state; 3 lines on a 160 px screen start at 112 on a 40 px panel.
    	if( selectedPiece.type == 0 && stateFrames < 80 )
    	{
        	int py=screenHeight-12*(lineCount+1);
    		
        	g.setColor(0x0);
        	g.fillRect(0,py-2,screenWidth,12*lineCount+4);
        	
	    	for( int i = 0; i< lineCount; i++)
	        {
	    		drawCenteredText(g, lines[i], centerX, py,
		                Graphics.TOP | Graphics.HCENTER, true, 0xf000);
	    		
	    		py+=12;
	        }
    	}    	    	    	
    }
    
	/**
	 * Second page on selectedPiece: type, experience, purchase cost at 38, upgrade cost at 62 and
	 * the type's points from GameMain.tiles at 74, with labels 39 px left of the values. Kills and
	 * text 94 appear only for owner 0.
	 */
	private void paintDetailsPanel(Graphics g)
    {
        clearScreen(g);                      

        drawTextRes(g,66,2, 2,
                Graphics.TOP | Graphics.LEFT, true, 0xf0f000);
        
        drawCenteredText( g, GameMain.texts[32+selectedPiece.type], centerX, 14,
                Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);

        drawCenteredText( g, GameMain.texts[88], rightEdge-39, 26, Graphics.TOP | Graphics.RIGHT,
                       true, 0xf0f0f0);
    	drawCenteredText( g, GameMain.texts[62 + selectedPiece.experience],
    			             rightEdge, 26, Graphics.TOP | Graphics.RIGHT,
    	                     true, 0xf0f0f0);    	                                
        
        drawTextRes( g, 90, rightEdge-39, 38,
                Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);

        drawCenteredText( g, String.valueOf(selectedPiece.purchaseCost),
	             rightEdge, 38, Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);    	
        
        drawTextRes( g, 91, rightEdge-39, 62,
                Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);

        drawCenteredText( g, String.valueOf(selectedPiece.upgradeCost),
	             rightEdge, 62, Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);

        drawTextRes( g, 92, rightEdge-39, 74,
                Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);
    	
    	drawCenteredText( g, String.valueOf(GameMain.tiles[selectedPiece.type].points),
    	        rightEdge, 74, Graphics.TOP | Graphics.RIGHT, true, 0xf0f0f0);

    	if( selectedPiece.owner == 0 )
    	{
	        drawTextRes( g, 93, rightEdge-39, 86,
	                Graphics.TOP | Graphics.RIGHT, true, 0xf000);
	    	
	    	drawCenteredText( g, String.valueOf(selectedPiece.kills),
	    	        rightEdge, 86, Graphics.TOP | Graphics.RIGHT, true, 0xf000);
	  
	    	g.setColor(0xf0f0f0);
	    	g.drawString(GameMain.texts[94], centerX, screenHeight-24, Graphics.TOP | Graphics.HCENTER);
    	}
    	
    	drawLabelAt(g,185,0xf0f0f0);
    	drawKeyHint(g,184);
    }
	
    private void paintFortify(Graphics g)
    {
        int sx, xInc;
        Unit u;

        // Runs before anything below reads choiceCount, choices or selectedChoice.
        prepareFortify();
        clearScreen(g);                
        
        drawTextRes(g,161, centerX, 2,
                Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);

        // draw title directly from unit name
        drawCenteredText(g, GameMain.texts[selectedUnit.nameId], centerX, 14,
                         Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);

        if( selectedUnit.revealed )
            paintRepeatedSprite(g, selectedUnit.level, centerX, 26, true);

        // Boxes are 28 px wide with 8 px gaps: 3 choices give 100 px, starting 50 px left of
        // centre, with sx stepping 36.
        xInc = choiceCount * 28 + (choiceCount - 1) * 8;
        
        sx=centerX-xInc/2;
        
        g.setColor(GameMain.palette[selectedUnit.region][0]);
        g.setClip(0, 0,  screenWidth, screenHeight );
        
        for( int i = 0; i < choiceCount; i++ )
        {
        	u = GameMain.allUnits[choices[i]];

            g.setColor(GameMain.palette[selectedUnit.region][0]);
            g.fillRect(sx, 38, 28, 28);

     		switch(selectedUnit.region)
            {
            case 8:
            	drawSprite(g,-1,sx,38,28,28,0, 28*4+5);
            	break;
            case 9:
            	drawSprite(g,-1,sx,38,28,28, 28 + (choices[i]-26) * 28, 28*4+5);
            	break;
            default:            		
            	break;
            }
            
            // Other choices show their owner's icon below the box, or tiles over an unowned box;
            // the selected one shows a marker that blinks with bit 3 of frame.
            if( choices[i] != selectedChoice )
            {
	         	if( u.owner() != -1 )
	         	{
	         		drawSpriteClipped(g, 0, sx + 14 - 7, 66, 15, 14, 0 + GameMain.sides[u.owner()].iconIndex * 15, 10, true);
	         	}
	         	else
	         	{
	        		paintTiles(g,sx, 38, 28,28 );
	            }
            }
            else if( (frame&8)>0 )
            {
            	drawSpriteClipped(g, 0, sx + 14 - 7, 66, 15, 14, 90, 10, true);
            }
             
            g.setClip(0,0,screenWidth,screenHeight);

            if( u.revealed )
            {
            	for( int j = 0; j < 4; j++ )
            	{
			    	Slot slot = u.slots[j];
				    if( slot.isDisabled() )
				    g.setColor(0x808080);
				    else
				    g.setColor(GameMain.palette[u.region][1]);
				    
				    if( u.slots[j].type != -1 )
				    {
					    // Slots form a 2x2 grid of 8x8 squares: j 0 and 1 in the left column, 2
					    // and 3 in the right, odd j on the lower row.
					    g.fillRect( sx+4+ j/2*12, 42+(j&1)*12, 8, 8);                
				    }
            	}
            }
            
            sx+=36;
        }
        
    	/*
    	 * *********************************************************
    	 * * draw confirm button        
    	 */
    	paintConfirmButton(g, screenHeight-36, true, true);  
    }
    
    /**
     * The width is padded by 4 and made even so w/2 centres it exactly: text 37 px wide gives 42,
     * starting at centerX-21. drawHighlighted picks the text colour, and drawClasps adds four
     * pulsing corner sprites round the box.
     */
    private void paintConfirmButton(Graphics g, int y, boolean drawHighlighted, boolean drawClasps)
    {
    	// bg for confirm button
    	g.setClip(0,0,screenWidth,screenHeight);
        
    	g.setColor(94975);

        int w = g.getFont().stringWidth(GameMain.texts[162]) + 4;
        
        if( (w & 1) > 0 )
        {
        	w++;
        }
        
        g.fillRect(centerX-w/2,y-1,w,12);
       	
    	if( drawHighlighted )
    	{
          	g.setColor(0xf0f000);
    	}
    	else
    	{
          	g.setColor(0xf0f0f0);
    	}
    	
       	g.drawString(GameMain.texts[162],centerX,y+1,Graphics.TOP|Graphics.HCENTER);
       	
        // draw clasps
        if( drawClasps )
        {
            int x1 = centerX - w/2, r1 = y-1, yv = pulseOffsets[(frame/2)&3]-2;

            drawSprite(g,0,x1-8-yv, r1-8-yv,8,8,67,0);
            drawSprite(g,0,x1+w+yv, r1-8-yv,8,8,75,0);
            drawSprite(g,0,x1+w+yv, r1+8+yv,8,8,83,0);
            drawSpriteClipped(g,0,x1-8-yv, r1+8+yv,8,8,91,0,true);
        }
    }
    
/**
 * Shows selectedUnit's name, label 81 with currentBid, then for each side with a non-zero
 * playerType an icon, text 193 and balance, then text 83 and the side's offer. Rows for reportSide
 * are bright and the others grey; side 0's balance is green above 0 and red otherwise.
 */
private void paintReport(Graphics g)
{
    int y=2;
    
    clearScreen(g);

    int color;
    
	drawTextRes(g,80,centerX,2,Graphics.TOP|Graphics.HCENTER,true,0xf0f000);
    y+=12;
    drawCenteredText(g, GameMain.texts[selectedUnit.nameId], centerX, 14, Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);	    

    y+=12;
    drawTextRes(g,81, centerX, 26, Graphics.TOP | Graphics.HCENTER, true,0xf0f000);	    
    
    y+=12;
    drawCenteredText(g, formatNumber(currentBid), centerX, 38,Graphics.TOP | Graphics.HCENTER,true, 0xf0f0f0);	    
    
    // y reaches 50 after the four heading rows; each listed side adds 24.
    y+=12;
    
    for( int i = 0; i < 3; i++ )   
    {
        if( GameMain.sides[i].playerType != 0 )
        {
    	    color = 0xb0b0b0;
    	    if( i == reportSide ) color = 0xf0f0f0;
            
            drawSpriteClipped(g, 0, 4, y-5, 15, 14, 0 + GameMain.sides[i].iconIndex * 15, 10, true);
            drawTextRes(g,193, centerX, y, Graphics.TOP | Graphics.RIGHT,true, color);	    
           	
	    	drawCenteredText(g,formatNumber(GameMain.sides[i].balance), rightEdge, y, Graphics.TOP | Graphics.RIGHT,true,
	    			i==0 ? (GameMain.sides[i].balance>0 ? 0xf000:0xf00000) : color);	    
            y+=12;

            drawTextRes(g,83, centerX, y, Graphics.TOP | Graphics.RIGHT,true, color);	    

	    	// Offer -1 shows text 84, other sides show their offer, and reportSide's own offer
	    	// shows text 85 while countdown is above 0 and nothing otherwise.
	    	if( GameMain.sides[i].offer==-1 )
	    		drawTextRes(g,84, rightEdge, y, Graphics.TOP | Graphics.RIGHT,true, color);	    
	    	else
	        if( i != reportSide )
            {
            	drawCenteredText(g,formatNumber(GameMain.sides[i].offer), rightEdge, y, Graphics.TOP | Graphics.RIGHT,true,  color);	    
            }
	    	else
	        if( countdown>0 )
	        {
	    		drawTextRes(g,85,rightEdge, y, Graphics.TOP | Graphics.RIGHT,true, color);	    
	        }
	    	
	        y+=12; 
    	}
    }
    
    // The list menu covers the panel only for reportSide 0, an unowned unit and state 27.
    if( reportSide==0 && selectedUnit.owner()==-1 && state==27 )
    {
            paintListMenu(g);
    }
}

/**
 * Eight blip slots; a slot whose entry 0 is above 0 draws a 12x8 sprite at (entry 1, entry 2) from
 * column 48+12*entry 3 of sheet 0.
 */
private void paintBlips(Graphics g)
{
	for( int i = 0; i< 8; i++)
	{
        short blip[] = blips[i];
        
        if ( blip[0] > 0 )
        {
                 drawSpriteClipped(g, 0, blip[1], blip[2], 12, 8, 48 + 12*blip[3], 24, true);
        }
	}
}

private void paintUnitInfo(Graphics g)
{
    int y=2;       
    
    clearScreen(g);                
    
    // selectedUnit must have an owner, because owner() indexes GameMain.sides here.
    drawSpriteClipped(g, 0, centerX-7, 2, 15, 14, 0 + GameMain.sides[selectedUnit.owner()].iconIndex * 15, 10, true);
    y+=16;

	for( int i = 0; i< lineCount;i++)
    {
		drawCenteredText(g, lines[i], centerX, y, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
        y+=12;
    }

    paintRepeatedSprite(g, selectedUnit.level, centerX, y, true);

    y+=18;

    // Lists palette[region][2] units of the region, their ids taken from palette entries 4 onward,
    // 16 px per row.
    for( int i = 0; i< GameMain.palette[selectedUnit.region][2];i++)
    {
        g.setColor(GameMain.palette[selectedUnit.region][0]);
        
        g.fillRect(2, y-2, 14, 14 );
        drawCenteredText(g, GameMain.texts[GameMain.allUnits[GameMain.palette[selectedUnit.region][4+i]].nameId], 20, y,
        		Graphics.TOP | Graphics.LEFT, true, 0xf0f0f0);
        y+=16;
    }
    
    drawLabelAt(g,51, 0xf0f0f0);
}

    /**
     * Shows text 196, then text 197 in green when startingSide is 0 or text 198 in red otherwise,
     * side 0's icon, the scenario heading and side 0's objective text with its scenarioValue, or
     * text 187 for playerType 0.
     */
    private void paintScenarioSummary(Graphics g)
    {
        clearScreen(g);
		
        drawTextRes(g, 196, centerX, 14, Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);	    
        
        if( startingSide == 0 )
        {
            drawTextRes(g,197, centerX, 38, Graphics.TOP | Graphics.HCENTER, true, 0xf000);	    	        
        }
        else
        {
            drawTextRes(g, 198, centerX, 38,Graphics.TOP | Graphics.HCENTER, true, 0xf00000);	    	                	
        }

        // draw the player's flag
        drawSpriteClipped(g, 0, centerX-7, 50, 15, 14, 0 + GameMain.sides[0].iconIndex * 15, 10, true);
                                                  
    	String s;
    	
    	int curScenarioData[] = scenarios[scenarioIndex];
		
        switch(curScenarioData[0])
    	{
    		case 0: s = GameMain.texts[71]+" "+String.valueOf(curScenarioData[1]); break;
    		case 1: s = GameMain.texts[55]; break;
    		case 2: s = GameMain.texts[73]+" "+String.valueOf(curScenarioData[1])+" "+GameMain.texts[77]; break;
    		case 3: s = GameMain.texts[72]+" "+String.valueOf(curScenarioData[1])+" "+GameMain.texts[77]; break;
    		default: s = "Undefined Scenario Type="+String.valueOf(curScenarioData[0]); break;
    	}
	    
		drawCenteredText(g, s, centerX, 86, Graphics.TOP | Graphics.HCENTER, true, 0xf0f000);	    
		
    	Side s1 = GameMain.sides[0];

    	s="";
    	
    	switch(curScenarioData[0])
    	{
    		case 0: s = GameMain.texts[194]+" "+String.valueOf( s1.scenarioValue ); break;
    		case 1:
    		case 3: s = GameMain.texts[193]+" "+formatNumber( s1.scenarioValue ); break;
    		case 2: s = GameMain.texts[195]+" "+formatNumber( s1.scenarioValue ); break;
    		default: break;
    	}
    	
    	if( s1.playerType==0 )
    		s = GameMain.texts[187];
    	
		drawCenteredText(g, s, centerX, 98, Graphics.TOP | Graphics.HCENTER, true, 0xf0f0f0);	    

		drawLabelAt(g,51,0xf0f0f0);
    }
    
    /**
     * Loads both images on first use. If the first image fails, loading is retried on every call.
     * Both images are centred on the screen.
     */
    final void paintSplash(Graphics g)
    {
        // If the first image loads but the second fails, the first stays set, so loading is not
        // retried and only the black fill is drawn.
        if(splashImages[0]==null)
        {
            try
            {
            	splashImages[0] = Image.createImage("/mf0");
            	splashImages[1] = Image.createImage("/mf1");
            }
            catch(Exception e) { }
        }
        
        g.setClip(0, 0,  screenWidth, screenHeight);
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(splashImages[0]!=null && splashImages[1]!=null)
        {
            g.drawImage(splashImages[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(splashImages[1], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     *  Draw loading screen
     */
    final void paintLoadingBar(Graphics g)
    {
        // The 22 px band at centerY-11 holds the second image. Before loadingX reaches
        // loadingBarX0 the image is drawn centred and, when taller than 22 px, its lower part
        // shows between two white lines spreading outward from the centre. The second image must
        // be non-null; paintScreen checks it.
        if(splashImages[0] == null)
        {
            return;
        }
        
        int h2 = splashImages[1].getHeight()-22;
        int y = centerY - 11;
        
        int loadingBarX0 = centerX - (splashImages[1].getWidth() >> 1);
        int loadingBarX1 = loadingBarX0 + splashImages[1].getWidth()-9;

        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImages[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        
        g.setClip(0, y, screenWidth, 22);
        // After reaching the bar the image shows only right of loadingX+22 up to loadingBarX1, and
        // a 24 px window at loadingX shows the image's left end there, so that end travels along
        // the bar.
        if(loadingX >= loadingBarX0)
        {
            g.clipRect(loadingX + 22, y, loadingBarX1 - (loadingX + 22), 22);

            g.drawImage(splashImages[1], centerX, y, Graphics.TOP | Graphics.HCENTER);
            
            g.setClip(0, y, screenWidth, 22);
            g.clipRect(loadingX, y, 24, 22);
        
            g.drawImage(splashImages[1], loadingX, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.drawImage(splashImages[1], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        
        if( h2!=0 )
        {
            g.setColor(0xffffff);                
            // With loadingBarX0-loadingX of 10, the lines stand at centerX-11 and centerX+10, and
            // the clip is the 22 px between them.
            g.setClip(centerX-(loadingBarX0-loadingX)-1,y+22,2+((loadingBarX0-loadingX)<<1),h2);                  
            g.fillRect(centerX-(loadingBarX0-loadingX)-1,y+22,1, h2);
            g.fillRect(centerX+(loadingBarX0-loadingX),y+22,1, h2);
            g.drawImage(splashImages[1], centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
}

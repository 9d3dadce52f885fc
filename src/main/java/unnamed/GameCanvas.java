/*
 * Runs the game on a full-screen canvas. run() reschedules itself with Display.callSerially about
 * every 100 ms and calls repaint. paint() steps through the splash images, calls startGame once,
 * advances the computer's moves in mode 6, updates gameState and draws through GameRenderer.
 * keyPressed turns key codes into action numbers with keyToAction, then dispatches on
 * gameState.mode and menuId to menu handlers, cursor movement, unit selection, command panels and
 * NetworkSession messages. State is shared through static fields of GameRenderer, MenuScreen and
 * Main and through the level in gameState.screen. Keys are ignored until startGame has set
 * started.
 */
package unnamed;

import Main.Main;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable{
    /**
     * Key codes of the left and right soft keys, read from string resources in the constructor.
     * They stay 0 if parsing fails, and keyToAction tests them before any other mapping.
     */
    private static int softKeyLeft = 0;
    private static int softKeyRight = 0;
    /**
     * While true, keyPressed drops most input outside modes 0 and 8. beginDrag sets it, and
     * advanceDrag, autoMove, tryMove, loadGame, resetGame and loadLevelSlot clear it.
     */
    public static boolean busy = false;

	 /**
	  * When true, paint calls advanceDrag on each frame in modes 1 and 2 until the camera pan
	  * finishes.
	  */
	 private boolean animating;
	 /**
	  * Progress of the camera pan as a percentage, 0 to 100 in steps of 20.
	  */
	 private int animStep;
	 /**
	  * Camera origin when the pan started. The origin is interpolated from here by dragDelta.
	  */
	 private Point dragStart;
	 private Point dragDelta;
	 /**
	  * Cursor position when the pan started. The cursor is interpolated from here by viewTarget,
	  * which holds the offset rather than an absolute point.
	  */
	 private Point viewStart;
	 private Point viewTarget;
	 /**
	  * Raw key code of the latest press. run() replays it through keyPressed while the key is
	  * held.
	  */
	 private int lastKey;
	 /**
	  * Value of frameCounter before paint's last increment. run() repeats a key only when
	  * frameCounter has moved past it.
	  */
	 private int lastFrame;
	 /**
	  * Frames painted since the current key went down. It is reset to 0 when a hold starts in
	  * modes 1 and 2.
	  */
	 private int frameCounter;
	/**
	 * Set on the first press in map modes 1 and 2 and cleared by keyReleased. Together with
	 * keyDownTime it controls auto-repeat.
	 */
	private boolean keyHeld;
	private long keyDownTime;
    private long lastTick;
    /**
     * Toast flag. paint clears it 3000 ms after messageTime. While it is set, fire does not select
     * on the map, and refreshUnits and the level-0 autoMove are skipped.
     */
    public static boolean messageShown;
    public static long messageTime;
    /**
     * Null until startGame runs. Every handler that reaches gameState.screen depends on startGame
     * having run first.
     */
    public MenuScreen gameState;
    public GameRenderer renderer;
    private MIDlet midlet;
    /**
     * Non-null only from the title menu's network entry until stopGame. run() and the level-1
     * branches send through it.
     */
    public NetworkSession session;
    /**
     * Time the current splash stage began. paint advances the stage once 2000 ms have passed since
     * this time.
     */
    private long splashStart;
    public boolean showingSplash;
    /**
     * Splash stage 0, 1 or 2. paint increments it while it is at most 1, so it never passes 2.
     */
    public int splashStage = 0;
    /**
     * Set by paint after the last splash stage. The following paint then calls startGame because
     * started is still false.
     */
    public boolean levelReady;
    /**
     * Time stamp for tryMove states 5 and 2 and for confirmMove. The wait in each state is
     * measured from it.
     */
    public long moveTime;
    /**
     * Delay in ms that tryMove state 2 waits before it runs the command.
     */
    public long moveDelay = 500;
    /**
     * Time of the last accepted key action. keyPressed ignores presses within 100 ms of it.
     */
    public long lastActionTime;
    /**
     * State of the step machine shared by tryMove, autoMove and performMove. It holds 0, 1, 2, 3
     * or 5, and 3 means the current step is finished.
     */
    public int moveState;
    public boolean started;
    /**
     * Set to 1 by updateSelection when the cursor cell is a valid target for the current command,
     * and 0 otherwise.
     */
    public int hasTarget;
    /**
     * Frames drawn since confirmMove reset it. autoMove waits until it is above 1 and recurses
     * only when it is above 2.
     */
    private int framesSinceMove;
    /**
     * Unit, destination and command index used by paint in mode 6 when MenuScreen.level is not 0.
     * tryMove state 1 clears selectedUnit when the path is done.
     */
    public Unit selectedUnit;
    public Point cursorPoint;
    public int selectedIndex;
    public boolean quitRequested = false;
    /**
     * Set after some session requests in menus 26, 28 and 30 and in mode 8. handleSoftKey and
     * stopGame clear it.
     */
    public boolean waitingResponse = false;
    /**
     * While true and 5000 ms have passed since autoPlayStart, run() sends message 12 on every
     * tick.
     */
    public boolean autoPlay = false;
    public long autoPlayStart = 0;
    /**
     * Results from updateSelection, both -1 when no target is found. pathCost is
     * damageFor(distance), and targetCost is the lower of that and hitRoll.
     */
    public int targetCost;
    public int pathCost;
    /**
     * Set by confirmMove at level 0. While true, a unit on a visible tile waits in tryMove state 5
     * instead of finishing at once. The right soft key or pound in mode 6 clears it.
     */
    public boolean pathPending;
    // Last digits typed on the menu, matched against cheat codes
    private int[] cheatBuffer = new int["1977".length()];
    // 0 = running, 1 = paused screen, 2 = level transition image
    public byte pauseState = 0;
    
    /**
     * Reads device settings, sets the text box layout, loads the three splash images, shows the
     * canvas and starts the frame loop.
     */
    public GameCanvas(MIDlet midlet) {
    	// A single try covers all six parses. The first value that fails to parse skips the ones
    	// after it, and those keep their static defaults.
    	try{
    		softKeyLeft = Integer.parseInt(Main.loadString(284));
    		softKeyRight = Integer.parseInt(Main.loadString(285));
        	GameRenderer.screenWidth = Integer.parseInt(Main.loadString(282));
        	GameRenderer.screenHeight = Integer.parseInt(Main.loadString(283));
            GameRenderer.showTitleImage = Main.loadString(287).toLowerCase().equals("true");
        	GameRenderer.altScreenState = Main.loadString(288).toLowerCase().equals("true");
    	}
    	catch(Exception e){
    	}
        MenuScreen.initLevels();
        splashStart = System.currentTimeMillis();
        showingSplash = true;
        levelReady = false;
        started = false;
        hasTarget = 0;
         // The line spacing is 90 % of the small font height. For example, a height of 14 gives 12.
         GameRenderer.lineSpacing = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 90 / 100;
        GameRenderer.boxX = 10;
		// The box is 4.1 lines tall. For example, a lineSpacing of 12 gives 12 * 410 / 100 = 49
		// pixels.
		GameRenderer.boxHeight = GameRenderer.lineSpacing * 410 / 100;
        // The message box sits 10 pixels above the bottom edge, with 10-pixel side margins from
        // boxX.
        GameRenderer.boxY = GameRenderer.screenHeight - GameRenderer.boxHeight - 10;
        GameRenderer.boxWidth = GameRenderer.screenWidth - GameRenderer.boxX * 2;
        // charWidth is the width of "W" in the same monospaced small font, so one value works for
        // every character.
        GameRenderer.charWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("W");
        this.midlet = midlet;
        Main.display = Display.getDisplay(midlet);
        GameRenderer.splashImage3 = Main.loadImage(241);
        GameRenderer.splashImage1 = Main.loadImage(224);
        GameRenderer.splashImage2 = Main.loadImage(225);
        // The canvas is made current before callSerially so that the first run() already has a
        // display to repaint.
        Main.display.setCurrent(this);
        lastTick = System.currentTimeMillis();
        // run() reschedules itself on every pass, so this one call keeps the loop going for the
        // life of the canvas.
        Main.display.callSerially(this);
    }
    
    /**
     * Called once from paint after the splash. It loads the options, builds the menu state in mode
     * 0, builds the renderer with all its sprites, sets started and centres the cursor.
     */
    public final void startGame() {
    	Main.loadOptions();
        gameState = new MenuScreen(this);
        gameState.setMode(0);
        renderer = new GameRenderer(this);
        renderer.loadAllSprites();
        started = true;
        gameState.screen.cursor = new Point(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2);
    }

	/**
	 * When the canvas is hidden, it switches to the pause screen. The next key press only sets
	 * pauseState back to 0 and does nothing else.
	 */
	public final void hideNotify() {
    	pauseState = 1;
    }

    /**
     * Starts a new single-player game. It drops the session, clears the help-shown flags, loads
     * level stream 0, selects and centres on the first unit and sets money to 10.
     */
    private void resetGame() {
        session = null;
        // Clearing these flags lets every help text show again, because each showHelpText call in
        // this class is guarded by !unlockedFlags[n].
        for(int i = 0; i < MenuScreen.unlockedFlags.length; i++) {
            MenuScreen.unlockedFlags[i] = false;
        }

        Main.saveOptions();
        // Memory is collected before the level stream is parsed, which makes room for the new
        // level.
        Runtime.getRuntime().gc();
        MenuScreen.level = 0;
        gameState.screen.load(gameState.screen.openLevelStream(0), false, null);
        gameState.selectedItem = gameState.screen.selectedUnit;
        gameState.showHint = true;
        gameState.screen.cursor = new Point(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2);
        if(gameState.screen.selectedUnits.size() > 0) {
            gameState.screen.centerView(((Unit) gameState.screen.selectedUnits.firstElement()).position, true);
        }

        // The cursor pixel position is recomputed after load and centerView have moved the origin.
        updateView();
        gameState.hasContinue = false;
        busy = false;
        gameState.screen.money = 10;
    }

	/**
	 * One tick of the frame loop. It sleeps for whatever is left of 100 ms since the last tick.
	 * For example, 30 ms elapsed gives a 70 ms sleep, and 120 ms elapsed gives none. It then
	 * handles key repeat, the network timeout and auto play, and repaints.
	 */
	public final void run() {
    	long now = System.currentTimeMillis();
        if(now - lastTick < 100L) {
            try {
                Thread.sleep(100L - (now - lastTick));
            }
            catch(Exception ignored) {
            }
        }
        lastTick = System.currentTimeMillis();
        if(pauseState == 0) {
        	// Auto-repeat runs only after the key has been held for more than 500 ms and more than
        	// three frames, and only when paint has drawn a frame since the last repeat. The 100
        	// ms throttle in keyPressed still applies to these replays.
        	if(keyHeld && frameCounter > 3 && keyDownTime + 500L < System.currentTimeMillis() && (frameCounter - lastFrame) > 0) {
    	    	keyPressed(lastKey);
        	}
	        // The instanceof test also rules out a null session. A nonzero sentAt older than 30000
	        // ms stops the game and opens menu 32.
	        if(session instanceof NetworkSession && session.sentAt != 0L && System.currentTimeMillis() - session.sentAt > 30000L) {
	            stopGame();
	            gameState.openMenu(32, null);
	        }
	
	        if(autoPlay && autoPlayStart + 5000L <= System.currentTimeMillis()) {
	            try {
	                session.send(12, 0, null, false, false);
	            }
	            catch(IOException ignored) {
	            }
	        }
        }

        // repaint only queues a paint. callSerially runs this method again after that paint has
        // been served, so paint and run take turns.
        repaint();
        Main.display.callSerially(this);
    }

    /**
     * Returns an action number. Soft keys give 10 and 11, arrows give 1 up, 2 down, 3 left and 4
     * right, fire gives 9, 0 gives 12, star 13, pound 14, and the corner digits give 5 to 8. Any
     * other key gives -1.
     */
    public final int keyToAction(int keyCode) {
        if(keyCode == softKeyLeft) {
            return 10;
        }
        else if(keyCode == softKeyRight) {
            return 11;
        }
        else {
	        // getGameAction may throw for key codes it does not know. The exception is swallowed
	        // and the keypad switch below still maps the code.
	        try {
	            switch(getGameAction(keyCode)) {
	            case RIGHT:
	                return 4;
	            case DOWN:
	                return 2;
	            case UP:
	                return 1;
	            case LEFT:
	                return 3;
	            case FIRE:
	                return 9;
	            default:
	                break;
	            }
	        }
	        catch(Exception ignored) {
	        }
	        
	        // Keypad 2/8/4/6/5 repeat the arrow and fire actions. The corner digits 1/3/7/9 give
	        // actions 6/5/8/7, which moveUnit turns into single-axis steps.
	        switch(keyCode) {
	            case KEY_STAR:
	                return 13;
	            case KEY_POUND:
	                return 14;
	            case KEY_NUM0:
	                return 12;
	            case KEY_NUM1:
	                return 6;
	            case KEY_NUM2:
	                return 1;
	            case KEY_NUM3:
	                return 5;
	            case KEY_NUM4:
	                return 3;
	            case KEY_NUM5:
	                return 9;
	            case KEY_NUM6:
	                return 4;
	            case KEY_NUM7:
	                return 8;
	            case KEY_NUM8:
	                return 2;
	            case KEY_NUM9:
	                return 7;
	            default:
	                return -1;
	        }
        }
    }

    /**
     * The central input dispatcher. Guards run in a fixed order: pause, start, cancelling a moving
     * unit, busy, message dismissal, key-hold timing, cheat digits and the 100 ms throttle. The
     * action is then routed by gameState.mode. Session IOExceptions are swallowed.
     */
    public final void keyPressed(int key) {
    	if(pauseState == 0) {
	        if(!started) {
	            return;
	        }
	        lastKey = key;
	        int action = keyToAction(lastKey);
	        // This check comes before the busy test, so fire can always interrupt a unit that is
	        // still walking on the map.
	        if(gameState.screen.activeUnit != null && action == 9 && (gameState.mode == 1 || gameState.mode == 2)) {
	            gameState.screen.cancelRequested = true;
	            return;
	        }
	        // While busy, keys reach only the menu (mode 0), mode 8, and mode 6 when
	        // MenuScreen.level is 0.
	        if(gameState.mode != 0 && gameState.mode != 8 && busy && (gameState.mode != 6 || MenuScreen.level != 0)) {
	            return;
	        }
	        // Any key that gets this far dismisses a message shown by Level and forces a redraw.
	        if(Level.messageShown) {
	            Level.messageShown = false;
	            gameState.screen.needsRedraw = true;
	        }
	
	        // The hold timer starts only on the first press of a hold. Repeats from run() keep the
	        // original keyDownTime.
	        if(!keyHeld && (gameState.mode == 1 || gameState.mode == 2)) {
		    	frameCounter = 0;
		    	keyDownTime = System.currentTimeMillis();
		    	keyHeld = true;
	        }
	        
	        // Cheat digits are recorded before the 100 ms throttle, so fast typing still fills the
	        // buffer even when the action itself is dropped.
	        if(gameState.mode == 0) {
	            if(lastKey == KEY_NUM1) {
	                handleCheatCode(1);
	            }
	            else if(lastKey == KEY_NUM7) {
	                handleCheatCode(7);
	            }
	            else if(lastKey == KEY_NUM3) {
	                handleCheatCode(3);
	            }
	            else if(lastKey == KEY_NUM9) {
	                handleCheatCode(9);
	            }
	        }
	        
	        // A second action within 100 ms is dropped. This includes repeats replayed by run().
	        if (lastActionTime + 100L > System.currentTimeMillis()) {
	    		return;
	    	}
			lastActionTime = System.currentTimeMillis();
			
	        try {
	            // At level 0, mode 8 reopens the menu. Otherwise it sends message 12 and waits for
	            // the reply.
	            if(gameState.mode == 8) {
	                if(MenuScreen.level == 0) {
	                    gameState.openWithBack(false);
	                }
	                else {
	                    session.send(12, 0, null, false, true);
	                    waitingResponse = true;
	                }
		            return;
	            }
	
	            // The left soft key or star on the map opens the in-game menu with back enabled,
	            // so that menu can return to this mode.
	            if((action == 10 || action == 13) && (gameState.mode == 1 || gameState.mode == 2)) {
	                gameState.openWithBack(true);
		            return;
	            }
	
	            // In the panel modes 3, 4 and 5, up and down scroll the menu panel before any
	            // mode-specific handling.
	            if(gameState.mode == 3 || gameState.mode == 4 || gameState.mode == 5) {
	                if(action == 1) {
	                    renderer.menuPanel.scrollLeft();
		                return;
	                }
	
	                if(action == 2) {
	                    renderer.menuPanel.scrollRight();
		                return;
	                }
	
	                // From modes 4 and 5, the right soft key or pound opens the unit list in mode
	                // 3. selectedIndex is set to where the current unit sits in selectedUnits, or
	                // 0 if it is not found.
	                if(gameState.mode != 3 && (action == 14 || action == 11)) {
	                    gameState.selectedIndex = 0;
	                    for(int i = 0; i < gameState.screen.selectedUnits.size(); i++) {
	                        if(gameState.screen.selectedUnit.id == ((Unit)gameState.screen.selectedUnits.elementAt(i)).id) {
	                            gameState.selectedIndex = i;
	                            break;
	                        }
	                    }
	                    gameState.setMode(3);
	                    if(Main.options[Main.state]) {
	                        gameState.screen.showMessage(Main.readStrings(219), null, false);
	                    }
	                    renderer.menuPanel.refresh();
		                return;
	                }
	            }
	
	            switch(gameState.mode) {
	            // On the menu, ids below 21 go through handleMenu and ids from 21 up through
	            // handleSoftKey. handleSoftKey takes 0 for left, 1 for right and 2 for centre.
	            case 0:
	                if(action == 1) {
	                    if(gameState.menuId != 9) {
	                        gameState.scrollUp();
	                    }
	                }
	                else if(action == 2) {
	                    if(gameState.menuId != 9) {
	                        gameState.scrollDown();
	                    }
	                }
	                else if(action == 9) {
	                    // Fire acts as the left soft key when centerLabel is empty, and as the
	                    // centre key otherwise.
	                    if(gameState.menuId < 21) {
	                        handleMenu(true, false);
	                    }
	                    else if("".equals(gameState.centerLabel)) {
	                        handleSoftKey(0);
	                    }
	                    else {
	                        handleSoftKey(2);
	                    }
	                }
	                else if(action == 13 || action == 10) {
	                    if(gameState.menuId < 21) {
	                        handleMenu(true, false);
	                    }
	                    else {
	                        handleSoftKey(0);
	                    }
	                }
	                else if(action == 14 || action == 11) {
	                    // The back key wipes any half-typed cheat code.
	                    for(int i = 0; i < cheatBuffer.length; i++) {
	                        cheatBuffer[i] = 0;
	                    }
	                    if(gameState.menuId < 21) {
	                        handleMenu(false, false);
	                    }
	                    else {
	                        handleSoftKey(1);
	                    }
	                }
	                break;
	            // Map modes 1 and 2 move the cursor, select, cycle units, end the turn or open the
	            // command panel.
	            case 1:
	            case 2:
	                switch(keyToAction(key)) {
	                case 9:
	                	if(!messageShown) {
	                		selectUnit(gameState.mode == 2);
	                	}
	                    break;
	                // Cycles to the next selectable unit and wraps around. For example, with 3
	                // units, index 2 goes to 0. If the current unit is not found, the old
	                // selectedIndex is used as the start point.
	                case 11:
	                	for(int i = 0; i < gameState.screen.selectedUnits.size(); i++) {
	                        if(((Unit)gameState.screen.selectedUnits.elementAt(i)).id ==
	                        	gameState.screen.selectedUnit.id) {
	                            gameState.selectedIndex = i;
	                            break;
	                        }
	                    }
	
	                    if(gameState.selectedIndex < gameState.screen.selectedUnits.size() - 1) {
	                        gameState.selectedIndex++;
	                    }
	                    else {
	                        gameState.selectedIndex = 0;
	                    }
	
	                    gameState.selectedItem = (Unit)gameState.screen.selectedUnits.elementAt(gameState.selectedIndex);
	                    gameState.screen.setSelectedUnit(gameState.selectedItem);
	                    hasUnits();
	                    gameState.screen.finishSelectedMove();
	                    // The pan animation sets busy, so further input waits until advanceDrag
	                    // ends it.
	                    beginDrag(gameState.screen.selectedUnit.position);
	                    if(Main.options[Main.state] && !MenuScreen.unlockedFlags[1]) {
	                        gameState.showHelpText((byte)1);
	                    }
	                    break;
	                // Zero ends the player's turn.
	                case 12:
	                    confirmMove();
	                    break;
	                case 14:
	                    // The origin is saved first so that restoreOrigin can bring the map view
	                    // back when the panel closes.
	                    saveOrigin();
	                    gameState.selectedItem = gameState.screen.selectedUnit;
	                    gameState.setMode(4);
	                    if(Main.options[Main.state]) {
	                        gameState.screen.showMessage(new String[] {
	                                Main.loadString(111), Main.loadString(112), Main.loadString(113)
	                            }, null, false);
	                    }
	                    renderer.releaseBackBuffer();
	                    renderer.menuPanel.refresh();
	                    break;
	                default:
	                    // Direction and corner actions move the cursor. A key with no action gives
	                    // -1, which moveUnit ignores apart from updateSelection.
	                    moveUnit(keyToAction(lastKey));
	                    break;
	                }
	                break;
	            case 3:
	                // With no units to list, mode 3 ignores every key. hasUnits also clamps
	                // selectedIndex when the list has shrunk.
	                if(!hasUnits()) {
	                    break;
	                }
	                switch(keyToAction(key)) {
	                default:
	                    break;
	
	                // Left steps back through the unit list and stops at 0. The panel is refreshed
	                // even when the index did not change.
	                case 3:
	                    if(gameState.selectedIndex > 0) {
	                        gameState.selectedIndex--;
	                    }
	                    gameState.selectedItem = (Unit)gameState.screen.selectedUnits.elementAt(gameState.selectedIndex);
	                    gameState.screen.setSelectedUnit(gameState.selectedItem);
	                    renderer.menuPanel.refresh();
	                    gameState.setMode(3);
	                    break;
	
	                case 4:
	                	if(gameState.selectedIndex < gameState.screen.selectedUnits.size() - 1) {
	                        gameState.selectedIndex++;
	                        gameState.selectedItem = (Unit)gameState.screen.selectedUnits.elementAt(gameState.selectedIndex);
	                        gameState.screen.setSelectedUnit(gameState.selectedItem);
	                    }
	                    hasUnits();
	                    renderer.menuPanel.refresh();
	                    gameState.setMode(3);
	                    break;
	
	                // Digit 3 gives action 5, which raises range. Digit 1 gives action 6 below,
	                // which levels the unit up. Both apply only while age is below getLevel(), and
	                // at level 1 the change is sent with a flag telling them apart.
	                case 5:
	                    if(gameState.selectedItem.age < gameState.selectedItem.getLevel()) {
	                        gameState.selectedItem.upgradeRange();
	                        if(MenuScreen.level == 1) {
	                            session.send(3, gameState.selectedItem.id, 0, false);
	                        }
	                    }
	                    renderer.menuPanel.refresh();
	                    break;
	
	                case 6:
	                    if(gameState.selectedItem.age < gameState.selectedItem.getLevel()) {
	                        gameState.selectedItem.levelUp();
	                        if(MenuScreen.level == 1) {
	                            session.send(3, gameState.selectedItem.id, 0, true);
	                        }
	                    }
	                    renderer.menuPanel.refresh();
	                    break;
	
	                // Pound or the right soft key closes the list and puts the view back at the
	                // saved origin.
	                case 14:
	                case 11:
	                    restoreOrigin();
	                    renderer.loadSprites();
	                    gameState.screen.finishSelectedMove();
	                    updateSelection();
	                    gameState.setMode(1);
	                    break;
	
	                // Fire, the left soft key or star closes the list and pans to the chosen unit
	                // instead.
	                case 10:
	                case 13:
	                case 9:
	                    beginDrag(gameState.screen.selectedUnit.position);
	                    renderer.loadSprites();
	                    gameState.screen.finishSelectedMove();
	                    updateSelection();
	                    gameState.setMode(1);
	                    break;
	                }
	                break;
	
	            // Mode 4 browses the selected unit's commands through currentIndex. Mode 5 browses
	            // the items at the unit's cell through pendingIndex.
	            case 4:
	            case 5:
	                if(action == 9 && gameState.mode == 4) {
	                    if(gameState.screen.selectedUnit.commands.size() > 0) {
	                        Cell command;
	                        // A category 2 command acts at once: kind 1 heals by its amount and
	                        // kind 2 completes the current order. Any other command restores the
	                        // view and enters targeting mode 2, where fire picks the cell.
	                        if((command = (Cell)gameState.selectedItem.commands.elementAt(gameState.selectedItem.currentIndex)).category == 2){
	                        	if(command.kind == 1) {
	                                gameState.selectedItem.heal(command.amount);
	                                if(MenuScreen.level == 1) {
	                                    session.send(5, gameState.selectedItem.id, command.amount, false);
	                                }
	                                renderer.menuPanel.refresh();
	                                break;
	                            }
	
	                            if(command.kind == 2) {
	                                if(gameState.screen.selectedUnit.commands.size() > 0) {
	                                    if(MenuScreen.level == 1) {
	                                        session.send(4, gameState.screen.selectedUnit.id,
	                                            gameState.screen.selectedUnit.currentIndex, true);
	                                    }
	                                    gameState.screen.selectedUnit.completeOrder(gameState.screen);
	                                }
	                                renderer.menuPanel.refresh();
	                                break;
	                            }
	                        }
	
	                        restoreOrigin();
	                        renderer.loadSprites();
	                        gameState.setMode(2);
	                        if(Main.options[Main.state] && !MenuScreen.unlockedFlags[4]) {
	                            gameState.showHelpText((byte)4);
	                        }
	                    }
	                }
	                else if((action == 10 || action == 13 || action == 9) && gameState.mode == 5) {
	                    if(gameState.pendingItem != null) {
	                        if(MenuScreen.level == 1) {
	                            session.send(4, gameState.screen.selectedUnit.id,
	                                gameState.pendingItem.id, false);
	                        }
	                        gameState.screen.selectedUnit.queueOrder(gameState.screen, gameState.pendingItem);
	                        gameState.screen.collectItemsAt(gameState.items, gameState.screen.selectedUnit.position,
	                            true, true);
	                        gameState.pendingIndex = 0;
	                        if(gameState.items.size() == 0) {
	                            gameState.pendingItem = null;
	                        }
	                        else {
	                            gameState.pendingItem = (Cell)gameState.items.elementAt(gameState.pendingIndex);
	                        }
	                    }
	                    gameState.setMode(5);
	                    renderer.menuPanel.refresh();
	                }
	                else if(action == 6) {
	                    if(gameState.mode == 4) {
	                        gameState.screen.collectItemsAt(gameState.items, gameState.screen.selectedUnit.position,
	                            true, true);
	                        gameState.pendingIndex = 0;
	                        if(gameState.items.size() == 0) {
	                            gameState.pendingItem = null;
	                        }
	                        else {
	                            gameState.pendingItem = (Cell)gameState.items.elementAt(gameState.pendingIndex);
	                        }
	                        gameState.setMode(5);
	                        if(Main.options[Main.state]) {
	                            gameState.screen.showMessage(new String[] {
	                                    Main.loadString(114), Main.loadString(115)
	                                }, null, false);
	                        }
	                    }
	                    else {
	                        gameState.setMode(4);
	                        if(Main.options[Main.state]) {
	                            gameState.screen.showMessage(new String[] {
	                                    Main.loadString(111), Main.loadString(112), Main.loadString(113)
	                                }, null, false);
	                        }
	                    }
	                    renderer.menuPanel.refresh();
	                }
	                else if(action == 3) {
	                    if(gameState.mode == 4) {
	                        if(gameState.screen.selectedUnit.currentIndex > 0) {
	                            gameState.screen.selectedUnit.currentIndex--;
	                            renderer.menuPanel.refresh();
	                        }
	                    }
	                    else if(gameState.pendingIndex > 0) {
	                        gameState.pendingIndex--;
	                        gameState.pendingItem = (Cell)gameState.items.elementAt(gameState.pendingIndex);
	                        renderer.menuPanel.refresh();
	                    }
	                }
	                else if(action == 4) {
	                    if(gameState.mode == 4) {
	                        if(gameState.screen.selectedUnit.currentIndex <
	                        	gameState.screen.selectedUnit.commands.size() - 1) {
	                            gameState.screen.selectedUnit.currentIndex++;
	                            renderer.menuPanel.refresh();
	                        }
	                    }
	                    else if(gameState.pendingIndex < gameState.items.size() - 1) {
	                        gameState.pendingIndex++;
	                        gameState.pendingItem = (Cell)gameState.items.elementAt(gameState.pendingIndex);
	                        renderer.menuPanel.refresh();
	                    }
	                }
	                else if(gameState.mode == 4 && (action == 10 || action == 13 || action == 12)) {
	                    if(gameState.screen.selectedUnit.commands.size() > 0) {
	                        if(MenuScreen.level == 1) {
	                            session.send(4, gameState.screen.selectedUnit.id,
	                                gameState.screen.selectedUnit.currentIndex, true);
	                        }
	                        gameState.screen.selectedUnit.completeOrder(gameState.screen);
	                    }
	                    gameState.setMode(4);
	                    renderer.menuPanel.refresh();
	                }
	                break;
	
	            case 6:
	                switch(keyToAction(key)) {
	                case 14:
	                case 11:
	                    // Clearing pathPending makes the rest of the computer's moves finish
	                    // without waiting on each visible step, and hides the status text.
	                    if(MenuScreen.level == 0) {
	                        pathPending = false;
	                    }
	                    break;
	                case 12:
	                    if(MenuScreen.level == 0) {
	                    }
	                    else if(MenuScreen.level == 1) {
	                    }
	                    break;
	                }
	                break;
	            }
	        }
	        catch(IOException ignored) {
	        }
    	}
    	else {
    		// In any pause state a key only resumes play, and the key itself is not processed.
    		pauseState = 0;
    	}
    }

    /**
     * Releasing any key stops auto-repeat. There is no check of which key was released.
     */
    public final void keyReleased(int key) {
        if(!started) {
            return;
        }
	    keyHeld = false;
    }

    /**
     * Moves the cursor one step in doubled cell coordinates. Actions 1 to 4 change both axes by 2
     * and actions 5 to 8 change one axis. If the cursor leaves the screen, the origin scrolls by 4
     * and the cursor moves 2 further. For example, action 1 from (10,10) gives (8,8), and if that
     * is off screen the origin drops by 4 and the cursor becomes (6,6).
     */
    private void moveUnit(int direction) {
        int oldX = gameState.screen.originX;
        int oldY = gameState.screen.originY;
        if(direction == 1){
            moveCursor(-2, -2);
            if(isCursorOffScreen()) {
                gameState.screen.originX -= 4;
                gameState.screen.originY -= 4;
                moveCursor(-2, -2);
            }
        }
        else if(direction == 3){
            moveCursor(-2, 2);
            if(isCursorOffScreen()) {
                gameState.screen.originX -= 4;
                gameState.screen.originY += 4;
                moveCursor(-2, 2);
            }
        }
        else if(direction == 4){
            moveCursor(2, -2);
            if(isCursorOffScreen()) {
                gameState.screen.originX += 4;
                gameState.screen.originY -= 4;
                moveCursor(2, -2);
            }
        }
        else if(direction == 2){
            moveCursor(2, 2);
            if(isCursorOffScreen()) {
                gameState.screen.originY += 4;
                gameState.screen.originX += 4;
                moveCursor(2, 2);
            }
        }
        else if(direction == 5){
            moveCursor(0, -2);
            if(isCursorOffScreen()) {
                gameState.screen.originY -= 4;
                moveCursor(0, -2);
            }
        }
        else if(direction == 6){
            moveCursor(-2, 0);
            if(isCursorOffScreen()) {
                gameState.screen.originX -= 4;
                moveCursor(-2, 0);
            }
        }
        else if(direction == 7){
            moveCursor(2, 0);
            if(isCursorOffScreen()) {
                gameState.screen.originX += 4;
                moveCursor(2, 0);
            }
        }
        else if(direction == 8){
            moveCursor(0, 2);
            if(isCursorOffScreen()) {
                gameState.screen.originY += 4;
                moveCursor(0, 2);
            }
        }

        // A redraw is requested only when the view actually scrolled.
        if(oldX != gameState.screen.originX || oldY != gameState.screen.originY) {
            gameState.screen.needsRedraw = true;
        }

        updateSelection();
    }

	/**
	 * Converts the cursor, relative to the origin, to pixels. The bounds are exclusive, so a pixel
	 * at x or y equal to 0 counts as off screen.
	 */
	private boolean isCursorOffScreen() {
        int screenW = GameRenderer.screenWidth;
        int screenH = GameRenderer.screenHeight;
		Point relative = new Point(gameState.screen.cursorX - gameState.screen.originX,
			gameState.screen.cursorY - gameState.screen.originY);
		Point pixel = new Point();
		GameRenderer.isoToScreen(relative, pixel);
		if(pixel.x > 0 && pixel.y > 0 && pixel.x < screenW && pixel.y < screenH){
			return false;
		}
		return true;
	}

    /**
     * Stores the cursor's pixel position in screen.cursor for drawing.
     */
    private void updateView() {
        GameRenderer.isoToScreen(new Point(gameState.screen.cursorX - gameState.screen.originX,
        	gameState.screen.cursorY - gameState.screen.originY), gameState.screen.cursor);
    }

    /**
     * Recomputes hasTarget, targetCost and pathCost for the cell under the cursor, then updates
     * the cursor pixels.
     */
    public final void updateSelection() {
        int cursorX = gameState.screen.cursorX;
        int cursorY = gameState.screen.cursorY;
        hasTarget = 0;
        targetCost = -1;
        pathCost = -1;
        // Cursor coordinates are doubled cell coordinates, so an odd value lies between cells. In
        // that case the values stay reset and updateView is skipped as well.
        if(((cursorX | cursorY) & 1) != 0) {
            return;
        }

        // For example, cursor (6,4) gives cell (3,2).
        Point cell = new Point(cursorX >> 1, cursorY >> 1);
        if(gameState.screen.selectedUnit.commands.size() > 0 && gameState.screen.selectedUnit.canAttack(cell)) {
            Cell command = (Cell)gameState.screen.selectedUnit.commands.elementAt(gameState.screen.selectedUnit.currentIndex);
            Unit target = gameState.screen.aliveUnitAt(cell);
            // A kind 0 command can target an empty cell, or one holding a unit with no health left
            // that is not marked attacked.
            if(command.kind == 0 && (target == null || target.health <= 0 && !target.attacked)) {
                hasTarget = 1;
            }

            // Damage is shown only for a unitType other than 0, and only with a clear line of fire
            // or a kind 0 command.
            if(target != null && target.unitType != 0 && (gameState.screen.lineClear(gameState.screen.selectedUnit.position.x, gameState.screen.selectedUnit.position.y, cell.x, cell.y) || command.kind == 0)) {
                // The whole-cell distance is the integer square root of the squared distance. For
                // example, offsets 3 and 4 give 25, so the distance is 5.
                int distance = Point.isqrt(cell.distanceSquared(gameState.screen.selectedUnit.position));
                pathCost = command.damageFor(distance);
                // The paused flag from tickTurn goes to hitRoll as 1 or 0.
                targetCost = Math.min(pathCost, command.hitRoll(gameState.screen.selectedUnit.range,
                	target.range, gameState.screen.paused ? 1 : 0));
                hasTarget = 1;
            }
        }
        updateView();
    }

    /**
     * Moves the cursor by dx and dy and clamps it to 0 to 2*levelWidth-2 and 0 to 2*levelHeight-2.
     * For a diagonal move that overshoots one edge, the other axis moves less by the same
     * overshoot. Only the first edge hit, in the order right, bottom, left, top, is handled.
     */
    private void moveCursor(int dx, int dy) {
        Point target = new Point(gameState.screen.cursorX + dx, gameState.screen.cursorY + dy);
        int signX = dx >= 0 ? dx == 0 ? 0 : 1 : -1;
        int signY = dy >= 0 ? dy == 0 ? 0 : 1 : -1;
        int maxX = gameState.screen.levelWidth * 2 - 2;
        int maxY = gameState.screen.levelHeight * 2 - 2;
        // For example, with maxX 20, cursor (19,5) and a move of (2,2), the overshoot is 1. That
        // gives x = 20 and y = 5 + 2 - 1 = 6.
        if(target.x > maxX) {
            gameState.screen.cursorX = maxX;
            gameState.screen.cursorY += dy;
            gameState.screen.cursorY -= (target.x - maxX) * signY;
            return;
        }
        if(target.y > maxY) {
            gameState.screen.cursorX += dx;
            gameState.screen.cursorX -= (target.y - maxY) * signX;
            gameState.screen.cursorY = maxY;
        }
        else if(target.x < 0) {
            gameState.screen.cursorX = 0;
            gameState.screen.cursorY += dy;
            gameState.screen.cursorY -= (0 - target.x) * signY;
        }
        else if(target.y < 0) {
            gameState.screen.cursorX += dx;
            gameState.screen.cursorX -= (0 - target.y) * signX;
            gameState.screen.cursorY = 0;
        }
        else {
            gameState.screen.cursorX = target.x;
            gameState.screen.cursorY = target.y;
        }
    }

    /**
     * Handles menus below id 21. select is true for fire or the left soft key and false for the
     * back key. Each case opens another menu, changes mode or acts on the chosen row.
     */
    private void handleMenu(boolean select, boolean unusedFlag) {
        switch(gameState.menuId) {
        case -1:
        	// Rows of the in-game menu are matched by their label text from string resources, so
        	// the order of rows does not matter.
        	String label = gameState.itemLabels[gameState.selectedRow];
            if(select) {
                if(label.equals(Main.loadString(12))) {
                    // Quitting with back enabled shows a paged confirmation list. Otherwise the
                    // game is stopped at once and the title menu is opened.
                    if(gameState.backEnabled) {
                        gameState.showPagedList(0, gameState.menuId, Main.readStrings(184));
                    } else {
                    	stopGame();
                        gameState.openMenu(0, null);
                    }
                    break;
                }
                if(label.equals(Main.loadString(21))) {
                    gameState.openMenu(12, null);
                    System.out.println("LOAD GAME");
                    break;
                }
                if(label.equals(Main.loadString(18))) {
                    gameState.openMenu(11, null);
                    break;
                }
                if(label.equals(Main.loadString(17))) {
                    gameState.openMenu(2, null);
                    break;
                }
                if(label.equals(Main.loadString(19))) {
                    gameState.openMenu(13, null);
                    break;
                }
                if(label.equals(Main.loadString(7))) {
                    loadGame(0);
                    break;
                }
                if(label.equals(Main.loadString(22))) {
                    gameState.openMenu(3, null);
                    break;
                }
                if(label.equals(Main.loadString(13))) {
                    gameState.showPagedList(10, gameState.menuId, Main.readStrings(185));
                    break;
                }
            }
            else if(gameState.backEnabled) {
                // Going back to a map mode reloads the sprites before the saved mode is restored.
                if(gameState.savedMode == 1 || gameState.savedMode == 2){
                    renderer.loadSprites();
                }
                gameState.setMode(gameState.savedMode);
                break;
            }
            break;
        
        case 0:
            if(select) {
                // Row 0 opens menu 18. Row 1 opens a network session, but only when none exists;
                // otherwise it does nothing.
                if(gameState.selectedRow == 0) {
                    gameState.openMenu(18, null);
                    break;
                }
                if(gameState.selectedRow == 1 && session == null) {
                	try {
	                    session = new NetworkSession(this);
	                    session.open();
	                    gameState.openMenu(21, null);
	                    gameState.locked = true;
                	}
                	catch(Exception ignored) {
                		// A session that failed to open is closed and dropped, so a later try starts anew.
                		if(session != null) {
                			session.close();
                		}
                		session = null;
                    }
                    break;
                }
            }
            else {
            	gameState.openMenu(-1, null);
            }
            break;

        case 10:
            break;

        case 9:
            if(select) {
                // Confirm list: menuType 10 destroys the MIDlet, and menuType 0 stops the game
                // before opening that menu. Back returns to the pageStart menu.
                if(gameState.menuType != 10) {
                    if(gameState.menuType == 0) {
                    	stopGame();
                    }
                    gameState.openMenu(gameState.menuType, null);
                    break;
                }
                midlet.notifyDestroyed();
            }
            else {
                gameState.openMenu(gameState.pageStart, null);
            }
            break;

        case 1:
            gameState.openMenu(gameState.previousMenu, Main.loadString(16));
            break;

        case 2:
            if(select) {
                // Options are toggled in place and saved at once. Turning the option at Main.state
                // back on clears the help flags, so the tips it guards show again.
                Main.options[gameState.selectedRow] = !Main.options[gameState.selectedRow];
                if(gameState.selectedRow == Main.state && Main.options[Main.state]) {
                    for(int i = 0; i < MenuScreen.unlockedFlags.length; i++) {
                        MenuScreen.unlockedFlags[i] = false;
                    }
                }
                Main.saveOptions();
                break;
            }
            gameState.openMenu(-1, null);
            break;

        case 3:
            gameState.openMenu(gameState.previousMenu, Main.loadString(22));
            break;

        case 14:
            gameState.openMenu(gameState.previousMenu, Main.loadString(20));
            break;

        case 11:
        case 12:
            if(select) {
                // Menu 12 loads a slot unless selectedFlags marks it. Menu 11 saves, but only
                // while a game is in progress, and names the slot with Main.timestamp().
                if(gameState.menuId == 12) {
                    if(!MenuScreen.selectedFlags[gameState.selectedRow]) {
                        loadGame(MenuScreen.slotIndex[gameState.selectedRow]);
                        break;
                    }
                }
                else if(gameState.screen.changed) {
                    MenuScreen.levelNames[MenuScreen.slotIndex[gameState.selectedRow]] = Main.timestamp();
                    MenuScreen.unlockFlags[MenuScreen.slotIndex[gameState.selectedRow]] = 0;
                    saveState(MenuScreen.slotIndex[gameState.selectedRow]);
                    gameState.itemLabels[gameState.selectedRow] =
                    	MenuScreen.levelNames[MenuScreen.slotIndex[gameState.selectedRow]];
                    break;
                }
            }
            else {
            	gameState.openMenu(-1, null);
            }
            break;

        case 4:
        	gameState.openMenu(gameState.previousMenu, Main.loadString(291));
            break;

        case 13:
            if(select) {
                if(gameState.selectedRow == 1) {
                    gameState.openMenu(1, null);
                    break;
                }
                if(gameState.selectedRow == 0) {
                    gameState.openMenu(4, null);
                    break;
                }
                if(gameState.selectedRow == 2) {
                    gameState.openMenu(14, null);
                    break;
                }
            }
            else {
            	gameState.openMenu(-1, null);
            }
            break;

        case 16:
        	stopGame();
            gameState.openMenu(-1, null);
            break;

        case 17:
            // Dismissing a help text with back turns off the option at Main.state and saves it, so
            // later tips stay hidden.
            if(!select) {
                Main.options[Main.state] = false;
                Main.saveOptions();
            }
            gameState.setMode(gameState.previousState);
            // Map modes redraw themselves, so only the panel modes need a refresh here.
            if(gameState.mode != 1 && gameState.mode != 2) {
                renderer.menuPanel.refresh();
            }
            break;

        case 18:
            label = gameState.itemLabels[gameState.selectedRow].toLowerCase();
            if(select) {
                // Labels are compared case-insensitively. A label that matches none of the three
                // keeps the previous difficulty.
                if(label.equals(Main.loadString(133).toLowerCase())) {
                    MenuScreen.difficulty = 0;
                }
                else if(label.equals(Main.loadString(134).toLowerCase())) {
                    MenuScreen.difficulty = 1;
                }
                else if(label.equals(Main.loadString(135).toLowerCase())) {
                    MenuScreen.difficulty = 2;
                }
                resetGame();
                gameState.openMenu(15, null);
                break;
            }
            gameState.openMenu(-1, null);
            break;

        case 15:
            // Continuing from the briefing: at level 1 it enters mode 1 or mode 6 according to
            // showHint. At level 0 it enters mode 1 while a game is in progress, and mode 8
            // otherwise.
            gameState.screen.storyEntry = gameState.screen.briefing;
            if(MenuScreen.level == 1) {
                if(gameState.showHint) {
                    gameState.setMode(1);
                }
                else {
                    gameState.setMode(6);
                }
            }
            else if(!gameState.screen.changed) {
                gameState.setMode(8);
            }
            else {
                gameState.setMode(1);
            }
            break;

        case 19:
        	gameState.openMenu(-1, null);
            break;

        default:
            break;
        }
    }

    /**
     * Handles network menus, id 21 and above. softKey is 0 for left, 1 for right and 2 for centre.
     * When gameState.locked is set nothing happens. Any exception, including a null session, is
     * swallowed.
     */
    private void handleSoftKey(int softKey) {
        if(gameState.locked) {
            return;
        }
        try {
            switch(gameState.menuId) {
            case 32:
            	if(softKey != 1) {
            		gameState.openMenu(-1, null);
            	}
                break;

            case 21:
                if(softKey == 0) {
                    if(gameState.selectedRow == 0) {
                        session.send(1, 0, null, false, true);
                        break;
                    }
                    if(gameState.selectedRow == 1) {
                        Main.loadUserInfo();
                        // A lastSelected of -1 after loadUserInfo opens the code entry box instead
                        // of sending message 2.
                        if(MenuScreen.lastSelected == -1) {
                            Main.display.setCurrent(new CodeEntryBox(this));
                            break;
                        }
                        session.send(2, MenuScreen.lastSelected, null, false, true);
                        break;
                    }
                    if(gameState.selectedRow == 2) {
                        Main.display.setCurrent(new CodeEntryBox(this));
                        break;
                    }
                    if(gameState.selectedRow == 3) {
	                	stopGame();
	                    gameState.openMenu(-1, null);
                    }
                }
            	break;
                
            case 22:
                if(softKey == 0) {
                    gameState.openMenu(21, null);
                }
                break;

            case 25:
                if(softKey == 2) {
                    // Needs at least one listed item. The id sent is itemIds at the highlighted
                    // row.
                    if(gameState.itemCount > 0) {
                        waitingResponse = false;
                        autoPlay = false;
                        session.send(4, gameState.itemIds[gameState.selectedRow], null, false, true);
                        gameState.showHint = false;
                    }
                    break;
                }
                if(softKey == 0) {
                    waitingResponse = false;
                    autoPlay = false;
                    session.send(5, 0, null, false, true);
                    break;
                }
                if(softKey == 1) {
                	stopGame();
                    gameState.openMenu(-1, null);
                }
                break;

            case 26:
                if(softKey == 0) {
                    // showHint decides what each key sends here: while it is set the left key does
                    // nothing and the right key sends 7 then 5, and otherwise message 8 or 12.
                    if(gameState.showHint) {
                        break;
                    }
                    session.send(8, gameState.hitCount, null, false, false);
                    gameState.openMenu(30, null);
                    break;
                }
                if(softKey == 1) {
                    if(gameState.showHint) {
                        session.send(7, 0, null, false, true);
                        session.send(5, 0, null, false, true);
                        break;
                    }
                    session.send(12, 0, null, false, true);
                    waitingResponse = true;
                }
                break;

            case 28:
                if(softKey == 0) {
                    if(gameState.itemCount > 0) {
                        // The highlighted value is stored in coinCount before it is sent, and menu
                        // 29 sends it again with message 13.
                        gameState.coinCount = gameState.itemValues[gameState.selectedRow];
                        session.send(6, gameState.coinCount, null, false, true);
                        gameState.showHint = true;
                    }
                    break;
                }
                if(softKey == 1) {
                    session.send(12, 0, null, false, true);
                    waitingResponse = true;
                }
                break;

            case 29:
                if(softKey == 0) {
                    session.send(10, gameState.bonus, null, false, true);
                    session.send(13, gameState.coinCount, null, false, true);
                    break;
                }
                if(softKey == 1) {
                    session.send(11, 0, null, false, false);
                    gameState.openMenu(26, null);
                }
                break;

            case 30:
                if(softKey == 1) {
                    session.send(9, 0, null, false, true);
                    session.send(12, 0, null, false, true);
                    waitingResponse = true;
                    quitRequested = true;
                }
                break;

            case 31:
            	if(softKey != 1) {
                	Main.display.setCurrent(new CodeEntryBox(this));
            	}
                break;

            default:
                break;
            }
        }
        catch(Exception ignored) {
        }
    }

    /**
     * While not paused, paint runs the splash, start-up, mode 6 stepping, state updates, help
     * triggers and drawing. When paused it draws only the pause text or the transition image.
     */
    public final void paint(Graphics graphics) {
        if(pauseState == 0) {
	    	// startGame runs inside paint, so the first frame after the splash also builds the
	    	// game.
	    	if(levelReady && !started) {
	            startGame();
	        }
	        if(!levelReady && GameRenderer.splashImage3 != null) {
	            graphics.setColor(0xffffff);
	            graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
	            // Splash stages last 2000 ms each: image 1, then image 2, then image 3 on
	            // black. Stage 2 drops all three images and sets levelReady, so it draws once.
	            // startGame then runs on the next paint.
	            if(splashStage == 0) {
	                // The image is centred. Subtraction binds tighter than the shift, so 240 - 100
	                // >> 1 gives 70.
	                graphics.drawImage(GameRenderer.splashImage1,
	                    GameRenderer.screenWidth - GameRenderer.splashImage1.getWidth() >> 1,
	                    GameRenderer.screenHeight - GameRenderer.splashImage1.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
	                showingSplash = true;
	            }
	            else if(splashStage == 1) {
	                graphics.drawImage(GameRenderer.splashImage2,
	                    GameRenderer.screenWidth - GameRenderer.splashImage2.getWidth() >> 1,
	                    GameRenderer.screenHeight - GameRenderer.splashImage2.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
	            }
	            else if(splashStage == 2) {
	                graphics.setColor(0);
	                graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
	                graphics.drawImage(GameRenderer.splashImage3,
	                    GameRenderer.screenWidth - GameRenderer.splashImage3.getWidth() >> 1,
	                    GameRenderer.screenHeight - GameRenderer.splashImage3.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
	                showingSplash = true;
	                GameRenderer.splashImage3 = null;
	                GameRenderer.splashImage1 = null;
	                GameRenderer.splashImage2 = null;
	                levelReady = true;
	            }
	        }
	
	        // After 2000 ms the next stage begins. Once stage 2 has been shown for 2000 ms the
	        // splash ends, and the menu opens if startGame has run.
	        if(showingSplash && splashStart + 2000L < System.currentTimeMillis()) {
	            if(splashStage <= 1) {
	                splashStage++;
	                splashStart = System.currentTimeMillis();
	            }
	            else {
	                showingSplash = false;
	                if(gameState != null) {
	                    gameState.openWithBack(false);
	                }
	            }
	        }
	        if(gameState != null) {
	            // Work on the game state is done while holding the MenuScreen.instance lock.
	            synchronized(MenuScreen.instance) {
	                // In mode 6, level 0 runs autoMove once at least two frames have passed since
	                // confirmMove. Other levels step selectedUnit through tryMove and flush the
	                // session when a step ends.
	                if(gameState.mode == 6) {
	                    if(MenuScreen.level == 0) {
	                        if(!messageShown && framesSinceMove > 1) {
	                            autoMove();
	                        }
	                    }
	                    else if(selectedUnit != null) {
	                        if(tryMove(selectedUnit, cursorPoint, selectedIndex)) {
	                            session.flush();
	                        }
	                    }
	                }
	
	                gameState.update();
	                // On the map, the pan advances one step per frame and the target readout
	                // follows the moving cursor.
	                if(gameState.mode == 1 || gameState.mode == 2) {
	                    if(animating) {
	                        advanceDrag();
	                    }
	                    updateSelection();
	                }
	
	                // At most one tip per frame: 5 when fewer than 2 moves are left, then 3 for a
	                // living kind 1 unit within vision, then 8 for a downed kind 1 unit on the
	                // same cell.
	                if(!busy && gameState.screen.changed && Main.options[Main.state] && gameState.mode != 0) {
	                    if(!MenuScreen.unlockedFlags[5] && gameState.screen.selectedUnit.movesLeft < 2) {
	                        gameState.showHelpText((byte)5);
	                    }
	                    else if(!MenuScreen.unlockedFlags[3]) {
	                        // Squared distances avoid square roots. For example, vision 4 gives
	                        // 16, so a unit at offset (2,3), with 13, is in range.
	                        int visionSq = gameState.screen.selectedUnit.visionRange * gameState.screen.selectedUnit.visionRange;
	                        for(int idx = 0; idx < gameState.screen.units.length; idx++) {
	                            Unit unit;
	                            if((unit = gameState.screen.units[idx]).kind == 1 && gameState.screen.selectedUnit.position.distanceSquared(unit.position) <= visionSq && unit.health > 0) {
	                                gameState.showHelpText((byte)3);
	                                break;
	                            }
	                        }
	                    }
	                    else if(!MenuScreen.unlockedFlags[8]) {
	                        for(int i = 0; i < gameState.screen.units.length; i++) {
	                        	Unit unit;
	                            if((unit = gameState.screen.units[i]).kind == 1 && unit.health <= 0 && gameState.screen.selectedUnit.position.equals(unit.position)) {
	                                gameState.showHelpText((byte)8);
	                                break;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        
	        if(!showingSplash && renderer != null) {
	            synchronized(MenuScreen.instance) {
	                renderer.drawFrame(graphics);
	                // framesSinceMove counts only frames actually drawn after the splash. autoMove
	                // uses it to pace itself.
	                framesSinceMove++;
	                if((gameState.mode == 1 || gameState.mode == 2 || gameState.mode == 6) && !messageShown) {
	                    refreshUnits();
	                }
	                if(gameState.mode == 6 && MenuScreen.level == 0 && !pathPending) {
	                    renderer.drawStatusText(graphics);
	                }
	            }
	        }
	
	        // Counting frames only while a key is held lets run() detect that a new frame passed
	        // since the last repeat.
	        if(keyHeld) {
	        	lastFrame = frameCounter;
	        	frameCounter++;
	        }
	        
	        // The early return skips nothing, because this is the last step of the running branch.
	        if(messageShown && messageTime + 3000L < System.currentTimeMillis()) {
	            messageShown = false;
	            return;
	        }
        }
        else {
        	// Pause screen: a black fill with two white centred lines of text.
        	if(pauseState == 1) {
        		graphics.setColor(0);
                graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawString("游戏暂停！", GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2 - 20,
                	Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("按任意键继续！", GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2,
                	Graphics.TOP | Graphics.HCENTER);
        	}
        	else if(pauseState == 2) {
        		graphics.setColor(0);
        		graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        		graphics.setColor(255, 255, 255);
        		Image image;
        		if((image = Main.loadImage(256)) != null) {
        			graphics.drawImage(image,
                            GameRenderer.screenWidth - image.getWidth() >> 1,
                            GameRenderer.screenHeight - image.getHeight() >> 1,
                            Graphics.TOP | Graphics.LEFT);
        		}
            }
        }   
    }

    /**
     * Steps the computer's turn at level 0. State 3 means the previous step is done: it advances
     * to the next route entry, or ends the turn when advanceRoute returns true. Any other state
     * feeds the current plan step to tryMove. A step that finished at once may recurse to handle
     * the next one in the same frame.
     */
    private void autoMove() {
        boolean stepDone = false;
        if(moveState == 3) {
            if(gameState.screen.advanceRoute()) {
                // End of the computer's turn: back to mode 1 with the saved view, fresh target
                // info and input unblocked.
                gameState.setMode(1);
                gameState.screen.finishSelectedMove();
                restoreOrigin();
                updateSelection();
                busy = false;
            }
            else {
                if(gameState.screen.currentUnit != null) {
                    // The view follows the unit only while pathPending is set and its tile is
                    // visible.
                    if(pathPending && !Level.isFogged(gameState.screen.tiles[gameState.screen.currentUnit.position.x][gameState.screen.currentUnit.position.y])) {
                        gameState.screen.centerView(gameState.screen.currentUnit.position, false);
                    }
                    // Without pathPending, or on a fogged tile, the unit's step ends here and
                    // autoMove may recurse below. Otherwise the state waits in 5 for tryMove.
                    if(!pathPending || Level.isFogged(gameState.screen.tiles[gameState.screen.currentUnit.position.x][gameState.screen.currentUnit.position.y])) {
                        gameState.screen.finishSelectedMove();
                        restoreOrigin();
                        stepDone = true;
                    }
                    else if(pathPending) {
                        moveState = 5;
                        moveTime = System.currentTimeMillis();
                    }
                    // performMove applies the step. On a visible tile with pathPending set it
                    // leaves moveState at 5, so the pacing is left to tryMove.
                    performMove(false);
                }
            }
        }
        else if(gameState.screen.currentUnit != null) {
            // grid[0][planStep] equal to siegeCount selects a step along the route.
            // grid[1][planStep] otherwise indexes nearbyTargets. planStep advances only when the
            // step completes and MenuScreen.level is 0.
            if(gameState.screen.currentUnit.grid[0][gameState.screen.currentUnit.planStep] == gameState.screen.currentUnit.siegeCount) {
                if(tryMove(gameState.screen.currentUnit, null, gameState.screen.currentUnit.grid[0][gameState.screen.currentUnit.planStep]) && MenuScreen.level == 0) {
                    gameState.screen.currentUnit.planStep++;
                }
            }
            else if(gameState.screen.currentUnit.nearbyTargets[gameState.screen.currentUnit.grid[1][gameState.screen.currentUnit.planStep]] != null) {
                if(tryMove(gameState.screen.currentUnit, gameState.screen.currentUnit.nearbyTargets[gameState.screen.currentUnit.grid[1][gameState.screen.currentUnit.planStep]].position, gameState.screen.currentUnit.grid[0][gameState.screen.currentUnit.planStep]) && MenuScreen.level == 0) {
                    gameState.screen.currentUnit.planStep++;
                }
            }
            else {
                // A plan step whose target slot is empty ends the turn the same way as a finished
                // route.
                gameState.setMode(1);
                gameState.screen.finishSelectedMove();
                restoreOrigin();
                updateSelection();
                busy = false;
            }
        }
        if(!messageShown) {
            refreshUnits();
            // The recursion runs only for a step finished without animation and more than 2 frames
            // after confirmMove, and only while still in mode 6. This stops a frame from looping
            // without end through mode changes.
            if(stepDone && gameState.screen.changed && gameState.mode == 6 && framesSinceMove > 2) {
                autoMove();
            }
        }
    }

    /**
     * This is a step state machine, where a true result means the step is over. State 5 waits 500
     * ms and faces the target, or goes to 1 when index equals siegeCount. State 2 runs the command
     * after moveDelay. State 0 waits for advanceHit, then becomes 3.
     */
    public final boolean tryMove(Unit unit, Point target, int index) {
        // State 0 waits for the hit animation. When advanceHit returns false the step is finished.
        if(moveState == 0 && !gameState.screen.advanceHit()) {
            moveState = 3;
            return true;
        }
        // State 2 waits moveDelay ms and for advanceAttack to return false. It then runs command
        // index. A failed command ends the step, and a successful one waits in state 0 for the
        // hit.
        if(moveState == 2 && moveTime + moveDelay < System.currentTimeMillis()) {
            if(!gameState.screen.advanceAttack()) {
                unit.currentIndex = index;
                if(!unit.executeCommand(target, gameState.screen)) {
	                moveState = 3;
	                return true;
                }
                moveState = 0;
                moveTime = System.currentTimeMillis();
            }
        }
        else if(moveState == 5) {
            // An index equal to siegeCount marks a movement step rather than a command. The timer
            // ticks once and state 1 handles the walk.
            if(index == unit.siegeCount) {
                if(MenuScreen.level == 1) {
                    gameState.screen.activeUnit = null;
                }
                gameState.screen.tickUnitTimer(unit);
                moveState = 1;
            }
            else if(moveTime + 500L < System.currentTimeMillis()) {
                unit.faceTowards(target);
                moveTime = System.currentTimeMillis();
                moveState = 2;
            }
        }
        else if(moveState == 1) {
            // For MenuScreen.level 0 the step ends as soon as tickUnitTimer refuses. For level 1 the
            // whole path is walked at once and the marks are cleared afterwards.
            if(MenuScreen.level == 0 && !gameState.screen.tickUnitTimer(unit)) {
                moveState = 3;
                return true;
            }
            if(MenuScreen.level == 1) {
                gameState.screen.floodDistances(unit.position.x, unit.position.y, -1, target.x, target.y);
                gameState.screen.computePath(unit, target, 0);
                // Each step is applied and the fog is cleared around all units again, until
                // startStep returns false.
                while(unit.startStep(0, true, false)) {
                    gameState.screen.relocateUnit(unit, !Level.isFogged(gameState.screen.tiles[unit.position.x][unit.position.y]));
                    gameState.screen.revealFog(true);
                }
                gameState.screen.clearMarks();
                busy = false;
                selectedUnit = null;
                return true;
            }
        }
        // A false result means the step is still in progress and tryMove must be called again on a
        // later frame.
        return false;
    }

    private void performMove(boolean unused) {
        try {
            // This uses the same choice as autoMove: grid[0][planStep] == siegeCount means a
            // step along the route, and otherwise the command aimed at
            // nearbyTargets[grid[1][planStep]].
            if(gameState.screen.currentUnit.grid[0][gameState.screen.currentUnit.planStep] == gameState.screen.currentUnit.siegeCount) {
                // The unit makes one step of its route using its own timer. With pathPending set
                // on a visible tile, the step is left for tryMove and moveState stays as autoMove
                // set it.
                gameState.screen.currentUnit.startStep(gameState.screen.currentUnit.timer, true, false);
                if(!pathPending || Level.isFogged(gameState.screen.tiles[gameState.screen.currentUnit.position.x][gameState.screen.currentUnit.position.y])) {
                    gameState.screen.relocateUnit(gameState.screen.currentUnit, false);
                    moveState = 3;
                    gameState.screen.currentUnit.planStep++;
                }
            }
            else if(!pathPending || Level.isFogged(gameState.screen.tiles[gameState.screen.currentUnit.position.x][gameState.screen.currentUnit.position.y])) {
                // The command index comes from grid[0] and the target position from the unit
                // picked by grid[1]. Both are read before planStep is advanced.
                gameState.screen.currentUnit.currentIndex = gameState.screen.currentUnit.grid[0][gameState.screen.currentUnit.planStep];
                gameState.screen.currentUnit.executeCommand(gameState.
                    screen.currentUnit.nearbyTargets[gameState.screen.currentUnit.grid[1][gameState.screen.currentUnit.planStep]].position, gameState.screen);
                moveState = 3;
                gameState.screen.currentUnit.planStep++;
            }
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Paired with restoreOrigin: the view origin is kept in viewX and viewY while panels or the
     * computer's turn move the camera.
     */
    public final void saveOrigin() {
        gameState.screen.viewX = gameState.screen.originX;
        gameState.screen.viewY = gameState.screen.originY;
    }

    /**
     * The redraw flag is needed because the background is drawn for the origin in place at the
     * last draw.
     */
    public final void restoreOrigin() {
        gameState.screen.originX = gameState.screen.viewX;
        gameState.screen.originY = gameState.screen.viewY;
        gameState.screen.needsRedraw = true;
    }

    /**
     * Handles fire on the map at the cursor cell. It may use the current category 4 command, open
     * the panel for the selected unit, select another unit, attack with a clear line, or plan or
     * follow a walking path. Cursor positions between cells are ignored.
     */
    public final void selectUnit(boolean unused) {
        int cursorX = gameState.screen.cursorX;
        int cursorY = gameState.screen.cursorY;
        if(((cursorX | cursorY) & 1) != 0) {
            return;
        }

        Point cell = new Point(cursorX >> 1, cursorY >> 1);
        Unit unitHere = gameState.screen.aliveUnitAt(cell);
        Cell command = null;
        // Only a category 4 command is kept. Any other category is treated as no command.
        if(gameState.screen.selectedUnit.commands.size() > 0) {
            if((command = (Cell)gameState.screen.selectedUnit.commands.
                elementAt(gameState.screen.selectedUnit.currentIndex)).category != 4) {
                command = null;
            }
        }
        // A kind 0 command runs at once on any cell that has no living unit marked attacked.
        if(command != null && command.kind == 0 && (unitHere == null || unitHere.health <= 0 || !unitHere.attacked)) {
            moveUnitTo(gameState.screen.selectedUnit, cell);
            return;
        }
        if(unitHere != null && unitHere.health > 0) {
            if(unitHere.attacked && unitHere.health > 0) {
                // Firing on the selected unit itself opens its command panel, the same way pound
                // does.
                if(unitHere == gameState.screen.selectedUnit) {
                    saveOrigin();
                    gameState.selectedItem = gameState.screen.selectedUnit;
                    gameState.setMode(4);
                    if(Main.options[Main.state]) {
                        gameState.screen.showMessage(new String[] {
                                Main.loadString(111), Main.loadString(112), Main.loadString(113)
                            }, null, false);
                    }
                    renderer.releaseBackBuffer();
                    renderer.menuPanel.refresh();
                    return;
                }
                gameState.screen.setSelectedUnit(unitHere);
                if(Main.options[Main.state] && !MenuScreen.unlockedFlags[1]) {
                    gameState.showHelpText((byte)1);
                }
                return;
            }
            // Any other living unit with a unitType other than 0 is attacked when a category 4
            // command is current. A blocked line shows message 116 at that unit instead.
            if(unitHere.unitType != 0 && gameState.screen.selectedUnit.commands.size() > 0 && ((Cell)gameState.screen.selectedUnit.commands.elementAt(gameState.screen.selectedUnit.currentIndex)).category == 4) {
                if(!gameState.screen.lineClear(gameState.screen.selectedUnit.position.x, gameState.screen.selectedUnit.position.y, cell.x, cell.y)) {
                    gameState.screen.showMessage(Main.readStrings(116), unitHere.position, true);
                    return;
                }
                moveUnitTo(gameState.screen.selectedUnit, cell);
                return;
            }
        }
        else {
            int pathLength;
            // If the cell is already on the queued path, the entries before it are dropped and
            // walking starts. For example, an index of 3 removes 3 queued steps.
            if((pathLength = gameState.screen.selectedUnit.indexOf(cell)) != -1) {
                for(int index = 0; index < pathLength; index++) {
                    gameState.screen.selectedUnit.commandQueues[0].removeElementAt(0);
                }
                gameState.screen.clearMarks();
                gameState.screen.selectedUnit.startStep(0, false, true);
                gameState.screen.activeUnit = gameState.screen.selectedUnit;
                gameState.screen.cancelRequested = false;
                return;
            }
            gameState.screen.floodDistances(gameState.screen.selectedUnit.position.x,
            		gameState.screen.selectedUnit.position.y, -1, cell.x, cell.y);
            // Otherwise a path to the cell is planned. If no path is found, queue 0 is emptied, so
            // nothing stays queued.
            if(!gameState.screen.computePath(gameState.screen.selectedUnit, cell, 0)) {
                gameState.screen.selectedUnit.commandQueues[0].removeAllElements();
            }
            gameState.screen.clearMarks();
            if(Main.options[Main.state] && !MenuScreen.unlockedFlags[2]) {
                gameState.showHelpText((byte)2);
            }
        }
    }

    /**
     * Carries out the current command at target. At level 1 it is sent first, so the other side
     * gets it before the local result. Afterwards tip 7 shows if any kind 1 unit has exactly 0
     * health.
     */
    public final void moveUnitTo(Unit unit, Point target) {
        gameState.screen.selectedUnit.faceTowards(target);
        if(MenuScreen.level == 1) {
            try {
                session.send(2, unit, target, unit.currentIndex);
            }
            catch(IOException ignored) {
            }
        }
        unit.executeCommand(target, gameState.screen);
        if(Main.options[Main.state] && !MenuScreen.unlockedFlags[7]) {
            for(int i = 0; i < gameState.screen.units.length; i++) {
            	Unit unitCheck;
                if((unitCheck = gameState.screen.units[i]).kind == 1 && unitCheck.health == 0) {
                    gameState.showHelpText((byte)7);
                    break;
                }
            }
        }
    }

    /**
     * Counts turns and toggles screen.paused every 15 turns at level 0, or every 30 otherwise. For
     * example, turn 15 at level 0 toggles it and shows message 222 or 221. paused feeds hitRoll in
     * updateSelection.
     */
    public final void tickTurn() {
        gameState.screen.turnCounter++;
        int period = MenuScreen.level == 0 ? 15 : 30;
        if(gameState.screen.turnCounter % period == 0) {
            gameState.screen.paused = !gameState.screen.paused;
            if(gameState.screen.paused) {
                gameState.screen.showMessage(Main.readStrings(222), null, false);
            }
            else {
                gameState.screen.showMessage(Main.readStrings(221), null, false);
            }
        }
    }

    /**
     * Ends the player's turn. At level 0 it autosaves to slot 0, ticks the turn and sets up
     * autoMove from state 3 with pathPending. At level 1 it ticks the turn and sends message 1.
     */
    private void confirmMove() {
        gameState.screen.activeUnit = null;
        gameState.setMode(6);
        if(MenuScreen.level == 0) {
            MenuScreen.unlockFlags[0] = 0;
            saveState(0);
            gameState.hasContinue = true;
            tickTurn();
            moveTime = System.currentTimeMillis();
            moveState = 3;
            saveOrigin();
            pathPending = true;
            gameState.screen.resetUnitProgress();
            // Resetting the frame count makes paint wait two frames before the first autoMove, so
            // the mode 6 screen is drawn first.
            framesSinceMove = 0;
            if(Main.options[Main.state] && !MenuScreen.unlockedFlags[6]) {
                gameState.showHelpText((byte)6);
            }
        }
        else if(MenuScreen.level == 1) {
            tickTurn();
            saveOrigin();
            gameState.screen.resetSpawnCounts();
            try {
                session.send(1, 0, 0, false);
            }
            catch(IOException ignored) {
            }
        }
    }

    /**
     * Returns whether any selectable unit exists. When the list has shrunk below selectedIndex, it
     * moves the selection to the last unit.
     */
    private boolean hasUnits() {
        if(gameState.screen.selectedUnits.size() > 0) {
            if(gameState.selectedIndex > gameState.screen.selectedUnits.size() - 1) {
                gameState.selectedIndex = gameState.screen.selectedUnits.size() - 1;
                gameState.selectedItem = (Unit)gameState.screen.selectedUnits.elementAt(gameState.selectedIndex);
                gameState.screen.setSelectedUnit(gameState.selectedItem);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Pushes a digit into the 4-digit buffer and checks it against the codes. Only digits 1, 3, 7
     * and 9 reach this method. For example, buffer 0,1,3,1 plus 7 becomes 1,3,1,7, so prefix 131
     * and code 1317. Codes apply only during a game and never at level 1.
     */
    private void handleCheatCode(int digit) {
        if(!gameState.screen.changed || MenuScreen.level == 1) {
            return;
        }
        int prefix = 0;
        // Shifts each digit left by one while building the number from the three digits that stay.
        // Buffers that are not yet full give short codes, such as 13, which match nothing.
        for(int i = 0; i < cheatBuffer.length - 1; i++) {
            prefix = prefix * 10 + cheatBuffer[i + 1];
            cheatBuffer[i] = cheatBuffer[i + 1];
        }
        cheatBuffer[cheatBuffer.length - 1] = digit;
        int code;
        if((code = prefix * 10 + cheatBuffer[cheatBuffer.length - 1]) == 1317) {
            clearCheatBuffer();
            GameRenderer.effectsEnabled = !GameRenderer.effectsEnabled;
            return;
        }
        if(code == 1719) {
            try {
	            clearCheatBuffer();
	            for(int i = 0; i < gameState.screen.selectedUnits.size(); i++) {
	                Unit unit;
	                (unit = (Unit)gameState.screen.selectedUnits.elementAt(i)).maxMoves = 200;
	                unit.movesLeft = 200;
	            }
            }
            catch(Exception ignored) {
            }
            return;
        }
        if(code == 1311) {
            try {
            clearCheatBuffer();
            gameState.screen.selectedUnit.maxMoves = 6;
            gameState.screen.selectedUnit.movesLeft = 6;
	        }
	        catch(Exception ignored) {
	        }
            return;
        }
        if(code == 1331) {
            try {
	            clearCheatBuffer();
	            Main.deleteSaveGame();
	            MenuScreen.initLevels();
            }
            catch(Exception ignored) {
            }
            return;
        }
        if(code == 1971) {
            clearCheatBuffer();
            GameRenderer.showDebugInfo = !GameRenderer.showDebugInfo;
            return;
        }
        if(code == 1973) {
            clearCheatBuffer();
            GameRenderer.hintsEnabled = !GameRenderer.hintsEnabled;
            return;
        }
        if(code == 1977) {
            clearCheatBuffer();
            GameRenderer.useBackBuffer = !GameRenderer.useBackBuffer;
            if(GameRenderer.useBackBuffer) {
                // Turning the back buffer on allocates a screen-sized image. Turning it off leaves
                // the old image in place.
                renderer.backBuffer = Image.createImage(GameRenderer.screenWidth, GameRenderer.screenHeight);
                renderer.bufferGraphics = renderer.backBuffer.getGraphics();
            }
            return;
        }
        if(code == 9177) {
            clearCheatBuffer();
            GameRenderer.vibrationEnabled = !GameRenderer.vibrationEnabled;
            return;
        }
        // Codes 3111 to 3191 load level slots 0 to 12 in order, keeping the progress of unitType 0
        // units.
        if(code == 3111) {
            clearCheatBuffer();
            loadLevelSlot(0);
            return;
        }
        if(code == 3113) {
            clearCheatBuffer();
            loadLevelSlot(1);
            return;
        }
        if(code == 3117) {
            clearCheatBuffer();
            loadLevelSlot(2);
            return;
        }
        if(code == 3119) {
            clearCheatBuffer();
            loadLevelSlot(3);
            return;
        }
        if(code == 3131) {
            clearCheatBuffer();
            loadLevelSlot(4);
            return;
        }
        if(code == 3133) {
            clearCheatBuffer();
            loadLevelSlot(5);
            return;
        }
        if(code == 3137) {
            clearCheatBuffer();
            loadLevelSlot(6);
            return;
        }
        if(code == 3139) {
            clearCheatBuffer();
            loadLevelSlot(7);
            return;
        }
        if(code == 3171) {
            clearCheatBuffer();
            loadLevelSlot(8);
            return;
        }
        if(code == 3173) {
            clearCheatBuffer();
            loadLevelSlot(9);
            return;
        }
        if(code == 3177) {
            clearCheatBuffer();
            loadLevelSlot(10);
            return;
        }
        if(code == 3179) {
            clearCheatBuffer();
            loadLevelSlot(11);
            return;
        }
        if(code == 3191) {
            clearCheatBuffer();
            loadLevelSlot(12);
            return;
        }
        if(code == 9133) {
            clearCheatBuffer();
            for(int i = 0; i < gameState.screen.selectedUnits.size(); i++) {
                Unit unit;
                (unit = (Unit)gameState.screen.selectedUnits.elementAt(i)).experience = 50000;
            }
        } else if(code == 9137) {
            clearCheatBuffer();
            resetUnitPaths();
        }
    }

    private void clearCheatBuffer() {
        for(int i = 0; i < cheatBuffer.length; i++)
            cheatBuffer[i] = 0;
    }

    /**
     * Restores a save slot: the level state first, then the menu state, from the same stream. The
     * order must match saveState. An empty slot does nothing.
     */
    public final void loadGame(int slot) {
        byte[] bytes;
        if((bytes = Main.readSaveRecord(slot)) == null) {
            return;
        } else {
            DataReader reader = new DataReader(new ByteArrayInputStream(bytes));
            gameState.screen.readState(reader);
            gameState.loadState(reader);
            gameState.setMode(1);
            busy = false;
            return;
        }
    }

    /**
     * Serialises the level state, then the menu state, into one record for the given slot, in the
     * order loadGame reads them back.
     */
    public final void saveState(int slot) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(stream);
        gameState.screen.writeState(writer);
        gameState.saveState(writer);
        Main.writeSaveRecord(slot, stream.toByteArray());
    }

    /**
     * Checks the level's triggers after each frame and each computer move. The first spawn with
     * extraY set whose trigger fires chooses the next story entry. Spawns with value 1 can end the
     * level or change level.
     */
    public final void refreshUnits() {
    	int triggered = 0;
        // With money at 0 or below and MenuScreen.level 0, only storyEntry is set, and no spawn or
        // exit checks run this frame.
        if(gameState.screen.money <= 0 && MenuScreen.level == 0) {
            gameState.screen.storyEntry = 217;
            return;
        }
        int spawnIndex = 0;
        while(spawnIndex < gameState.screen.spawns.length) {
            // Only the first firing spawn is used, because of the break. value 2 waits to open
            // menu 15 until after the loop, and only at level 0, where it also sets outcome 2.
            if(gameState.screen.spawns[spawnIndex].extraY != -1 && gameState.screen.triggerAction(gameState.screen.spawns[spawnIndex].effectId, false)) {
                gameState.screen.storyEntry = gameState.screen.spawns[spawnIndex].extraY;
                if(gameState.screen.spawns[spawnIndex].value == 2) {
                    triggered = 1;
                }
                else {
                    gameState.openMenu(15, null);
                }
                break;
            }
            spawnIndex++;
        }
        if(triggered != 0 && MenuScreen.level == 0) {
            gameState.openMenu(15, null);
            gameState.screen.changed = false;
            gameState.outcome = 2;
        }
        // Every value 1 spawn is checked, so more than one exit can fire in the same frame.
        for(int i = 0; i < gameState.screen.spawns.length; i++) {
            if(gameState.screen.spawns[i].value == 1 && gameState.screen.triggerAction(gameState.screen.spawns[i].effectId, false)) {
                // extraZ -1 does nothing. 127 ends the level through menu 15, except when
                // MenuScreen.level is 1. Any other value loads that level slot and shows the
                // transition image.
                if(gameState.screen.spawns[i].extraZ != -1 && gameState.screen.spawns[i].extraZ != 127) {
                    loadLevelSlot(gameState.screen.spawns[i].extraZ);
                    pauseState = 2;
                    gameState.screen.activeUnit = null;
                }
                else if(gameState.screen.spawns[i].extraZ == 127) {
                    gameState.screen.changed = false;
                    gameState.outcome = 1;
                    if(MenuScreen.level != 1) {
                        gameState.screen.storyEntry = 186;
                        gameState.openMenu(15, null);
                    }
                }
            }
        }
    }

    /**
     * Goes back offline: it clears the game-in-progress, back and network flags, sets level to 0,
     * and closes and drops any session.
     */
    public final void stopGame() {
    	gameState.screen.changed = false;
        gameState.backEnabled = false;
        waitingResponse = false;
        autoPlay = false;
        MenuScreen.level = 0;
        if(session != null) {
        	session.close();
            session = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Loads another level slot while carrying over each unitType 0 unit's experience, rank, age,
     * commands and range, matched by id. Stats are then recomputed, the briefing menu 15 is opened
     * and kind 2 commands are stripped.
     */
    public final void loadLevelSlot(int slot) {
    	// The old units are collected before load replaces the units array.
    	Vector saved = new Vector();
        for(int i = 0; i < gameState.screen.units.length; i++) {
            if(gameState.screen.units[i].unitType == 0) {
                saved.addElement(gameState.screen.units[i]);
            }
        }
        gameState.screen.load(gameState.screen.openLevelStream(slot), false, null);
        for(int i = 0; i < gameState.screen.units.length; i++) {
            if(gameState.screen.units[i].unitType == 0) {
                for(int j = 0; j < saved.size(); j++) {
                    Unit unit;
                    if((unit = (Unit)saved.elementAt(j)).id == gameState.screen.units[i].id) {
                        gameState.screen.units[i].experience = unit.experience;
                        gameState.screen.units[i].rank = unit.rank;
                        gameState.screen.units[i].age = unit.age;
                        // The commands Vector is shared with the old unit rather than copied.
                        // resetUnitPaths later gives units 0 to 2 a new Vector.
                        gameState.screen.units[i].commands = unit.commands;
                        gameState.screen.units[i].range = unit.range;
                        gameState.screen.units[i].computeStats();
                        gameState.screen.units[i].resetStats();
                    }
                }
            }
        }
        // Selection is rebuilt after the copied stats are in place, so the list reflects the
        // carried-over units.
        gameState.screen.refreshSelection();
        gameState.openMenu(15, null);
        busy = false;
        resetUnitPaths();
        if(gameState.screen.selectedUnits.size() > 0) {
            gameState.screen.centerView(((Unit) gameState.screen.selectedUnits.firstElement()).position, true);
        }
    }

    /**
     * Removes kind 2 commands from units with id 0, 1 or 2 and resets their current index to 0.
     * Other units are skipped. A new Vector is built rather than changing the old one.
     */
    private void resetUnitPaths() {
        int i = 0;
        for(; i < gameState.screen.units.length; i++) {
        	Unit unit;
            if((unit = gameState.screen.units[i]).id != 0 && unit.id != 1 && unit.id != 2) {
                continue;
            }
            Vector kept = new Vector();
            for(int j = 0; j < unit.commands.size(); j++) {
            	Cell command;
                if((command = (Cell)unit.commands.elementAt(j)).kind != 2) {
                    kept.addElement(command);
                }
            }
            unit.commands = kept;
            unit.currentIndex = 0;
        }
    }

    /**
     * Sets up a pan of the camera and cursor to target, which is given in cell coordinates. It
     * records start points and deltas, then sets animating and busy so that paint steps it and
     * input waits.
     */
    private void beginDrag(Point target) {
        Point mirrored = new Point(target.x * 2 - gameState.screen.originX, target.y * 2 - gameState.screen.originY);
        Point centre = new Point(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2);
        GameRenderer.screenToIso(centre, mirrored);
        dragStart = new Point(gameState.screen.originX, gameState.screen.originY);
        dragDelta = new Point((target.x << 1) - mirrored.x * 2 - dragStart.x, (target.y << 1) - mirrored.y * 2 - dragStart.y);
        viewStart = new Point(gameState.screen.cursorX, gameState.screen.cursorY);
        // viewTarget is an offset, not a position. For example, target (5,3) with the cursor at
        // (6,4) gives (4,2).
        viewTarget = new Point(target.x * 2 - viewStart.x, target.y * 2 - viewStart.y);
        animating = true;
        busy = true;
        animStep = 0;
        gameState.screen.needsRedraw = true;
    }

    /**
     * Advances the pan by 20 percent per frame, so it takes five frames, about half a second at
     * 100 ms per tick. The last step centres on the selected unit instead of interpolating.
     */
    private void advanceDrag() {
        animStep += 20;
        if(animStep >= 100) {
            animStep = 100;
            animating = false;
            busy = false;
            gameState.screen.centerView(gameState.screen.selectedUnit.position, true);
        }
        else {
            // Linear interpolation. For example, a start of 0, a delta of 10 and step 40 give an
            // origin of 4.
            gameState.screen.originX = dragStart.x + dragDelta.x * animStep / 100;
            gameState.screen.originY = dragStart.y + dragDelta.y * animStep / 100;
            gameState.screen.cursorX = viewStart.x + viewTarget.x * animStep / 100;
            gameState.screen.cursorY = viewStart.y + viewTarget.y * animStep / 100;
        }
        gameState.screen.needsRedraw = true;
    }
}

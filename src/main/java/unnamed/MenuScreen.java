/*
 * Keeps the state behind the game's menu and list screens and part of its play-mode cursor state.
 * openMenu takes a menu number and fills itemLabels, the title and the three soft-key labels,
 * records the prior menu through pushMenu, then sizes a scroll window (firstIndex, visibleCount,
 * maxVisible) from the screen height and font heights; scrollUp and scrollDown move that window
 * row by row or three rows at a time. setMode switches play modes and can divert into a one-time
 * help page through showHelpText, which loads the page text and opens menu 17. update drives a
 * blink counter and, outside mode 0, the Level timers. initLevels builds the static save-slot
 * tables that menus 11 and 12 copy from.
 */
package unnamed;

import Main.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Per-screen state lives in instance fields, while the save-slot tables, help-page flags and blink
 * counter are static and shared by every instance; the constructor points the static instance at
 * the newest one.
 */
public final class MenuScreen {
    /**
     * Zero while a menu is showing; update advances the level only when this is nonzero, and
     * openMenu resets it to 0.
     */
    public int mode;
    /**
     * Mode captured by openWithBack before openMenu clears mode.
     */
    public int savedMode;
    public int selectedIndex;
    /**
     * Highlighted Unit in play; loadState takes it from screen.selectedUnits at selectedIndex.
     */
    public Unit selectedItem;
    public Cell pendingItem;
    public Level screen;
    public Vector items = new Vector(20);

    public int outcome;
    public int pendingIndex;
    public int timer;
    /**
     * startPoint and endPoint are set by startMove in mode 1, with endPoint fixed at (0, 5).
     */
    public Point startPoint = new Point();
    public Point endPoint = new Point();
    public Point blastPos = new Point();
    public int blastProgress;

    public boolean blastShown;
    public boolean hasStart;
    public int phase;
    /**
     * Start and offset of a mode-0 move; toPos holds an offset chosen by facing, not an absolute
     * position.
     */
    public Point fromPos = new Point();
    public Point toPos = new Point();

    public String playerName;
    public int score;
    public String dateText;
    public int lives;
    public int bestScore;
    public String errorText;
    public int errorCode;
    public int hitCount;
    public int coinCount;
    public int bonus;

    // Item data
    public int[] itemIds = new int[20];
    public int[] itemValues = new int[20];
    public short[] itemFlags = new short[20];
    public String[] itemNames = new String[20];
    public String[] itemTexts = new String[20];
    public short[] itemX = new short[20];
    public short[] itemY = new short[20];
    public short[] itemWidths = new short[20];

    // Menu state
    public int itemCount;
    public String title;
    public String[] itemLabels;
    public int menuId;
    public int menuType;
    /**
     * Height of one list row; maxVisible is the list area height divided by this.
     */
    public int rowHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    public int maxVisible;
    public int listAreaHeight;
    /**
     * Gap under the list, one and a quarter large-font lines, subtracted from the list area
     * height.
     */
    public int itemSpacing = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() * 5 / 4;
    public int paddingTop = 0;

    /**
     * Menu that was current before the last pushMenu; it starts at -10 before any menu has been
     * pushed.
     */
    public int previousMenu = -10;
    public boolean backEnabled = false;
    /**
     * One and a quarter medium-font lines; with a 16-pixel font, 16 * 5 / 4 = 20.
     */
    public static final int titleHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() * 5 / 4;

    public boolean hasContinue = false;
    public int previousState;
    public boolean locked = false;
    /**
     * True for selectable lists, where scrolling moves selectedRow one row; false for read-only
     * text, where scrolling pages the window three rows and leaves selectedRow alone.
     */
    public boolean linearList = true;
    public boolean showHint = false;
    /**
     * blinkTick bounces between 0 and 2 as update adds blinkStep, which flips sign at either end.
     */
    public static int blinkTick = 0;
    public static int blinkStep = 1;

    public static int level;

    public static String[] levelNames;
    /**
     * Indexed by the help page id given to showHelpText.
     */
    public static boolean[] unlockedFlags = new boolean[14];   // help pages already shown
    public static int lastSelected = -1;
    public static int selectedLevel = -1;
    public static int currentLevel = -1;
    public static String saveFileName = null;


    /**
     * These static labels load strings during class initialization, so Main must be able to
     * load strings before MenuScreen is first used.
     */
    public static final String[] mainMenuLabels = new String[]{Main.loadString(8), Main.loadString(9), Main.loadString(10), Main.loadString(11)};
    public static final String[] confirmLabels = new String[]{Main.loadString(34), Main.loadString(35)};
    public static final String[] okLabels = new String[]{Main.loadString(4)};
    public static final String[] saveLabels = new String[]{Main.loadString(40), Main.loadString(41), Main.loadString(42)};
    public static final String[] helpLabels = Main.readStrings(43);
    public static final String[] aboutLabels = Main.readStrings(292);
    public static final String[] quitLabels = Main.readStrings(33);
    // status bar labels
    public String leftLabel = "";
    public String centerLabel = "";
    public String rightLabel = "";

    /**
     * Index of the first label drawn.
     */
    public int firstIndex;
    /**
     * One past the last label index drawn, not a row count once the list has scrolled: scrolling
     * shifts it together with firstIndex, so with firstIndex 3 and visibleCount 17 rows 3 to 16
     * are shown.
     */
    public int visibleCount;
    /**
     * Index into itemLabels of the highlighted row, not a position within the window.
     */
    public int selectedRow = 0; // selected row


    /**
     * Number of save slots; initLevels sets it from the store's record count or from free space.
     */
    public static int maxLevels = 2;
    /**
     * Per-slot byte copied into selectedFlags when menus 11 and 12 open; initLevels sets every
     * entry to 1.
     */
    public static byte[] unlockFlags = null;
    /**
     * Per-slot index copied into slotIndex; initLevels sets entry i to i.
     */
    public static byte[] levelOrder = null;
    public static MenuScreen instance;
    /**
     * selectedFlags and slotIndex run parallel to itemLabels of menus 11 and 12, so row r of the
     * list maps to selectedFlags[r] and slotIndex[r].
     */
    public static boolean[] selectedFlags;
    public static byte[] slotIndex;

    /**
     * Written and read back as the first byte of the state record.
     */
    public static int difficulty = 0;

    /**
     * When true, menu 12 lists slot 0 as well; initLevels clears it.
     */
    public static boolean slotsNeedInit = false;


    /**
     * Each new MenuScreen replaces the shared static instance and builds its own Level.
     */
    public MenuScreen(GameCanvas canvas) {
        instance = this;
        screen = new Level(canvas);
    }

    // updates the blink counter and, while playing, the level
    public final void update() {
        // With blinkStep 1 from tick 0 the sequence runs 1, 2 (step flips to -1), 1, 0 (step flips
        // to 1), 1, and so on.
        blinkTick += blinkStep;
        if (blinkTick >= 2 || blinkTick <= 0) {
            blinkStep = -blinkStep;
        }
        
        // Level timers and animations advance only outside menus; tickActiveUnit is called only
        // when there is an active unit.
        if (this.mode != 0) {
            this.screen.updateSpawnTimers();
            this.screen.advanceHit();
            this.screen.advanceAttack();
            this.screen.advanceBlast();
            if (this.screen.activeUnit != null) {
                this.screen.tickActiveUnit();
            }
        }
    }

    // shows a paged, non-selectable list
    public final void showPagedList(int menuType, int startIndex, String[] items) {
        // pageStart is stored for later use; menuId is set to 9 directly, so previousMenu keeps
        // its old value and selectedRow is not reset.
        this.pageStart = startIndex;
        this.menuType = menuType;
        this.itemLabels = items;
        this.menuId = 9;
        // Example: a screen 208 high, titleHeight 20, paddingTop 0 and itemSpacing 20 give 168;
        // with rowHeight 12, maxVisible is 14, so 30 labels show 14 at first.
        this.listAreaHeight = GameRenderer.screenHeight - titleHeight - this.paddingTop - this.itemSpacing;
        this.firstIndex = 0;
        linearList = false;
        itemCount = this.itemLabels.length;
        maxVisible = listAreaHeight / rowHeight;
        visibleCount = (itemCount >= maxVisible ? maxVisible : itemCount);
        setLabels(Main.loadString(44), "", Main.loadString(45));
    }

    // opens a menu — saves current one, loads options, etc
    public final void openMenu(int menuIdx, String last) {
        // Opening any menu leaves play mode and unlocks scrolling, which the selection search
        // below depends on, since scrollDown returns early while locked.
        mode = 0;
        locked = false;
        // When the main menu (-1) is left, its highlighted row is kept in savedRow so reopening
        // can reselect it.
        if (menuId == -1) savedRow = selectedRow;
        selectedRow = 0;

        switch (menuIdx) {
            case -1: {
                pushMenu(menuIdx);
                // Five labels are always present, plus one for continue and, at level 0, one or
                // two more. Example: hasContinue, level 0 and screen.changed give 5 + 1 + 2 = 8
                // labels.
                int count = 5 + (hasContinue ? 1 : 0);
                count += (level == 0 ? (screen.changed ? 2 : 1) : 0);
                itemLabels = new String[count];
                count = 0;
                itemLabels[count++] = Main.loadString(1);
                if (level == 0) {
                    itemLabels[count++] = Main.loadString(2);
                    if (screen.changed) {
                        itemLabels[count++] = Main.loadString(3);
                    }
                }
                if (hasContinue) itemLabels[count++] = Main.loadString(7);
                itemLabels[count++] = Main.loadString(4);
                itemLabels[count++] = Main.loadString(5);
                itemLabels[count++] = Main.loadString(22);
                // count is not advanced here, so it ends as the last valid index, which the
                // savedRow check below compares against.
                itemLabels[count] = Main.loadString(0);
                title = Main.loadString(14);
                linearList = true;
                setLabels(backEnabled ? Main.loadString(46) : "", "", Main.loadString(45));
                // A row past the last label is not reselected. If hasContinue, level or
                // screen.changed differ since the row was saved, that row may hold another label.
                if (savedMode != -10 && savedRow <= count) last = itemLabels[savedRow];
                break;

            }
            case 0: {
                // backEnabled stays false for later main-menu openings too, until openWithBack
                // sets it again.
                backEnabled = false;
                pushMenu(0);
                linearList = true;
                title = Main.loadString(15);
                itemLabels = confirmLabels;
                setLabels(Main.loadString(47), "", Main.loadString(45));
                break;
            }
            case 1: {
                pushMenu(1);
                itemLabels = quitLabels;
                title = Main.loadString(16);
                linearList = false;
                setLabels("", "", Main.loadString(45));
                break;
            }
            case 2: {
                pushMenu(2);
                itemLabels = okLabels;
                title = Main.loadString(17);
                linearList = true;
                setLabels(Main.loadString(47), "", Main.loadString(45));
                break;
            }
            case 3: {
                pushMenu(3);
                itemLabels = helpLabels;
                title = Main.loadString(22);
                linearList = false;
                setLabels("", "", Main.loadString(45));
                break;
            }
            case 4: {
                pushMenu(4);
                itemLabels = aboutLabels;
                title = Main.loadString(291);
                linearList = false;
                setLabels("", "", Main.loadString(45));
                break;
            }
            
            case 11:
                pushMenu(11);
                title = Main.loadString(18);
                Main.openSaveStore();
                // Slot 0 is left out, so entry i shows slot i + 1; with maxLevels 4 the list holds
                // slots 1 to 3.
                itemLabels = new String[maxLevels - 1];
                selectedFlags = new boolean[maxLevels - 1];
                slotIndex = new byte[maxLevels - 1];
                for (int i = 0; i < maxLevels - 1; i++) {
                    itemLabels[i] = levelNames[i + 1];
                    selectedFlags[i] = unlockFlags[i + 1] == 1;
                    slotIndex[i] = levelOrder[i + 1];
                }
                linearList = true;
                setLabels(Main.loadString(47), "", Main.loadString(69));
                break;

            case 12:
                pushMenu(12);
                title = Main.loadString(21);
                Main.openSaveStore();
                // Slot 0 is listed only while slotsNeedInit is set; otherwise entry i shows slot i
                // + 1, as in menu 11.
                int minLevel = (slotsNeedInit ? 0 : 1);
                itemLabels = new String[maxLevels - minLevel];
                selectedFlags = new boolean[maxLevels - minLevel];
                slotIndex = new byte[maxLevels - minLevel];
                for (int i = 0; i < maxLevels - minLevel; i++) {
                    itemLabels[i] = levelNames[i + minLevel];
                    selectedFlags[i] = unlockFlags[i + minLevel] == 1;
                    slotIndex[i] = levelOrder[i + minLevel];
                }
                linearList = true;
                setLabels(Main.loadString(47), "", "");
                System.out.println("aa");
                break;
               
            case 13: {
                pushMenu(13);
                // Two save options, or three when the level has changed, copied from the front of
                // saveLabels.
                itemCount = screen.changed ? 3 : 2;
                itemLabels = new String[itemCount];
                for (int i = 0; i < itemCount; i++) itemLabels[i] = saveLabels[i];
                title = Main.loadString(19);
                linearList = true;
                setLabels(Main.loadString(47), "", Main.loadString(45));
                break;
            }
            case 14:
            case 15: {
                pushMenu(menuIdx);
                // The text comes from the string block named by screen.storyEntry.
                itemLabels = Main.readStrings(screen.storyEntry);
                title = Main.loadString(20);
                linearList = false;
                setLabels("", "", Main.loadString(45));
                break;
            }
            case 16: {
                // Menus 16, 22, 25 and 28 set menuId without pushMenu, so previousMenu is left as
                // it was, and, like menu 17, they keep whatever itemLabels already holds, which
                // sets the row count below.
                title = Main.loadString(32);
                menuId = 16;
                linearList = false;
                setLabels("", "", Main.loadString(45));
                break;
            }
            case 17: {
                // showHelpText loads itemLabels before opening this menu, since this case sets no
                // labels itself.
                pushMenu(17);
                title = Main.loadString(117);
                linearList = false;
                setLabels(Main.loadString(118), "", Main.loadString(45));
                break;
            }
            case 18: {
                pushMenu(18);
                title = Main.loadString(132);
                itemLabels = new String[3];
                itemLabels[0] = Main.loadString(133);
                itemLabels[1] = Main.loadString(134);
                itemLabels[2] = Main.loadString(135);
                linearList = true;
                setLabels(Main.loadString(47), "", Main.loadString(45));
                break;
            }
            case 19: {
                pushMenu(19);
                itemLabels = Main.readStrings(290);
                title = "";
                linearList = false;
                setLabels("", "", Main.loadString(45));
                break;
            }
            case 21: {
                pushMenu(21);
                itemLabels = mainMenuLabels;
                title = Main.loadString(23);
                linearList = true;
                setLabels("", "", Main.loadString(45));

                break;
            }
            case 22: {
                title = Main.loadString(31);
                menuId = 22;
                setLabels("", "", Main.loadString(53));
                linearList = false;
                break;
            }
            case 25: {
                title = Main.loadString(26);
                menuId = 25;
                setLabels(Main.loadString(51), Main.loadString(50), Main.loadString(49));
                linearList = true;
                break;
            }
            case 26: {
                itemLabels = new String[5];
                // Each label appends a current field value to a fixed prefix, so playerName,
                // score, dateText, lives and bestScore must be set before this menu opens.
                itemLabels[0] = Main.loadString(54) + playerName;
                itemLabels[1] = Main.loadString(55) + score;
                itemLabels[2] = Main.loadString(56) + dateText;
                itemLabels[3] = Main.loadString(57) + lives;
                itemLabels[4] = Main.loadString(58) + bestScore;
                title = Main.loadString(27);
                menuId = 26;
                // With showHint the left soft key stays empty and, further down, one row fewer is
                // made visible.
                if (showHint) {
                    setLabels(Main.loadString(44), "", "");
                } else {
                    setLabels(Main.loadString(44), "", Main.loadString(52));
                }
                linearList = false;
                break;
            }
            case 28: {
                title = Main.loadString(28);
                menuId = 28;
                setLabels(Main.loadString(44), "", Main.loadString(48));
                linearList = true;
                break;
            }
            case 29: {
                itemLabels = new String[2];
                itemLabels[0] = Main.loadString(63) + errorText;
                itemLabels[1] = Main.loadString(64) + errorCode;
                title = Main.loadString(29);
                menuId = 29;
                linearList = false;
                setLabels(Main.loadString(66), "", Main.loadString(67));
                break;
            }
            case 30: {
                title = Main.loadString(30);
                menuId = 30;
                itemLabels = new String[]{Main.loadString(60), Main.loadString(61), Main.loadString(62)};
                linearList = false;
                setLabels(Main.loadString(44), "", "");
                break;
            }
            case 31: {
                title = "";
                menuId = 31;
                itemLabels = Main.readStrings(289);
                setLabels("", "", Main.loadString(45));
                linearList = false;
                break;
            }
            case 32: {
                title = "";
                menuId = 32;
                itemLabels = Main.readStrings(223);
                setLabels("", "", Main.loadString(45));
                linearList = false;
                break;
            }
        }

        // The byte cast keeps the count right only for up to 127 labels.
        itemCount = (byte) itemLabels.length;
        listAreaHeight = GameRenderer.screenHeight - titleHeight - this.paddingTop - this.itemSpacing;
        // calc visible rows — one row less on menu 26 while showHint is set
        this.firstIndex = 0;
        // Example: listAreaHeight 168 and rowHeight 12 give 14 rows, or 13 on menu 26 with
        // showHint.
        this.maxVisible = (this.listAreaHeight / rowHeight) - ((this.showHint && this.menuId == 26) ? 1 : 0);
        this.visibleCount = (this.itemCount >= maxVisible ? maxVisible : itemCount);

        // if last param set, scroll to that item (selection memory)
        if (last != null) {
            for (int i = 0; i < itemCount; i++) {
                if (itemLabels[i].toLowerCase().equals(last.toLowerCase())) {
                    for (int j = 0; j < i; j++) scrollDown();
                    break;
                }
            }
        }
       
        // On the slot menu the left soft key shows string 68 only when the highlighted slot's flag
        // is false; scrollUp and scrollDown refresh it the same way.
        if (menuIdx == 12) {
            setLabels(Main.loadString(47), "", (selectedFlags[selectedRow] == false ? Main.loadString(68) : ""));
        }

    }

    // scroll up in menu list, handles paging
    public final void scrollUp() {
        // Nothing moves while locked.
        if (locked) return;
        if (linearList) {
            // Inside the window only the highlight moves; at its top edge the window shifts up one
            // row with it. Example: firstIndex 3, visibleCount 17, selectedRow 3 become 2, 16 and
            // 2.
            if (selectedRow > firstIndex) {
                selectedRow--;
            } else if (selectedRow > 0) {
                selectedRow--;
                visibleCount--;
                firstIndex--;
            }
        } else {
            // Paged text of fewer than three labels does not scroll; otherwise the window steps
            // back three rows, snapping to the top once firstIndex is 2 or less.
            if (itemCount < 3) return;
            if (firstIndex > 2) {
                visibleCount -= 3;
                firstIndex -= 3;
            } else {
                visibleCount = (maxVisible < itemCount ? maxVisible : itemCount);
                firstIndex = 0;
            }
            
        }
        if(menuId==12)
        {

              setLabels(Main.loadString(47), "", (selectedFlags[selectedRow] == false ? Main.loadString(68) : ""));
        }
    }

    // scroll down
    public final void scrollDown() {
        if (locked) return;
        if (linearList) {
            // The highlight moves freely down to the last visible row, then drags the window down
            // one row per press until the final label.
            if (selectedRow < visibleCount - 1) {
                selectedRow++;
            } else if (selectedRow < itemCount - 1) {
                selectedRow++;
                visibleCount++;
                firstIndex++;
            }
        } else {
            if (itemCount < 3) return;
            // Pages forward three rows while more than two labels remain below, then pins the
            // window to the end. Example: 20 labels and maxVisible 14 take (firstIndex,
            // visibleCount) from (0,14) to (3,17) to (6,20), where it stays.
            if (visibleCount < itemCount - 2) {
                visibleCount += 3;
                firstIndex += 3;
            } else {
                visibleCount = itemCount;
                firstIndex = (maxVisible < itemCount ? visibleCount - maxVisible : 0);
            }
            
        }
              if(menuId==12)
        {

              setLabels(Main.loadString(47), "", (selectedFlags[selectedRow] == false ? Main.loadString(68) : ""));
        }
    }

    // opens the main menu, remembering the current mode
    public final void openWithBack(boolean enabled) {
        // mode must be copied before openMenu, which clears it to 0.
        savedMode = mode;
        backEnabled = enabled;
        openMenu(-1, null);
    }

    /**
     * Records the menu being left so a back action can return to it.
     */
    private void pushMenu(int newMenuId) {
        previousMenu = menuId;
        menuId = newMenuId;
    }

    /**
     * Parameters arrive as right, center, left, in that order, so callers pass the right soft-key
     * text first.
     */
    public final void setLabels(String right, String center, String left) {
        leftLabel = left;
        centerLabel = center;
        rightLabel = right;
    }

    // resets the list to the top with the given number of rows
    public final void resetList(int count) {
        // Same sizing as showPagedList, but it also returns the highlight to row 0 and leaves the
        // labels and linearList untouched.
        listAreaHeight = GameRenderer.screenHeight - titleHeight - this.paddingTop - this.itemSpacing;
        selectedRow = 0;
        firstIndex = 0;
        this.itemCount = count;
        maxVisible = listAreaHeight / rowHeight;
        visibleCount = (this.itemCount >= maxVisible ? maxVisible : this.itemCount);
    }


    // sets up the save slot list
    public static final void initLevels() {
        slotsNeedInit = false;
        // A negative count from openSaveStore is treated as no stored slots, so new ones are sized
        // from free space.
        int saveCount = Main.openSaveStore();

        if (saveCount < 0) {
            // 7000 bytes per slot, clamped to between 2 and 10 slots: 50000 free gives 7, 150000
            // gives 10, 10000 gives 2.
            int available = Main.freeSpace / 7000;
            if (available > 10) 
                maxLevels = 10;
            else 
                maxLevels = available;
            if (maxLevels < 2) 
                maxLevels = 2;
        } else {
            maxLevels = saveCount;
        }
        levelNames = new String[maxLevels];
        unlockFlags = new byte[maxLevels];
        levelOrder = new byte[maxLevels];

        // Slot 0 gets its own name string; the rest share another, all marked 1 and ordered by
        // index.
        levelNames[0] = Main.loadString(77);
        unlockFlags[0] = 1;
        levelOrder[0] = 0;

        for (int i = 1; i < maxLevels; i++) {
            levelNames[i] = Main.loadString(78);
            unlockFlags[i] = 1;
            levelOrder[i] = (byte) i;
        }
        // With existing slots the tables are only rebuilt in memory; a record holding "1" is
        // written for each slot only when the slots were sized from free space.
        if (saveCount >= 0) 
            return;
        for (int i = 0; i < maxLevels; i++) 
            Main.writeSaveRecord(i, "1".getBytes());
    }


    // save menu/cursor state to a record
    public final void saveState(DataWriter out) {
        // Writes difficulty, mode and selectedIndex as bytes, then the selected unit id as a
        // short; loadState reads them back in the same order. Any exception stops writing silently
        // and leaves the record short.
        try {
            out.writeByte(difficulty);
            out.writeByte(mode);
            out.writeByte(selectedIndex);
            out.writeShort(screen.selectedUnit.id);
        } catch (java.lang.Exception e) {
        }
    }

    // load menu/cursor state from a record
    public final void loadState(DataReader in) {
        // Fields are assigned as they are read, so a failure partway leaves the earlier ones
        // updated and the rest unchanged.
        try {
            difficulty=in.readByte();
            mode = in.readByte();
            selectedIndex = in.readByte();
            short s = in.readShort();

            // If this lookup throws, the catch also skips restoring the unit selected by id.
            selectedItem = (Unit) screen.selectedUnits.elementAt(selectedIndex);
            screen.setSelectedUnit(screen.unitById(s));
        } catch (java.lang.Exception e) {
        }
    }


    // starts a move animation for a unit
    public final void startMove(Unit item, int mode) {
        // mode here is the parameter, which shadows the field and leaves it untouched. Mode 0 sets
        // a move from the unit's position by an offset chosen by facing: 0 gives (-10, 0), 1 gives
        // (10, 0), 2 gives (10, 5), 3 gives (-10, 5), any other facing (0, 0).
        if (mode == 0) {
            phase = 0;
            fromPos.set(item.position);
            int dx = 0, dy = 0;
            if (item.facing == 0) dx = -10;
            else if (item.facing == 1) dx = 10;
            else if (item.facing == 2) {
                dx = 10;
                dy = 5;
            } else if (item.facing == 3) {
                dx = -10;
                dy = 5;
            }
            toPos.set(dx, dy);
            hasStart = true;
        } else if (mode == 1) {
            // Mode 1 resets the timer, marks the canvas busy and sets an end offset of (0, 5).
            timer = 0;
            GameCanvas.busy = true;
            startPoint.set(item.position);
            endPoint.set(0, 5);
            hasEnd = true;
        }
    }

    // set cursor position
    public final void showBlast(Point pos) {
        // Stores the given Point itself, so later changes to the caller's Point also move the
        // blast.
        blastPos = pos;
        blastProgress = 0;
        blastShown = true;
    }

    /**
     * Set by startMove in mode 1, as hasStart is in mode 0.
     */
    public boolean hasEnd;   // end point set

    // switches the play mode and updates the soft-key labels, showing a help page first where due
    public final void setMode(int newMode) {
        // mode is set before any help page opens, so showHelpText records it in
        // previousState before the help menu clears mode to 0.
        mode = newMode;
        // Any mode change asks the level to redraw, even when a help page opens instead.
        screen.needsRedraw = true;

        if (newMode == 1 || newMode == 2) {
            // Each help page is shown at most once, since showHelpText marks its flag, and only
            // while the option for the current state is on. Modes 1 and 2 share page 0.
            if (Main.options[Main.state] && !unlockedFlags[0]) {
                 showHelpText((byte) 0);
                 return;
             }
            setLabels(Main.loadString(71), "", Main.loadString(70));
            return;
        }

        if (newMode == 5) {
            if (Main.options[Main.state] && !unlockedFlags[10]) {
                 showHelpText((byte) 10);
                 return;
             }
            // The left soft key offers string 76 only while pendingItem is set.
            setLabels(Main.loadString(74), "", pendingItem != null ? Main.loadString(76) : "");
            return;
        }

        if (newMode == 4) {
            if (Main.options[Main.state] && !unlockedFlags[9]) {
                 showHelpText((byte) 9);
                 return;
             }
            // The left key appears only with at least one selected unit and commands on
            // selectedItem; because of the && order, commands are read only when selectedUnits is
            // non-empty.
            setLabels(Main.loadString(74), "", (screen.selectedUnits.size() > 0 && selectedItem.commands.size() > 0 ? Main.loadString(75) : ""));
            return;
        }

        if (newMode == 3) {
            if (Main.options[Main.state] && !unlockedFlags[12]) {
                 showHelpText((byte) 12);
                 return;
             }
            // Page 12 comes first; page 11 can show only on a later switch to mode 3, and only
            // while selectedItem.age is below its getLevel().
            if (Main.options[Main.state] && !unlockedFlags[11] && selectedItem.age < selectedItem.getLevel()) {
                 showHelpText((byte) 11);
                 return;
             }
            setLabels(Main.loadString(73), "", (screen.selectedUnits.size() > 0 ? Main.loadString(72) : ""));
            return;
        }

        // Mode 6 sets only the right soft key at level 0 and clears all three keys elsewhere;
        // modes not handled here keep the current labels.
        if (newMode == 6) {
            if (level == 0) {
                setLabels(Main.loadString(187), "", "");
            } else {
                setLabels("", "", "");
            }
        }
    }

    /**
     * Written when the main menu is left and read back when it reopens.
     */
    public int savedRow = 0; // saved selected row (returns position)
    /**
     * Start index given to showPagedList.
     */
    public int pageStart;

    public final void showHelpText(byte id) {
        // Maps each page id to its string block; an id without a case keeps the current
        // itemLabels.
        switch (id){
            case 0:
                itemLabels = Main.readStrings(119); 
                break;
            case 1:
                itemLabels = Main.readStrings(124); 
                break;
            case 2:
                itemLabels = Main.readStrings(125); 
                break;
            case 3:
                itemLabels = Main.readStrings(131); 
                break;
            case 4:
                itemLabels = Main.readStrings(126); 
                break;
            case 5:
                itemLabels = Main.readStrings(127); 
                break;
            case 6:
                itemLabels = Main.readStrings(128); 
                break;
            case 7:
                itemLabels = Main.readStrings(129); 
                break;
            case 8:
                itemLabels = Main.readStrings(130); 
                break;
            case 9:
                itemLabels = Main.readStrings(120);
                break;
            case 10:
                itemLabels = Main.readStrings(121);
                break;
            case 11:
                itemLabels = Main.readStrings(123);
                break;
            case 12:
                itemLabels = Main.readStrings(122);
                break;
            default:
                break;
        }
        // Saves the play mode to return to; it must be read here, before mode is cleared.
        previousState = mode;
        openMenu(17, null);
        // Once set, setMode skips this page on later switches.
        unlockedFlags[id]=true;
        mode=0;
    }
}

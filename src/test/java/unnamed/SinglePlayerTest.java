/*
 * Tests single-player features through the MIDlet running in the test JVM, using Phone to press
 * keys and to run setup on the event thread. All tests share one MIDlet and its static state, so
 * each starts from Phone.newGame or the main menu. Name-ascending order makes the exit test, whose
 * name sorts last, run after the others, since it destroys the MIDlet. The helpers read the
 * current MenuScreen and its Level from the canvas, off the event thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.canvas;
import static unnamed.Phone.cursorTo;
import static unnamed.Phone.frames;
import static unnamed.Phone.press;
import static unnamed.Phone.run;
import static unnamed.Phone.waitFor;

import Main.Main;

import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The single-player jobs, each tried through the running MIDlet as a user would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {

    /**
     * Looks the unit up in the current level on each call, so a loaded game's units are found
     * again.
     */
    private static Unit unit(int id) {
        return menu().screen.unitById(id);
    }

    private static List<String> labels() {
        return Arrays.asList(menu().itemLabels);
    }

    private static void waitForPlayerTurn() {
        // Both the turn mode and a clear busy flag are required; 60 s allows for a full enemy
        // turn.
        waitFor("the player's turn", () -> menu().mode == 1 && !GameCanvas.busy, 60000);
    }

    private static MenuScreen menu() {
        return canvas.gameState;
    }

    @Test
    public void newGameGoesThroughModeDifficultyAndBriefingToTheMap() {
        Phone.mainMenu();
        Main.options[Main.state] = false;
        run(() -> {
            // Stopping the game and reopening the menu without back gives the menu as it is before
            // any game.
            canvas.stopGame();
            menu().openWithBack(false);
        });
        Phone.choose(Main.loadString(1));
        // Menu 0 offers the two play modes (strings 34 and 35); fire takes the first and leads to
        // difficulty menu 18.
        assertEquals(0, menu().menuId);
        assertArrayEquals(new String[] { Main.loadString(34), Main.loadString(35) }, menu().itemLabels);
        press(FIRE);
        assertEquals(18, menu().menuId);
        press(56); // 8: down to the second difficulty
        press(FIRE);
        // The second difficulty row is stored as difficulty 1, and the briefing (menu 15) follows
        // with the first string of block 140.
        assertEquals(1, MenuScreen.difficulty);
        assertEquals(15, menu().menuId);
        assertEquals(Main.readStrings(140)[0], menu().itemLabels[0]);
        press(FIRE);
        waitFor("the map", () -> menu().mode == 1, 3000);
        Level level = menu().screen;
        Unit first = (Unit) level.selectedUnits.firstElement();
        assertEquals(first, level.selectedUnit);
        frames(8);
        // Once the map opens, the first selected unit is the selected unit, and the cursor stands
        // on its cell in half-cell units.
        assertEquals(first.position.x * 2, level.cursorX);
        assertEquals(first.position.y * 2, level.cursorY);
    }

    @Test
    public void mainMenuRowsFollowTheGameState() {
        Phone.newGame();
        run(() -> {
            canvas.stopGame();
            menu().hasContinue = false;
            menu().openWithBack(false);
        });
        // With no game and no saved continue, the main menu has these six rows in this order.
        assertEquals(Arrays.asList(Main.loadString(1), Main.loadString(2), Main.loadString(4), Main.loadString(5), Main.loadString(22), Main.loadString(0)), labels());
        Phone.newGame();
        press(LEFT_SOFT);
        assertEquals(-1, menu().menuId);
        // During a game the menu has the save row (string 3) but no continue row (string 7) until
        // an autosave exists.
        assertTrue(labels().contains(Main.loadString(3)));
        assertFalse(labels().contains(Main.loadString(7)));
        press(56, 56);
        assertEquals(2, menu().selectedRow);
        press(50);
        assertEquals(1, menu().selectedRow);
        // Right soft from the menu returns to the map in mode 1.
        press(RIGHT_SOFT);
        assertEquals(1, menu().mode);
        // Ending the turn writes the autosave, after which the continue row appears.
        press(48);
        waitForPlayerTurn();
        press(LEFT_SOFT);
        assertTrue(labels().contains(Main.loadString(7)));
        // The row left on the longer menu is past the end of the shorter one.
        Phone.choose(Main.loadString(22));
        // The selected row left from the seven-row menu is past the end of the six-row one;
        // reopening must still work and show six rows.
        run(() -> {
            canvas.stopGame();
            menu().hasContinue = false;
            menu().openWithBack(false);
        });
        assertEquals(6, labels().size());
    }

    @Test
    public void optionsToggleHelpTextsAndAreKept() {
        Phone.newGame();
        press(LEFT_SOFT);
        Phone.choose(Main.loadString(4));
        assertEquals(2, menu().menuId);
        // Fire toggles help texts back on; clearing the flag in memory and then calling
        // loadOptions proves the new value was stored.
        press(FIRE);
        assertTrue(Main.options[Main.state]);
        Main.options[Main.state] = false;
        Main.loadOptions();
        assertTrue("kept in SHOptions", Main.options[Main.state]);
        // Help pages show once each; leaving one with the back key turns help off.
        Arrays.fill(MenuScreen.unlockedFlags, true);
        // With every unlock flag set except 9 and 10, only those two help pages are still unshown.
        MenuScreen.unlockedFlags[9] = false;
        MenuScreen.unlockedFlags[10] = false;
        // setMode(5) first shows its help page in menu 17; once that is dismissed, mode 5 opens
        // directly and shows no page again.
        run(() -> menu().setMode(5));
        assertEquals(17, menu().menuId);
        assertEquals(Main.readStrings(121)[0], menu().itemLabels[0]);
        press(FIRE);
        assertEquals(5, menu().mode);
        run(() -> menu().setMode(5));
        assertEquals(5, menu().mode);
        // Leaving mode 4's help page with right soft turns help texts off and stores that, which
        // loadOptions confirms.
        run(() -> menu().setMode(4));
        assertEquals(17, menu().menuId);
        press(RIGHT_SOFT);
        assertFalse(Main.options[Main.state]);
        Main.options[Main.state] = true;
        Main.loadOptions();
        assertFalse(Main.options[Main.state]);
    }

    @Test
    public void helpMoreAboutAndBriefingPages() {
        Phone.newGame();
        press(LEFT_SOFT);
        Phone.choose(Main.loadString(22));
        // Help (string 22) opens menu 3 with string block 43; fire goes back to the main menu.
        assertEquals(3, menu().menuId);
        assertArrayEquals(Main.readStrings(43), menu().itemLabels);
        press(FIRE);
        assertEquals(-1, menu().menuId);
        Phone.choose(Main.loadString(5));
        // More (string 5) opens menu 13 with three rows, reopened with openMenu before each row;
        // the rows lead to blocks 292 and 33 and to menu 14 with block 140.
        assertEquals(13, menu().menuId);
        assertEquals(3, menu().itemCount);
        press(FIRE);
        assertArrayEquals(Main.readStrings(292), menu().itemLabels);
        press(FIRE, RIGHT_SOFT);
        run(() -> menu().openMenu(13, null));
        press(56, FIRE);
        assertArrayEquals(Main.readStrings(33), menu().itemLabels);
        run(() -> menu().openMenu(13, null));
        press(56, 56, FIRE);
        assertEquals(14, menu().menuId);
        assertArrayEquals(Main.readStrings(140), menu().itemLabels);
    }

    @Test
    public void mapCursorMovesInEightDirectionsAndScrolls() {
        Level level = Phone.newGame();
        cursorTo(5, 5);
        // Each row gives a digit key and the change in cursor x and y, in half cells, that the key
        // must make; for example '4' (52) gives x -2 and y +2.
        int[][] keys = { { 50, -2, -2 }, { 56, 2, 2 }, { 52, -2, 2 }, { 54, 2, -2 }, { 49, -2, 0 }, { 51, 0, -2 }, { 55, 0, 2 }, { 57, 2, 0 } };
        for (int[] key : keys) {
            int x = level.cursorX;
            int y = level.cursorY;
            press(key[0]);
            assertEquals("key " + (char) key[0], x + key[1], level.cursorX);
            assertEquals("key " + (char) key[0], y + key[2], level.cursorY);
        }
        int originX = level.originX;
        int originY = level.originY;
        // Six steps with '6' from cell 5,5 must move the view's origin on at least one axis.
        for (int i = 0; i < 6; i++) {
            press(54);
        }
        assertTrue("scrolled", level.originX != originX || level.originY != originY);
    }

    @Test
    public void selectMarkAndWalkAPathThenTakeTheNextUnit() {
        Level level = Phone.newGame();
        Unit second = unit(1);
        cursorTo(3, 1);
        // Fire on cell 3,1 selects unit 1, whose moves are recorded to measure the walk.
        press(FIRE);
        assertEquals(second, level.selectedUnit);
        int moves = second.movesLeft;
        cursorTo(3, 3);
        // Marking 3,3 puts two entries on the unit's first command queue and marks that tile as on
        // the route; the second fire walks it.
        press(FIRE);
        assertEquals(2, second.commandQueues[0].size());
        assertTrue(Level.isOnRoute(level.tiles[3][3]));
        press(FIRE);
        waitFor("the walk", () -> level.activeUnit == null && second.position.equals(new Point(3, 3)), 5000);
        // The walk from 3,1 to 3,3 costs 4 moves.
        assertEquals(moves - 4, second.movesLeft);
        // Right soft selects the next unit, here unit 0.
        press(RIGHT_SOFT);
        assertEquals(unit(0), level.selectedUnit);
    }

    @Test
    public void damageSpanShowsOverATargetInRange() {
        Level level = Phone.newGame();
        Unit shooter = unit(0);
        Phone.place(shooter, 6, 5);
        Phone.place(unit(20), 8, 5);
        cursorTo(8, 5);
        // The shooter's first command is its weapon, which the expected values are computed from.
        Cell weapon = (Cell) shooter.commands.elementAt(0);
        // The target two cells away is in range: pathCost is the weapon's damage at distance 2,
        // and targetCost is the lower of that and the hit roll from the two ranges.
        assertEquals(1, canvas.hasTarget);
        assertEquals(weapon.damageFor(2), canvas.pathCost);
        assertEquals(Math.min(weapon.damageFor(2), weapon.hitRoll(shooter.range, unit(20).range, 0)), canvas.targetCost);
        // An offset of (2,1) is 2 cells away, the root of 5 rounded down.
        Phone.place(unit(20), 8, 6);
        // An offset of 2,1 also counts as distance 2, so pathCost stays the same.
        cursorTo(8, 6);
        assertEquals(weapon.damageFor(2), canvas.pathCost);
        // No target on 8,8 clears hasTarget.
        cursorTo(8, 8);
        assertEquals(0, canvas.hasTarget);
    }

    @Test
    public void rangedAttackSaysWhyItCannotFireAndHitsWhenItCan() {
        Level level = Phone.newGame();
        Unit shooter = unit(0);
        Unit enemy = unit(20);
        // Three set-ups must refuse the shot, each with its own message block: a target seven
        // cells away (109), one two cells down the same column (116), and a shooter with one move
        // left (110).
        Phone.place(shooter, 2, 5);
        Phone.place(enemy, 9, 5);
        cursorTo(9, 5);
        press(FIRE);
        assertArrayEquals(Main.readStrings(109), Level.messages);
        Phone.place(shooter, 6, 2);
        Phone.place(enemy, 6, 4);
        cursorTo(6, 4);
        press(FIRE);
        assertArrayEquals(Main.readStrings(116), Level.messages);
        Phone.place(shooter, 6, 5);
        Phone.place(enemy, 8, 5);
        shooter.movesLeft = 1;
        cursorTo(8, 5);
        press(FIRE);
        assertArrayEquals(Main.readStrings(110), Level.messages);
        // With 6 moves the shot hits, gives experience equal to the damage dealt, and spends 2
        // moves.
        shooter.movesLeft = 6;
        int health = enemy.health;
        press(FIRE);
        assertTrue(enemy.health < health);
        assertEquals(health - enemy.health, shooter.experience);
        assertEquals(4, shooter.movesLeft);
        // A kill gives the health that was left and marks the corpse on its cell.
        enemy.health = 3;
        // A kill at 3 health gives exactly 3 experience, sets the target cell's value to 5 and
        // clears the dead unit's attacked flag.
        int experience = shooter.experience;
        frames(5);
        press(FIRE);
        assertEquals(0, enemy.health);
        assertEquals(experience + 3, shooter.experience);
        assertEquals(5, Level.cellValue(level.tiles[8][5]));
        assertFalse(enemy.attacked);
    }

    @Test
    public void areaCommandHitsEveryUnitAroundAndWearsDownScenery() {
        Level level = Phone.newGame();
        Unit caster = unit(0);
        Phone.place(caster, 5, 6);
        Phone.place(unit(20), 7, 5);
        Phone.place(unit(22), 8, 5);
        Cell scenery = level.itemById(32);
        int first = unit(20).health;
        int second = unit(22).health;
        // '#' then '6' opens the unit panel (mode 4) on command index 1; fire enters targeting
        // (mode 2).
        press(35, 54);
        assertEquals(4, menu().mode);
        assertEquals(1, caster.currentIndex);
        press(FIRE);
        assertEquals(2, menu().mode);
        cursorTo(7, 5);
        // Targeting 7,5 damages unit 20 there and unit 22 on 8,5; scenery item 32 gets one tick
        // and is no longer pending, and the caster ends with two commands.
        press(FIRE);
        assertTrue(unit(20).health < first);
        assertTrue(unit(22).health < second);
        assertEquals(1, scenery.ticks);
        assertFalse(scenery.pending);
        assertEquals(2, caster.commands.size());
    }

    @Test
    public void endTurnAutosavesPlaysTheEnemyTurnAndTurnsNight() {
        Level level = Phone.newGame();
        // Deleting the save and reloading the level list ensures that any save found later comes
        // from this turn's end.
        Main.deleteSaveGame();
        MenuScreen.initLevels();
        Point start = new Point(unit(20).position);
        // A unit routed to the nearest unit of a type that has none alive stays where it is.
        unit(22).stateInfo.kind = 3;
        unit(22).stateInfo.value = 3;
        Point kept = new Point(unit(22).position);
        // '0' ends the turn; mode 6 lasts through the enemy turn.
        press(48);
        assertEquals(6, menu().mode);
        waitForPlayerTurn();
        assertNotNull(Main.readSaveRecord(0));
        assertTrue(menu().hasContinue);
        assertEquals(1, level.turnCounter);
        assertFalse("the enemy moved", start.equals(unit(20).position));
        assertEquals(kept, unit(22).position);
        // A new turn refills each unit's moves to its maximum.
        assertEquals(unit(0).maxMoves, unit(0).movesLeft);
        // With the counter at 14, the next turn's end pauses the level and shows message block
        // 222.
        level.turnCounter = 14;
        press(48);
        waitForPlayerTurn();
        assertTrue(level.paused);
        assertArrayEquals(Main.readStrings(222), Level.messages);
    }

    @Test
    public void enemyTurnAttacksAUnitInReach() {
        Phone.newGame();
        Unit target = unit(0);
        // Unit 0 is moved to 8,6 so the enemy turn can reach it and must lower its health.
        Phone.place(target, 8, 6);
        int health = target.health;
        press(48);
        waitForPlayerTurn();
        assertTrue(target.health < health);
    }

    @Test
    public void unitPanelSwitchesUnitsAndSpendsUpgrades() {
        Level level = Phone.newGame();
        // Two '#' presses open the unit panel in mode 3, where '6' and '4' step between units.
        press(35, 35);
        assertEquals(3, menu().mode);
        press(54);
        assertEquals(unit(1), menu().selectedItem);
        press(52);
        Unit unit = unit(0);
        assertEquals(unit, menu().selectedItem);
        // 1150 experience pays for a range upgrade ('3'), which also raises age to 1; the rank
        // upgrade ('1') is refused with what is left.
        unit.experience = 1150;
        int range = unit.range;
        press(51);
        assertEquals(range + 1, unit.range);
        assertEquals(1, unit.age);
        int rank = unit.rank;
        press(49);
        assertEquals("no upgrade left", rank, unit.rank);
        // At 2650 the rank upgrade goes through and refills health to the maximum.
        unit.experience = 2650;
        press(49);
        assertEquals(rank + 1, unit.rank);
        assertEquals(unit.maxHealth, unit.health);
        press(RIGHT_SOFT);
        assertEquals(1, menu().mode);
    }

    @Test
    public void commandsHealAndDropTheObjectiveAndTheGroundListPicksUp() {
        Level level = Phone.newGame();
        Unit healer = unit(0);
        // '#' and two '6' presses choose command index 2; fire heals from 100 to 150 and uses the
        // command, leaving two.
        healer.health = 100;
        press(35, 54, 54);
        assertEquals(2, healer.currentIndex);
        press(FIRE);
        assertEquals(150, healer.health);
        assertEquals(2, healer.commands.size());
        // The second unit drops the objective it carries on its cell.
        press(RIGHT_SOFT, RIGHT_SOFT);
        // Right soft three times leaves the panel and moves the selection to unit 1.
        assertEquals(1, menu().mode);
        press(RIGHT_SOFT);
        Unit carrier = unit(1);
        assertEquals(carrier, level.selectedUnit);
        frames(6);
        // The same key path on unit 1 drops the objective (item 50) on its cell.
        press(35, 54, 54, FIRE);
        Cell objective = level.itemById(50);
        assertNotNull(objective);
        assertEquals(carrier.position, objective.position);
        // The ground list picks the weapon up; a unit at its limit is refused.
        Phone.place(carrier, 4, 3);
        // One more command puts the carrier at its item limit, so picking item 30 up is refused
        // with block 220.
        carrier.commands.addElement(new Cell(1));
        // '1' (49) opens the ground list (mode 5) on cell 4,3, offering item 30.
        press(49);
        assertEquals(5, menu().mode);
        assertEquals(30, menu().pendingItem.id);
        press(FIRE);
        assertArrayEquals(Main.readStrings(220), Level.messages);
        // The refusal box is drawn over the panel; the pixel just outside its top-left corner must
        // be the border colour.
        assertEquals("the box's border over the panel", 0xFFFF33, Phone.pixel(Phone.draw(), GameRenderer.boxX - 1, GameRenderer.boxY - 1));
        assertNotNull(level.itemById(30));
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(healer, level.selectedUnit);
        frames(6);
        // The healer, on the same cell and below its limit, picks item 30 up with '#', '1' and
        // fire, so it leaves the ground and becomes its last command.
        Phone.place(carrier, 3, 1);
        Phone.place(healer, 4, 3);
        press(35, 49, FIRE);
        assertNull(level.itemById(30));
        assertEquals(30, ((Cell) healer.commands.lastElement()).id);
    }

    @Test
    public void saveIntoASlotLoadItBackAndContinueFromTheAutosave() {
        Level level = Phone.newGame();
        Main.deleteSaveGame();
        MenuScreen.initLevels();
        // One slot per 7000 bytes of free space, clamped to 2..10; 35000 free bytes would give 5
        // slots.
        assertEquals(Math.max(2, Math.min(10, Main.freeSpace / 7000)), MenuScreen.maxLevels);
        Unit unit = unit(0);
        Phone.place(unit, 4, 4);
        unit.health = 123;
        press(LEFT_SOFT);
        Phone.choose(Main.loadString(3));
        assertEquals(11, menu().menuId);
        press(FIRE);
        // The saved slot's label is a timestamp in the pattern dd.dd dd:dd:dd.
        assertEquals(MenuScreen.levelNames[1], menu().itemLabels[0]);
        assertTrue(menu().itemLabels[0].matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Changes made after the save must be undone by loading: position 4,4, health 123 and
        // three commands come back.
        Phone.place(unit, 2, 2);
        unit.health = 5;
        press(RIGHT_SOFT);
        Phone.choose(Main.loadString(2));
        assertEquals(12, menu().menuId);
        press(FIRE);
        // The unit is looked up again after the load instead of reusing the earlier reference.
        unit = unit(0);
        assertEquals(new Point(4, 4), unit.position);
        assertEquals(123, unit.health);
        assertEquals(3, unit.commands.size());
        assertEquals(1, menu().mode);
        // The end of a turn autosaves; continue loads it.
        press(48);
        // After the enemy turn, continue must bring back the autosaved position and undo the move
        // to 1,8.
        waitForPlayerTurn();
        // The position from the autosave, taken before the test moves unit 0 elsewhere.
        Point saved = new Point(unit(0).position);
        Phone.place(unit(0), 1, 8);
        press(LEFT_SOFT);
        Phone.choose(Main.loadString(7));
        assertEquals(saved, unit(0).position);
    }

    @Test
    public void oneTimeMessageThenVictoryCarriesUnitsToTheNextLevel() {
        Level level = Phone.newGame();
        // Standing on 5,5 shows message block 136 once; leaving and returning shows it no more.
        Phone.place(unit(0), 5, 5);
        frames(3);
        assertEquals(15, menu().menuId);
        assertArrayEquals(Main.readStrings(136), menu().itemLabels);
        press(FIRE);
        assertEquals(1, menu().mode);
        Phone.place(unit(0), 5, 4);
        Phone.place(unit(0), 5, 5);
        frames(3);
        assertEquals("shown once", 1, menu().mode);
        // The objective dropped on the post after the first turn wins the level.
        level.turnCounter = 2;
        // From turn 2, unit 1 completes order 2 on post 9,8 on the event thread, which wins level
        // 0; its experience, rank and commands carry into level 1.
        Unit carrier = unit(1);
        carrier.experience = 777;
        carrier.rank = 5;
        Phone.place(carrier, 9, 8);
        run(() -> {
            carrier.currentIndex = 2;
            carrier.completeOrder(level);
        });
        frames(3);
        assertEquals(1, level.currentLevel);
        // The next level waits in pause state 2 until fire, then shows briefing block 141; after
        // one more fire the level's pending action is 3.
        assertEquals(2, canvas.pauseState);
        assertEquals(777, unit(1).experience);
        assertEquals(5, unit(1).rank);
        assertEquals(2, unit(1).commands.size());
        press(FIRE);
        assertEquals(0, canvas.pauseState);
        assertArrayEquals(Main.readStrings(141), menu().itemLabels);
        press(FIRE);
        frames(3);
        assertEquals(3, level.pendingAction);
        // The commander down after the third turn ends the campaign.
        level.turnCounter = 4;
        // From turn 4, unit 24 at 0 health shows block 186, then the end screen (mode 8, outcome
        // 1), and fire returns to the main menu.
        unit(24).health = 0;
        frames(3);
        assertArrayEquals(Main.readStrings(186), menu().itemLabels);
        press(FIRE);
        assertEquals(8, menu().mode);
        assertEquals(1, menu().outcome);
        press(FIRE);
        assertEquals(-1, menu().menuId);
    }

    @Test
    public void defeatShowsTheGameOverScreen() {
        Level level = Phone.newGame();
        // From turn 3, both player units at 0 health show block 217 and then the end screen with
        // outcome 2.
        level.turnCounter = 3;
        run(() -> {
            unit(0).health = 0;
            unit(1).health = 0;
        });
        frames(3);
        assertArrayEquals(Main.readStrings(217), menu().itemLabels);
        press(FIRE);
        assertEquals(8, menu().mode);
        assertEquals(2, menu().outcome);
        press(FIRE);
        assertEquals(-1, menu().menuId);
    }

    @Test
    public void cheatCodesTypedOnTheMenuDuringAGame() {
        Level level = Phone.newGame();
        // Each four-key sequence typed on the in-game menu flips or sets one value, checked
        // straight after it; toggles are compared with the value read before, so the test holds
        // whatever their start.
        press(LEFT_SOFT);
        boolean effects = GameRenderer.effectsEnabled;
        press(49, 51, 49, 55);
        assertEquals(!effects, GameRenderer.effectsEnabled);
        press(49, 55, 49, 57);
        assertEquals(200, unit(0).maxMoves);
        assertEquals(200, unit(1).movesLeft);
        press(49, 51, 49, 49);
        // This sequence sets the selected unit's maximum moves back to 6 after the earlier one set
        // them to 200.
        assertEquals(6, level.selectedUnit.maxMoves);
        boolean debug = GameRenderer.showDebugInfo;
        press(49, 57, 55, 49);
        assertEquals(!debug, GameRenderer.showDebugInfo);
        boolean hints = GameRenderer.hintsEnabled;
        press(49, 57, 55, 51);
        assertEquals(!hints, GameRenderer.hintsEnabled);
        boolean buffer = GameRenderer.useBackBuffer;
        press(49, 57, 55, 55);
        assertEquals(!buffer, GameRenderer.useBackBuffer);
        boolean vibration = GameRenderer.vibrationEnabled;
        press(57, 49, 55, 55);
        assertEquals(!vibration, GameRenderer.vibrationEnabled);
        press(57, 49, 51, 51);
        assertEquals(50000, unit(0).experience);
        press(57, 49, 51, 55);
        assertEquals(2, unit(1).commands.size());
        // The sequence cuts a seven-byte save record in slot 3 down to one byte.
        Main.writeSaveRecord(3, new byte[] { 1, 2, 3, 4, 5, 6, 7 });
        press(49, 51, 51, 49);
        assertEquals(1, Main.readSaveRecord(3).length);
        // The code at each index jumps to the level of that index and shows its briefing (menu
        // 15); for example 3131 is at index 4, so it opens level 4.
        int[] codes = { 3111, 3113, 3117, 3119, 3131, 3133, 3137, 3139, 3171, 3173, 3177, 3179, 3191 };
        for (int slot = 0; slot < codes.length; slot++) {
            // The menu is reopened before each code because the jump leaves it.
            run(() -> menu().openWithBack(true));
            for (char digit : String.valueOf(codes[slot]).toCharArray()) {
                press(digit);
            }
            assertEquals("code " + codes[slot], slot, level.currentLevel);
            assertEquals(15, menu().menuId);
        }
    }

    @Test
    public void zExitAsksFirstThenEndsTheMidlet() {
        Phone.newGame();
        press(LEFT_SOFT);
        Phone.choose(Main.loadString(0));
        // Exit opens confirm menu 9 with block 185; right soft cancels to the main menu, and fire
        // then confirms and ends the MIDlet.
        assertEquals(9, menu().menuId);
        assertArrayEquals(Main.readStrings(185), menu().itemLabels);
        press(RIGHT_SOFT);
        assertEquals(-1, menu().menuId);
        Phone.choose(Main.loadString(0));
        press(FIRE);
        assertTrue(midletDestroyed());
    }

    private static boolean midletDestroyed() {
        try {
            // Reads the MIDlet's private destroyed flag, reached through the canvas's private
            // midlet field, because the test has no public way to see that the MIDlet ended.
            java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            java.lang.reflect.Field midlet = GameCanvas.class.getDeclaredField("midlet");
            midlet.setAccessible(true);
            return destroyed.getBoolean(midlet.get(canvas));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

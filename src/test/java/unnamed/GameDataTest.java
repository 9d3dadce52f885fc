/*
 * Drives the running game through the Phone helpers and checks its data and drawing. It covers
 * resources and level files loading, a save and reload bringing back units, items and fog, Sprite
 * drawing the right frame at its anchor, and HudPanel's lists following key presses. Most expected
 * numbers come from the bundled resources and the contents of level 0, so editing those data files
 * means updating these values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.canvas;
import static unnamed.Phone.draw;
import static unnamed.Phone.pixel;
import static unnamed.Phone.press;
import static unnamed.Phone.run;

import Main.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Resources, level files, saves, sprites and the unit panel, through the running MIDlet. */
public class GameDataTest {

    @Test
    public void resourceEntriesOfEachKindAndAMissingOne() {
        Phone.mainMenu();
        assertEquals("主菜单", Main.loadString(14));
        assertArrayEquals(new String[] { "确定退出游戏吗？" }, Main.readStrings(185));
        Image title = Main.loadImage(258);
        assertEquals(176, title.getWidth());
        assertEquals(40, title.getHeight());
        assertEquals("176", Main.loadString(282));
        // Missing entries return null for strings, string lists and images alike, rather than
        // throwing.
        assertNull(Main.loadString(293));
        assertNull(Main.readStrings(400));
        assertNull(Main.loadImage(6));
        Level level = new Level(canvas);
        // Every level file listed in Main.levelFiles must load with at least one unit and a
        // positive width.
        for (int slot = 0; slot < Main.levelFiles.length; slot++) {
            level.load(level.openLevelStream(slot), false, null);
            assertTrue("slot " + slot, level.units.length > 0 && level.levelWidth > 0);
        }
    }

    @Test
    public void levelFilePlacesUnitsItemsAndTriggers() {
        Phone.mainMenu();
        Level level = new Level(canvas);
        level.load(level.openLevelStream(0), false, null);
        // The numbers below describe level 0's contents.
        assertEquals(12, level.levelWidth);
        assertEquals(10, level.levelHeight);
        assertEquals(140, level.briefing);
        assertEquals(5, level.units.length);
        Unit first = level.unitById(0);
        assertEquals(new Point(2, 2), first.position);
        assertEquals(3, first.commands.size());
        assertEquals(1, first.siegeCount);
        assertEquals(first, level.selectedUnit);
        assertEquals(2, level.selectedUnits.size());
        assertEquals(1, level.unitById(20).stateInfo.kind);
        assertEquals(3, level.items.size());
        assertEquals(new Point(4, 3), level.itemById(30).position);
        // Both the item's cell and the unit's cell count as occupied.
        assertTrue(Level.isOccupied(level.tiles[4][3]));
        assertTrue(Level.isOccupied(level.tiles[2][2]));
        assertEquals(5, level.spawns.length);
        assertEquals(5, level.spawns[0].effectType);
        assertEquals(136, level.spawns[0].extraY);
        assertEquals(7, Level.cellExtra(level.tiles[5][5]));
        // Fog: cleared within sight of the player's units, kept elsewhere.
        assertFalse(Level.isFogged(level.tiles[3][3]));
        assertTrue(Level.isFogged(level.tiles[10][8]));
        assertFalse(Level.isPassable(level.tiles[0][0]));
        assertTrue(Level.isSolid(level.tiles[7][1]) && Level.isPassable(level.tiles[7][1]));
    }

    @Test
    public void saveStateAndLoadLevelRestoreUnitsItemsAndFog() {
        Level level = Phone.newGame();
        Unit unit = level.unitById(0);
        // The unit is moved and changed before the save; these are the values the load must bring
        // back.
        Phone.place(unit, 4, 6);
        unit.health = 77;
        unit.experience = 12;
        run(() -> {
            level.revealFog(true);
            unit.currentIndex = 2;
            // After this heal at currentIndex 2, the reloaded unit is expected to have 2 commands
            // where level 0 gave it 3.
            unit.heal(0);
            level.unitById(20).health = 0;
            level.removeItem(level.itemById(31));
            level.turnCounter = 9;
            level.paused = true;
            // saveState and loadGame are called inside Phone.run, like the other state changes.
            canvas.saveState(4);
        });
        // One cell's fog is noted after saving and then flipped, so the load has to restore the
        // saved value.
        boolean fog = Level.isFogged(level.tiles[6][8]);
        // Every change made after saving must be undone by loadGame.
        Phone.place(unit, 2, 2);
        run(() -> {
            unit.health = 1;
            level.setFogged(new Point(6, 8), !fog);
            canvas.loadGame(4);
        });
        Level loaded = canvas.gameState.screen;
        Unit restored = loaded.unitById(0);
        assertEquals(new Point(4, 6), restored.position);
        assertEquals(77, restored.health);
        assertEquals(12, restored.experience);
        assertEquals(2, restored.commands.size());
        assertEquals(10, ((Cell) restored.commands.elementAt(0)).id);
        assertEquals(0, loaded.unitById(20).health);
        assertNull(loaded.itemById(31));
        assertEquals(new Point(7, 4), loaded.itemById(32).position);
        assertEquals(fog, Level.isFogged(loaded.tiles[6][8]));
        assertEquals(9, loaded.turnCounter);
        assertTrue(loaded.paused);
    }

    @Test
    public void spriteDrawsTheAskedFrameAtTheAnchorAndKeepsTheClip() throws Exception {
        Phone.mainMenu();
        // A 4 by 5 grid of 16-pixel frames means a 64 by 80 sheet, and the replacement sheet below
        // has that size.
        Sprite sprite = new Sprite(248, 4, 5);
        assertEquals(16, sprite.width);
        assertEquals(16, sprite.height);
        // A sheet whose frames differ: frame n is filled with colour n + 1.
        int[] rgb = new int[64 * 80];
        for (int i = 0; i < rgb.length; i++) {
            // Pixel i lies in column i % 64 / 16 and row i / 64 / 16 and gets colour column + row
            // * 4 + 1. For example, frame 6 (column 2, row 1) is colour 7.
            rgb[i] = 0xFF000000 | (i % 64 / 16 + i / 64 / 16 * 4 + 1);
        }
        sprite.image = Image.createRGBImage(rgb, 64, 80, true);
        Image target = Image.createImage(100, 100);
        Graphics g = target.getGraphics();
        // This clip rectangle must come out of paint unchanged.
        g.setClip(10, 10, 80, 80);
        // Centred at (50, 50), the 16-pixel frame covers 42 to 57 on both axes, so x 41 and x 58
        // stay blank.
        sprite.paint(g, 6, 50, 50, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(10, g.getClipX());
        assertEquals(80, g.getClipWidth());
        assertEquals(7, pixel(target, 50, 50));
        assertEquals(7, pixel(target, 42, 42));
        assertEquals(0xFFFFFF, pixel(target, 41, 50));
        assertEquals(0xFFFFFF, pixel(target, 58, 50));
        // Column 3, row 4 is frame 19 with colour 20. Anchored bottom-centre at (20, 30), it
        // covers x 12 to 27 and y 14 to 29, so y 31 stays blank.
        sprite.paint(g, 3, 4, 20, 30, Graphics.BOTTOM | Graphics.HCENTER);
        assertEquals(20, pixel(target, 20, 20));
        assertEquals(0xFFFFFF, pixel(target, 20, 31));
        // Frame 20 falls on row 5 of a 5-row sheet, which is outside it, so nothing is drawn.
        sprite.paint(g, 20, 70, 70, Graphics.TOP | Graphics.LEFT);
        assertEquals("outside the sheet", 0xFFFFFF, pixel(target, 75, 75));
    }

    @Test
    public void unitPanelCommandListAndGroundListDrawAndFollowTheKeys() {
        Level level = Phone.newGame();
        // This key opens the command list, which is mode 4.
        press(35);
        assertEquals(4, canvas.gameState.mode);
        int first = markedRow();
        press(54);
        // Key 54 moves the marker down one 18-pixel row, HudPanel's ROW_HEIGHT.
        assertEquals(first + 18, markedRow());
        // The right soft key switches from the command list to the stats panel, mode 3.
        press(Phone.RIGHT_SOFT);
        assertEquals(3, canvas.gameState.mode);
        Image shot = draw();
        boolean icon = false;
        // Searches for the unit's icon in the column 20 pixels from the right edge, where HudPanel
        // draws it.
        for (int y = 0; y < 60; y++) {
            icon |= pixel(shot, GameRenderer.screenWidth - 20, y) == 0xD0A070;
        }
        assertTrue("the unit's icon", icon);
        press(Phone.RIGHT_SOFT);
        // The unit is placed on item 30's cell (4, 3), so the ground list has an item to show.
        Phone.place(level.unitById(0), 4, 3);
        press(35, 49);
        assertEquals(5, canvas.gameState.mode);
        // The marked ground item is expected at the same y as the first marked command row.
        assertEquals(first, markedRow());
    }

    @Test
    public void mapDrawsOnALargerScreen() {
        Phone.newGame();
        int width = GameRenderer.screenWidth;
        int height = GameRenderer.screenHeight;
        Image shot = Image.createImage(240, 400);
        try {
            run(() -> {
                // The screen size is static, so it is changed inside run and restored in the
                // finally block for the other tests.
                GameRenderer.screenWidth = 240;
                GameRenderer.screenHeight = 400;
                GameRenderer renderer = new GameRenderer(canvas);
                renderer.loadAllSprites();
                canvas.gameState.screen.needsRedraw = true;
                renderer.drawFrame(shot.getGraphics());
            });
        } finally {
            GameRenderer.screenWidth = width;
            GameRenderer.screenHeight = height;
        }
        // A non-white centre pixel shows that something was drawn in the middle of the larger
        // screen.
        assertTrue(pixel(shot, 120, 200) != 0xFFFFFF);
    }

    /** The y of the panel's row marker in a fresh drawing of the current screen, or -1. */
    private static int markedRow() {
        // Returns the first y, scanning from the top, whose pixel in column 6 has the highlight
        // yellow.
        Image shot = draw();
        for (int y = 0; y < shot.getHeight(); y++) {
            if (pixel(shot, 6, y) == 0xFFFF33) {
                return y;
            }
        }
        return -1;
    }
}

/*
 * Draws every screen of an isometric tile game on a MIDP canvas: the main menu, the map view with
 * its units and overlays, a panel screen, and the end messages. GameCanvas builds the renderer,
 * loadAllSprites (which calls loadSprites) fills the sprite banks, and drawFrame is then called
 * each frame and branches on gameState.mode. On map screens, terrain goes to an optional back
 * buffer only when the level's needsRedraw flag is set; that buffer is then copied to the screen,
 * and objects, fog, HUD badges and labels are drawn straight onto the screen. drawTerrain,
 * drawObjects and drawTileEffects share one cache of on-screen tile offsets, which is shifted by
 * the level origin on every pass. screenWidth and screenHeight must be set before construction,
 * because the constructor sizes that cache from them.
 */
package unnamed;

import Main.Main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds the sprite banks, the back buffer and the tile cache; the static fields carry
 * screen size and option flags that other code sets.
 */
public final class GameRenderer {
    // layout and feature flags
    public static int boxX = 20, boxY = 100, boxWidth = 50, boxHeight = 50, lineSpacing = 10;
    /**
     * Read by the constructor to size the tile cache, by isoToScreen and screenToIso as the
     * projection offset, and by every full-screen fill and label position.
     */
    public static int screenWidth, screenHeight;
    /**
     * effectsEnabled gates the fog overlay pass and the edge-cell skip in drawObjects;
     * useBackBuffer decides both whether loadSprites allocates backBuffer and whether drawFrame
     * sends terrain to bufferGraphics.
     */
    public static boolean effectsEnabled = true, hintsEnabled, vibrationEnabled = true, useBackBuffer = true;
    /**
     * showDebugInfo adds memory figures to each frame, useSpriteCursor picks the animated cursor
     * sprite over the drawn red diamond, and showTitleImage makes loadAllSprites load the title
     * and push the menu title down by its height.
     */
    public static boolean showDebugInfo, useSpriteCursor = true, showTitleImage;
    /**
     * In drawMessageScreen this switches each outcome between its image and its text.
     */
    public static boolean altScreenState;

    // sprites and images
    public Sprite[] terrainSprites, itemSprites, unitSprites, markerSprites, badgeSprites;
    /**
     * iconSprite and digitSprite are painted as a pair for each unit, selectorSprite marks the
     * start and end points, and blastSprite animates over blastPos.
     */
    public Sprite iconSprite, digitSprite, selectorSprite, blastSprite, countBadgeSprite, footerSprite, stateSprite;
    /**
     * overlayImage is the fog image painted by pass 6; tileImage is the pattern that
     * fillTiledImage repeats behind HUD badges and labels.
     */
    public Image overlayImage, tileImage;
    public static Image splashImage3, splashImage1, splashImage2;
    public Sprite arrowSprite, selectionSprite, flagSprite;
    public Image leftButtonImage, rightButtonImage;
    public Sprite panelSprite;
    public Image titleImage;
    public Sprite hudSprite, cursorSprite;

    // number of tiles that fit into half the viewport
    public static int halfViewTilesX, halfViewTilesY;

    // state references
    private Level mapData;
    /**
     * Supplies the mode, labels, menu rows and marker positions; taken from the controller once in
     * the constructor.
     */
    public MenuScreen gameState;
    public GameCanvas gameController;
    /**
     * Created in loadAllSprites, or lazily by drawFrame on the first panel frame if still null.
     */
    public HudPanel menuPanel;
    /**
     * Scratch list that collectItemsAt fills for the current cell in drawObjects; its contents are
     * only valid within that cell's step.
     */
    private Vector visibleUnits;

    // backbuffer
    public Image backBuffer;
    /**
     * Graphics of backBuffer; drawTerrain targets it when useBackBuffer is set.
     */
    public Graphics bufferGraphics;

    // reusable points
    private Point screenPos = new Point(0, 0);
    /**
     * Reused by drawCursor to hold the cursor cell relative to the level origin before projection,
     * so no Point is allocated per frame.
     */
    private Point cameraPos = new Point(0, 0);
    /**
     * Reused while building the tile cache, holding each offset doubled into projection units.
     */
    private Point isoPos = new Point(0, 0);

    // counters
    public static int charWidth;

    // cached visible tile offsets and their screen positions
    private Point[] tileOffsets;
    /**
     * Parallel to tileOffsets: slot i holds the screen centre that isoToScreen gave for
     * tileOffsets[i] doubled, before any origin shift.
     */
    private Point[] tileScreenPositions;
    /**
     * True while the cache still has to be built; set by the constructor and cleared by whichever
     * pass builds the cache first.
     */
    private boolean tilesInitialized;
    /**
     * Number of filled cache slots; every pass loops only up to this, so before the cache is built
     * drawObjects draws nothing.
     */
    private int tileCount;

    /* =========================================================
       Sprite loading and swapping
       ========================================================= */

    public final void releaseBackBuffer() {
        // Drops only the image; drawFrame then skips the copy to the screen, while bufferGraphics
        // keeps its existing reference.
        backBuffer = null;
    }

    /**
     * Garbage collection runs before and after allocation to give the large images room. Sprites
     * are created only for null slots, so repeat calls reuse them, except for the unit and item
     * banks, which get new arrays each time. An exception anywhere stops loading and is swallowed,
     * leaving later slots null.
     */
    public final void loadSprites() {
        Runtime.getRuntime().gc();
        try {
            if (useBackBuffer) {
                // A full-screen image is allocated on every call while the flag is set, replacing
                // any earlier buffer.
                backBuffer = Image.createImage(screenWidth, screenHeight);
                bufferGraphics = backBuffer.getGraphics();
            }
            if (terrainSprites[0] == null) terrainSprites[0] = new Sprite(230, 0, 2);
            if (terrainSprites[1] == null) terrainSprites[1] = new Sprite(233, 0, 10);
            if (terrainSprites[2] == null) terrainSprites[2] = new Sprite(229, 0, 10);
            if (terrainSprites[3] == null) terrainSprites[3] = new Sprite(234, 0, 10);
            if (terrainSprites[4] == null) terrainSprites[4] = new Sprite(232, 6, 0);
            if (terrainSprites[5] == null) terrainSprites[5] = new Sprite(228, 0, 7);

            // A fresh array each call makes the null checks below always true, so slot 0 gets a
            // new sprite every time.
            unitSprites = new Sprite[6];
            if (unitSprites[0] == null) unitSprites[0] = new Sprite(227, 0, 2);
            // Slots 1 to 5 share the terrain sprites, so bank[1 + layer] and bank[5] in
            // drawSpriteForTile draw the same art for terrain, items and units.
            if (unitSprites[1] == null) unitSprites[1] = terrainSprites[1];
            if (unitSprites[2] == null) unitSprites[2] = terrainSprites[2];
            if (unitSprites[3] == null) unitSprites[3] = terrainSprites[3];
            if (unitSprites[4] == null) unitSprites[4] = terrainSprites[4];
            if (unitSprites[5] == null) unitSprites[5] = terrainSprites[5];

            itemSprites = new Sprite[6];
            if (itemSprites[0] == null) itemSprites[0] = new Sprite(237, 0, 2);
            if (itemSprites[1] == null) itemSprites[1] = terrainSprites[1];
            if (itemSprites[2] == null) itemSprites[2] = terrainSprites[2];
            if (itemSprites[3] == null) itemSprites[3] = terrainSprites[3];
            if (itemSprites[4] == null) itemSprites[4] = terrainSprites[4];
            if (itemSprites[5] == null) itemSprites[5] = terrainSprites[5];

            if (markerSprites[0] == null) markerSprites[0] = new Sprite(236, 1, 0);
            if (markerSprites[1] == null) markerSprites[1] = new Sprite(249, 6, 0);
            // Assigned without a null check, so the unflagged marker of pass 2 always uses the
            // terrain accent sprite.
            markerSprites[2] = terrainSprites[5];
            if (markerSprites[3] == null) markerSprites[3] = new Sprite(245, 0, 2);

            if (iconSprite == null) iconSprite = new Sprite(248, 4, 5);
            if (digitSprite == null) digitSprite = new Sprite(247, 4, 8);
            if (selectorSprite == null) selectorSprite = new Sprite(246, 4, 0);
            if (blastSprite == null) blastSprite = new Sprite(251, 3, 0);
        } catch (Exception e) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Stores the controller and its game state, sizes the tile cache, and allocates empty sprite
     * arrays for loadSprites to fill. Example with a 240x320 screen: halfViewTilesX = 480/32+1 =
     * 16 and halfViewTilesY = 320/16+1 = 21. The cache loops then run 64 by 84 times, which
     * matches the 16*21*16 = 5376 slots allocated.
     */
    public GameRenderer(GameCanvas gameController) {
        this.gameController = gameController;
        /* determine how many tiles fit into the current viewport */
        halfViewTilesX = screenWidth * 2 / 32 + 1;
        halfViewTilesY = screenHeight / 16 + 1;
        /* prepare game state references */
        gameState = gameController.gameState;
        // mapData is captured once here, whereas drawObjects reads gameState.screen directly on
        // each use.
        mapData = gameState.screen;
        /* allocate arrays for sprite assets */
        visibleUnits = new Vector(20);
        badgeSprites = new Sprite[3];
        unitSprites = new Sprite[6];
        terrainSprites = new Sprite[6];
        markerSprites = new Sprite[4];
        itemSprites = new Sprite[6];
        int cacheSize = halfViewTilesX * halfViewTilesY * 16;
        tileOffsets = new Point[cacheSize];
        tileScreenPositions = new Point[cacheSize];
        // True marks the cache as not yet built; the first terrain or effects pass fills it.
        tilesInitialized = true;
    }

    /**
     * Runs loadSprites, then loads the badge, HUD, selection and button art and creates a new
     * HudPanel on each call. Only IOException is caught here, so a failed image load skips every
     * later asset and the panel creation.
     */
    public final void loadAllSprites() {
        try {
            loadSprites();
            if (badgeSprites[0] == null) badgeSprites[0] = new Sprite(242, 3, 0);
            if (badgeSprites[2] == null) badgeSprites[2] = new Sprite(235, 6, 0);

            if (showTitleImage && titleImage == null) {
                titleImage = Main.loadImage(258);
                // Menu title and rows start below the title image, with a 5 px gap.
                gameState.paddingTop = titleImage.getHeight() + 5;
            }

            if (countBadgeSprite == null) countBadgeSprite = new Sprite(257, 4, 0);
            if (footerSprite == null) footerSprite = new Sprite(259, 2, 0);
            if (stateSprite == null) stateSprite = new Sprite(238, 0, 6);
            if (hudSprite == null) hudSprite = new Sprite(244, 2, 0);
            if (cursorSprite == null) cursorSprite = new Sprite(226, 0, 3);

            if (overlayImage == null) overlayImage = Main.loadImage(240);
            if (tileImage == null) tileImage = Main.loadImage(231);

            if (selectionSprite == null) selectionSprite = new Sprite(243, 0, 5);
            if (flagSprite == null) flagSprite = new Sprite(250, 2, 0);
            if (arrowSprite == null) arrowSprite = new Sprite(239, 6, 0);

            if (leftButtonImage == null) leftButtonImage = Main.loadImage(252);
            if (rightButtonImage == null) rightButtonImage = Main.loadImage(253);
            if (panelSprite == null) panelSprite = new Sprite(254, 3, 0);

            menuPanel = new HudPanel(this);
        } catch (IOException e) {
        }
        Runtime.getRuntime().gc();
    }

    /* =========================================================
       Low-level draw helpers
       ========================================================= */

    private void drawCursor(Graphics g) {
        // The cursor cell minus the level origin goes through isoToScreen without the doubling the
        // tile cache applies.
        cameraPos.set(mapData.cursorX - mapData.originX, mapData.cursorY - mapData.originY);
        isoToScreen(cameraPos, screenPos);
        // The sprite cursor uses blinkTick as its frame. The fallback is a red diamond drawn
        // twice, the second time 1 px larger; at blinkTick 0 the half extents are 16 by 8, then 17
        // by 9.
        if (useSpriteCursor) {
            cursorSprite.paint(g, MenuScreen.blinkTick, screenPos.x, screenPos.y, 3);
            return;
        }
        g.setColor(0xFF0000);
        int extentX = 16 + MenuScreen.blinkTick;
        int extentY = 8 + MenuScreen.blinkTick;
        g.drawLine(screenPos.x - extentX, screenPos.y, screenPos.x, screenPos.y - extentY);
        g.drawLine(screenPos.x, screenPos.y - extentY, screenPos.x + extentX, screenPos.y);
        g.drawLine(screenPos.x - extentX, screenPos.y, screenPos.x, screenPos.y + extentY);
        g.drawLine(screenPos.x, screenPos.y + extentY, screenPos.x + extentX, screenPos.y);
        extentX++;
        extentY++;
        g.drawLine(screenPos.x - extentX, screenPos.y, screenPos.x, screenPos.y - extentY);
        g.drawLine(screenPos.x, screenPos.y - extentY, screenPos.x + extentX, screenPos.y);
        g.drawLine(screenPos.x - extentX, screenPos.y, screenPos.x, screenPos.y + extentY);
        g.drawLine(screenPos.x, screenPos.y + extentY, screenPos.x + extentX, screenPos.y);
    }

    /**
     * Draws the cursor, and when hasTarget is 1 adds the HUD sprite at mapData.cursor, used
     * directly as screen coordinates. If both costs are positive, a black 24x24 box is drawn right
     * of the sprite and above it, starting 10 px above the sprite's top. targetCost and pathCost
     * are centred in the box, 11 px apart.
     */
    private void drawWorldOverlay(Graphics g) {
        drawCursor(g);
        if (gameController.hasTarget == 1) {
            // The frame index passed is hasTarget itself, which is always 1 inside this branch.
            hudSprite.paint(g, gameController.hasTarget, mapData.cursor.x, mapData.cursor.y, 3);
            if (gameController.targetCost > 0 && gameController.pathCost > 0) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.fillRect(mapData.cursor.x + hudSprite.width / 2 + 4, mapData.cursor.y - hudSprite.height / 2 - 8 - 2, 24, 12 * 2);
                g.setColor(0xFF2020);
                g.drawString("" + gameController.targetCost, mapData.cursor.x + hudSprite.width / 2 + 12 + 4, mapData.cursor.y - hudSprite.height / 2 - 8 - 2 + 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString("" + gameController.pathCost, mapData.cursor.x + hudSprite.width / 2 + 12 + 4, mapData.cursor.y - hudSprite.height / 2 + 9 + 2 - 8 - 2 + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /* =========================================================
       Isometric helpers
       ========================================================= */

    public static final void isoToScreen(Point iso, Point out) {
        // Each step in iso x moves (8, 4) on screen and each step in y moves (-8, 4), shifted
        // right by half the width and up by a quarter of the height. Example on 240x320: iso (4,0)
        // gives x = 32+120 = 152 and y = 16-80 = -64.
        out.x = (iso.x - iso.y) * 32 / 4 + screenWidth / 2;
        out.y = (iso.y + iso.x) * 16 / 4 - screenHeight / 4;
    }

    /**
     * Inverts isoToScreen but returns half the coordinates, which is one unit per tile-cache step,
     * using 8 fractional bits: the sum is shifted left by 8, divided, and rounded by adding 128
     * before the right shift. Example on 240x320: screen (152,-64) gives x sums of 4096 and
     * 1048576 after the shift, 512 after the division, and (512+128)>>8 = 2; y gives 0. The result
     * is (2,0), half of iso (4,0).
     */
    public static final void screenToIso(Point screen, Point out) {
        out.y = ((-64) * screen.x + 32 * screenHeight + 128 * screen.y + 32 * screenWidth << 8) / 2048 + 128 >> 8;
        out.x = (64 * screen.x + 32 * screenHeight + 128 * screen.y - 32 * screenWidth << 8) / 2048 + 128 >> 8;
    }

    /* =========================================================
       Cell render passes
       ========================================================= */

    private void drawSpriteForTile(Graphics g, int screenX, int screenY, int cell, int passId) {
        // Decodes the cell and paints one layer at the given screen centre. Pass 1 is the base, 2
        // the layered object, 3 the accent, 5 the raised accent and 6 the fog overlay. Kinds 0 to
        // 2 choose a bank; kind 3 uses the marker sprites. Frames are the stored value minus 1
        // because 0 means nothing to draw. Any exception, including a null bank for another kind,
        // is swallowed.
        try {
            int accent = Level.cellExtra(cell);
            if (passId == 5) {
                if (accent != 0) {
                    // The accent is lifted 15 px so it sits above the cell; drawObjects uses this
                    // for coin cells.
                    markerSprites[3].paint(g, accent - 1, screenX, screenY - 15, 3);
                }
                return;
            }
            if (passId == 6) {
                if (effectsEnabled) {
                    g.drawImage(overlayImage, screenX, screenY, 3);
                }
                return;
            }

            int kind = Level.cellType(cell);
            int level = Level.cellState(cell);
            int variant = Level.cellLayer(cell);
            int tileId = Level.cellValue(cell);
            Sprite[] bank = null;
            switch (kind) {
                case 0: bank = terrainSprites; break;
                case 1: bank = itemSprites; break;
                case 2: bank = unitSprites; break;
                case 3: {
                    switch (passId) {
                        case 1:
                            markerSprites[0].paint(g, level, screenX, screenY, 3);
                            return;
                        case 2:
                            if (tileId != 0) {
                                if (Level.isFlagged(cell)) {
                                    // Flagged values above 6 fold down by 5, so 8 becomes frame
                                    // index 2. The sprite is then painted twice, bottom-anchored 8
                                    // px below and 8 px above the centre, one copy stacked on the
                                    // other.
                                    if (tileId > 6) tileId -= 5;
                                    markerSprites[1].paint(g, tileId - 1, screenX, screenY + 8, Graphics.BOTTOM | Graphics.HCENTER);
                                    markerSprites[1].paint(g, tileId - 1, screenX, screenY - 8, Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    markerSprites[2].paint(g, tileId - 1, screenX, screenY, 3);
                                }
                            }
                            return;
                        case 3:
                            if (accent != 0) {
                                markerSprites[3].paint(g, accent - 1, screenX, screenY, 3);
                            }
                            return;
                    }
                    return;
                }
            }
            switch (passId) {
                case 1:
                    bank[0].paint(g, level, screenX, screenY, 3);
                    break;
                case 2:
                    if (tileId != 0) {
                        // drawTerrain asks for layers 0 and 2 (banks 1 and 3) and drawObjects for
                        // the others, so tall objects are painted after units on earlier tiles.
                        bank[1 + variant].paint(g, tileId - 1, screenX, screenY + 8, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case 3:
                    if (accent != 0) {
                        bank[5].paint(g, accent - 1, screenX, screenY, 3);
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks the cached tiles in order, shifting each offset by half the level origin to find the
     * level cell. Cells are read from gameState.screen rather than from l. For each cell it draws
     * the layered object, pickups and a living unit, then route markers, selectors and the blast.
     * withSelection is passed on as drawUnit's wide flag.
     */
    private void drawObjects(Graphics g, Level l, boolean withSelection) {
        Point t = new Point();
        Point s = new Point();
        for (int i = 0; i < tileCount; i++) {
            t.set(tileOffsets[i].x + (l.originX >> 1), tileOffsets[i].y + (l.originY >> 1));
            if (!t.inBounds(l.levelWidth, l.levelHeight)) {
                continue;
            }
            short cell = gameState.screen.tiles[t.x][t.y];
            s.set(tileScreenPositions[i]);
            // With effects on, fogged cells on row or column 0 are left to drawTileEffects, which
            // paints them there with their outside neighbour.
            if (effectsEnabled && Level.isFogged(cell) && (t.x == 0 || t.y == 0)) {
                continue;
            }
            // Coin cells with an accent show only the raised accent; their layer and occupants are
            // not drawn.
            if (Level.cellType(cell) == 3 && Level.hasCoin(cell) && Level.cellExtra(cell) != 0) {
                drawSpriteForTile(g, s.x, s.y, cell, 5);
            } else {
                int layer;
                if ((layer = Level.cellLayer(cell)) != 0 && layer != 2) {
                    drawSpriteForTile(g, s.x, s.y, cell, 2);
                }
                if (Level.isOccupied(cell)) {
                    int count;
                    // collectItemsAt returns how many entries it put into visibleUnits. With
                    // several entries only the kind 3 ones are drawn, then badge frame 2 is laid
                    // on top as a stack mark; with one, that entry is drawn alone.
                    if ((count = gameState.screen.collectItemsAt(visibleUnits, t, true, false)) > 0) {
                        if (visibleUnits.size() > 1) {
                            for (int k = 0; k < count; k++) {
                                Cell pickup;
                                if ((pickup = (Cell) visibleUnits.elementAt(k)).kind == 3) {
                                    drawPickup(g, s.x, s.y, pickup);
                                }
                            }
                            badgeSprites[0].paint(g, 2, s.x, s.y, 3);
                        } else {
                            drawPickup(g, s.x, s.y, (Cell) visibleUnits.firstElement());
                        }
                    }
                    Unit u;
                    // The unit comes after the pickups so it is painted over them.
                    if ((u = gameState.screen.aliveUnitAt(t)) != null) {
                        drawUnit(g, s.x, s.y, u, withSelection, true);
                    }
                }
            }
            // Route cells show frame 2 when the remaining queue entries, counted twice, fit in
            // movesLeft, and frame 3 otherwise. One entry is subtracted while the unit is still
            // between cells. Example: queue 5, index of t 1, unit at rest gives (5-1-0)*2 = 8, so
            // 8 moves left shows frame 2 and 6 shows frame 3. This branch needs selectedUnit to be
            // set whenever a cell is on the route.
            if ((MenuScreen.level != 0 || gameState.mode != 6) && Level.isOnRoute(cell)) {
                if ((gameState.screen.selectedUnit.commandQueues[0].size() - gameState.screen.selectedUnit.indexOf(t)
                        - (!gameState.screen.selectedUnit.position.equals(gameState.screen.selectedUnit.path) ? 1 : 0)) * 2 <= gameState.screen.selectedUnit.movesLeft) {
                    selectionSprite.paint(g, 2, s.x, s.y, 3);
                } else {
                    selectionSprite.paint(g, 3, s.x, s.y, 3);
                }
            }
            // endPoint is a pixel offset from the cell centre, lifted 20 px; the frame alternates
            // between 2 and 3 every 50 timer ticks.
            if (gameState.hasEnd && gameState.startPoint.equals(t)) {
                selectorSprite.paint(g, 2 + gameState.timer / 50 % 2, 0, s.x + gameState.endPoint.x, s.y - 20 + gameState.endPoint.y, 3);
            }
            // Alternates frames 0 and 1 every 50 phase ticks, offset by toPos.
            if (gameState.hasStart && gameState.fromPos.equals(t)) {
                selectorSprite.paint(g, gameState.phase / 50 % 2, 0, s.x + gameState.toPos.x, s.y - 20 + gameState.toPos.y, 3);
            }
            if (gameState.blastShown && gameState.blastPos.equals(t)) {
                // Cycles frames 0 to 2 every 33 progress units; progress 70 gives 70/33 = 2.
                blastSprite.paint(g, gameState.blastProgress / 33 % 3, 0, s.x, s.y, 3);
            }
        }
    }

    /**
     * Builds the tile cache if needed, clears the target to black, and paints each in-bounds
     * cell's base, its layer 0 or 2 object, and its accent. Cells of kind 3 get only their base
     * marker.
     */
    private void drawTerrain(Graphics g, Level l) {
        Point t = new Point();
        Point s = new Point();
        if (tilesInitialized) {
            // The cache is built once, by whichever of drawTerrain or drawTileEffects runs first,
            // and tileCount is never reset. It therefore reflects the screen size at that moment.
            // One offset unit is one tile, 16 px across and 8 px down on screen. Only on-screen
            // centres are kept; the constructor allocates a slot for each pass of the two loops.
            for (int i1 = -halfViewTilesX * 2; i1 < halfViewTilesX * 2; i1++) {
                for (int i2 = -halfViewTilesY * 2; i2 < halfViewTilesY * 2; i2++) {
                    // Each offset is stored unshifted; the level origin is added at draw time, so
                    // scrolling never rebuilds the cache.
                    Point pcoord = new Point(i1, i2);
                    isoPos.set(i1 * 2, i2 * 2);
                    isoToScreen(isoPos, s);
                    if (!isOffScreen(s)) {
                        tileOffsets[tileCount] = pcoord;
                        tileScreenPositions[tileCount] = new Point(s);
                        tileCount++;
                    }
                }
            }
            tilesInitialized = false;
        }
        // Holds the graphics lock for the whole pass so no other code draws into the same target
        // halfway through.
        synchronized (g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            for (int i = 0; i < tileCount; i++) {
                t.set(tileOffsets[i].x + (l.originX >> 1), tileOffsets[i].y + (l.originY >> 1));
                if (!t.inBounds(l.levelWidth, l.levelHeight)) {
                    continue;
                }
                short cell = l.tiles[t.x][t.y];
                s.set(tileScreenPositions[i]);
                drawSpriteForTile(g, s.x, s.y, cell, 1);
                // Kind 3 cells stop after the base, since passes 2 and 3 for them draw marker art.
                if (Level.cellType(cell) == 3) {
                    continue;
                }
                int layer;
                if ((layer = Level.cellLayer(cell)) == 0 || layer == 2) {
                    drawSpriteForTile(g, s.x, s.y, cell, 2);
                }
                drawSpriteForTile(g, s.x, s.y, cell, 3);
            }
        }
    }

    /**
     * Same cache build as drawTerrain, then the fog image over every fogged cell while effects are
     * on. drawFrame calls this after drawObjects, so fog covers units and pickups.
     */
    private void drawTileEffects(Graphics g, Level l) {
        Point t = new Point();
        Point s = new Point();
        if (tilesInitialized) {
            for (int i1 = -halfViewTilesX * 2; i1 < halfViewTilesX * 2; i1++) {
                for (int i2 = -halfViewTilesY * 2; i2 < halfViewTilesY * 2; i2++) {
                    Point pcoord = new Point(i1, i2);
                    isoPos.set(i1 * 2, i2 * 2);
                    isoToScreen(isoPos, s);
                    if (!isOffScreen(s)) {
                        tileOffsets[tileCount] = pcoord;
                        tileScreenPositions[tileCount] = new Point(s);
                        tileCount++;
                    }
                }
            }
            tilesInitialized = false;
        }
        synchronized (g) {
            for (int i = 0; i < tileCount; i++) {
                t.set(tileOffsets[i].x + (l.originX >> 1), tileOffsets[i].y + (l.originY >> 1));
                if (!t.inBounds(l.levelWidth, l.levelHeight)) {
                    continue;
                }
                short cell = l.tiles[t.x][t.y];
                s.set(tileScreenPositions[i]);
                if (Level.isFogged(cell) && effectsEnabled) {
                    drawSpriteForTile(g, s.x, s.y, cell, 6);
                    // One tile step back along x is (-16,-8) on screen, and along y it is
                    // (+16,-8). Fogged edge cells therefore get a second overlay on the cell just outside
                    // the map.
                    if (t.x == 0) {
                        drawSpriteForTile(g, s.x - 16, s.y - 8, cell, 6);
                    } else if (t.y == 0) {
                        drawSpriteForTile(g, s.x + 16, s.y - 8, cell, 6);
                    }
                }
            }
        }
    }

    /**
     * Draws nothing for the selected unit unless wide is set. With full set, a moving unit is
     * offset toward its path cell and animated, while a unit at rest gets a selection ring. Frame
     * 0 is for the selected unit, 4 once its turn has ended, and 1 otherwise. Living units get
     * body sprites; full drawing adds health and move bars and any knockback number.
     */
    public final void drawUnit(Graphics g, int x, int y, Unit u, boolean wide, boolean full) {
        int frame = 0;
        if (wide || u != gameState.screen.selectedUnit) {
            if (full) {
                if (!u.position.equals(u.path)) {
                    int dx = u.path.x - u.position.x;
                    int dy = u.path.y - u.position.y;
                    // One cell of difference gives the same (16,8) step the tile cache uses,
                    // scaled by stepProgress as a percentage. Example: moving one cell along x (dx=1,
                    // dy=0) gives (16,8), so at stepProgress 50 the unit is drawn 8 px right and 4 px
                    // lower.
                    int ix = (dx - dy) * 32 / 2;
                    int iy = (dx + dy) * 16 / 2;
                    x += ix * u.stepProgress / 100;
                    y += iy * u.stepProgress / 100;
                    // Walk frames cycle through 0 to 3 as stepProgress advances by
                    // Level.scrollStep.
                    frame = u.stepProgress / Level.scrollStep % 4;
                } else {
                    selectionSprite.paint(g, u == gameState.screen.selectedUnit ? 0 : u.turnEnded ? 4 : 1, x, y + 2, 3);
                }
            }
            if (u.health > 0) {
                int z = -3;
                // The body is shifted 3 px left, or 3 px right for facings 1 and 2, before being
                // paired with the digit sprite.
                if (full && (u.facing == 1 || u.facing == 2)) {
                    z = 3;
                }
                iconSprite.paint(g, full ? u.facing : 3, u.unitType == 0 ? (MenuScreen.level == 0 ? u.value : 0) : u.unitType + 2, x + z, y - digitSprite.height + 4, Graphics.BOTTOM | Graphics.HCENTER);
                digitSprite.paint(g, frame, full ? u.animFrame : 0, x, y - digitSprite.height + 4, Graphics.TOP | Graphics.HCENTER);
            }
            if (!full) {
                return;
            }
            g.setColor(0xFF0000);
            int barW;
            // Bar width runs from 0 to 20 px but stays at 1 px while the unit lives; health 1 of
            // 30 gives 20/30 = 0, so 1 is used.
            if ((barW = u.health * 20 / u.maxHealth) == 0 && u.health > 0) {
                barW = 1;
            }
            g.fillRect(x - 10, y - iconSprite.height / 2 - 15, barW, 2);
            if (u.unitType == 0) {
                g.setColor(0xFF);
                // A blue move bar sits 2 px above the health bar, scaled the same way but without
                // the 1 px minimum.
                g.fillRect(x - 10, y - iconSprite.height / 2 - 17, u.movesLeft * 20 / u.maxMoves, 2);
            }
            if (u.pushed) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(0xFF0000);
                // The number rises 30 px for every 100 of knockbackY above a point 10 px over the
                // unit.
                g.drawString("" + u.knockbackX, x, y - 10 - u.knockbackY * 30 / 100, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Picks art by kind, and for kind 3 by value range, testing in this order: 60 and up, 50 to 59
     * (shifted 16 px right and up), exactly 41, below 10, then 30 and up. Values 10 to 29 draw
     * nothing. Example: 33 falls through to the flag sprite with frame 2.
     */
    private void drawPickup(Graphics g, int x, int y, Cell pickup) {
        if (pickup.kind == 2) {
            badgeSprites[0].paint(g, pickup.value, x, y, 3);
            return;
        }
        if (pickup.kind == 3) {
            if (pickup.value >= 60) {
                stateSprite.paint(g, pickup.value - 60, x, y, 3);
                return;
            }
            if (pickup.value >= 50) {
                countBadgeSprite.paint(g, pickup.value - 50, x + 16, y - 16, 3);
                return;
            }
            if (pickup.value == 41) {
                terrainSprites[4].paint(g, 1, x, y + 8, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            if (pickup.value < 10) {
                badgeSprites[1].paint(g, pickup.value, x, y, 3);
                return;
            }
            if (pickup.value >= 30) {
                flagSprite.paint(g, pickup.value - 30 - 1, x, y - 8, 3);
            }

        } else if (pickup.kind == 4) {
            badgeSprites[2].paint(g, pickup.value - 1, x, y, 3);
        }
    }

    /* =========================================================
       Screen-specific compositions
       ========================================================= */

    public final void drawFrame(Graphics g) {
        /* choose scene renderer based on active mode */
        switch (gameState.mode) {
            // Mode 0 is the menu; 1, 2 and 6 the map; 3 to 5 the panel; 8 the message screen. Any
            // other mode draws nothing except debug text.
            case 0: {
                drawMenu(g);
                break;
            }
            case 1:
            case 2:
            case 6: {
                /* redraw terrain grid if the canvas was flagged dirty */
                if (gameState.screen.needsRedraw) {
                    // With a back buffer, the terrain drawn on a dirty frame stays in the buffer
                    // and is copied on every frame. Without one, terrain reaches the screen only
                    // on frames where the flag is set.
                    if (useBackBuffer) {
                        drawTerrain(bufferGraphics, mapData);
                    } else {
                        drawTerrain(g, mapData);
                    }
                    // Cleared only after drawing, so a change made during the frame before this
                    // point is not lost.
                    gameState.screen.needsRedraw = false;
                }
                /* flush backbuffer to the display */
                if (backBuffer != null) {
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                /* remaining overlays */
                drawObjects(g, mapData, true);
                // Fog is applied after objects so it hides what stands on fogged cells.
                drawTileEffects(g, mapData);
                // Footer frame 1 marks a paused level.
                footerSprite.paint(g, mapData.paused ? 1 : 0, screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                if (gameState.screen.selectedUnit != null) {
                    // The selected unit's icon and number sit at the top right; its current
                    // command's badge is drawn at the top left.
                    drawUnitHealth(g, gameState.screen.selectedUnit, screenWidth, 0);
                    if (gameState.screen.selectedUnit.commands.size() > 0) {
                        drawPickupBadge(g, (Cell) gameState.screen.selectedUnit.commands.elementAt(gameState.screen.selectedUnit.currentIndex), 0, 0);
                    }
                }

                int leftX = 0;
                // Each soft-key label gets a tiled backing sized to its text width plus 4 and the
                // font height plus 4; drawBottomLabels later writes the text on top. Empty labels
                // get no backing.
                int leftWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(gameState.leftLabel) + 4;
                int labelHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 4;
                int labelY = screenHeight - labelHeight;

                if (!"".equals(gameState.leftLabel)) {
                    fillTiledImage(g, leftX, labelY, leftWidth, labelHeight);
                }
                int rightWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(gameState.rightLabel) + 4;
                int rightX = screenWidth - rightWidth;
                if (!"".equals(gameState.rightLabel)) {
                    fillTiledImage(g, rightX, labelY, rightWidth, labelHeight);
                }

                if (gameState.screen.pendingAction > 0) {
                    // Shown as turnCounter/pendingAction on a centred backing at the top edge,
                    // only while pendingAction is positive.
                    String counter = "" + gameState.screen.turnCounter + "/" + gameState.screen.pendingAction;

                    int width = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(counter) + 4;
                    int h = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;

                    fillTiledImage(g, screenWidth - width >> 1, 0, width, h);
                    g.drawString(counter, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                }

                drawBottomLabels(g, true, 2, 0, 2);
                // Mode 6 replaces the cursor and cost overlay with a fixed string near the top.
                if (gameState.mode != 6) {
                    drawWorldOverlay(g);
                } else {
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0xCCCCCC);
                    g.drawString(Main.loadString(83), screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                }

                // The help panel stays up for 5000 ms after messageStartTime; the first frame
                // after that clears the flag.
                if (Level.messageShown) {
                    if (Level.messageStartTime + 5000L > System.currentTimeMillis()) {
                        drawHelpPanel(g);
                    } else {
                        Level.messageShown = false;
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                // The frame that creates and initialises the panel does not draw it; drawing
                // starts on the next frame.
                if (menuPanel == null) {
                    menuPanel = new HudPanel(this);
                    menuPanel.init();
                } else {
                    menuPanel.draw(g);
                }
                break;
            }
            case 8: {
                drawMessageScreen(g);
                break;
            }
        }

        // Shows free, total and used heap at the top right, and Main.freeSpace at the top left.
        if (showDebugInfo) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 0, 0);
            g.drawString("" + Runtime.getRuntime().freeMemory(), screenWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0, 0, 255);
            g.drawString("" + Runtime.getRuntime().totalMemory(), screenWidth - 10, 10 + 10, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0, 0, 255);
            g.drawString("" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), screenWidth - 10, 10 + 10 + 10, Graphics.TOP | Graphics.RIGHT);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 0, 0);
            g.drawString("" + Main.freeSpace, 10, 10, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 0, 255);
        }
    }

    public final void drawMessageScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFF0000);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));

        // outcome values 1 and 2 select the two message screens, and altScreenState switches each
        // between an image and text. Images are centred, and any other value leaves only the black
        // screen.
        if (gameState.outcome == 1) {
            if (!altScreenState) {
                // The text's top is half a line below the centre, so it sits just under the
                // middle.
                g.drawString("" + Main.loadString(86), screenWidth >> 1, (screenHeight >> 1) - (g.getFont().getHeight() >> 1) + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            } else {
                Image m;
                if ((m = Main.loadImage(256)) != null) {
                    g.drawImage(m, screenWidth - m.getWidth() >> 1, screenHeight - m.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (gameState.outcome == 2) {
            if (altScreenState) {
                Image m;
                if ((m = Main.loadImage(255)) != null) {
                    g.drawImage(m, screenWidth - m.getWidth() >> 1, screenHeight - m.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Two lines, the first starting half a line above the centre and the second a full
                // line below it.
                g.drawString(Main.loadString(85), screenWidth >> 1, (screenHeight >> 1) - (g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                g.drawString("" + Main.loadString(87), screenWidth >> 1, (screenHeight >> 1) - (g.getFont().getHeight() >> 1) + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Clears to black and either shows the locked status text or lays out the title, an optional
     * hint, and the visible rows from firstIndex up to but not including visibleCount. Scroll
     * arrows appear above when rows are hidden before and below when visibleCount is less than
     * itemCount.
     */
    public final void drawMenu(Graphics g) {
        // Width of 16 digits, used by menu 1 to left-align labels inside a centred column of that
        // width.
        int columnWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("1234567890123456");
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState.locked) {
            drawStatusText(g);
            return;
        }
        if (titleImage != null) {
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xCCCCCC);
        g.drawString(gameState.title, screenWidth >> 1, gameState.paddingTop, Graphics.TOP | Graphics.HCENTER);
        int y = gameState.paddingTop + gameState.itemSpacing;
        if (gameState.showHint && gameState.menuId == 26) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0xFF0000);
            g.drawString(Main.loadString(88), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += gameState.rowHeight;
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        // The whole difference is halved before being added, which centres the rows in the list
        // area. Example: area 200, five rows of 20 gives (200-100)>>1 = 50.
        y += gameState.listAreaHeight - ((gameState.visibleCount - gameState.firstIndex) * gameState.rowHeight) >> 1;
        if (gameState.firstIndex > 0) {
            arrowSprite.paint(g, 4, screenWidth >> 1, y - 5, 3);
        }
        for (int i = gameState.firstIndex; i < gameState.visibleCount; i++) {
            // Highlights the selected row of a linear list, or every row of menu 9.
            if (gameState.linearList && i == gameState.selectedRow || gameState.menuId == 9) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(0xFFFF33);
            } else {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xCCCC33);
            }
            // Centres the font within the row: font height 16 in a row of 20 gives (16-20)>>1 =
            // -2, so the text starts 2 px lower.
            int rowY = y - (g.getFont().getHeight() - gameState.rowHeight >> 1);
            if (gameState.menuId == 22) {
                g.drawString(gameState.itemNames[i], 0 + 3, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + gameState.itemFlags[i] + "/" + gameState.itemWidths[i], screenWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.menuId == 28) {
                g.drawString(gameState.itemTexts[i], 0 + 3, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + gameState.itemX[i] + "x" + gameState.itemY[i], screenWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.menuId == 25) {
                g.drawString(gameState.itemNames[i], 1, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + gameState.itemFlags[i], 70, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString(gameState.itemTexts[i], screenWidth, rowY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.menuId == 2) {
                g.drawString(gameState.itemLabels[i], 0 + 20, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString(Main.options[i] ? Main.loadString(89) : Main.loadString(90), screenWidth - 20, rowY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.menuId == 1) {
                g.drawString(gameState.itemLabels[i], screenWidth - columnWidth >> 1, rowY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(gameState.itemLabels[i], screenWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER);
            }
            y += gameState.rowHeight;
        }
        if (gameState.visibleCount < gameState.itemCount) {
            arrowSprite.paint(g, 5, screenWidth >> 1, y + 5, 3);
        }
        drawBottomLabels(g, false, 2, 0, 2);
    }

    /**
     * Writes the left, centre and right soft-key labels on the bottom edge, raised by
     * bottomOffset; dim paints all three light grey instead of their own colours.
     */
    public final void drawBottomLabels(Graphics g, boolean dim, int leftMargin, int bottomOffset, int rightMargin) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(dim ? 0xDDDDDD : 0xCCFF33);
        g.drawString(gameState.leftLabel, leftMargin, screenHeight - bottomOffset, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(dim ? 0xDDDDDD : 0xFFCC33);
        g.drawString(gameState.centerLabel, screenWidth >> 1, screenHeight - bottomOffset, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(dim ? 0xDDDDDD : 0xFF6600);
        g.drawString(gameState.rightLabel, screenWidth - rightMargin, screenHeight - bottomOffset, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Fills the box black and frames it 1 px outside with light top and left edges and dark bottom
     * and right edges. Each message line is centred, the first at 90% of lineSpacing below the top
     * (9 px for a spacing of 10). Text is not clipped to the box.
     */
    public final void drawHelpPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        int left = boxX - 1;
        int top = boxY - 1;
        int right = boxX + boxWidth;
        int bottom = boxY + boxHeight;
        g.setColor(0xFFFF33);
        g.drawLine(left, top, right, top);
        g.drawLine(left, top, left, bottom);
        g.setColor(0x666600);
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(right, top, right, bottom);
        int y = boxY + (lineSpacing * 90 / 100);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFF33);
        for (int i = 0; i < Level.messages.length; i++) {
            g.drawString(Level.messages[i], boxX + (boxWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
            y += lineSpacing;
        }
    }

    private boolean isOffScreen(Point tile) {
        // Treats a tile as 32x16 around its centre; it is off-screen if wholly left, above or
        // right of the screen, or if its top is at least 16 px below the bottom. On a height of
        // 320, centre y 343 is kept and 344 is dropped.
        if (tile.x + 16 > 0 && tile.y + 8 > 0 && tile.x - 16 < screenWidth) {
            return tile.y - 8 >= screenHeight + 16;
        }
        return true;
    }

    public final void drawStatusText(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.setColor(0xFF0000);
        // The two strings sit directly above and below the vertical centre.
        g.drawString(Main.loadString(92), screenWidth >> 1, (screenHeight >> 1) - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString(Main.loadString(91), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawPickupBadge(Graphics g, Cell pickup, int x, int y) {
        int row = 0;
        // The backing starts 2 px up and left of the badge and measures 34x18. Kinds other than 2
        // and 4 get only the backing.
        fillTiledImage(g, x - 2, y - 2, 34, 18);
        if (pickup.kind == 2) {
            badgeSprites[0].paint(g, pickup.value, row, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (pickup.kind == 4) {
            badgeSprites[2].paint(g, pickup.value - 1, row, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawUnitHealth(Graphics g, Unit target, int rightX, int top) {
        // remaining is the unit's level minus its age, and only a positive value is shown. The box
        // is right-aligned to rightX: 16 px of icon, the text width and 2 px. Example: a text
        // width of 14 gives width 32 and x = rightX - 32.
        int remaining = target.getLevel() - target.age;
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        int width = 16 + (remaining > 0 ? g.getFont().stringWidth("" + remaining) : 0) + 2;
        int x = rightX - 16 - (remaining > 0 ? g.getFont().stringWidth("" + remaining) : 0) - 2;
        fillTiledImage(g, x, top, width, 16);
        iconSprite.paint(g, 3, target.unitType == 0 ? (MenuScreen.level == 0 ? target.value : 0) : target.unitType + 2, x + 8 + 1, top, Graphics.TOP | Graphics.HCENTER);
        if (remaining > 0) {
            g.drawString("" + remaining, x + 16 + 2, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clips to the rectangle and repeats tileImage across it, so the last row and column are cut
     * to fit. A width of 34 with a 16 px tile draws at 0, 16 and 32, the last showing only 2 px.
     * The clip is then reset to the full screen, not to its previous value. tileImage must already
     * be loaded.
     */
    final void fillTiledImage(Graphics g, int x, int y, int w, int h) {
        int tx = tileImage.getWidth();
        int ty = tileImage.getHeight();
        g.setClip(x, y, w, h);
        for (int px = 0; px < w; px += tx) {
            for (int py = 0; py < h; py += ty) {
                g.drawImage(tileImage, x + px, y + py, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}

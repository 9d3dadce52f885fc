/*
 * Builds and draws a paged text list for the panel modes. refresh turns the selected unit's stats,
 * its commands or the ground items into two parallel vectors, lines and badges. draw paints the
 * page that starts at first and puts a marker on the marked row. draw rebuilds the lists whenever
 * gameState.mode differs from the mode they were built for. scrollLeft and scrollRight move first
 * by whole pages, whose size comes from the screen height and the font heights.
 */
package unnamed;

import Main.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen panel of modes 3 to 5: the unit's stats (3), its commands (4) and the items on
 * the ground (5). refresh rebuilds the lines from the state GameCanvas leaves; the up and down
 * keys page through them when they do not fit.
 */
public final class HudPanel {

    /**
     * The pixel height of one list row, used both for positioning rows and for computing how many
     * rows fit on a page.
     */
    private static final int ROW_HEIGHT = 18;

    private GameRenderer renderer;
    private MenuScreen gameState;
    private Vector lines = new Vector();
    private Vector badges = new Vector();
    /**
     * The index of the highlighted line, or -1 when no line is highlighted.
     */
    private int marked;
    /**
     * The index of the first visible line; the scroll methods move it in steps of pageSize.
     */
    private int first;
    /**
     * The mode the lines were built for; the starting value of -1 forces a rebuild on the first
     * draw.
     */
    private int builtMode = -1;

    public HudPanel(GameRenderer renderer) {
        this.renderer = renderer;
        this.gameState = renderer.gameState;
    }

    public final void init() {
        first = 0;
        refresh();
    }

    public final void refresh() {
        builtMode = gameState.mode;
        lines.removeAllElements();
        badges.removeAllElements();
        // No line is marked unless the mode 4 or mode 5 branch below sets one.
        marked = -1;
        Unit unit = gameState.selectedItem;
        if (builtMode == 3 && unit != null) {
            addLine(word(96) + unit.rank, null);
            addLine(word(97) + unit.range, null);
            addLine(word(98) + unit.visionRange, null);
            addLine(word(99) + unit.power, null);
            addLine(word(100) + unit.experience, null);
            addLine(word(101) + unit.health + "/" + unit.maxHealth, null);
            addLine(word(102) + unit.movesLeft + "/" + unit.maxMoves, null);
            // The number of available upgrades is getLevel minus age, shown clamped to 0. The two
            // extra lines appear only when the result is positive.
            int upgrades = unit.getLevel() - unit.age;
            addLine(word(103) + (upgrades > 0 ? upgrades : 0), null);
            if (upgrades > 0) {
                addLine(word(104), null);
                addLine(word(105), null);
            }
        } else if (builtMode == 4 && unit != null) {
            for (int i = 0; i < unit.commands.size(); i++) {
                Cell command = (Cell) unit.commands.elementAt(i);
                // Kind 1 commands show only their amount; every other kind shows damageFor(1),
                // rangeLimit and cost.
                if (command.kind == 1) {
                    addLine(word(108) + command.amount, command);
                } else {
                    addLine(word(106) + command.damageFor(1) + " " + word(97) + command.rangeLimit + " " + word(107) + command.cost, command);
                }
            }
            // Mode 4 marks the unit's current command by its index in commands.
            marked = unit.currentIndex;
        } else if (builtMode == 5) {
            for (int i = 0; i < gameState.items.size(); i++) {
                Cell item = (Cell) gameState.items.elementAt(i);
                addLine(item.kind == 4 ? word(106) + item.damageFor(1) + " " + word(97) + item.rangeLimit : "#" + item.id, item);
                // This is an identity comparison, so only the row holding the pendingItem object
                // itself gets marked. If that object is not among the ground items, no row is
                // marked.
                if (item == gameState.pendingItem) {
                    marked = i;
                }
            }
        }
        // If the rebuilt list is shorter than the old scroll position, paging restarts at the
        // first line.
        if (first >= lines.size()) {
            first = 0;
        }
        // The marked line is kept in view.
        int page = pageSize();
        // Example: with page 5, marked 12 and first 0, the test 12 >= 5 holds, so first becomes
        // 12/5*5 = 10, the page that contains row 12. When marked is -1, both tests fail and first
        // stays where it is.
        if (marked >= first + page || marked >= 0 && marked < first) {
            first = marked / page * page;
        }
    }

    public final void scrollLeft() {
        // Steps back one page and stops at 0. For example, first 3 with page 5 lands on 0, not -2.
        first = first - pageSize() > 0 ? first - pageSize() : 0;
    }

    public final void scrollRight() {
        // Advances only while a later page exists, so first stays below lines.size().
        if (first + pageSize() < lines.size()) {
            first += pageSize();
        }
    }

    public final void draw(Graphics g) {
        // A mode change since the last refresh rebuilds the lines before anything is drawn.
        if (builtMode != gameState.mode) {
            refresh();
        }
        int width = GameRenderer.screenWidth;
        int height = GameRenderer.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (renderer.tileImage != null) {
            renderer.fillTiledImage(g, 0, 0, width, height);
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xFFFF33);
        // The title comes from entry 93 plus the mode minus 3, which gives one entry for each of
        // modes 3 to 5.
        g.drawString(word(93 + builtMode - 3), width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        int y = top();
        if (builtMode == 3 && gameState.selectedItem != null) {
            Unit unit = gameState.selectedItem;
            // For unitType 0, the icon frame is the unit's value when MenuScreen.level is 0 and
            // frame 0 otherwise. Every other unit type uses unitType + 2.
            renderer.iconSprite.paint(g, 3, unit.unitType == 0 ? (MenuScreen.level == 0 ? unit.value : 0) : unit.unitType + 2, width - 20, y, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int page = pageSize();
        // Draws at most one page of rows, starting at first.
        for (int i = first; i < lines.size() && i < first + page; i++) {
            Cell badge = (Cell) badges.elementAt(i);
            int x = 4;
            if (i == marked) {
                renderer.panelSprite.paint(g, 0, x, y + ROW_HEIGHT / 2, Graphics.VCENTER | Graphics.LEFT);
            }
            // Every row is indented by the marker's width, not just the marked row, so the text
            // stays aligned.
            x += renderer.panelSprite.width + 2;
            if (badge != null) {
                renderer.drawPickupBadge(g, badge, x + 2, y + 1);
                // A row with a badge moves its text 36 pixels to the right to make room for the
                // badge.
                x += 36;
            }
            g.setColor(i == marked ? 0xFFFF33 : 0xFFFFFF);
            g.drawString((String) lines.elementAt(i), x, y + 2, Graphics.TOP | Graphics.LEFT);
            y += ROW_HEIGHT;
        }
        if (first > 0) {
            // Arrow frames 1 and 2 appear only when there are earlier or later pages.
            renderer.panelSprite.paint(g, 1, width - 4, top(), Graphics.TOP | Graphics.RIGHT);
        }
        if (first + page < lines.size()) {
            renderer.panelSprite.paint(g, 2, width - 4, top() + page * ROW_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Each button image is drawn only when its label is non-empty.
        if (renderer.leftButtonImage != null && !"".equals(gameState.leftLabel)) {
            g.drawImage(renderer.leftButtonImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (renderer.rightButtonImage != null && !"".equals(gameState.rightLabel)) {
            g.drawImage(renderer.rightButtonImage, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        }
        renderer.drawBottomLabels(g, false, 2, 0, 2);
        // The help panel stays up for 5000 ms after Level.messageStartTime. After that,
        // messageShown is cleared so later frames skip it.
        if (Level.messageShown && Level.messageStartTime + 5000L > System.currentTimeMillis()) {
            renderer.drawHelpPanel(g);
        } else {
            Level.messageShown = false;
        }
    }

    private void addLine(String text, Cell badge) {
        lines.addElement(text);
        badges.addElement(badge);
    }

    private int top() {
        // The title band is the bold medium font height plus a 6-pixel margin.
        return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 6;
    }

    private int pageSize() {
        int labels = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 4;
        // Computes how many rows fit between the title and the bottom label band. Example: screen
        // height 208 and font height 20 give top 26 and labels 24, so (208 - 26 - 24) / 18 = 8
        // rows.
        int page = (GameRenderer.screenHeight - top() - labels) / ROW_HEIGHT;
        // Returns at least 1, so the division by page in refresh can never divide by zero.
        return page > 0 ? page : 1;
    }

    private static String word(int entry) {
        String word = Main.loadString(entry);
        // Missing entries become empty strings, so no line ever shows the text null.
        return word != null ? word : "";
    }
}

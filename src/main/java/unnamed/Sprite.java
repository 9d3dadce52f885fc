/*
 * Holds an image cut into equal frames and draws one frame at a time. It clips the drawing to the
 * frame's rectangle and offsets the whole image so the wanted frame lands inside the clip. The
 * frame size is the image size divided by the column and row counts; integer division drops any
 * leftover pixels.
 */
package unnamed;

import Main.Main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the resources cut into a grid of equal frames. 0 columns or rows means one.
 */
public final class Sprite {

    public Image image;
    public int columns;
    public int rows;
    public int width;
    public int height;

    public Sprite(int entry, int columns, int rows) throws IOException {
        image = Main.loadImage(entry);
        if (image == null) {
            // A missing image makes the constructor fail, so paint never sees a null image.
            throw new IOException("image " + entry);
        }
        // A count of 0 or below is treated as 1, so the divisions below never divide by zero.
        this.columns = columns > 0 ? columns : 1;
        this.rows = rows > 0 ? rows : 1;
        width = image.getWidth() / this.columns;
        height = image.getHeight() / this.rows;
    }

    /** Draws frame n in reading order, so a one-column sprite steps down its rows. */
    public final void paint(Graphics g, int frame, int x, int y, int anchor) {
        // Example: with 4 columns, frame 6 is column 6 % 4 = 2 and row 6 / 4 = 1.
        paint(g, frame % columns, frame / columns, x, y, anchor);
    }

    /**
     * Draws the frame at that column and row, with the anchor applied to the frame. A frame
     * outside the sheet draws nothing, and the caller's clip is restored.
     */
    public final void paint(Graphics g, int column, int row, int x, int y, int anchor) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return;
        }
        // Only HCENTER or RIGHT and VCENTER or BOTTOM move the corner; any other anchor leaves (x,
        // y) as the frame's top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip, so a frame never draws outside it; the saved
        // clip is restored afterwards.
        g.clipRect(x, y, width, height);
        // Shifting by column * width and row * height places the chosen frame's top-left corner at
        // (x, y).
        g.drawImage(image, x - column * width, y - row * height, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}

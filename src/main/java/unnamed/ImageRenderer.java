package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws on the lcdui Graphics of the current frame. GameScreen sets target every frame and calls
 * beginFrame before Display2.render, so graphics is the frame's Graphics from then on.
 */
public final class ImageRenderer {
    Graphics target;
    Graphics graphics;

    /**
     * Starts a frame: binds target as the active Graphics and sets the clip to the given area,
     * e.g. beginFrame(0, 0, 176, 208) for the whole canvas.
     */
    public final void beginFrame(final int x, final int y, final int w, final int h) {
        // Every other method draws through graphics, which stays null until the first beginFrame.
        graphics = target;
        graphics.setClip(x, y, w, h);
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * rgb is 0xRRGGBB.
     */
    public final void setColor(final int rgb) {
        graphics.setColor(rgb);
    }

    public final void fillRect(final int x, final int y, final int w, final int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(final int x, final int y, final int w, final int h) {
        graphics.drawRect(x, y, w, h);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws the w x h region at (sx, sy) of bitmap with a lcdui.game.Sprite TRANS_* transform,
     * anchored at (x, y) like Graphics.drawRegion.
     */
    public final void drawImage(final Bitmap bitmap, final int sx, final int sy, final int w, final int h, final int transform, final int x, final int y, final int anchor) {
        // Only the image held by bitmap is used here.
        graphics.drawRegion(bitmap.image, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Draws w x h ARGB pixels, scan values per row, with their alpha (TileSet palettes carry it).
     */
    public final void drawPixels(final int[] argb, final int scan, final int x, final int y, final int w, final int h) {
        // Starts at offset 0 with scan as the row stride, so scan may exceed w to draw part of a
        // wider array. true makes the alpha byte take effect.
        graphics.drawRGB(argb, 0, scan, x, y, w, h, true);
    }
}

package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds one decoded image. It is made by BitmapFactory (decode, decodeStream, createBitmap) and
 * drawn through ImageRenderer.drawImage.
 */
public final class Bitmap {
    /**
     * Null for a bitmap from createBitmap until setImage is called.
     */
    Image image;

    Bitmap(final Image image) {
        this.image = image;
    }

    /**
     * Replaces the image, e.g. when TileSet rebuilds a cached frame.
     */
    final void setImage(final Image image) {
        this.image = image;
    }
}

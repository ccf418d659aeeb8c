package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * mirrored through the MIDP 2.0 drawRegion transforms.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the whole image at (x, y), flipped as the manipulation's flags say. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
        int transform = Sprite.TRANS_NONE;
        if (horizontal && vertical) {
            transform = Sprite.TRANS_ROT180;
        } else if (horizontal) {
            transform = Sprite.TRANS_MIRROR;
        } else if (vertical) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}

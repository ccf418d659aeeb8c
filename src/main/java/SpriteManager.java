/*
 * Loads and caches game images, and keeps a 120-entry ring of draw commands stored as parallel
 * arrays indexed by slot. The shape and image add methods first cull with isOnScreen, using world
 * coordinates and TileMap's camera against the 176×220 screen. They then fill one slot and call
 * recordSlot, which logs the slot in slotHistory and advances the ring. drawSlot later replays a
 * slot: it converts world to screen coordinates and dispatches on the slot's type. Image slots go
 * through drawAligned, which clips to the destination rectangle and uses the Nokia DirectGraphics
 * API for flips. Images load lazily through getImage, and map images are loaded in groups by
 * loadMapImages.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {
    /**
     * Positions in this table are the image ids used by getImage and addImage. Each entry is a
     * resource base name that is loaded as /images/<name>.png.
     */
    public static final String[] imageNames = new String[]{"bignumber", "bra1", "bra2", "bra3", "bra4", "bra5", "bra6", "bra7", "bra8", "camera", "camera2", "camera3", "camera4", "capitulum", "changenumber", "circular_orbit", "clock", "course", "cp", "drawers1", "drawers2", "drawers3", "drawers4", "drawers5", "drawers6", "drawers7", "drip", "girl1", "gril10", "gril11", "gril12", "gril2", "gril3", "gril4", "gril5", "gril6", "gril7", "gril8", "gril9", "gutter", "head1", "head2", "head3", "load", "load1", "load2", "load3", "menu", "menupointer", "menustring", "monternet", "number", "number2", "number3", "numeric", "nv1", "nv2", "nv3", "path", "pointer1", "role", "role1", "slipcloth1", "slipcloth2", "slipcloth3", "slipcloth4", "slipcloth5", "slipcloth6", "slipcloth7", "sp", "squirt_gun", "standcloth1", "standcloth2", "standcloth3", "standcloth4", "standcloth5", "start", "start2", "string", "string1", "water", "water2", "water4", "water_wave", "watereffect", "wetbar8", "wetbra1", "wetbra2", "wetbra3", "wetbra4", "wetbra5", "wetbra6", "wetbra7", "wetdrawers1", "wetdrawers2", "wetdrawers3", "wetdrawers4", "wetdrawers5", "wetdrawers6", "wetdrawers7", "winwater", "zhuangshi1", "zhuangshi10", "zhuangshi2", "zhuangshi3", "zhuangshi4", "zhuangshi5", "zhuangshi6", "zhuangshi7", "zhuangshi8", "zhuangshi9", "water3", "hear2", "hear3", "standhear2", "standhear3", "pointer", "pointer2", "littlegame11", "littlegamerole", "littlegame1effect", "pointer3", "logo", "kuang", "choice", "choice1", "yesorno", "saloon1", "saloon2", "saloon3", "saloon4", "coco", "littlegame", "littlegame1", "ship", "tree", "shop"};
    /**
     * Lazy cache keyed by image id; getImage fills and reads only column 0, and clearImageSlot
     * replaces a whole row.
     */
    private static Image[][] images = new Image[imageNames.length][4];
    /**
     * Five groups of map images; loadMapImages fills one group, and getMapImage reads group
     * id/140, entry id%140.
     */
    private static Image[][] mapImages = new Image[5][];
    /**
     * Next ring slot the add methods write; recordSlot advances it and wraps from 119 back to 0,
     * so after 120 records the oldest slots are overwritten.
     */
    public static int slotIndex = 0;
    public static int[] slotHistory = new int[120];
    /**
     * Only grows here, one step per recorded slot; it must be reset before it reaches 120, or
     * recordSlot indexes past slotHistory.
     */
    public static short historyHead = 0;
    /**
     * From here down, parallel per-slot arrays: entry k of each describes slot k, and which of
     * them matter depends on type[k].
     */
    public static short[] srcX = new short[120];
    public static short[] srcY = new short[120];
    public static short[] srcWidth = new short[120];
    public static short[] srcHeight = new short[120];
    public static short[] posX = new short[120];
    public static short[] posY = new short[120];
    public static short[] width = new short[120];
    public static short[] height = new short[120];
    public static short[] arcWidth = new short[120];
    public static short[] arcHeight = new short[120];
    public static short[] delay = new short[120];
    public static short[] spriteId = new short[120];
    /**
     * Graphics anchor constant, interpreted by isOnScreen, drawAligned and drawSlot.
     */
    public static int[] anchor = new int[120];
    /**
     * Flip code as drawAligned reads it: 0 none, 1 horizontal, 2 vertical, 3 both.
     */
    public static byte[] transform = new byte[120];
    public static boolean[] filled = new boolean[120];
    public static int[] color = new int[120];
    public static String[] text = new String[120];
    /**
     * Selects how drawSlot renders a slot: 0 rounded rectangle, 1 rectangle, 2 arc, 3 line, 4
     * text, 5 image region; other values draw nothing.
     */
    public static byte[] type = new byte[120];

    /**
     * Reads the whole PNG into memory so its palette bytes can be rewritten before decoding. A
     * missing resource gives a null stream, and the resulting exception goes to the caller.
     */
    private static Image loadPaletteImage(byte imageIndex, byte whiteMode) throws Exception {
        InputStream stream = "".getClass().getResourceAsStream("/images/" + imageNames[imageIndex] + ".png");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Copies one byte at a time until read returns -1 at end of stream.
            while (true) {
                int b = stream.read();
                if (b == -1) {
                    break;
                }
                buffer.write(b);
            }
        } finally {
            stream.close();
        }
        byte[] data = buffer.toByteArray();
        // The palette has to be patched on the raw bytes before createImage, since the decoded
        // Image does not expose them.
        whitenPalette(data, whiteMode);
        return Image.createImage(data, 0, data.length);
    }

    // Rewrites PNG palette entries in place: the chunk length sits at offset 33, RGB entries start at 41.
    private static void whitenPalette(byte[] data, int mode) {
        // Any exception, such as data shorter than the header offsets, is swallowed; entries
        // patched so far stay patched and the rest are unchanged.
        try {
            // Big-endian 32-bit length of the palette data. For example, bytes 0,0,0,12 give 12,
            // which the loop reads as four 3-byte entries at 41, 44, 47 and 50.
            int paletteSize = ((((data[33] & 255) << 24) | ((data[34] & 255) << 16)) | ((data[35] & 255) << 8)) | (data[36] & 255);
            int i = 41;
            int limit = 41 + paletteSize;
            while (i < limit) {
                // Packs the entry's three bytes as 0xRRGGBB; the mask keeps the low 24 bits.
                int rgb = ((((data[i] & 255) << 16) | ((data[i + 1] & 255) << 8)) | (data[i + 2] & 255)) & 16777215;
                int replaced = rgb;
                // Only mode 0 changes anything: two specific RGB values become 16777215, and other
                // values or modes leave the entry as it is.
                switch (mode) {
                    case 0:
                        if (rgb == 11464447 || rgb == 8639487) {
                            replaced = 16777215;
                            break;
                        }
                        break;
                }
                if (replaced != rgb) {
                    data[i] = (byte) ((replaced >> 16) & 255);
                    // Shifting left and then right isolates bits 8 to 15 here and bits 0 to 7 on
                    // the next line, which become the second and third bytes of the entry.
                    data[i + 1] = (byte) (((replaced << 8) >> 16) & 255);
                    data[i + 2] = (byte) (((replaced << 16) >> 16) & 255);
                }
                i += 3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the cached image for id i, loading it on first use. A failed load leaves the slot
     * null, so later calls try again and the returned value can be null.
     */
    public static final Image getImage(int i) {
        if (images[i][0] == null) {
            // Id 111 is not read from a file of its own: it is built from entry 80's PNG with its
            // palette rewritten in mode 0.
            if (i == 111) {
                try {
                    images[i][0] = loadPaletteImage((byte) 80, (byte) 0);
                } catch (Exception e) {
                    System.out.println("jb=" + e);
                    e.printStackTrace();
                }
            } else {
                // Any other id loads /images/<name>.png directly through loadImage.
                images[i][0] = loadImage(imageNames[i]);
            }
        }
        return images[i][0];
    }

    /**
     * Map ids run in blocks of 140: id 283 gives mapImages[2][3]. The group must already be loaded
     * by loadMapImages, or reading its null row throws.
     */
    public static final Image getMapImage(int mapIndex, int layer) {
        int mapGroup = mapIndex / 140;
        return mapImages[mapGroup][mapIndex % 140];
    }

    /**
     * Replaces group mapIndex (0 to 4) with one image per path, loaded from
     * /images/map/<path>.png; a path that fails to load leaves a null entry. Callers reach the
     * images through getMapImage, since the return value is null.
     */
    public static final Image[] loadMapImages(String[] paths, int mapIndex) {
        mapImages[mapIndex] = null;
        mapImages[mapIndex] = new Image[paths.length];
        for (int i = 0; i < paths.length; i++) {
            try {
                mapImages[mapIndex][i] = Image.createImage("/images/map/" + paths[i] + ".png");
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Prints the error and returns null when the resource cannot be loaded.
     */
    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops all four cached images of id i, so the next getImage reloads from the resource, and
     * requests gc to reclaim their memory.
     */
    public static final void clearImageSlot(int i) {
        images[i] = null;
        images[i] = new Image[4];
        System.gc();
    }

    /**
     * Empties both caches, so every image, map groups included, is reloaded on its next use.
     */
    public static final void clearAll() {
        images = null;
        mapImages = null;
        images = new Image[imageNames.length][4];
        mapImages = new Image[5][];
        System.gc();
    }

    /**
     * Flashes the backlight for the given number of milliseconds.
     */
    public static final void flash(int duration) {
        // Uses the MIDlet that GameMIDlet's constructor stores in instance.
        Display.getDisplay(GameMIDlet.instance).flashBacklight(duration);
    }

    /**
     * Text slots are not culled, unlike shapes and images; drawSlot draws them with drawText and
     * clears the string afterwards.
     */
    public static final void addTextSprite(byte spriteType, String str, int x, int y, int anchor, int color, int delay) {
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) x;
        posY[slotIndex] = (short) y;
        SpriteManager.anchor[slotIndex] = anchor;
        SpriteManager.color[slotIndex] = color;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
    }

    /**
     * Records a shape slot only when isOnScreen accepts its box. With type 0 the arc sizes round
     * the corners, and with type 2 they are the start and extent angles for fillArc and drawArc.
     */
    public static final void addShape(byte spriteType, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled, int anchor, int color, int delay) {
        if (isOnScreen(x, y, width, height, anchor)) {
            type[slotIndex] = spriteType;
            posX[slotIndex] = (short) x;
            posY[slotIndex] = (short) y;
            SpriteManager.width[slotIndex] = (short) width;
            SpriteManager.height[slotIndex] = (short) height;
            SpriteManager.arcWidth[slotIndex] = (short) arcWidth;
            SpriteManager.arcHeight[slotIndex] = (short) arcHeight;
            SpriteManager.filled[slotIndex] = filled;
            SpriteManager.anchor[slotIndex] = anchor;
            SpriteManager.color[slotIndex] = color;
            SpriteManager.delay[slotIndex] = (short) delay;
            recordSlot();
        }
    }

    /**
     * Uses seven consecutive slots, and none of them is culled. The first six hold the text in
     * outlineColor at (x+1,y), (x−1,y), (x+1,y+1), (x−1,y−1), (x+1,y−1) and (x−1,y+1). The last
     * holds it in textColor at (x, y).
     */
    public static final void addOutlinedText(byte spriteType, String str, int x, int y, int anchor, int outlineColor, int textColor, int delay) {
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) (x + 1);
        posY[slotIndex] = (short) y;
        SpriteManager.anchor[slotIndex] = anchor;
        color[slotIndex] = outlineColor;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) (x - 1);
        posY[slotIndex] = (short) y;
        SpriteManager.anchor[slotIndex] = anchor;
        color[slotIndex] = outlineColor;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) (x + 1);
        posY[slotIndex] = (short) (y + 1);
        SpriteManager.anchor[slotIndex] = anchor;
        color[slotIndex] = outlineColor;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) (x - 1);
        posY[slotIndex] = (short) (y - 1);
        SpriteManager.anchor[slotIndex] = anchor;
        color[slotIndex] = outlineColor;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) (x + 1);
        posY[slotIndex] = (short) (y - 1);
        SpriteManager.anchor[slotIndex] = anchor;
        color[slotIndex] = outlineColor;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) (x - 1);
        posY[slotIndex] = (short) (y + 1);
        SpriteManager.anchor[slotIndex] = anchor;
        color[slotIndex] = outlineColor;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
        text[slotIndex] = str;
        type[slotIndex] = spriteType;
        posX[slotIndex] = (short) x;
        posY[slotIndex] = (short) y;
        SpriteManager.anchor[slotIndex] = anchor;
        color[slotIndex] = textColor;
        SpriteManager.delay[slotIndex] = (short) delay;
        recordSlot();
    }

    /**
     * Leaves arcWidth and arcHeight as they were for this slot, so it suits types that do not read
     * them. For type 3, drawSlot reads width and height as the line's world end point.
     */
    public static final void addSimpleShape(byte spriteType, int x, int y, int width, int height, boolean filled, int anchor, int color, int delay) {
        if (isOnScreen(x, y, width, height, anchor)) {
            type[slotIndex] = spriteType;
            posX[slotIndex] = (short) x;
            posY[slotIndex] = (short) y;
            SpriteManager.width[slotIndex] = (short) width;
            SpriteManager.height[slotIndex] = (short) height;
            SpriteManager.anchor[slotIndex] = anchor;
            SpriteManager.filled[slotIndex] = filled;
            SpriteManager.color[slotIndex] = color;
            SpriteManager.delay[slotIndex] = (short) delay;
            recordSlot();
        }
    }

    /**
     * The source rectangle is the whole image, from (0, 0) at full size. getImage here loads the
     * image on first use, before the culling decision is made.
     */
    public static final void addImage(int imageIndex, int x, int y, int anchor, byte transform, int delay) {
        if (isOnScreen(x, y, getImage(imageIndex).getWidth(), getImage(imageIndex).getHeight(), anchor)) {
            spriteId[slotIndex] = (short) imageIndex;
            posX[slotIndex] = (short) x;
            posY[slotIndex] = (short) y;
            srcX[slotIndex] = (short) 0;
            srcY[slotIndex] = (short) 0;
            srcWidth[slotIndex] = (short) getImage(imageIndex).getWidth();
            srcHeight[slotIndex] = (short) getImage(imageIndex).getHeight();
            SpriteManager.anchor[slotIndex] = anchor;
            SpriteManager.transform[slotIndex] = transform;
            SpriteManager.delay[slotIndex] = (short) delay;
            type[slotIndex] = (byte) 5;
            recordSlot();
        }
    }

    /**
     * Culling uses the region's size, not the whole image's. An id of 140 or more selects a map
     * image at draw time.
     */
    public static final void addSprite(int imageIndex, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int anchor, byte transform, int delay) {
        if (isOnScreen(x, y, srcWidth, srcHeight, anchor)) {
            spriteId[slotIndex] = (short) imageIndex;
            posX[slotIndex] = (short) x;
            posY[slotIndex] = (short) y;
            SpriteManager.srcX[slotIndex] = (short) srcX;
            SpriteManager.srcY[slotIndex] = (short) srcY;
            SpriteManager.srcWidth[slotIndex] = (short) srcWidth;
            SpriteManager.srcHeight[slotIndex] = (short) srcHeight;
            SpriteManager.anchor[slotIndex] = anchor;
            SpriteManager.transform[slotIndex] = transform;
            SpriteManager.delay[slotIndex] = (short) delay;
            type[slotIndex] = (byte) 5;
            recordSlot();
        }
    }

    /**
     * frame holds srcX, srcY, width and height in that order; as bytes, each is limited to
     * -128..127.
     */
    public static final void addSpriteFromBytes(int imageIndex, int x, int y, byte[] frame, int anchor, byte transform, int delay) {
        if (isOnScreen(x, y, frame[2], frame[3], anchor)) {
            spriteId[slotIndex] = (short) imageIndex;
            posX[slotIndex] = (short) x;
            posY[slotIndex] = (short) y;
            srcX[slotIndex] = (short) frame[0];
            srcY[slotIndex] = (short) frame[1];
            srcWidth[slotIndex] = (short) frame[2];
            srcHeight[slotIndex] = (short) frame[3];
            SpriteManager.anchor[slotIndex] = anchor;
            SpriteManager.transform[slotIndex] = transform;
            SpriteManager.delay[slotIndex] = (short) delay;
            type[slotIndex] = (byte) 5;
            recordSlot();
        }
    }

    /**
     * Same layout as addSpriteFromBytes, with frame values stored without narrowing.
     */
    public static final void addSpriteFromShorts(int imageIndex, int x, int y, short[] frame, int anchor, byte transform, int delay) {
        if (isOnScreen(x, y, frame[2], frame[3], anchor)) {
            spriteId[slotIndex] = (short) imageIndex;
            posX[slotIndex] = (short) x;
            posY[slotIndex] = (short) y;
            srcX[slotIndex] = frame[0];
            srcY[slotIndex] = frame[1];
            srcWidth[slotIndex] = frame[2];
            srcHeight[slotIndex] = frame[3];
            SpriteManager.anchor[slotIndex] = anchor;
            SpriteManager.transform[slotIndex] = transform;
            SpriteManager.delay[slotIndex] = (short) delay;
            type[slotIndex] = (byte) 5;
            recordSlot();
        }
    }

    public static final void addSpriteFromInts(int imageIndex, int x, int y, int[] frame, int anchor, byte transform, int delay) {
        if (isOnScreen(x, y, frame[2], frame[3], anchor)) {
            spriteId[slotIndex] = (short) imageIndex;
            posX[slotIndex] = (short) x;
            posY[slotIndex] = (short) y;
            srcX[slotIndex] = (short) frame[0];
            srcY[slotIndex] = (short) frame[1];
            srcWidth[slotIndex] = (short) frame[2];
            srcHeight[slotIndex] = (short) frame[3];
            SpriteManager.anchor[slotIndex] = anchor;
            SpriteManager.transform[slotIndex] = transform;
            SpriteManager.delay[slotIndex] = (short) delay;
            type[slotIndex] = (byte) 5;
            recordSlot();
        }
    }

    /**
     * Shows a source region by clipping to the destination rectangle and drawing the whole image
     * shifted back by the region's offset. Example: anchor 20, x 50, srcX 16, srcWidth 16 clips
     * from 50 to 66 and draws the image at 34, so image pixel 16 lands on 50.
     */
    public static final void drawAligned(Graphics g, int imageIndex, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int anchor, int transform) {
        Image image = imageIndex >= 140 ? getMapImage(imageIndex, transform) : getImage(imageIndex);
        // 153 means no flip; other values are DirectGraphics flip flags
        int directTransform = 153;
        int adjustedSrcX = srcX;
        int adjustedSrcY = srcY;
        // Values 1 to 3 flip; any other value draws unflipped.
        switch (transform) {
            case 0:
                directTransform = 153;
                break;
            case 1:
                directTransform = DirectGraphics.FLIP_HORIZONTAL;
                // A flip mirrors the whole image, so the region's offset mirrors too: image width
                // 100, srcX 10 and srcWidth 20 give 100 − 30 = 70.
                adjustedSrcX = image.getWidth() - (srcX + srcWidth);
                break;
            case 2:
                directTransform = DirectGraphics.FLIP_VERTICAL;
                adjustedSrcY = image.getHeight() - (srcY + srcHeight);
                break;
            case 3:
                directTransform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
                adjustedSrcX = image.getWidth() - (srcX + srcWidth);
                adjustedSrcY = image.getHeight() - (srcY + srcHeight);
                break;
        }
        if (directTransform == 153) {
            // Anchors are the Graphics constants: 3 centre, 17 top-centre, 20 top-left, 24
            // top-right, 33 bottom-centre, 36 bottom-left, 40 bottom-right. Any other anchor
            // draws nothing.
            switch (anchor) {
                case 3:
                    // Halving uses >>> 1, so srcWidth 15 gives 7 and the clip starts 7 pixels left
                    // of x.
                    g.setClip(x - (srcWidth >>> 1), y - (srcHeight >>> 1), srcWidth, srcHeight);
                    g.drawImage(image, (x - adjustedSrcX) - (srcWidth >>> 1), (y - adjustedSrcY) - (srcHeight >>> 1), 20);
                    break;
                case 17:
                    g.setClip(x - (srcWidth >>> 1), y, srcWidth, srcHeight);
                    g.drawImage(image, (x - adjustedSrcX) - (srcWidth >>> 1), y - adjustedSrcY, 20);
                    break;
                case 20:
                    g.setClip(x, y, srcWidth, srcHeight);
                    g.drawImage(image, x - adjustedSrcX, y - adjustedSrcY, 20);
                    break;
                case 24:
                    g.setClip(x - srcWidth, y, srcWidth, srcHeight);
                    g.drawImage(image, (x - adjustedSrcX) - srcWidth, y - adjustedSrcY, 20);
                    break;
                case 33:
                    g.setClip(x - (srcWidth >>> 1), y - srcHeight, srcWidth, srcHeight);
                    g.drawImage(image, (x - adjustedSrcX) - (srcWidth >>> 1), (y - adjustedSrcY) - srcHeight, 20);
                    break;
                case 36:
                    g.setClip(x, y - srcHeight, srcWidth, srcHeight);
                    g.drawImage(image, x - adjustedSrcX, (y - adjustedSrcY) - srcHeight, 20);
                    break;
                case 40:
                    g.setClip(x - srcWidth, y - srcHeight, srcWidth, srcHeight);
                    g.drawImage(image, (x - adjustedSrcX) - srcWidth, (y - adjustedSrcY) - srcHeight, 20);
                    break;
            }
        } else {
            // The Nokia DirectGraphics wrapper uses the same clip layout per anchor, passing the
            // flip flags with each draw.
            DirectGraphics direct = DirectUtils.getDirectGraphics(g);
            switch (anchor) {
                case 3:
                    g.setClip(x - (srcWidth >>> 1), y - (srcHeight >>> 1), srcWidth, srcHeight);
                    direct.drawImage(image, (x - adjustedSrcX) - (srcWidth >>> 1), (y - adjustedSrcY) - (srcHeight >>> 1), 20, directTransform);
                    break;
                case 17:
                    g.setClip(x - (srcWidth >>> 1), y, srcWidth, srcHeight);
                    direct.drawImage(image, (x - adjustedSrcX) - (srcWidth >>> 1), y - adjustedSrcY, 20, directTransform);
                    break;
                case 20:
                    g.setClip(x, y, srcWidth, srcHeight);
                    direct.drawImage(image, x - adjustedSrcX, y - adjustedSrcY, 20, directTransform);
                    break;
                case 24:
                    g.setClip(x - srcWidth, y, srcWidth, srcHeight);
                    direct.drawImage(image, (x - adjustedSrcX) - srcWidth, y - adjustedSrcY, 20, directTransform);
                    break;
                case 33:
                    g.setClip(x - (srcWidth >>> 1), y - srcHeight, srcWidth, srcHeight);
                    direct.drawImage(image, (x - adjustedSrcX) - (srcWidth >>> 1), (y - adjustedSrcY) - srcHeight, 20, directTransform);
                    break;
                case 36:
                    g.setClip(x, y - srcHeight, srcWidth, srcHeight);
                    direct.drawImage(image, x - adjustedSrcX, (y - adjustedSrcY) - srcHeight, 20, directTransform);
                    break;
                case 40:
                    g.setClip(x - srcWidth, y - srcHeight, srcWidth, srcHeight);
                    direct.drawImage(image, (x - adjustedSrcX) - srcWidth, (y - adjustedSrcY) - srcHeight, 20, directTransform);
                    break;
            }
        }
        // Resets the clip to the screen after every draw so the next draw does not inherit this
        // sprite's rectangle.
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Culls in world coordinates: subtracting TileMap's camera gives a screen position, which must
     * lie strictly inside the 176×220 screen widened by the sprite's size as the anchor requires.
     * Example: anchor 20, width 30: screen x −29 passes, −30 fails. An unknown anchor returns
     * false, so nothing is recorded.
     */
    public static final boolean isOnScreen(int x, int y, int width, int height, int anchor) {
        switch (anchor) {
            case 3:
                // With the centre anchor the margins are half sizes under integer division: width
                // 5 gives a left bound of −2 and a right bound of 178.
                if (x - TileMap.cameraX > (-width) / 2 && x - TileMap.cameraX < width / 2 + 176 && y - TileMap.cameraY > (-height) / 2 && y - TileMap.cameraY < height / 2 + 220) {
                    return true;
                }
                break;
            case 17:
                if (x - TileMap.cameraX > (-width) / 2 && x - TileMap.cameraX < width / 2 + 176 && y - TileMap.cameraY > (-height) && y - TileMap.cameraY < 220) {
                    return true;
                }
                break;
            case 20:
                if (x - TileMap.cameraX > (-width) && x - TileMap.cameraX < 176 && y - TileMap.cameraY > (-height) && y - TileMap.cameraY < 220) {
                    return true;
                }
                break;
            case 24:
                // With right anchors, x is the right edge, so it must be past 0 and below 176 +
                // width.
                if (x - TileMap.cameraX > 0 && x - TileMap.cameraX < 176 + width && y - TileMap.cameraY > (-height) && y - TileMap.cameraY < 220) {
                    return true;
                }
                break;
            case 33:
                if (x - TileMap.cameraX > (-width) / 2 && x - TileMap.cameraX < width / 2 + 176 && y - TileMap.cameraY > 0 && y - TileMap.cameraY < 220 + height) {
                    return true;
                }
                break;
            case 36:
                if (x - TileMap.cameraX > (-width) && x - TileMap.cameraX < 176 && y - TileMap.cameraY > 0 && y - TileMap.cameraY < 220 + height) {
                    return true;
                }
                break;
            case 40:
                if (x - TileMap.cameraX > 0 && x - TileMap.cameraX < 176 + width && y - TileMap.cameraY > 0 && y - TileMap.cameraY < 220 + height) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Rectangles span x to x+w and y−h to y, so y is the bottom edge, and (y2 − h2) + h2 is just
     * y2. Touching edges count as overlap: on x, x1 0, w1 10 and x2 10 pass.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y1 - h1 <= (y2 - h2) + h2 && y2 - h2 <= (y1 - h1) + h1 && x1 <= x2 + w2 && x2 <= x1 + w1;
    }

    public static final void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
        g.setFont(MainCanvas.smallFont);
        // The clip is reset to the full screen so no earlier draw's clip cuts the text.
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Each add method calls this once per slot, after writing that slot's fields.
     */
    private static void recordSlot() {
        // Example: historyHead 3 and slotIndex 119 store 119 in slotHistory[3], after which
        // historyHead is 4 and slotIndex wraps to 0.
        slotHistory[historyHead++] = slotIndex;
        if (++slotIndex == 120) {
            slotIndex = 0;
        }
    }

    /**
     * The parameter shadows the static slotIndex, so every read here uses the caller's slot.
     * Positions are stored in world coordinates and become screen coordinates by subtracting
     * TileMap's camera.
     */
    public static final void drawSlot(Graphics g, int slotIndex) {
        int screenX = posX[slotIndex] - TileMap.cameraX;
        int screenY = posY[slotIndex] - TileMap.cameraY;
        switch (type[slotIndex]) {
            case 0:
                g.setClip(0, 0, 176, 220);
                // Anchor 20 takes y as the top; any other anchor takes it as the bottom, e.g. y
                // 100 and height 20 draw from 80. x is always the left edge.
                if (anchor[slotIndex] != 20) {
                    screenY -= height[slotIndex];
                }
                g.setColor(color[slotIndex]);
                if (filled[slotIndex]) {
                    g.fillRoundRect(screenX, screenY, width[slotIndex], height[slotIndex], arcWidth[slotIndex], arcHeight[slotIndex]);
                    return;
                } else {
                    g.drawRoundRect(screenX, screenY, width[slotIndex], height[slotIndex], arcWidth[slotIndex], arcHeight[slotIndex]);
                    return;
                }
            case 1:
                g.setClip(0, 0, 176, 220);
                if (anchor[slotIndex] != 20) {
                    screenY -= height[slotIndex];
                }
                g.setColor(color[slotIndex]);
                if (filled[slotIndex]) {
                    g.fillRect(screenX, screenY, width[slotIndex], height[slotIndex]);
                    return;
                } else {
                    g.drawRect(screenX, screenY, width[slotIndex], height[slotIndex]);
                    return;
                }
            case 2:
                g.setClip(0, 0, 176, 220);
                if (anchor[slotIndex] != 20) {
                    screenY -= height[slotIndex];
                }
                g.setColor(color[slotIndex]);
                if (filled[slotIndex]) {
                    g.fillArc(screenX, screenY, width[slotIndex], height[slotIndex], arcWidth[slotIndex], arcHeight[slotIndex]);
                    return;
                } else {
                    g.drawArc(screenX, screenY, width[slotIndex], height[slotIndex], arcWidth[slotIndex], arcHeight[slotIndex]);
                    return;
                }
            case 3:
                g.setColor(color[slotIndex]);
                // For lines, width and height hold the world end point, so they get the same
                // camera shift as the start.
                g.drawLine(screenX, screenY, width[slotIndex] - TileMap.cameraX, height[slotIndex] - TileMap.cameraY);
                return;
            case 4:
                drawText(g, text[slotIndex], screenX, screenY, anchor[slotIndex], color[slotIndex]);
                // Releases the string once it is drawn.
                text[slotIndex] = null;
                return;
            case 5:
                // An id of 140 or more is resolved to a map image inside drawAligned.
                drawAligned(g, spriteId[slotIndex], screenX, screenY, srcX[slotIndex], srcY[slotIndex], srcWidth[slotIndex], srcHeight[slotIndex], anchor[slotIndex], transform[slotIndex]);
                return;
            default:
                return;
        }
    }
}

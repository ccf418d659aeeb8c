/*
 * Queues one sprite under seven anchors with the camera at (300, 500) and checks that each call
 * adds one history record. It then draws the last record through a Graphics that only records the
 * drawImage position and the clip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The draw queue's sprite records, with the camera away from the origin. */
public class SpriteDrawTest {
    @Test
    public void aSpriteOnScreenIsQueuedForEachAnchorAndDrawnInScreenCoordinates() {
        Phone.start();
        final int[] drawn = new int[2];
        final int[] clip = new int[4];
        Graphics g = new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                drawn[0] = x;
                drawn[1] = y;
            }

            public void setClip(int x, int y, int width, int height) {
                clip[0] = x;
                clip[1] = y;
                clip[2] = width;
                clip[3] = height;
            }
        };
        TileMap.cameraX = 300;
        TileMap.cameraY = 500;
        // at (170, 110) on the screen, 20 by 10 from (5, 0) of the image
        int[] anchors = {3, 17, 20, 24, 33, 36, 40};
        for (int i = 0; i < anchors.length; i++) {
            SpriteManager.addSprite(0, 470, 610, 5, 0, 20, 10, anchors[i], (byte) 0, 0);
            // historyHead counts the queued records, so after the call for anchors[i] it is i + 1.
            assertEquals("anchor " + anchors[i], i + 1, SpriteManager.historyHead);
        }
        SpriteManager.drawSlot(g, SpriteManager.slotHistory[6]);
        // Anchor 40 is BOTTOM|RIGHT, so the box's top left is (150, 100): world (470, 610) minus
        // the camera gives (170, 110), less the 20 by 10 size. The image lands 5 further left, so
        // its column 5 meets the box.
        assertArrayEquals(new int[] {170 - 5 - 20, 110 - 10}, drawn);
        assertArrayEquals(new int[] {0, 0, 176, 220}, clip);
    }
}

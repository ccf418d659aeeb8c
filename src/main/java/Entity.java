/**
 * Base of the race player and the note sprites: position, box, animation and flip state.
 */
public class Entity {
    /**
     * Scratch frame sequence; each state that animates assigns it before reading it.
     */
    public static byte[] frameSequence;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte frame;
    public byte state;
    public byte type;
    public boolean flipped;
    public boolean hasFlag;
    /**
     * Ticks spent in the current state: tick for Player, frameStep for PlayerSprite.
     */
    public int tick;
    public int frameStep;
    /**
     * Draw shifts loaded per frame.
     */
    public int shiftX;
    public int shiftXMirrored;
    public int shiftY;
    public int offsetX;
    public int offsetY;
    public int hitSize;
}

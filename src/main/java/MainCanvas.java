import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game screen that renders text, menus, and transitions.
 * This class extends FullCanvas to provide full-screen game display.
 * It handles various game states like course selection, playing, etc.
 */
public final class MainCanvas extends FullCanvas {
    /**
     * Small font used for menu items and secondary text.
     */
    public final static Font smallFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     * Large font used for titles and primary text.
     */
    public final static Font largeFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_LARGE);

    /**
     * Current state of the main canvas.
     */
    public static byte state = -1;

    /**
     * Previous state of the main canvas.
     */
    public static byte previousState = 2;

    /**
     * Counter for animation frames.
     */
    public static int frame = 0;

    /**
     * Saved frame value for state transitions.
     */
    public static int savedFrame = 0;

    /**
     * Value of frame when the last photo was taken.
     */
    public static int selectedIndex = 0;

    /**
     * Reference to the game world.
     */
    public static GameWorld scene;

    /**
     * Counter for general ticks.
     */
    public static int tickCount = 0;

    /**
     * Ticks counted while waiting for the sender.
     */
    public int pauseTicks = 0;

    /**
     * Sound player instance.
     */
    public static SoundPlayer sound = new SoundPlayer();

    /**
     * Saved state for restoring during transitions.
     */
    public static byte savedState;

    /**
     * Singleton instance of the MainCanvas.
     */
    public static MainCanvas instance;

    /**
     * Default font used for rendering.
     */
    public static Font defaultFont;

    /**
     * Dialog instance for showing messages.
     */
    public static Dialog dialog;

    /**
     * Reference to the MIDlet instance.
     */
    public static GameMIDlet midlet;

    /**
     * Service code used as the message destination.
     */
    public static String channelCode = "YOUR_SERVICE_CODE";

    /**
     * Brand name for the game.
     */
    public static String brandName = "夏威夷风情";

    /**
     * Flag to track if a photo has been saved to album.
     */
    public boolean saved = false;

    /**
     * Maximum index in the current photo album.
     */
    public byte maxAlbumIndex = -1;

    /**
     * Current photo index in editing mode.
     */
    public byte photoIndex = 0;

    /**
     * Current album index in viewing mode.
     */
    public byte albumIndex = 0;

    /**
     * Color of the game-over text.
     */
    public int textColor = 0xffffff;

    /**
     * Base stage index for current course selection.
     */
    public static byte stageBase = 0;

    /**
     * Selected course row in the course list.
     */
    public static int stageIndex = 0;

    /**
     * Flag indicating if a dialog is currently open.
     */
    public static boolean dialogOpen = false;

    /**
     * Text pages shown by the scrolling text box.
     */
    public String[][] albumTexts;

    /**
     * Characters per line in text dialogs.
     */
    public static int charsPerLine = 6;

    /**
     * Current dialog page group index.
     */
    public static byte textGroup = 0;

    /**
     * Current page index within a dialog group.
     */
    public static byte textPageIndex = 0;

    /**
     * Current line position in text scrolling.
     */
    public static byte textLine = 0;

    /**
     * Flag indicating text scrolling has finished.
     */
    public static boolean textFinished = false;

    /**
     * Flag indicating dialog page turn is in progress.
     */
    public static boolean textPageTurn = false;

    /**
     * Number of characters visible in current dialog.
     */
    public static int visibleChars = 0;

    /**
     * Counter that paces the text reveal.
     */
    public static byte blinkTick = 0;

    /**
     * Flag to trigger scrolling in text dialogs.
     */
    public boolean scrollPending = false;

    /**
     * Flag to skip drawing for text dialogs.
     */
    public boolean skipDraw = false;

    /**
     * Countdown for the beach game.
     */
    public short countdown = 1000;

    /**
     * Scaled countdown for UI display.
     */
    public short scaledCountdown = 0;

    /**
     * Animation frame counter.
     */
    public byte animFrame = 0;

    /**
     * Currently selected character index.
     */
    public static byte character = 0;

    /**
     * Scroll offset for profile display.
     */
    public static byte scrollOffset = 0;

    /**
     * Lines of text for the current character profile.
     */
    public static String[] profileLines = null;

    /**
     * Flag indicating if third character is unlocked.
     */
    public static boolean profileUnlocked = true;

    /**
     * Whether the second character has been unlocked.
     */
    public static boolean course2Cleared = false;

    /**
     * Whether the third character has been unlocked.
     */
    public static boolean course3Cleared = false;

    /**
     * Value checked against 6 to unlock the third character's profile.
     */
    public static byte profileStage = 0;

    /**
     * Sound setting (0 = on, 1 = off).
     */
    public int soundEnabled = 0;

    /**
     * Player's score.
     */
    public static int score = 0;

    /**
     * Guess choice index for minigame.
     */
    public byte guessChoice;

    /**
     * Cup movement speed for the guessing game.
     */
    public static byte animDuration = 20;

    /**
     * Exchange prices for shop items.
     */
    public static int[] exchangePrices = new int[]{15000, 20000, 25000, 30000, 35000, 40000};

    /**
     * Flag indicating if a purchase is being confirmed.
     */
    public boolean confirmingExchange;

    /**
     * Swap type used for the first shuffle move.
     */
    public static byte shuffleSeed = 0;

    /**
     * Cup that initially hides the coin.
     */
    public static byte shuffleFirst = 0;

    /**
     * Winning cup index.
     */
    public static byte winningCup = 0;

    /**
     * Remaining time for minigames.
     */
    public static byte timeLeft = 50;

    /**
     * Selected option in menus.
     */
    public static byte selectedOption = 0;

    /**
     * Difficulty level (0=easy, 1=normal, 2=hard).
     */
    public static byte difficulty = 1;

    /**
     * Flag to track if guess result has been applied.
     */
    public static boolean resultApplied = false;

    /**
     * Whether the last result message has been reached.
     */
    public static boolean exitRequested = false;

    /**
     * Flag to track if shuffle animation is complete.
     */
    public static boolean shuffleDone = false;

    /**
     * Pending cup movements for the guessing game.
     */
    public static Vector sprites = new Vector();

    /**
     * Required score to pass a stage.
     */
    public static int requiredScore = 0;

    /**
     * Flag to track if purchase is complete.
     */
    public boolean purchaseDone;

    /**
     * Flag to track if purchase failed.
     */
    public boolean purchaseFailed;

    /**
     * Index of the last photo taken for the current character.
     */
    public byte albumCount = 0;

    /**
     * Photos taken, per character.
     */
    public static byte[][] photoSlots = new byte[3][2];

    /**
     * Album photos, per character.
     */
    public static byte[][] albumSlots = new byte[3][5];

    /**
     * Last album index for the first character.
     */
    public static byte albumCountA = -1;

    /**
     * Last album index for the second character.
     */
    public static byte albumCountB = -1;

    /**
     * Last album index for the third character.
     */
    public static byte albumCountC = -1;

    /**
     * Unlocked courses, per character.
     */
    public static boolean[][] unlocked;

    /**
     * Command codes for different operations.
     */
    private static final String[] sendCodes = new String[]{"YXBY15", "YXSC15"};

    /**
     * Sender for purchase and upload messages.
     */
    public Uploader uploader;

    /**
     * Kind of request being sent.
     */
    public byte uploadResult;

    /**
     * Flag indicating if game should resume from pause.
     */
    public boolean resumeFromPause = false;

    /**
     * Points bought or spent in the shop.
     */
    public static int coins = 0;

    /**
     * Mini game waiting to be unlocked (1 = beach, 2 = bar).
     */
    private byte menuChoice = 0;

    /**
     * Whether the beach game has been unlocked.
     */
    public static boolean customizeReady = false;

    /**
     * Whether the bar game has been unlocked.
     */
    public static boolean shopReady = false;

    /**
     * Vertical offsets for the game-over text wave.
     */
    private int[] waveHeights = new int[]{
            0, 0, 0, 0, 0, 0, 0,
            1, 2, 3, 3, 2, 1,
            0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Index into wave animation array.
     */
    private int waveIndex = 6;

    /**
     * Total number of help pages.
     */
    private int helpPageCount;

    /**
     * Constructor for MainCanvas.
     * Initializes the canvas and loads game state.
     */
    public MainCanvas() {
        new String("PRESS 5");
        // Every routine in this class lays out against a fixed 176 by 220 area: fillBackground
        // fills exactly that rectangle, and centred items use (88, 110).
        this.setFullScreenMode(true);
        // The shared instance is published before the world below is constructed and loaded.
        instance = this;
        scene = new GameWorld();
        defaultFont = Font.getDefaultFont();
        // Rows are characters and columns are the three rows of the course list. Only the first
        // course of each character starts open; in this class the others are opened when a course
        // purchase completes in paint state 52 (uploadResult 2).
        unlocked = new boolean[3][3];
        unlocked[0][0] = true;
        unlocked[1][0] = true;
        unlocked[2][0] = true;
        // Saved progress is loaded only after these defaults are in place. The title's continue
        // entry repeats loadGame(true), and the album entry calls loadGame(false).
        scene.loadGame(true);
    }

    /**
     * Sets the current state of the main canvas.
     *
     * @param newState The new state to set
     */
    public final static void setState(byte newState) {
        // Every screen starts with frame 0 because frame is both the animation clock and the menu
        // cursor. Callers that must keep a cursor, such as a resume, assign frame = savedFrame
        // after this call, because an assignment made before it would be wiped here.
        frame = 0;
        // previousState is overwritten on every call. The settings, help and about screens and the
        // purchase prompts return with setState(previousState), so each of them only remembers the
        // screen entered directly before it.
        previousState = state;
        state = newState;

        // Handle special state transitions
        switch (newState) {
            // Entering state 50 builds a fresh Dialog for the MIDlet. It gets the 176x220 screen
            // size, the channel and game id, channelCode, brandName and the totalScore() of this
            // moment. Paint state 50 draws it until it stops running and then returns to the
            // title.
            case 0x32:
                dialog = Dialog.create(midlet);
                dialog.setup(176, 220, GameMIDlet.channel, GameMIDlet.gameId, channelCode, brandName, totalScore());
                // The dialog gets white text in the default font. This setup happens inside
                // setState, so it is complete before paint state 50 first asks dialog.isRunning().
                dialog.setStyle(defaultFont, 0xffffff, 4, true);
                break;
        }
    }

    /**
     * Draws the menu background image.
     */
    private void drawBackground(Graphics g) {
        // Image 0x2f is queued at the camera origin with layer key 0, so it sorts beneath the
        // titles and text that the settings, help and about screens queue at keys 1 and 111.
        SpriteManager.addImage(0x2f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
    }

    /**
     * Draws the save progress screen.
     */
    public final void drawSaving(Graphics g) {
        // The black fill is drawn straight onto Graphics rather than queued, so it lies under
        // every sprite flushed at the end of paint.
        fillBackground(g, 0);
        SpriteManager.addTextSprite((byte) 4, "保存中...", TileMap.cameraX + 88, TileMap.cameraY + 110, 17, 0xffffff, 1000);
        // This is the outline of a bar at y 220 - 30 = 190 with a 20-pixel filled block inside it.
        // drawSavedPrompt draws the same bar filled to the full 176 pixels.
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 220 - 30, 176, 22, false, 36, 0xffffff, 100);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 220 - 30, 20, 20, true, 36, 0xffff00, 100);
        // Save accumulated score to the appropriate character record
        if (character == 0) {
            GameWorld.scoreBasic = totalScore();
        } else if (character == 1) {
            GameWorld.scoreSpecial = totalScore();
        } else if (character == 2) {
            GameWorld.scoreBonus = totalScore();
        }
    }

    /**
     * Draws the "save successful" prompt.
     */
    public final void drawSavedPrompt(Graphics g) {
        // This is the state 49 screen; any key there returns to savedState with savedFrame
        // restored.
        fillBackground(g, 0);
        SpriteManager.addTextSprite((byte) 4, "保存成功...", TileMap.cameraX + 88, TileMap.cameraY + 110, 17, 0xffffff, 1000);
        SpriteManager.addTextSprite((byte) 4, "请按任意键继续游戏...", TileMap.cameraX + 88, TileMap.cameraY + 110 + 30, 17, 0xffffff, 1000);
        // The bar from drawSaving is drawn again but filled across the full width, shown once the
        // save in paint state 48 has succeeded.
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 220 - 30, 176, 22, false, 36, 0xffffff, 100);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 220 - 30, 176, 20, true, 36, 0xffff00, 100);
    }

    /**
     * Draws the title menu.
     */
    private void drawTitleMenu(Graphics g) {
        // Label frames of the menu strip image
        int[][] normalFrames = new int[][]{
                {0, 13, 49, 13},
                {0, 0, 49, 13},
                {0, 143, 49, 13},
                {0, 26, 49, 13},
                {0, 39, 49, 13},
                {0, 52, 49, 13},
                {0, 65, 49, 13},
                {0, 78, 49, 13},
                {0, 91, 49, 13},
                {0, 104, 49, 13},
                {0, 117, 49, 13},
                {0, 130, 49, 13}
        };
        // Label frame for each menu entry
        byte[] frameIndices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        // drawLogo clears to black and queues the backdrop at key 10. The arrow images at key 14,
        // image 0x7b at 13 and the label at 15 sort above it whatever order they are queued in.
        drawLogo(g);
        // The same image is queued on both sides of the label: the left copy with transform flag 1
        // and the right copy with 0.
        SpriteManager.addImage(0x79, TileMap.cameraX + 11, TileMap.cameraY + 123, 0x14, (byte) 0x01, 14);
        SpriteManager.addImage(0x79, TileMap.cameraX + 70, TileMap.cameraY + 123, 0x14, (byte) 0, 14);
        SpriteManager.addImage(0x7b, TileMap.cameraX + 6, TileMap.cameraY + 110, 0x14, (byte) 0, 13);
        // The label is the 49x13 rectangle of image 0x31 chosen through frameIndices[frame]. frame
        // must stay within 0 to 8 or the lookup throws, and keyPressed state 2 keeps it there by
        // wrapping. For frame 2 the rectangle is {0, 143, 49, 13}.
        SpriteManager.addSpriteFromInts(0x31, TileMap.cameraX + 21, TileMap.cameraY + 122,
                normalFrames[frameIndices[frame]], 20, (byte) 0, 15);
    }

    /**
     * Draws the in-game menu.
     */
    private void drawGameMenu(Graphics g) {
        // Frame data same as the title menu
        int[][] frameData = new int[][]{
                {0, 13, 49, 13},
                {0, 0, 49, 13},
                {0, 143, 49, 13},
                {0, 26, 49, 13},
                {0, 39, 49, 13},
                {0, 52, 49, 13},
                {0, 65, 49, 13},
                {0, 78, 49, 13},
                {0, 91, 49, 13},
                {0, 104, 49, 13},
                {0, 117, 49, 13},
                {0, 130, 49, 13}
        };
        // Label frames used by this menu
        byte[] animationFrames = new byte[]{9, 10, 3, 4, 6, 11};
        // The backdrop and arrows are the same as on the title menu; only the label lookup
        // differs.
        drawLogo(g);
        SpriteManager.addImage(0x79, TileMap.cameraX + 11, TileMap.cameraY + 123, 0x14, (byte) 0x01, 14);
        SpriteManager.addImage(0x79, TileMap.cameraX + 70, TileMap.cameraY + 123, 0x14, (byte) 0, 14);
        SpriteManager.addImage(0x7b, TileMap.cameraX + 6, TileMap.cameraY + 110, 0x14, (byte) 0, 13);
        // frame runs 0 to 5, wrapped by keyPressed state 3, and maps through {9, 10, 3, 4, 6, 11}.
        // Rows 3, 4 and 6 are also the title menu's settings, help and web-page rows, which are
        // entries 2, 3 and 4 here. frame 0 gives row 9, the rectangle {0, 104, 49, 13}.
        SpriteManager.addSpriteFromInts(0x31, TileMap.cameraX + 21, TileMap.cameraY + 122,
                frameData[animationFrames[frame]], 20, (byte) 0, 15);
    }

    /**
     * Draws the two-item mini game menu.
     */
    private void drawMiniGameMenu(Graphics g) {
        int[][] frameData = new int[][]{
                {0, 13, 49, 13},
                {0, 0, 49, 13},
                {0, 143, 49, 13},
                {0, 26, 49, 13},
                {0, 39, 49, 13},
                {0, 52, 49, 13},
                {0, 65, 49, 13},
                {0, 78, 49, 13},
                {0, 91, 49, 13},
                {0, 104, 49, 13},
                {0, 117, 49, 13},
                {0, 130, 49, 13}
        };
        // This two-entry table serves state 47. frame 0 resumes savedState and frame 1 returns to
        // the title, shown with rows 9 and 11, the rows the in-game menu uses for resume and quit.
        byte[] animationFrames = new byte[]{9, 11};
        drawLogo(g);
        SpriteManager.addImage(0x79, TileMap.cameraX + 11, TileMap.cameraY + 123, 0x14, (byte) 0x01, 14);
        SpriteManager.addImage(0x79, TileMap.cameraX + 70, TileMap.cameraY + 123, 0x14, (byte) 0, 14);
        SpriteManager.addImage(0x7b, TileMap.cameraX + 6, TileMap.cameraY + 110, 0x14, (byte) 0, 13);
        // keyPressed state 47 wraps frame to 0 or 1 before it indexes this two-entry table.
        SpriteManager.addSpriteFromInts(0x31, TileMap.cameraX + 21, TileMap.cameraY + 122,
                frameData[animationFrames[frame]], 20, (byte) 0, 15);
    }

    /**
     * Draws the save choice dialog.
     */
    public final void drawSaveFrame() {
        // A black box with a white box one pixel inside it forms a bordered panel. Both use key 99
        // and the text uses 100, so the panel lies over the save-choice screen (keys 10 and 11)
        // that paint state 42 queues with it.
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 9, TileMap.cameraY + 73, 158, 61, 0xf, 0xf, false, 0x14, 0, 99);
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 10, TileMap.cameraY + 74, 156, 60, 0xf, 0xf, true, 0x14, 0xffffff, 99);
        // saved is set in keyPressed state 41. It is true when the album still had room and the
        // photo is already stored, and false when the album was full.
        if (saved) {
            SpriteManager.addTextSprite((byte) 4, "保存成功", TileMap.cameraX + 88 - 20, TileMap.cameraY + 110 - 10, 0x14, 0, 100);
        } else {
            SpriteManager.addTextSprite((byte) 4, "相片集已满，是否要替换照片保存", TileMap.cameraX + 22, TileMap.cameraY + 85, 0x14, 0, 100);
            SpriteManager.addTextSprite((byte) 4, "是           否", TileMap.cameraX + 40, TileMap.cameraY + 110, 0x14, 0, 100);
            // The red outline marks "是" (yes) at x 25 or "否" (no) at x 83 according to
            // selectedOption. keyPressed state 42 keeps selectedOption at 0 or 1.
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + (selectedOption == 0 ? 25 : 83), TileMap.cameraY + 125, 40, 18, false, 36, 0xff0000, 100);
        }
    }

    /**
     * Draws the replacement success message.
     */
    public final void drawReplaced() {
        // This is the same bordered panel as drawSaveFrame. Paint state 44 queues it before
        // drawReplaceDialog, and its keys (99 and 100 against 10 and 11) still put it on top.
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 9, TileMap.cameraY + 73, 158, 61, 0xf, 0xf, false, 0x14, 0, 99);
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 10, TileMap.cameraY + 74, 156, 60, 0xf, 0xf, true, 0x14, 0xffffff, 99);
        SpriteManager.addTextSprite((byte) 4, "替换成功", TileMap.cameraX + 88 - 20, TileMap.cameraY + 110 - 10, 0x14, 0, 100);
    }

    /**
     * Draws the no photo available dialog.
     */
    public final void drawNoPhoto() {
        // The panel sits 40 pixels lower than the save panels, over the album selection in state
        // 46. Any key in that state returns to state 45.
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 9, TileMap.cameraY + 113, 158, 61, 0xf, 0xf, false, 0x14, 0, 99);
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 10, TileMap.cameraY + 114, 156, 60, 0xf, 0xf, true, 0x14, 0xffffff, 99);
        SpriteManager.addTextSprite((byte) 4, "目前没有相片", TileMap.cameraX + 88 - 35, TileMap.cameraY + 110 + 30, 0x14, 0, 100);
    }

    /**
     * Draws the album selection screen.
     */
    public final void drawAlbumSelect(Graphics g) {
        // The three portrait images at x 10, 68 and 126 follow the character order that frame 0, 1
        // and 2 select.
        SpriteManager.addImage(0x2f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        SpriteManager.addImage(0x28, TileMap.cameraX + 10, TileMap.cameraY + 72, 0x14, (byte) 0, 0);
        SpriteManager.addImage(0x29, TileMap.cameraX + 68, TileMap.cameraY + 72, 0x14, (byte) 0, 0);
        SpriteManager.addImage(0x2a, TileMap.cameraX + 126, TileMap.cameraY + 72, 0x14, (byte) 0, 0);
        // The yellow outline sits one pixel up and left of the selected portrait, so frame 0, 1
        // and 2 map to x 9, 67 and 125.
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + (frame == 0 ? 9 : frame == 1 ? 67 : 125), TileMap.cameraY + 71, 41, 46, false, 0x14, 0xffff00, 88);
        String[] messages = new String[]{"李亚茹的个人相册", "桃乐丝的个人相册", "莎朗斯通的个人相册"};
        // drawMessage uses frame as the caption index, so frame must stay within 0 to 2;
        // keyPressed state 45 keeps it there by wrapping.
        drawMessage(messages);
    }

    /**
     * Draws an album page.
     */
    public final void drawAlbumPage() {
        // Choose the appropriate photo slot based on current character
        switch (GameWorld.player.character) {
            // Each album slot holds the photo id that was copied from photoSlots when it was
            // saved. The photo is drawn with the style that the shop assigned to that character.
            case 0:
                TileMap.drawPhoto(TileMap.styleFirst, albumSlots[0][albumIndex]);
                break;
            case 1:
                TileMap.drawPhoto(TileMap.styleSecond, albumSlots[1][albumIndex]);
                break;
            case 2:
                TileMap.drawPhoto(TileMap.styleThird, albumSlots[2][albumIndex]);
                break;
        }
        drawFrame();
        // The counter is one-based: albumIndex 0 with maxAlbumIndex 2 shows "相册(1/3)".
        // maxAlbumIndex was chosen in keyPressed state 45 before this screen opened.
        SpriteManager.addTextSprite((byte) 4, "相册(" + (albumIndex + 1) + "/" + (this.maxAlbumIndex + 1) + ")", TileMap.cameraX + 88 - 30, TileMap.cameraY + 8, 0x14, 0, 11);
        // A left arrow appears only when an earlier slot exists, and a mirrored arrow (transform
        // 1) only when a later one exists. These match the bounds that keyPressed state 31 allows.
        if (albumIndex > 0) {
            SpriteManager.addImage(0x74, TileMap.cameraX + 88 - 50, TileMap.cameraY + 8, 0x14, (byte) 0, 11);
        }
        if (albumIndex < this.maxAlbumIndex) {
            SpriteManager.addImage(0x74, TileMap.cameraX + 88 + 30, TileMap.cameraY + 8, 0x14, (byte) 0x01, 11);
        }
    }

    /**
     * Draws the photo replacement dialog.
     */
    public final void drawReplaceDialog(Graphics g) {
        // The white bands of the frame use key 10 and sort by key, not by queue order, so queuing
        // them before the photo does not decide layering.
        drawFrame();
        // Choose the appropriate photo slot based on current character
        switch (GameWorld.player.character) {
            // Unlike drawAlbumPage, this refreshes maxAlbumIndex from the character's album count
            // on every paint. The counter and the right-key bound in keyPressed state 43 therefore
            // use the current count.
            case 0:
                TileMap.drawPhoto(TileMap.styleFirst, albumSlots[0][albumIndex]);
                this.maxAlbumIndex = albumCountA;
                break;
            case 1:
                TileMap.drawPhoto(TileMap.styleSecond, albumSlots[1][albumIndex]);
                this.maxAlbumIndex = albumCountB;
                break;
            case 2:
                TileMap.drawPhoto(TileMap.styleThird, albumSlots[2][albumIndex]);
                this.maxAlbumIndex = albumCountC;
                break;
        }
        // frame 0 selects "替换" (replace) and frame 1 selects "取消" (cancel). The selected button is
        // shifted 10 pixels left and filled in a different colour, and its text turns white.
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 176 - 50 + (frame == 0 ? -10 : 0), TileMap.cameraY + 30, 60, 20, 0xf, 0xf, true, 0x14, frame == 0 ? 0x835c5 : 0xdce401, 10);
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 176 - 50 + (frame == 1 ? -10 : 0), TileMap.cameraY + 52, 60, 20, 0xf, 0xf, true, 0x14, frame == 1 ? 0x835c5 : 0xdce401, 10);
        SpriteManager.addTextSprite((byte) 4, "替换", TileMap.cameraX + 176 - 50 + (frame == 0 ? 5 : 15), TileMap.cameraY + 32, 0x14, frame == 0 ? 0xffffff : 0, 11);
        SpriteManager.addTextSprite((byte) 4, "取消", TileMap.cameraX + 176 - 50 + (frame == 1 ? 5 : 15), TileMap.cameraY + 54, 0x14, frame == 1 ? 0xffffff : 0, 11);
        // The pointer image sits below the buttons when replace is selected. When cancel is
        // selected it is flipped (transform 2) and placed above them.
        if (frame == 0) {
            SpriteManager.addImage(0x75, TileMap.cameraX + 176 - 30, TileMap.cameraY + 77, 0x14, (byte) 0, 11);
        } else {
            SpriteManager.addImage(0x75, TileMap.cameraX + 176 - 30, TileMap.cameraY + 10, 0x14, (byte) 0x02, 11);
        }
        SpriteManager.addTextSprite((byte) 4, "相册(" + (albumIndex + 1) + "/" + (this.maxAlbumIndex + 1) + ")", TileMap.cameraX + 88 - 30, TileMap.cameraY + 10, 0x14, 0, 11);
        if (albumIndex > 0) {
            SpriteManager.addImage(0x74, TileMap.cameraX + 88 - 50, TileMap.cameraY + 8, 0x14, (byte) 0, 11);
        }
        if (albumIndex < this.maxAlbumIndex) {
            SpriteManager.addImage(0x74, TileMap.cameraX + 88 + 30, TileMap.cameraY + 8, 0x14, (byte) 0x01, 11);
        }
    }

    /**
     * Draws the album frame border.
     */
    public final void drawFrame() {
        // Four white bands frame the photo: one 30 pixels tall across the top, one along the
        // bottom edge, and 10-pixel strips down each side.
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 30, true, 0x14, 0xffffff, 10);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 220, 176, 30, true, 36, 0xffffff, 10);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY, 10, 220, true, 0x14, 0xffffff, 10);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 176 - 10, TileMap.cameraY, 10, 220, true, 0x14, 0xffffff, 10);
        // Three outlines are drawn one pixel apart, each moved one pixel right and down, making a
        // 3-pixel black border that starts at (5, 20).
        for (int i = 0; i < 3; i++) {
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 5 + i, TileMap.cameraY + 20 + i, 163, 173, false, 0x14, 0, 11);
        }
    }

    /**
     * Draws the save choice dialog for photo replacement or course selection.
     */
    public final void drawSaveChoice() {
        // This is state 41, shown after a race with photos. frame 0 is "保存照片" (save photo) and
        // frame 1 is "选择赛道" (choose course); keyPressed state 41 moves between them with up and
        // down.
        drawFrame();
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 176 - 70 + (frame == 0 ? -10 : 0), TileMap.cameraY + 30, 60, 20, 0xf, 0xf, true, 0x14, frame == 0 ? 0x835c5 : 0xdce401, 10);
        SpriteManager.addShape((byte) 0, TileMap.cameraX + 176 - 70 + (frame == 1 ? -10 : 0), TileMap.cameraY + 52, 60, 20, 0xf, 0xf, true, 0x14, frame == 1 ? 0x835c5 : 0xdce401, 10);
        SpriteManager.addTextSprite((byte) 4, "保存照片", TileMap.cameraX + 176 - 80 + (frame == 0 ? 5 : 15), TileMap.cameraY + 32, 0x14, frame == 0 ? 0xffffff : 0, 11);
        SpriteManager.addTextSprite((byte) 4, "选择赛道", TileMap.cameraX + 176 - 80 + (frame == 1 ? 5 : 15), TileMap.cameraY + 54, 0x14, frame == 1 ? 0xffffff : 0, 11);
        if (frame == 0) {
            SpriteManager.addImage(0x75, TileMap.cameraX + 176 - 30, TileMap.cameraY + 77, 0x14, (byte) 0, 11);
        } else {
            SpriteManager.addImage(0x75, TileMap.cameraX + 176 - 30, TileMap.cameraY + 10, 0x14, (byte) 0x02, 11);
        }
        // Determine photo count based on current character
        switch (GameWorld.player.character) {
            // lastPhoto* holds the index of the character's last photo, or -1 when there is none,
            // and drawStageEnd enters this screen only when it is at least 0. photoSlots holds two
            // entries per character.
            case 0:
                this.albumCount = TileMap.lastPhotoA;
                break;
            case 1:
                this.albumCount = TileMap.lastPhotoB;
                break;
            default:
                this.albumCount = TileMap.lastPhotoC;
                break;
        }
        // The counter is one-based: photoIndex 0 with a last-photo index of 1 shows "照片(1/2)". The
        // arrows follow the same rule as on the album page.
        SpriteManager.addTextSprite((byte) 4, "照片(" + (photoIndex + 1) + "/" + (this.albumCount + 1) + ")", TileMap.cameraX + 88 - 30, TileMap.cameraY + 8, 0x14, 0, 11);
        if (photoIndex > 0) {
            SpriteManager.addImage(0x74, TileMap.cameraX + 88 - 50, TileMap.cameraY + 8, 0x14, (byte) 0, 11);
        }
        if (photoIndex < this.albumCount) {
            SpriteManager.addImage(0x74, TileMap.cameraX + 88 + 30, TileMap.cameraY + 8, 0x14, (byte) 0x01, 11);
        }
        // Draw current photo
        switch (GameWorld.player.character) {
            // The photo shown is the id that keyPressed state 23 stored from the frame value at
            // the moment of capture.
            case 0:
                TileMap.drawPhoto(TileMap.styleFirst, photoSlots[0][photoIndex]);
                break;
            case 1:
                TileMap.drawPhoto(TileMap.styleSecond, photoSlots[1][photoIndex]);
                break;
            case 2:
                TileMap.drawPhoto(TileMap.styleThird, photoSlots[2][photoIndex]);
                break;
        }
    }

    /**
     * Fills the background with the specified color.
     */
    public final void fillBackground(Graphics g, int color) {
        // This draws directly over the whole 176x220 screen. Paint runs it before flushSprites, so
        // queued sprites end up on top of it.
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Draws the game over screen.
     */
    private void drawGameOver(Graphics g) {
        // State 18 counts 25 paints, then returns to the title and resets the game.
        frame++;
        if (frame > 25) {
            setState((byte) 2);
            scene.resetGame();
        } else {
            g.setColor(textColor);
            String gameOverText = "游戏结束";
            for (int i = 0; i < gameOverText.length(); i++) {
                // Each character is drawn twice, the second copy one pixel right and down, and
                // both are raised by waveHeights[waveIndex - i] pixels. waveIndex stays within 6
                // to 19 and i within 0 to 3, so the index stays within 3 to 19.
                g.drawString(gameOverText.substring(i, i + 1), 20 + i * 20 + 30, 10 - waveHeights[waveIndex - i] + 70, 0);
                g.drawString(gameOverText.substring(i, i + 1), 21 + i * 20 + 30, 11 - waveHeights[waveIndex - i] + 70, 0);
            }
            // Advancing waveIndex each paint slides the 1, 2, 3, 3, 2, 1 bump (indices 7 to 12)
            // across the four characters. At waveIndex 9, character 0 is raised by waveHeights[9]
            // = 3 and character 1 by waveHeights[8] = 2.
            waveIndex++;
            // After 19 the index wraps back to 6, where all four characters read 0, so the wave
            // restarts flat.
            if (waveIndex > waveHeights.length - 1) {
                waveIndex = 6;
            }
        }
    }

    /**
     * Draws the course selection screen.
     */
    public final static void drawCourseList(Graphics g) {
        // The method is static because it reads only static fields. The small font applies to
        // direct text; the labels themselves are queued.
        g.setFont(smallFont);
        String[] courseNames = new String[]{
                "西湖赛道", "三峡赛道", "冲绳赛道",
                "夏威夷赛道", "奥兰公园赛道", "伊莫拉赛道", "塞内加尔赛道", "德罗普岛赛道",
                "曼利赛道"
        };
        SpriteManager.addImage(0x2f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        // Draw selection indicators
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 20 + (stageIndex == 0 ? 10 : 0), TileMap.cameraY + 63, 85, 20, true, 0x14, 0x104fd2, 1);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 20 + (stageIndex == 1 ? 10 : 0), TileMap.cameraY + 99, 85, 20, true, 0x14, 0x104fd2, 1);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 20 + (stageIndex == 2 ? 10 : 0), TileMap.cameraY + 138, 85, 20, true, 0x14, 0x104fd2, 1);
        // A black bar on key 2, between the blue bars (key 1) and the names (key 3), marks the
        // selected row. stageIndex 0, 1 and 2 give y 0x3f, 0x63 and 0x8a plus 2, that is 65, 101
        // and 140.
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 32, TileMap.cameraY + (stageIndex == 0 ? 0x3f : stageIndex == 1 ? 0x63 : 0x8a) + 2, 81, 16, true, 0x14, 0, 2);
        // Determine stage base based on character
        switch (character) {
            case 0:
                stageBase = 0;
                break;
            case 1:
                stageBase = 3;
                break;
            case 2:
                stageBase = 6;
                break;
        }
        SpriteManager.addTextSprite((byte) 4, courseNames[stageBase], TileMap.cameraX + 28 + (stageIndex == 0 ? 10 : 0), TileMap.cameraY + 66, 0x14, 0xffffff, 3);
        SpriteManager.addTextSprite((byte) 4, courseNames[stageBase + 1], TileMap.cameraX + 28 + (stageIndex == 1 ? 10 : 0), TileMap.cameraY + 102, 0x14, 0xffffff, 3);
        SpriteManager.addTextSprite((byte) 4, courseNames[stageBase + 2], TileMap.cameraX + 28 + (stageIndex == 2 ? 10 : 0), TileMap.cameraY + 142, 0x14, 0xffffff, 3);
        // These are the soft-key labels: the left soft key starts the selected course and the
        // right soft key returns to the main menu, as keyPressed state 29 handles them.
        SpriteManager.addTextSprite((byte) 4, "开始冲浪", TileMap.cameraX + 3, TileMap.cameraY + 186, 0x14, 0xffffff, 2);
        SpriteManager.addTextSprite((byte) 4, "返回", TileMap.cameraX + 130, TileMap.cameraY + 186, 0x14, 0xffffff, 2);
    }

    /**
     * Clears the dialog state.
     */
    public final void clearDialog() {
        // Only the flag is cleared; textPageIndex, textLine and visibleChars keep their values.
        dialogOpen = false;
    }

    /**
     * Draws the current page of text.
     */
    public final void drawTextPage(Graphics g, int x, int y) {
        // While the box is open, a key press in keyPressed only sets scrollPending. The paint that
        // follows performs the actual step here.
        if (scrollPending) {
            // Once the last page's final lines have been reached, the next key closes the box.
            // skipDraw then suppresses the text for this paint.
            if (textFinished) {
                skipDraw = true;
                textFinished = false;
                scrollPending = false;
                clearDialog();
                return;
            }
            // Turning a page resets the line, the reveal counter and blinkTick, so the next page
            // types out from its first character.
            if (textPageTurn) {
                textPageIndex++;
                textLine = 0;
                blinkTick = 0;
                visibleChars = 0;
                textPageTurn = false;
            } else {
                // Otherwise the box moves down one pair of lines, and visibleChars is placed at
                // the first character of that pair. For example, with charsPerLine 6 the first key
                // sets textLine 2 and visibleChars 12.
                textLine = (byte) (textLine + 2);
                visibleChars = textLine * charsPerLine;
            }
            scrollPending = false;
        }
        // This consumes the one-paint skip that was set when the box closed.
        if (skipDraw) {
            skipDraw = false;
            return;
        }
        Font font = smallFont;
        int textLength = albumTexts[textGroup][textPageIndex].length();
        g.setFont(font);
        byte startLine = textLine;
        // One more character is revealed every second paint, because blinkTick alternates between
        // 1 and 0. This stops when the two visible lines are full or the page ends: for a
        // 14-character page on its first pair it stops at min(12, 14) = 12.
        if (visibleChars < Math.min((textLine + 2) * charsPerLine, textLength)) {
            blinkTick++;
            if (blinkTick >= 2) {
                blinkTick = 0;
            }
            if (blinkTick % 2 == 1) {
                visibleChars++;
            }
        }
        // Two lines are shown per step. totalLines rounds up, so 14 characters at 6 per line give
        // (14 + 5) / 6 = 3 lines.
        for (int line = 0; line < 2; line++) {
            int totalLines = (textLength + charsPerLine - 1) / charsPerLine;
            // The flag is set as soon as the page's last line is about to be drawn, not when a key
            // is pressed. The next key then turns the page or, on the last page, closes the box.
            if (startLine >= totalLines - 1) {
                if (textPageIndex < albumTexts[textGroup].length - 1) {
                    textPageTurn = true;
                } else {
                    textFinished = true;
                }
            }
            // Drawing stops at a line whose first character has not yet been revealed. This also
            // keeps the substring start at or below visibleChars.
            if (visibleChars < startLine * charsPerLine) {
                return;
            }
            g.setFont(smallFont);
            // Each line is clipped at visibleChars. On the 14-character page after one key
            // (textLine 2, visibleChars 14), this yields characters 12 to 14, and the second line
            // returns early because 14 < 3 * 6.
            String lineText = albumTexts[textGroup][textPageIndex].substring(startLine * charsPerLine, Math.min((startLine + 1) * charsPerLine, visibleChars));
            SpriteManager.addTextSprite((byte) 4, lineText, x + 10, y + 13 * line + 3, 0x14, 0xffffff, 0x44f);
            startLine++;
        }
    }

    /**
     * Draws the beach game intro.
     */
    public final void drawGameStart(Graphics g) {
        // Setup runs only on the first paint of state 38. It places the player and nine enemies,
        // loads ahead the images this game draws, and loads decoration set 9.
        if (frame == 0) {
            GameWorld.player.initPosition();
            scene.loadEnemies((byte) 9);
            SpriteManager.getImage(0x84);
            SpriteManager.getImage(0x85);
            SpriteManager.getImage(0x76);
            SpriteManager.getImage(0x78);
            SpriteManager.getImage(0x77);
            SpriteManager.getImage(0x83);
            SpriteManager.getImage(0x10);
            SpriteManager.getImage(0x35);
            SpriteManager.getImage(0x36);
            TileMap.loadDecorSet(9);
        }
        TileMap.drawDecorSet();
        scene.paintEnemies(g);
        // A fixed 100 fills the digit area here, the same figure drawPlaying first shows as
        // countdown / 10 with countdown at 1000.
        drawScoreDigits((short) 100, (byte) 0xf);
        GameWorld.checkEnemyTrigger();
        GameWorld.player.drawSelf();
        SpriteManager.addSprite(0x87, 0x7d, 0x118, 0x2f, 0x25, 0x1f, 0x3a, 0x24, (byte) 0, 2);
        SpriteManager.addSprite(0x87, 0x74, 0xde, 0, 0, 0x2f, 0x5f, 0x24, (byte) 0, 2);
        SpriteManager.addImage(0x85, 0x14, 0x118, 0x24, (byte) 0x01, 2);
        SpriteManager.addImage(0x11, TileMap.cameraX, TileMap.cameraY + 5, 0x14, (byte) 0, 100);
        // The green progress bar is 91 * player.x / 352 pixels wide, where 352 is the right edge
        // drawPlaying limits the camera to. For player.x 176 this gives 45 pixels.
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 3, TileMap.cameraY + 8, 91 * GameWorld.player.x / 352, 2, true, 0x14, 0xc8f600, 101);
        // The character marker rides on the end of the bar, and each character uses its own source
        // rectangle of image 0xd.
        switch (GameWorld.player.character) {
            case 0:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0x1a, 0, 0xe, 0xc, 0x14, (byte) 0, 102);
                break;
            case 1:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0, 0, 0xe, 0xc, 0x14, (byte) 0, 102);
                break;
            case 2:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0xe, 0, 0xc, 0xd, 0x14, (byte) 0, 102);
                break;
        }
        // The camera follows the horizontal middle of enemies[0]'s box, not GameWorld.player.
        scene.screen.followPlayer(GameWorld.enemies[0].posX + GameWorld.enemies[0].width / 2, GameWorld.enemies[0].posY);
        String[] instructions = new String[]{"游戏规则：", "拿到所有的可乐。", "拿到1个就有50分奖励哦！", "请加油吧！开始游戏了！"};
        // frame indexes the four instruction lines; keyPressed state 38 advances it to 3 before
        // play starts.
        drawMessage(instructions);
        // followPlayer above may move the camera. Pinning cameraY at 100 (100 + 220 = 320, the same
        // limit drawPlaying keeps) places the backdrop queued next at the lower edge.
        TileMap.cameraY = 100;
        SpriteManager.addImage(0x84, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
    }

    /**
     * Draws the result prompt screen.
     */
    public final void drawResultPrompt(Graphics g) {
        // The scene is drawn as in drawPlaying but without updates, so the result appears over a
        // frozen field.
        scene.paintEnemies(g);
        TileMap.drawDecorSet();
        GameWorld.checkEnemyTrigger();
        GameWorld.player.drawSelf();
        SpriteManager.addSprite(0x87, 0x7d, 0x118, 0x2f, 0x25, 0x1f, 0x3a, 0x24, (byte) 0, 2);
        SpriteManager.addSprite(0x87, 0x74, 0xde, 0, 0, 0x2f, 0x5f, 0x24, (byte) 0, 2);
        SpriteManager.addImage(0x85, 0x14, 0x118, 0x24, (byte) 0x01, 2);
        SpriteManager.addImage(0x11, TileMap.cameraX, TileMap.cameraY + 5, 0x14, (byte) 0, 100);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 3, TileMap.cameraY + 8, 91 * GameWorld.player.x / 352, 2, true, 0x14, 0xc8f600, 101);
        // countdown is not decremented here, so the time shown stays where play ended.
        scaledCountdown = (short) (countdown / 10);
        drawScoreDigits(scaledCountdown, (byte) 0xf);
        switch (GameWorld.player.character) {
            case 0:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0x1a, 0, 0xe, 0xc, 0x14, (byte) 0, 102);
                break;
            case 1:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0, 0, 0xe, 0xc, 0x14, (byte) 0, 102);
                break;
            case 2:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0xe, 0, 0xc, 0xd, 0x14, (byte) 0, 102);
                break;
        }
        String[] resultText = null;
        // enemies[0] in state 0x33 selects the failure text, and any other state selects the
        // success text. Both end with the same yes/no line.
        if (GameWorld.enemies[0].state != 0x33) {
            resultText = new String[]{"恭喜您成功了！", "是否继续游戏？", " 是      否"};
        } else {
            resultText = new String[]{"真可惜，您失败啦!", "是否继续游戏？", " 是      否"};
        }
        // The yes/no outline appears only on the third message line (frame 2), at x 10 for yes and
        // x 45 for no, following selectedOption.
        if (frame == 2) {
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + (selectedOption == 0 ? 10 : 45), TileMap.cameraY + 194, 25, 15, false, 0x24, 0x3e13f5, 100);
        }
        drawMessage(resultText);
        TileMap.drawScrollingBackground(0x84, TileMap.cameraY, 50, 0);
    }

    /**
     * Draws the playing screen.
     */
    public final void drawPlaying(Graphics g) {
        // The camera is centred on enemies[0] and then clamped so the view never extends past y
        // 320 or x 352. For example, if followPlayer sets cameraY to 130, then 130 + 220 = 350 ≥
        // 320 and it is reset to 100.
        scene.screen.followPlayer(GameWorld.enemies[0].posX + GameWorld.enemies[0].width / 2, GameWorld.enemies[0].posY);
        if (TileMap.cameraY + 220 >= 320) {
            TileMap.cameraY = 100;
        }
        if (TileMap.cameraX + 176 >= 352) {
            TileMap.cameraX = 176;
        }
        // countdown starts at 1000 and drops by one per paint. It is shown divided by 10, so the
        // first paint shows 100.
        scaledCountdown = (short) (countdown / 10);
        drawScoreDigits(scaledCountdown, (byte) 0xf);
        countdown--;
        scene.paintEnemies(g);
        TileMap.drawDecorSet();
        GameWorld.checkEnemyTrigger();
        scene.updateEnemies();
        GameWorld.paintParticles(g);
        GameWorld.player.updateIntro();
        GameWorld.player.drawSelf();
        TileMap.drawScrollingBackground(0x84, TileMap.cameraY, 50, 0);
        SpriteManager.addSprite(0x87, 0x7d, 0x118, 0x2f, 0x25, 0x1f, 0x3a, 0x24, (byte) 0, 2);
        SpriteManager.addSprite(0x87, 0x74, 0xde, 0, 0, 0x2f, 0x5f, 0x24, (byte) 0, 2);
        SpriteManager.addImage(0x85, 0x14, 0x118, 0x24, (byte) 0x01, 2);
        SpriteManager.addImage(0x11, TileMap.cameraX, TileMap.cameraY + 5, 0x14, (byte) 0, 100);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 3, TileMap.cameraY + 8, 91 * GameWorld.player.x / 352, 2, true, 0x14, 0xc8f600, 101);
        switch (GameWorld.player.character) {
            case 0:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0x1a, 0, 0xe, 0xc, 0x14, (byte) 0, 102);
                break;
            case 1:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0, 0, 0xe, 0xc, 0x14, (byte) 0, 102);
                break;
            case 2:
                SpriteManager.addSprite(0xd, TileMap.cameraX + 91 * GameWorld.player.x / 352, TileMap.cameraY + 4, 0xe, 0, 0xc, 0xd, 0x14, (byte) 0, 102);
                break;
        }
        boolean allEnemiesDead = false;
        // enemies[0] is the followed object and is excluded from the check; every other enemy must
        // be in state 0x25. The first one that is not returns immediately, before frame++ runs.
        for (int i = 1; i < GameWorld.enemies.length; i++) {
            if (GameWorld.enemies[i].state != 0x25) {
                return;
            }
            allEnemiesDead = true;
        }
        // When all the others are in state 0x25, play moves to the result prompt (state 40). With
        // a single entry in GameWorld.enemies the loop never runs, the flag stays false, and frame
        // advances instead.
        if (allEnemiesDead) {
            setState((byte) 40);
        } else {
            frame++;
        }
    }

    /**
     * Draws the menu backdrop.
     */
    public final void drawLogo(Graphics g) {
        // The menu screens use this as their black base, with backdrop 0x7a on key 10.
        fillBackground(g, 0);
        SpriteManager.addImage(0x7a, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 10);
    }

    /**
     * Draws the splash screen.
     */
    private void drawLoadingImage(Graphics g, int stage) {
        Image img = null;
        // Only stage -1 loads an image, from slot 0x12.
        switch (stage) {
            case -1:
                img = SpriteManager.getImage(0x12);
                break;
        }
        frame++;
        // The image is shown centred on a white screen for 14 paints, frame 1 through 14.
        if (frame < 15) {
            fillBackground(g, 0xffffff);
            g.drawImage(img, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // A simulated key press then hands over to keyPressed state -1. That branch frees slot
            // 0x12, starts sound 0 if sound is on and opens the title, so waiting and pressing a
            // key take the same path.
            keyPressed(KEY_NUM0);
        }
    }

    /**
     * Draws the main menu screen.
     */
    public final void drawMainMenu(Graphics g) {
        // This is the state 32 main menu. frame 0 to 3 is the current entry, kept in range by
        // keyPressed state 32 wrapping.
        SpriteManager.addImage(0x7c, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        int iconX = 0;
        int iconY = 0;
        // Each entry has its own position for the pointer image: 0 course (26, 118), 1 shop (69,
        // 32), 2 beach game (93, 32) and 3 bar game (41, 41).
        switch (frame) {
            case 0:
                iconX = 26;
                iconY = 118;
                break;
            case 1:
                iconX = 69;
                iconY = 32;
                break;
            case 2:
                iconX = 93;
                iconY = 32;
                break;
            case 3:
                iconX = 41;
                iconY = 41;
                break;
        }
        String[] menuLabels = new String[]{"赛场", "商店", "沙滩游戏", "酒吧游戏"};
        // animFrame cycles through 0 to 4 and is added to the pointer's y, making it bob by up to
        // four pixels. keyPressed resets it to 0 after a selection.
        animFrame++;
        if (animFrame >= 5) {
            animFrame = 0;
        }
        SpriteManager.addImage(0x7d, TileMap.cameraX + iconX, TileMap.cameraY - 10 + iconY + animFrame, 0x14, (byte) 0, 0x01);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + 0x2, TileMap.cameraY + 0x2, 0x3c, 0x14, true, 0x14, 0x5cc0cd, 0xa);
        // The label in the top-left box is menuLabels[frame]: "赛场" course, "商店" shop, "沙滩游戏" beach
        // game and "酒吧游戏" bar game.
        SpriteManager.addOutlinedText((byte) 4, menuLabels[frame], TileMap.cameraX + 0x4, TileMap.cameraY + 0x4, 0x14, 0xffff88, 0, 0xb);
    }

    /**
     * Draws the character selection screen.
     */
    public final void drawCharacterSelect(Graphics g) {
        SpriteManager.addImage(0x2f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        g.setFont(smallFont);
        String[] charNames = new String[]{"李亚茹", "桃乐丝", "莎朗斯通"};
        // The profile text is rebuilt on every paint for the current character, so a character
        // change in keyPressed takes effect on the next paint.
        switch (character) {
            case 0:
                profileLines = new String[]{
                    "姓名：", "李亚茹", "国家：中国", "年龄：18", "体重：", "44公斤", "简介：",
                    "冲浪新秀，", "对于冲浪运", "动的热情", "无人可比。", "为了证明", "自己的实力",
                    "，不顾众人", "的嘲讽毅", "然参加了", "本次比赛。"
                };
                break;
            case 1:
                profileLines = new String[]{
                    "姓名：", "桃乐丝", "国家：英国", "年龄：22", "体重：", "47公斤", "简介：",
                    "前冲浪女王", "，为了卫冕", "自己的荣耀", "再次参加本", "届冲浪大赛", "。"
                };
                break;
            default:
                // The third character shows a six-line locked message unless profileUnlocked is
                // set. drawStageEnd sets that flag when profileStage equals 6.
                if (profileUnlocked) {
                    profileLines = new String[]{
                        "姓名：", "莎朗斯通", "年龄：21", "体重：", "45公斤", "国家：美国", "简介：",
                        "冲浪好手，", "以激情四射", "闻名于世。", "魅力四射的", "她总是能剥", "夺最多的胶",
                        "片，成为众", "人注目的焦", "点。"
                    };
                } else {
                    profileLines = new String[]{
                        "你好！", "要想我参加", "比赛？先通", "过前2个人", "的所有比赛", "再来找我吧"
                    };
                }
                break;
        }
        // Frames 0 to 5 play the opening animation, and from frame 6 the full panel and text are
        // shown. frame keeps counting on every paint, and keyPressed state 27 accepts keys only
        // from frame 10.
        if (frame >= 6) {
            // The panel is 65 by 160 with its bottom at 180, so it spans y 20 to 180, the size the
            // animation below grows to.
            SpriteManager.addShape((byte) 0, 5, 180, 65, 160, 0xf, 0xf, true, 0x24, 0xb6f0ff, 11);
            for (int i = scrollOffset; i < 5 + scrollOffset; i++) {
                SpriteManager.addOutlinedText((byte) 4, profileLines[i], TileMap.cameraX + 9, TileMap.cameraY + 66 + (i - scrollOffset) * 20, 0x24, 0xffffff, 0x2152b5, 12);
            }
            // The up and down arrows appear only when more lines lie above or below, and tickCount
            // % 5 makes them bob.
            if (scrollOffset > 0) {
                SpriteManager.addImage(0x75, TileMap.cameraX + 32, TileMap.cameraY + 45 + tickCount % 5, 0x24, (byte) 0x02, 12);
            }
            if (scrollOffset < profileLines.length - 5) {
                SpriteManager.addImage(0x75, TileMap.cameraX + 32, TileMap.cameraY + 161 + tickCount % 5, 0x24, (byte) 0, 12);
            }
            SpriteManager.addImage(character == 0 ? 0x37 : character == 1 ? 0x38 : 0x39, TileMap.cameraX + 75, TileMap.cameraY + 176, 0x24, (byte) 0, 100);
        } else {
            // During the animation the panel is frame * 32 tall with its bottom at 100 + frame *
            // 16, so it grows evenly up and down from y 100. At frame 5 it spans 20 to 180.
            SpriteManager.addShape((byte) 0, 5, 100 + frame * 16, 65, frame * 32, 0xf, 0xf, true, 0x24, 0xb6f0ff, 11);
            // The portrait is uncovered from the top, frame * 25 pixels tall, which is 125 pixels
            // at frame 5. Each character has its own y offset of 9, 0 or 4.
            SpriteManager.addSprite(
                    character == 0 ? 0x37 : character == 1 ? 0x38 : 0x39,
                    TileMap.cameraX + 75,
                    TileMap.cameraY + 23 + (character == 0 ? 9 : character == 2 ? 4 : 0),
                    0, 0, 85, frame * 25, 0x14, (byte) 0, 100);
        }
        SpriteManager.addTextSprite((byte) 4, charNames[character], TileMap.cameraX + 103, TileMap.cameraY + 196, 0x24, 0x14c8bd, 100);
        SpriteManager.addImage(0x74, TileMap.cameraX + 80, TileMap.cameraY + 196, 0x24, (byte) 0, 100);
        SpriteManager.addImage(0x74, TileMap.cameraX + 150, TileMap.cameraY + 196, 0x24, (byte) 0x01, 100);
        SpriteManager.addTextSprite((byte) 4, "按数字9返回", TileMap.cameraX + 3, TileMap.cameraY + 186, 0x14, 0xffffff, 2);
        // frame is incremented after queuing, so the animation advances one step per paint.
        frame++;
    }

    /**
     * Main paint method for the canvas.
     */
    public final void paint(Graphics g) {
        // tickCount counts every paint and drives the bobbing arrows through tickCount % 5.
        tickCount++;
        // The large font is the default for direct string draws; screens that need smaller text
        // set it themselves.
        g.setFont(largeFont);
        switch (state) {
            case -3:
                drawLoadingImage(g, -3);
                break;
            case -2:
                drawLoadingImage(g, -2);
                break;
            case -1:
                drawLoadingImage(g, -1);
                break;
            case 1:
                drawIntroTransition(g);
                break;
            case 2:
                fillBackground(g, 0);
                drawTitleMenu(g);
                // The title screen resets GameWorld.stage to 0 on every paint. This decides which
                // music track keyPressed state 4 starts when sound is switched on from the title.
                GameWorld.stage = 0;
                break;
            case 3:
                drawGameMenu(g);
                break;
            case 4:
                fillBackground(g, 0);
                drawSettings(g);
                break;
            case 5:
                fillBackground(g, 0);
                drawHelp(g);
                break;
            case 6:
                fillBackground(g, 0);
                drawAbout(g);
                break;
            case 7:
                // During a race the scene is advanced and drawn on each paint.
                scene.tick();
                scene.paintFrame(g);
                // showNotify sets resumeFromPause after bringing a paused race back. One race
                // frame is drawn, then the state goes straight back to 9 without setState, keeping
                // frame and previousState, so the game stays paused behind a fresh picture.
                if (resumeFromPause) {
                    state = 9;
                }
                break;
            case 9:
                // The pause screen draws only the "暂停" (paused) text, with no background fill, and
                // clears the resume flag.
                g.setColor(0xffffff);
                g.drawString("暂停", 88, 110, 0x11);
                resumeFromPause = false;
                break;
            case 0xa:
                drawExchange(g);
                break;
            case 0xb:
                drawLogo(g);
                break;
            case 0xe:
                scene.paintFrame(g);
                drawCircleOpen(g);
                break;
            case 0xf:
                drawStageEnd(g);
                break;
            case 0x10:
                drawStageStart(g);
                break;
            case 0x12:
                fillBackground(g, 0);
                drawGameOver(g);
                break;
            case 0x14:
                scene.paintFrame(g);
                break;
            case 0x17:
                TileMap.drawPhotoPrompt();
                break;
            case 0x18:
                scene.screen.playPhotoFlash();
                break;
            case 0x19:
                scene.paintFrame(g);
                drawRoundIntro();
                break;
            case 0x1a:
                scene.paintFrame(g);
                GameWorld.player.step();
                break;
            case 0x1b:
                drawCharacterSelect(g);
                break;
            case 0x1c:
                scene.paintFrame(g);
                // "时间到" (time up) shows over the race for 15 paints, then the closing transition
                // (state 15) runs.
                SpriteManager.addOutlinedText((byte) 4, "时间到", TileMap.cameraX + 88 - 20, TileMap.cameraY + 110, 0x14, 0xff0000, 0, 0x7d0);
                frame++;
                if (frame >= 15) {
                    setState((byte) 15);
                }
                break;
            case 0x1d:
                drawCourseList(g);
                break;
            case 0x1e:
                scene.paintFrame(g);
                scene.tick();
                // The score panel appears only after the player's spark effect has finished.
                if (GameWorld.player.sparksDone) {
                    GameWorld.player.drawScorePanel(g);
                }
                break;
            case 0x1f:
                drawAlbumPage();
                break;
            case 0x20:
                drawMainMenu(g);
                break;
            case 0x21:
                drawRules();
                break;
            case 0x22:
                // Cup moves are advanced and drawn before drawShuffle. A move that finishes here
                // sets shuffleDone in time for drawShuffle to queue the next one during the same
                // paint.
                updateSprites();
                drawShuffle();
                break;
            case 0x23:
                drawGuessResult();
                break;
            case 0x24:
                drawPickCup();
                break;
            case 0x25:
                drawDifficulty();
                break;
            case 0x26:
                // The camera's y is pinned before drawGameStart queues anything with it, and
                // drawGameStart pins it again after following enemies[0].
                TileMap.cameraY = 100;
                drawGameStart(g);
                break;
            case 0x27:
                drawPlaying(g);
                break;
            case 0x28:
                drawResultPrompt(g);
                break;
            case 0x29:
                drawSaveChoice();
                break;
            case 0x2a:
                drawSaveChoice();
                drawSaveFrame();
                break;
            case 0x2b:
                drawReplaceDialog(g);
                break;
            case 0x2c:
                drawReplaced();
                drawReplaceDialog(g);
                break;
            case 0x2d:
                drawAlbumSelect(g);
                break;
            case 0x2e:
                drawAlbumSelect(g);
                drawNoPhoto();
                break;
            case 0x2f:
                drawMiniGameMenu(g);
                break;
            case 0x30:
                drawSaving(g);
                frame = savedFrame;
                // drawSaving has just folded the total into the character's score. The save runs
                // once and the state moves on to 49 in the same paint; a failure is printed and
                // goes back to the in-game menu instead.
                try {
                    scene.saveGame(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    setState((byte) 3);
                    break;
                }
                setState((byte) 49);
                break;
            case 0x31:
                drawSavedPrompt(g);
                break;
            case 0x32:
                // The dialog is still painted on the paint that leaves for the title.
                if (!dialog.isRunning()) {
                    setState((byte) 2);
                }
                dialog.paint(g);
                break;
            case 0x33:
                drawEncourage(g);
                break;
            case 0x34:
                if (Uploader.isSent()) {
                    // After the send succeeds, pauseTicks counts paints and the reward is applied
                    // on the paint where it reads 20. Every branch resets it to 0.
                    if (pauseTicks++ == 20) {
                        // Kind 2 is a course purchase: it opens the selected course row for the
                        // current character, saves and returns to the course list.
                        if (uploadResult == 2) {
                            pauseTicks = 0;
                            setState((byte) 29);
                            unlocked[character][stageIndex] = true;
                            try {
                                scene.saveGame(true);
                            } catch (Exception e) {
                            }
                        } else if (uploadResult == 1) {
                            // Kind 1 is a character purchase: it sets the cleared flag that
                            // keyPressed state 27 checks for characters 1 and 2, saves and returns
                            // to character selection.
                            pauseTicks = 0;
                            setState((byte) 27);
                            if (character == 1) {
                                course2Cleared = true;
                            }
                            if (character == 2) {
                                course3Cleared = true;
                            }
                            try {
                                scene.saveGame(true);
                            } catch (Exception e) {
                            }
                        } else if (uploadResult == 3) {
                            // Kind 3 is a points purchase: it adds 5000 to coins, which
                            // totalScore() includes, saves and returns to the shop.
                            pauseTicks = 0;
                            setState((byte) 10);
                            coins += 5000;
                            try {
                                scene.saveGame(true);
                            } catch (Exception e) {
                            }
                        } else if (uploadResult == 4) {
                            // Kind 4 is a time purchase: it adds 600 to GameWorld.timer and
                            // returns straight to the race without saving.
                            pauseTicks = 0;
                            setState((byte) 7);
                            GameWorld.timer += 600;
                        } else if (uploadResult == 5) {
                            // Kind 5 unlocks a minigame. menuChoice, set in the main menu, picks
                            // which one: 1 unlocks and enters the beach game (state 38), and 2
                            // unlocks the bar game and opens its rules (state 33).
                            pauseTicks = 0;
                            if (menuChoice == 1) {
                                customizeReady = true;
                                setState((byte) 38);
                            } else if (menuChoice == 2) {
                                shopReady = true;
                                setState((byte) 33);
                            }
                            try {
                                scene.saveGame(true);
                            } catch (Exception e) {
                            }
                        } else if (uploadResult == 6) {
                            // Kind 6 is the score upload: it continues to the closing transition
                            // without saving.
                            pauseTicks = 0;
                            setState((byte) 15);
                        }
                    }
                } else if (Uploader.isFailed() && pauseTicks++ == 20) {
                    // On failure, pauseTicks counts only while isFailed() is true, because &&
                    // skips the increment otherwise. After 20 such paints the send-failed screen
                    // (state 53) appears.
                    setState((byte) 53);
                    pauseTicks = 0;
                }
                // The sending text is drawn on every paint of state 52, including the paint that
                // changes state.
                drawSending(g);
                break;
            case 0x35:
                drawSendFailed(g);
                break;
            case 0x36:
                drawContinuePrompt(g);
                break;
            case 0x37:
                drawBuyPrompt(g);
                break;
            case 0x38:
                drawTimePrompt(g);
                break;
            case 0x39:
                drawSpecialPrompt(g);
                break;
            case 0x3a:
                drawPlayPrompt(g);
                break;
            case 0x3b:
                drawUploadPrompt(g);
                break;
        }
        // All queued sprites are drawn here, after the state's draw routine, so the direct draws
        // below land on top of them.
        flushSprites(g);
        // The race trail is drawn over the sprites only while racing and while the player is in
        // none of the states 0, 0x17 or 0x18.
        if (state == 7 &&
                GameWorld.player.state != 0 &&
                GameWorld.player.state != 0x17 &&
                GameWorld.player.state != 0x18) {
            GameWorld.paintTrail(g);
        }
        if (GameWorld.player.state == 0x17 && !GameWorld.player.sparksDone) {
            GameWorld.player.drawSparks(g);
        }
        // The text box is handled last in each paint, whatever the state, for as long as
        // dialogOpen is set.
        if (dialogOpen) {
            drawTextPage(g, TileMap.cameraX + 80, TileMap.cameraY + 60);
        }
    }

    /**
     * Runs the race start sequence.
     */
    private void drawStageStart(Graphics g) {
        // Courses 0 to 8 share one start rule. Any other stage value skips both this rule and the
        // camera switch below.
        switch (GameWorld.stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // The player is held in state 0 on every paint until the start line is reached.
                if (GameWorld.player.state != 0) {
                    GameWorld.player.setState((byte) 0);
                }
                // The start line is player.y reaching 82 on most courses, 872 on course 3 and 495
                // on course 5. The player is then unfrozen and put in state 24, and play moves to
                // state 26, which keeps stepping the player.
                if ((GameWorld.stage != 5 && GameWorld.stage != 3 && GameWorld.player.y >= 82) ||
                        (GameWorld.stage == 3 && GameWorld.player.y >= 872) ||
                        (GameWorld.stage == 5 && GameWorld.player.y >= 495)) {
                    Player.frozen = false;
                    GameWorld.player.setState((byte) 24);
                    setState((byte) 26);
                }
                break;
        }
        // The player steps on every paint of state 16, which is what brings y to the threshold.
        GameWorld.player.step();
        // Each course has a fixed camera x for the start, and the current camera y is kept.
        switch (GameWorld.stage) {
            case 0:
                TileMap.setCamera(649, TileMap.cameraY);
                break;
            case 1:
                TileMap.setCamera(0, TileMap.cameraY);
                break;
            case 2:
                TileMap.setCamera(445, TileMap.cameraY);
                break;
            case 3:
                TileMap.setCamera(1140, TileMap.cameraY);
                break;
            case 4:
                TileMap.setCamera(519, TileMap.cameraY);
                break;
            case 5:
                TileMap.setCamera(0, TileMap.cameraY);
                break;
            case 6:
                TileMap.setCamera(468, TileMap.cameraY);
                break;
            case 7:
                TileMap.setCamera(709, TileMap.cameraY);
                break;
            case 8:
                TileMap.setCamera(516, TileMap.cameraY);
                break;
        }
        scene.paintFrame(g);
    }

    /**
     * Draws the intro transition animation.
     */
    private void drawIntroTransition(Graphics g) {
        // State 1 is the transition entered from the title's continue entry and when a course is
        // started.
        sound.stop();
        // Images 0x2c and 0x2d are loaded on the first paint and released when the transition
        // ends.
        if (frame == 0) {
            SpriteManager.getImage(0x2c);
            SpriteManager.getImage(0x2d);
        }
        fillBackground(g, 0);
        // scene.setStage receives frame once per paint, for frame 0 through 12.
        scene.setStage(frame);
        if (frame <= 11) {
            SpriteManager.addImage(0x2c, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 10);
            SpriteManager.addSprite(0x2d, TileMap.cameraX, TileMap.cameraY + 132, 0, 0, 0xb0, 0x19, 0x14, (byte) 0, 11);
            // A black bar on key 12 grows by 18 pixels per frame over the strip taken from 0x2d,
            // reaching 216 pixels at frame 11.
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 136, (frame + 1) * 18, 18, true, 0x14, 0, 12);
            SpriteManager.addSprite(0x2d, TileMap.cameraX, TileMap.cameraY + 164, 0, 0x19, 0x45, 0x14, 0x14, (byte) 0, 11);
        }
        // After frame 12 play goes to state 57. Because previousState is then 1, that state's key
        // handler continues to the circle-opening transition (state 14).
        if (frame == 12) {
            setState((byte) 57);
            SpriteManager.clearImageSlot(0x2c);
            SpriteManager.clearImageSlot(0x2d);
        } else {
            frame++;
        }
    }

    /**
     * Draws the closing transition after a race and picks the next screen.
     */
    private void drawStageEnd(Graphics g) {
        sound.stop();
        // The camera is reset to the origin so the closing circle is centred on screen point (88,
        // 110).
        TileMap.setCamera(0, 0);
        if (frame < 10) {
            // Four arcs starting at 0, 90, 180 and 270 degrees each sweep (frame + 1) * 9 degrees,
            // growing from 9 to 90. Together they close a black 300x300 disk over ten paints, and
            // drawCircleOpen runs the same arcs in reverse.
            for (int i = 0; i < 4; i++) {
                int x = (TileMap.cameraX - 150) + 88;
                SpriteManager.addShape((byte) 2, x, (TileMap.cameraY - 150) + 110, 300, 300, 90 * i, (frame + 1) * 9, true, 0x14, 0, 3000);
            }
            frame++;
        } else if (GameWorld.stage == 8) {
            setState((byte) 18);
        } else {
            if (profileStage == 6) {
                profileUnlocked = true;
            }
            // With no time left, play goes straight to the course list without the photo screens.
            if (GameWorld.timer <= 0) {
                setState((byte) 29);
                return;
            }
            switch (GameWorld.player.character) {
                case 0:
                    this.albumCount = TileMap.lastPhotoA;
                    break;
                case 1:
                    this.albumCount = TileMap.lastPhotoB;
                    break;
                default:
                    this.albumCount = TileMap.lastPhotoC;
                    break;
            }
            // Photos are offered only if at least one was taken and the race reached
            // requiredScore, which drawRoundIntro set from the course. For a course-1 race
            // requiredScore is 3500, so pendingScore 3400 resets the game and returns to the
            // course list.
            if (this.albumCount <= -1 || requiredScore > GameWorld.pendingScore) {
                scene.resetGame();
                SpriteManager.getImage(0x2f);
                setState((byte) 29);
            } else {
                // Before the save screen the sprite cache is cleared, and images 0x1b to 0x26,
                // 0xb, 0xc and 0x50 are loaded for state 41.
                SpriteManager.clearAll();
                SpriteManager.getImage(0x1b);
                SpriteManager.getImage(0x1f);
                SpriteManager.getImage(0x20);
                SpriteManager.getImage(0x21);
                SpriteManager.getImage(0x22);
                SpriteManager.getImage(0x23);
                SpriteManager.getImage(0x24);
                SpriteManager.getImage(0x25);
                SpriteManager.getImage(0x26);
                SpriteManager.getImage(0x1c);
                SpriteManager.getImage(0x1d);
                SpriteManager.getImage(0x1e);
                SpriteManager.getImage(0xb);
                SpriteManager.getImage(0xc);
                SpriteManager.getImage(0x50);
                setState((byte) 41);
            }
        }
    }

    /**
     * Draws the circular opening transition before a race.
     */
    private void drawCircleOpen(Graphics g) {
        if (frame < 10) {
            for (int i = 0; i < 4; i++) {
                int x = (TileMap.cameraX - 150) + 88;
                // The arc sweep (10 - frame) * 9 shrinks from 90 at frame 0 to 9 at frame 9,
                // opening the disk over the race scene that paint state 14 draws first.
                SpriteManager.addShape((byte) 2, x, (TileMap.cameraY - 150) + 110, 300, 300, 90 * i, (10 - frame) * 9, true, 0x14, 0, 3000);
            }
        } else {
            // frame++ below also runs after this setState, so state 16 starts with frame 1;
            // drawStageStart does not read frame.
            setState((byte) 16);
        }
        frame++;
    }

    /**
     * Draws the about screen.
     */
    private void drawAbout(Graphics g) {
        drawBackground(g);
        SpriteManager.addOutlinedText((byte) 4, "关      于", TileMap.cameraX + 88, TileMap.cameraY + 30, 17, 0xffff88, 0, 1);
        g.setFont(smallFont);
        // Each line is centred on x 88, one line every 20 pixels from y 50.
        for (int i = 0; i < aboutLines.length; i++) {
            SpriteManager.addOutlinedText((byte) 4, aboutLines[i], TileMap.cameraX + 88, TileMap.cameraY + 50 + i * 20, 17, 0xffff88, 0, 1);
        }
    }

    /**
     * About text lines.
     */
    private final static String[] aboutLines = new String[]{
            "客服电话:", "000-55550100", "客服EMAIL:", "hotline@support.example",
            "开发商:", "SAMPLESOFT公司"
    };


    /**
     * Help text lines.
     */
    public final static String[] helpLines = new String[]{
            "按键说明", "赛场按键：", "根据游戏中出现",
            "的红色按键图像", "当上面绿色数字", "出现时按下相应",
            "的数字键或相应", "按下的摇杆方向.", "沙滩游戏按键：",
            "按下摇杆的左右", "方向或按4键和", "6键可以控制移",
            "动方向。", "酒吧游戏按键:",
            "左右按键选择难", "度，摇杆的中间",
            "键或数字5为确定.", "在游戏胜利时若",
            "拍摄了照片会出", "现保存照片界面",
            "，此时按摇杆上", "下或按4键和6",
            "键可以选择是否", "保存照片，按摇",
            "杆的中键或数字", "5键为确定。",
            "右软键：呼出菜单", "左软键：暂停"
    };

    /**
     * Rule lines of the cup guessing game.
     */
    public static String[] ruleLines = new String[]{
            "猜猜金币会在哪个盘子下面,",
            "猜对会有奖励哦，猜错了会",
            "损失一些积分,来试试您的", "眼力吧.",
            "游戏规则：游戏分简单,普通,",
            "困难三个等级可获取的奖励",
            "分别为1千，5千,1万分,游戏",
            "失败的惩罚为5百，2千，5千",
            "好了，祝您好运!游戏开始！"
    };

    /**
     * Draws the help screen.
     */
    private void drawHelp(Graphics graphics) {
        drawBackground(graphics);
        // Calculate page count
        helpPageCount = (helpLines.length - 1) / 7 + 1;
        // Handle page bounds
        if (frame >= helpPageCount || frame < 0) {
            // The page count rounds up, so the 28 help lines give (28 - 1) / 7 + 1 = 4 pages. An
            // out-of-range frame is wrapped: 4 becomes (4 + 4) % 4 = 0 and -1 becomes 3.
            // keyPressed state 5 reads helpPageCount for its right-key bound.
            frame = (frame + helpPageCount) % helpPageCount;
        }
        int startLine = frame * 7;
        graphics.setFont(smallFont);
        // Draw title
        SpriteManager.addOutlinedText((byte) 4, "游戏帮助", 89 + TileMap.cameraX, 30 + TileMap.cameraY, 17, 0xffff88, 0, 111);
        // Draw help lines
        for (int line = 0; line < 7; line++) {
            if (startLine + line < helpLines.length) {
                SpriteManager.addOutlinedText((byte) 4, helpLines[startLine + line], TileMap.cameraX + 88, 55 + line * 20 + TileMap.cameraY, 17, 0xffff88, 0, 111);
            }
        }
        // Draw navigation arrows
        if (frame != 0) {
            // "<<" is placed by its right edge at x 87 and ">>" by its left edge at x 89, so they
            // sit either side of the centre. Each appears only when a page exists in that
            // direction.
            SpriteManager.addTextSprite((byte) 4, "<<", 87 + TileMap.cameraX, 190 + TileMap.cameraY, 24, 0xffff88, 111);
        }
        if (frame != helpPageCount - 1) {
            SpriteManager.addTextSprite((byte) 4, ">>", 89 + TileMap.cameraX, 190 + TileMap.cameraY, 20, 0xffff88, 111);
        }
    }

    /**
     * Draws the settings screen.
     */
    private void drawSettings(Graphics graphics) {
        drawBackground(graphics);
        // Draw title
        SpriteManager.addOutlinedText((byte) 4, "游戏设置", 89 + TileMap.cameraX, 30 + TileMap.cameraY, 17, 0xffff88, 0, 1);
        // Menu labels
        String[] settingLabels = new String[]{"声音"};
        String[] settingValues = new String[]{"开", "关"};
        // Draw settings options
        for (int i = 0; i < settingLabels.length; i++) {
            SpriteManager.addOutlinedText((byte) 4, settingLabels[i], 70 + TileMap.cameraX, 90 + 30 * i + TileMap.cameraY, 17, 0xffff88, 0, 1);
            // soundEnabled indexes the value labels directly, 0 for "开" (on) and 1 for "关" (off),
            // so it must stay 0 or 1.
            SpriteManager.addOutlinedText((byte) 4, settingValues[soundEnabled], 110 + TileMap.cameraX, 90 + 30 * i + TileMap.cameraY, 17, 0xffff88, 0, 1);
        }
    }

    /**
     * Draws score digits at the specified position.
     */
    public final void drawScoreDigits(short time, byte y) {
        // Number sprite frame data
        byte[][] digitFrames = new byte[][]{
                {0, 0, 8, 7},   // 0
                {8, 0, 8, 7},   // 1
                {17, 0, 8, 7},  // 2
                {26, 0, 8, 7},  // 3
                {35, 0, 8, 7},  // 4
                {44, 0, 8, 7},  // 5
                {53, 0, 8, 7},  // 6
                {62, 0, 8, 7},  // 7
                {71, 0, 8, 7},  // 8
                {80, 0, 8, 7},  // 9
                {0, 7, 8, 7},   // 10
                {8, 7, 8, 7},   // 11
                {17, 7, 8, 7},  // 12
                {26, 7, 8, 7},  // 13
                {35, 7, 8, 7},  // 14
                {44, 7, 8, 7},  // 15
                {53, 7, 8, 7},  // 16
                {62, 7, 8, 7},  // 17
                {71, 7, 8, 7},  // 18
                {80, 7, 8, 7},  // 19
        };
        SpriteManager.addImage(0x10, TileMap.cameraX + 5, TileMap.cameraY + y, 0x14, (byte) 0, 0x77);
        // Draw time
        GameWorld.drawNumber(time, TileMap.cameraX + 40, TileMap.cameraY + y + 10, 0x36, 10, digitFrames, 0, 0, 0x78, false);
        // Draw score
        switch (GameWorld.player.character) {
            case 0:
                score = GameWorld.scoreBasic;
                break;
            case 1:
                score = GameWorld.scoreSpecial;
                break;
            case 2:
                score = GameWorld.scoreBonus;
                break;
        }
        GameWorld.drawNumber(score, TileMap.cameraX + 176 - 10, TileMap.cameraY + y + 10, 0x36, 10, digitFrames, 0, 0, 0x3e8, false);
    }

    /**
     * Draws the game rules screen.
     */
    public final void drawRules() {
        drawScoreDigits(timeLeft, (byte) 10);
        SpriteManager.addImage(0x7f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        // The three cups stand at (31, 138), (113, 138) and (72, 81), the home positions the
        // shuffle animation also uses.
        SpriteManager.addImage(0x82, TileMap.cameraX + 31, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0);
        SpriteManager.addImage(0x82, TileMap.cameraX + 113, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0);
        SpriteManager.addImage(0x82, TileMap.cameraX + 72, TileMap.cameraY + 81, 0x24, (byte) 0, 0);
        // keyPressed state 33 steps frame through the nine rule lines and moves to difficulty
        // selection after the last one.
        drawMessage(ruleLines);
    }

    /**
     * Draws the cup selection screen.
     */
    public final void drawPickCup() {
        drawScoreDigits(timeLeft, (byte) 10);
        int cupX = 0, cupY = 0;
        SpriteManager.addImage(0x7f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        SpriteManager.addImage(0x82, TileMap.cameraX + 31, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0);
        SpriteManager.addImage(0x82, TileMap.cameraX + 113, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0);
        SpriteManager.addImage(0x82, TileMap.cameraX + 72, TileMap.cameraY + 81, 0x24, (byte) 0, 0);
        // frame 0, 1 and 2 are the top, left and right cups, the numbering winningCup and
        // guessChoice also use. The pointer hovers over each cup at (81, 42), (39, 98) and (121,
        // 98).
        switch (frame) {
            case 0:
                cupX = 81;
                cupY = 42;
                break;
            case 1:
                cupX = 39;
                cupY = 98;
                break;
            default:
                cupX = 0x79;
                cupY = 98;
                break;
        }
        SpriteManager.addImage(0x75, TileMap.cameraX + cupX, TileMap.cameraY + cupY + tickCount % 5, 0x24, (byte) 0, 0xc);
        SpriteManager.addImage(0x80, TileMap.cameraX - 2, TileMap.cameraY + 170, 0x14, (byte) 0, 1);
        SpriteManager.addTextSprite((byte) 4, "请选择盘子。", TileMap.cameraX + 14, TileMap.cameraY + 182, 0x14, 0, 100);
    }

    /**
     * Draws a message in the bottom panel.
     */
    public final void drawMessage(String[] messages) {
        SpriteManager.addImage(0x80, TileMap.cameraX, TileMap.cameraY + 170, 0x14, (byte) 0, 0x50);
        // Only messages[frame] is shown, so every caller must keep frame below the array length.
        SpriteManager.addOutlinedText((byte) 4, messages[frame], TileMap.cameraX + 14, TileMap.cameraY + 180, 0x14, 0xffff88, 0, 100);
    }

    /**
     * Draws the difficulty selection screen.
     */
    public final void drawDifficulty() {
        drawScoreDigits(timeLeft, (byte) 10);
        SpriteManager.addImage(0x82, TileMap.cameraX + 31, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0x03);
        SpriteManager.addImage(0x82, TileMap.cameraX + 113, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0x03);
        SpriteManager.addImage(0x82, TileMap.cameraX + 72, TileMap.cameraY + 81, 0x24, (byte) 0, 0x03);
        SpriteManager.addImage(0x7f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        drawMessage(new String[]{"请选择游戏难度：", "简单     普通    困难"});
        // frame 0 shows the question, and frame 1 shows the choices with a red outline at x 5, 50
        // or 90 for easy, normal and hard.
        if (frame == 1) {
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + (difficulty == 1 ? 50 : difficulty == 2 ? 90 : 5), TileMap.cameraY + 196, 40, 18, false, 0x24, 0xff0000, 100);
        }
    }

    /**
     * Draws the exchange screen.
     */
    public final void drawExchange(Graphics g) {
        // Image 0x88 on key 1 lies over a solid blue fill on key 0.
        SpriteManager.addImage(0x88, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 1);
        SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 0x14, 0x29c5ff, 0);
        int selectX = 0;
        int selectY = 0;
        // frame 0 to 5 are the six items, in two rows of three, and frame 6 is the return button
        // at (124, 206).
        switch (frame) {
            case 0:
                selectX = 4;
                selectY = 69;
                break;
            case 1:
                selectX = 58;
                selectY = 69;
                break;
            case 2:
                selectX = 113;
                selectY = 69;
                break;
            case 3:
                selectX = 4;
                selectY = 122;
                break;
            case 4:
                selectX = 58;
                selectY = 122;
                break;
            case 5:
                selectX = 113;
                selectY = 122;
                break;
            case 6:
                selectX = 124;
                selectY = 206;
                break;
        }
        // An item gets a 3-pixel yellow border made of outlines that shrink by 2 pixels each; the
        // return button gets a single 33x20 outline.
        if (frame < 6) {
            for (int i = 0; i < 3; i++) {
                SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + selectX + i, TileMap.cameraY + selectY - i, 46 - i * 2, 46 - i * 2, false, 0x24, 0xf9f005, 2);
            }
        } else {
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + selectX, TileMap.cameraY + selectY, 33, 20, false, 0x24, 0xf9f005, 2);
        }
        int buyX = 0;
        int buyY = 0;
        switch (selectedOption) {
            case 0:
                buyX = 9;
                buyY = 206;
                break;
            case 1:
                buyX = 59;
                buyY = 206;
                break;
        }
        // While confirming, the outline marks the buy button (x 9) or the cancel button (x 59)
        // according to selectedOption, and the result line replaces the price.
        if (confirmingExchange) {
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + buyX, TileMap.cameraY + buyY, 33, 20, false, 0x24, 0xf9f005, 2);
            if (purchaseDone) {
                SpriteManager.addTextSprite((byte) 4, "购买成功", TileMap.cameraX + 11, TileMap.cameraY + 130, 0x14, 0, 10);
            }
            if (purchaseFailed) {
                SpriteManager.addTextSprite((byte) 4, "对不起，您的分数不够", TileMap.cameraX + 11, TileMap.cameraY + 130, 0x14, 0, 10);
            }
        } else if (frame < 6) {
            // The price is shown only for items 0 to 5, because exchangePrices has six entries and
            // frame 6 must not index it.
            SpriteManager.addTextSprite((byte) 4, "兑换价格：   " + exchangePrices[frame] + "分", TileMap.cameraX + 11, TileMap.cameraY + 130, 0x14, 0, 100);
        }
        byte[][] numberFrames = new byte[][]{
                {0, 0, 8, 7},   // 0
                {8, 0, 8, 7},   // 1
                {17, 0, 8, 7},  // 2
                {26, 0, 8, 7},  // 3
                {35, 0, 8, 7},  // 4
                {44, 0, 8, 7},  // 5
                {53, 0, 8, 7},  // 6
                {62, 0, 8, 7},  // 7
                {71, 0, 8, 7},  // 8
                {80, 0, 8, 7},  // 9
                {0, 7, 8, 7},   // 10
                {8, 7, 8, 7},   // 11
                {17, 7, 8, 7},  // 12
                {26, 7, 8, 7},  // 13
                {35, 7, 8, 7},  // 14
                {44, 7, 8, 7},  // 15
                {53, 7, 8, 7},  // 16
                {62, 7, 8, 7},  // 17
                {71, 7, 8, 7},  // 18
                {80, 7, 8, 7},  // 19
        };
        // The total shown is totalScore(), the figure the purchase check in keyPressed state 10
        // compares with the price.
        GameWorld.drawNumber(totalScore(), TileMap.cameraX + 152, TileMap.cameraY + 175, 0x36, 10, numberFrames, 0, 0, 10, false);
        SpriteManager.addTextSprite((byte) 4, "目前现有分数:", TileMap.cameraX + 24, TileMap.cameraY + 178, 0x24, 0, 10);
    }

    /**
     * Draws the shuffle animation screen.
     */
    public final void drawShuffle() {
        int leftCup = 0, centerCup = 0, rightCup = 0;
        drawScoreDigits(timeLeft, (byte) 10);
        // timeLeft starts at 50 when a round begins, drops by one every paint, and is displayed
        // through drawScoreDigits.
        timeLeft--;
        SpriteManager.addImage(0x7f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        // The round ends once time has run out and the moving cup has arrived. The cups then rest
        // for ten more paints until timeLeft reaches -10, and play moves to picking a cup (state
        // 36).
        if (timeLeft <= 0 && shuffleDone) {
            SpriteManager.addImage(0x82, TileMap.cameraX + 31, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0);
            SpriteManager.addImage(0x82, TileMap.cameraX + 113, TileMap.cameraY + 0x8a, 0x24, (byte) 0, 0);
            SpriteManager.addImage(0x82, TileMap.cameraX + 72, TileMap.cameraY + 81, 0x24, (byte) 0, 0);
            if (timeLeft <= -10) {
                timeLeft = 0;
                shuffleDone = false;
                setState((byte) 36);
            }
        } else {
            // During frames 0 through 10 the cup holding the coin is shown. It is picked at random
            // on frame 0 and recorded as winningCup.
            if (frame <= 10) {
                if (frame == 0) {
                    shuffleFirst = (byte) GameWorld.randomInt(2);
                    winningCup = shuffleFirst;
                }
                // shuffleFirst 0, 1 or 2 puts coin image 0x81 in the top, left or right cup.
                // leftCup is drawn at the top position, centerCup at the left and rightCup at the
                // right.
                switch (shuffleFirst) {
                    case 0:
                        leftCup = 0x81;
                        centerCup = 0x82;
                        rightCup = 0x82;
                        break;
                    case 1:
                        leftCup = 0x82;
                        centerCup = 0x81;
                        rightCup = 0x82;
                        break;
                    case 2:
                        leftCup = 0x82;
                        centerCup = 0x82;
                        rightCup = 0x81;
                        break;
                }
                SpriteManager.addImage(centerCup, TileMap.cameraX + (centerCup == 0x82 ? 31 : 36), TileMap.cameraY + (centerCup == 0x82 ? 0x8a : 131), 0x24, (byte) 0, 1);
                SpriteManager.addImage(rightCup, TileMap.cameraX + (rightCup == 0x82 ? 113 : 118), TileMap.cameraY + (rightCup == 0x82 ? 0x8a : 131), 0x24, (byte) 0, 1);
                SpriteManager.addImage(leftCup, TileMap.cameraX + (leftCup == 0x82 ? 72 : 77), TileMap.cameraY + (leftCup == 0x82 ? 81 : 74), 0x24, (byte) 0, 1);
            }
            // At frame 10 the first move is queued with swap type shuffleSeed. The six coordinates
            // are passed twice: once as current positions that will move, and once as fixed home
            // positions used as targets.
            if (frame == 10) {
                addSprite(0x1f, 0x8a, 113, 0x8a, 72, 81, shuffleSeed, (byte) 0, 0x1f, 0x8a, 113, 0x8a, 72, 81, (byte) 0, animDuration);
            }
            // While time remains, each finished move, flagged by updateSprites, queues another one
            // with a random swap type.
            if (shuffleDone) {
                shuffleDone = false;
                addSprite(0x1f, 0x8a, 113, 0x8a, 72, 81, (byte) GameWorld.randomInt(2), (byte) 0, 0x1f, 0x8a, 113, 0x8a, 72, 81, (byte) 0, animDuration);
            }
            frame++;
        }
    }

    /**
     * Draws the guess result screen.
     */
    public final void drawGuessResult() {
        int leftCup = 0, centerCup = 0, rightCup = 0;
        SpriteManager.addImage(0x7f, TileMap.cameraX, TileMap.cameraY, 0x14, (byte) 0, 0);
        // The coin is shown under whichever cup winningCup ended at after all the swaps, using the
        // same top, left and right positions as drawShuffle.
        switch (winningCup) {
            case 0:
                leftCup = 0x81;
                centerCup = 0x82;
                rightCup = 0x82;
                break;
            case 1:
                leftCup = 0x82;
                centerCup = 0x81;
                rightCup = 0x82;
                break;
            case 2:
                leftCup = 0x82;
                centerCup = 0x82;
                rightCup = 0x81;
                break;
        }
        SpriteManager.addImage(centerCup, TileMap.cameraX + (centerCup == 0x82 ? 31 : 36), TileMap.cameraY + (centerCup == 0x82 ? 0x8a : 131), 0x24, (byte) 0, 0);
        SpriteManager.addImage(rightCup, TileMap.cameraX + (rightCup == 0x82 ? 113 : 118), TileMap.cameraY + (rightCup == 0x82 ? 0x8a : 131), 0x24, (byte) 0, 0);
        SpriteManager.addImage(leftCup, TileMap.cameraX + (leftCup == 0x82 ? 72 : 77), TileMap.cameraY + (leftCup == 0x82 ? 81 : 74), 0x24, (byte) 0, 0);
        SpriteManager.addImage(0x10, TileMap.cameraX + 5, TileMap.cameraY + 10, 0x14, (byte) 0, 0x77);
        // drawScoreDigits reloads score from the character's stored field here, before the reward
        // below changes it.
        drawScoreDigits(timeLeft, (byte) 10);
        String[] messages = null;
        // guessChoice is the cup picked in state 36, compared with winningCup using the same
        // numbering: 0 top, 1 left, 2 right.
        if (guessChoice == winningCup) {
            messages = new String[]{"恭喜您猜对了！", "是否继续猜？", " 是      否"};
        } else {
            messages = new String[]{"真可惜，您猜错啦！", "是否继续猜？", " 是      否"};
        }
        drawMessage(messages);
        if (frame == 2) {
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX + (selectedOption == 0 ? 10 : 45), TileMap.cameraY + 194, 25, 15, false, 0x24, 0x3e13f5, 100);
        }
        // The reward or penalty is applied once, on frame 0. resultApplied blocks a repeat on
        // later paints and is cleared only when the player chooses to guess again.
        if (frame == 0 && !resultApplied) {
            // A right guess earns +1000, +5000 or +10000 on easy, normal and hard, and a wrong
            // guess costs 500, 2000 or 5000, floored at 0. On normal, score 1500 with a wrong
            // guess ends at 0.
            switch (difficulty) {
                case 0:
                    if (guessChoice == winningCup) {
                        score += 1000;
                    } else {
                        score -= 500;
                        if (score < 0) {
                            score = 0;
                        }
                    }
                    break;
                case 1:
                    if (guessChoice == winningCup) {
                        score += 5000;
                    } else {
                        score -= 2000;
                        if (score < 0) {
                            score = 0;
                        }
                    }
                    break;
                case 2:
                    if (guessChoice == winningCup) {
                        score += 10000;
                    } else {
                        score -= 5000;
                        if (score < 0) {
                            score = 0;
                        }
                    }
                    break;
            }
            // The new score is written straight back to the character's field, so the next
            // drawScoreDigits, which reloads score from there, keeps the change.
            switch (GameWorld.player.character) {
                case 0:
                    GameWorld.scoreBasic = score;
                    break;
                case 1:
                    GameWorld.scoreSpecial = score;
                    break;
                case 2:
                    GameWorld.scoreBonus = score;
                    break;
            }
            resultApplied = true;
        }
    }

    /**
     * Adds a cup movement to the animation queue.
     */
    public final static void addSprite(int startX, int startY, int endX, int endY, int selectX, int selectY, byte selectIndex, byte currentIndex, int leftCupPos, int centerCupPos, int rightCupPos, int startCupPos, int endCupPos, int moveSpeed, byte moveStep, byte totalSteps) {
        // The arguments are stored in order as one int[16]. updateSprites reads it by index: 0 to
        // 5 are the current x,y of three cups, 6 the swap type, 7 and 14 the per-paint x and y
        // steps, 8 to 13 the home x,y used as targets, and 15 the step length.
        sprites.addElement(new int[]{startX, startY, endX, endY, selectX, selectY, selectIndex, currentIndex, leftCupPos, centerCupPos, rightCupPos, startCupPos, endCupPos, moveSpeed, moveStep, totalSteps});
    }

    /**
     * Updates all animation sprites.
     */
    public final static void updateSprites() {
        // Each paint, every queued cup move advances one step, and the three cups are queued at
        // their current positions.
        for (int index = 0; index < sprites.size(); index++) {
            int[] spriteData;
            // Type 0 swaps the cups at the left (31, 138) and top (72, 81) positions, type 1 swaps
            // left and right (113, 138), and type 2 swaps right and top.
            switch ((spriteData = (int[]) sprites.elementAt(index))[6]) {
                case 0:
                    // speed restarts at 0 on every call, so dx ([7]) grows by at least one per
                    // paint. It first climbs until GameWorld.sqrt(dx² + dy²) reaches [15], with dy
                    // = |dx * (81 - 138) / (72 - 31)|; for step 20, dx 12 gives dy = 684 / 41 = 16
                    // and 144 + 256 = 400, root 20. On the next paint dx becomes 13, giving dy 18.
                    for (int speed = 0; speed < spriteData[15]; speed = GameWorld.sqrt(spriteData[7] * spriteData[7] + spriteData[14] * spriteData[14])) {
                        spriteData[7]++;
                        spriteData[14] = Math.abs(spriteData[7] * (spriteData[13] - spriteData[9]) / (spriteData[12] - spriteData[8]));
                    }
                    // The left cup ([0], [1]) climbs toward the top home, and the top cup ([4],
                    // [5]) drops toward the left home. Each coordinate is clamped at its target,
                    // so an overshoot lands exactly on it.
                    spriteData[4] -= spriteData[7];
                    spriteData[5] += spriteData[14];
                    spriteData[0] += spriteData[7];
                    spriteData[1] -= spriteData[14];
                    if (spriteData[0] >= spriteData[12]) {
                        spriteData[0] = spriteData[12];
                    }
                    if (spriteData[1] <= spriteData[13]) {
                        spriteData[1] = spriteData[13];
                    }
                    if (spriteData[4] <= spriteData[8]) {
                        spriteData[4] = spriteData[8];
                    }
                    if (spriteData[5] >= spriteData[9]) {
                        spriteData[5] = spriteData[9];
                    }
                    // When all four coordinates are on target, the move is removed. index-- keeps
                    // the loop from skipping the entry that slides into this index, and the
                    // removed entry's final positions are still drawn below on this paint.
                    if (spriteData[0] == spriteData[12] && spriteData[1] == spriteData[13] && spriteData[4] == spriteData[8] && spriteData[5] == spriteData[9]) {
                        sprites.removeElementAt(index);
                        index--;
                        shuffleDone = true;
                        // The coin follows the swap: a coin at 0 (top) moves to 1 (left) and back,
                        // while a coin under the right cup is untouched.
                        switch (winningCup) {
                            case 0:
                                winningCup = 1;
                                break;
                            case 1:
                                winningCup = 0;
                                break;
                        }
                    }
                    break;
                case 1:
                    // Type 1 is a horizontal swap at a fixed step of [15] pixels. With step 20 the
                    // left cup moves 31, 51, 71, 91, 111 and is clamped from 131 to 113 on the
                    // fifth paint, while the right cup mirrors it.
                    spriteData[7] = spriteData[15];
                    spriteData[0] += spriteData[7];
                    spriteData[2] -= spriteData[7];
                    if (spriteData[0] >= spriteData[10]) {
                        spriteData[0] = spriteData[10];
                    }
                    if (spriteData[2] <= spriteData[8]) {
                        spriteData[2] = spriteData[8];
                    }
                    if (spriteData[0] == spriteData[10] && spriteData[2] == spriteData[8]) {
                        sprites.removeElementAt(index);
                        index--;
                        shuffleDone = true;
                        // This swaps coin index 1 (left) and 2 (right).
                        switch (winningCup) {
                            case 1:
                                winningCup = 2;
                                break;
                            case 2:
                                winningCup = 1;
                                break;
                        }
                    }
                    break;
                case 2:
                    // Stepping works as in type 0, with dy = |dx * (138 - 81) / (72 - 113)|, the
                    // same 57-over-41 slope, for the right-to-top diagonal.
                    for (int speed = 0; speed < spriteData[15]; speed = GameWorld.sqrt(spriteData[7] * spriteData[7] + spriteData[14] * spriteData[14])) {
                        spriteData[7]++;
                        spriteData[14] = Math.abs(spriteData[7] * (spriteData[11] - spriteData[13]) / (spriteData[12] - spriteData[10]));
                    }
                    // The right cup ([2], [3]) moves up and left toward the top home, and the top
                    // cup ([4], [5]) moves down and right toward the right home.
                    spriteData[2] -= spriteData[7];
                    spriteData[3] -= spriteData[14];
                    spriteData[4] += spriteData[7];
                    spriteData[5] += spriteData[14];
                    if (spriteData[2] <= spriteData[12]) {
                        spriteData[2] = spriteData[12];
                    }
                    if (spriteData[4] >= spriteData[10]) {
                        spriteData[4] = spriteData[10];
                    }
                    if (spriteData[3] <= spriteData[13]) {
                        spriteData[3] = spriteData[13];
                    }
                    if (spriteData[5] >= spriteData[11]) {
                        spriteData[5] = spriteData[11];
                    }
                    if (spriteData[2] == spriteData[12] && spriteData[4] == spriteData[10] && spriteData[3] == spriteData[13] && spriteData[5] == spriteData[11]) {
                        sprites.removeElementAt(index);
                        index--;
                        shuffleDone = true;
                        // This swaps coin index 0 (top) and 2 (right).
                        switch (winningCup) {
                            case 0:
                                winningCup = 2;
                                break;
                            case 2:
                                winningCup = 0;
                                break;
                        }
                    }
                    break;
            }
            // All three cups are queued with the plain cup image 0x82, so the coin stays hidden
            // while they move.
            SpriteManager.addImage(0x82, TileMap.cameraX + spriteData[0], TileMap.cameraY + spriteData[1], 0x24, (byte) 0, 2);
            SpriteManager.addImage(0x82, TileMap.cameraX + spriteData[2], TileMap.cameraY + spriteData[3], 0x24, (byte) 0, 2);
            SpriteManager.addImage(0x82, TileMap.cameraX + spriteData[4], TileMap.cameraY + spriteData[5], 0x24, (byte) 0, 2);
        }
    }

    /**
     * Draws the round intro screen.
     */
    public final void drawRoundIntro() {
        // In state 25 this intro appears over the race scene and shows the score the course
        // requires.
        SpriteManager.addSprite(0x4e, 0x58 + TileMap.cameraX, TileMap.cameraY + 0x78, 98, 69, 0x56, 0x17, 0x11, (byte) 0, 100);
        byte[][] frames = new byte[][]{
                {14, 0, 14, 16},
                {31, 0, 9, 16},
                {42, 0, 14, 17},
                {56, 0, 14, 16},
                {70, 0, 13, 16},
                {84, 0, 14, 16},
                {98, 0, 14, 16},
                {0, 18, 13, 16},
                {13, 18, 14, 16},
                {27, 18, 14, 16},
                {2, 1, 10, 15},
        };
        // Each character's first course (0, 3, 6) requires 3000, the second 3500 and the third
        // 4000. drawStageEnd compares pendingScore with this target.
        switch (GameWorld.stage) {
            case 0:
            case 3:
            case 6:
                requiredScore = 3000;
                break;
            case 1:
            case 4:
            case 7:
                requiredScore = 3500;
                break;
            case 2:
            case 5:
            case 8:
                requiredScore = 4000;
                break;
        }
        GameWorld.drawNumber(requiredScore, 88 + TileMap.cameraX + 20, TileMap.cameraY + 0xaa, 53, 15, frames, 0, 0, 101, false);
        // Frames 0 to 9 grow a white band near y 61 that gets 4 pixels taller each frame. Frames
        // 10 to 34 show the panel with strips sliding up, and at frame 35 the race begins.
        if (frame >= 10) {
            if (frame >= 35) {
                // The music track follows the course position: first courses play track 2, second
                // courses track 3 and third courses track 4, the same choice the settings and
                // pause screens make.
                if (soundEnabled == 0) {
                    switch (GameWorld.stage) {
                        case 0:
                        case 3:
                        case 6:
                            sound.play(2);
                            break;
                        case 1:
                        case 4:
                        case 7:
                            sound.play(3);
                            break;
                        case 2:
                        case 5:
                        case 8:
                            sound.play(4);
                            break;
                    }
                } else {
                    sound.stop();
                }
                // Play starts in state 7 with the player unfrozen and reset to state 0; the return
                // skips frame++.
                setState((byte) 7);
                Player.frozen = false;
                GameWorld.player.setState((byte) 0);
                return;
            } else {
                // The strip offset grows by 4 pixels per frame and stops at 40, which it reaches
                // at frame 20.
                byte offset = (frame - 10) * 4 < 40 ? (byte) ((frame - 10) * 4) : (byte) 40;
                for (int i = 0; i < 12; i++) {
                    SpriteManager.addSprite(0x4d, TileMap.cameraX + i * 15, TileMap.cameraY + 92 - offset, 0, (frame - 10) * 4, 15, offset, 0x14, (byte) 0, 2049);
                }
                SpriteManager.addImage(0x4c, TileMap.cameraX + 45, TileMap.cameraY + 62, 0x14, (byte) 0, 2051);
                SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 52, 176, 40, true, 0x14, 0xffffff, 2040);
            }
        } else {
            SpriteManager.addSimpleShape((byte) 1, TileMap.cameraX, TileMap.cameraY + 62 - (frame + 1), 176, (frame + 1) * 4, true, 0x14, 0xffffff, 2050);
        }
        frame++;
    }

    /**
     * Handles key press events.
     */
    public final void keyPressed(int keyCode) {
        // While the text box is open every key is consumed. Only select or 5 act: in state 9 they
        // resume the race, and otherwise they request the box's next step.
        if (dialogOpen) {
            switch (keyCode) {
                case -5:
                case KEY_NUM5:
                    if (state == 9) {
                        setState((byte) 7);
                    } else {
                        scrollPending = true;
                    }
                    break;
            }
            return;
        }
        // Negative codes are the Nokia FullCanvas keys: -1 up, -2 down, -3 left, -4 right, -5
        // select, -6 left soft key, -7 right soft key. The digit and '#' keys are the Canvas key
        // codes.
        switch (state) {
            // The two splash states before -1 simply step forward on any key.
            case -3:
                setState((byte) -2);
                break;
            case -2:
                setState((byte) -1);
                break;
            case -1:
                SpriteManager.clearImageSlot(0x12);
                if (soundEnabled == 0) {
                    sound.play(0);
                }
                setState((byte) 2);
                break;
            case 2:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Title entries by frame: 0 character select, 1 continue the saved game, 2
                        // albums, 3 settings, 4 help, 5 about, 6 a web page through
                        // platformRequest, 7 the dialog screen (0x32), 8 exit. frame wraps within
                        // 0–8, which drawTitleMenu relies on when it indexes its nine-entry table.
                        switch (frame) {
                            case 0:
                                // A new game releases the title images and loads the three
                                // portraits plus the arrow that character selection uses.
                                character = 0;
                                SpriteManager.clearImageSlot(0x7b);
                                SpriteManager.clearImageSlot(0x31);
                                SpriteManager.clearImageSlot(0x7a);
                                setState((byte) 27);
                                SpriteManager.getImage(0x37);
                                SpriteManager.getImage(0x38);
                                SpriteManager.getImage(0x39);
                                SpriteManager.getImage(0x3b);
                                SpriteManager.getImage(0x75);
                                break;
                            case 1:
                                // Continue reloads the save, clears the sprite cache and goes
                                // through the loading transition (state 1).
                                character = 0;
                                scene.loadGame(true);
                                SpriteManager.clearAll();
                                setState((byte) 1);
                                SpriteManager.clearImageSlot(0x2f);
                                SpriteManager.clearImageSlot(0x31);
                                break;
                            case 2:
                                // Portraits 40 to 42 and backdrop 0x2f are the images
                                // drawAlbumSelect queues. The save is loaded with false here,
                                // where continue uses true.
                                SpriteManager.getImage(40);
                                SpriteManager.getImage(41);
                                SpriteManager.getImage(42);
                                SpriteManager.getImage(0x2f);
                                if (soundEnabled == 0) {
                                    sound.play(1);
                                }
                                scene.loadGame(false);
                                setState((byte) 45);
                                break;
                            case 3:
                                setState((byte) 4);
                                break;
                            case 4:
                                setState((byte) 5);
                                frame = 0;
                                break;
                            case 5:
                                setState((byte) 6);
                                break;
                            case 6:
                                try {
                                    GameMIDlet.instance.platformRequest("http://wap.portal.example");
                                } catch (Exception e) {
                                }
                                break;
                            case 7:
                                setState((byte) 0x32);
                                break;
                            case 8:
                                GameMIDlet.exitGame();
                                sound.close();
                                break;
                        }
                        break;
                    // Left and right wrap frame within 0 to 8.
                    case -4:
                        if (frame < 8) {
                            frame++;
                        } else {
                            frame = 0;
                        }
                        break;
                    case -3:
                        if (frame > 0) {
                            frame--;
                        } else {
                            frame = 8;
                        }
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // In-game menu entries: 0 resume, 1 save, 2 settings, 3 help, 4 web page,
                        // 5 quit to title. These six match the six label frames in drawGameMenu.
                        switch (frame) {
                            case 0:
                                // savedState was recorded when the menu opened. frame is restored
                                // after setState because setState zeroes it.
                                setState(savedState);
                                frame = savedFrame;
                                break;
                            case 1:
                                // The save itself happens in paint state 48, which writes the
                                // score and then shows state 49.
                                setState((byte) 48);
                                break;
                            case 2:
                                setState((byte) 4);
                                frame = 0;
                                break;
                            case 3:
                                setState((byte) 5);
                                frame = 0;
                                break;
                            case 4:
                                try {
                                    GameMIDlet.instance.platformRequest("http://wap.portal.example");
                                } catch (Exception e) {
                                }
                                break;
                            case 5:
                                // Quitting resets the game, reloads the title images, returns to
                                // the title and resets the camera.
                                scene.resetGame();
                                SpriteManager.getImage(0x2f);
                                SpriteManager.getImage(0x31);
                                setState((byte) 2);
                                TileMap.setCamera(0, 0);
                                break;
                        }
                        break;
                    // Left and right wrap frame within 0 to 5 for the six entries.
                    case -4:
                        if (frame < 5) {
                            frame++;
                        } else {
                            frame = 0;
                        }
                        break;
                    case -3:
                        if (frame > 0) {
                            frame--;
                        } else {
                            frame = 5;
                        }
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        // The settings screen returns to whichever screen opened it.
                        setState(previousState);
                        break;
                    case -4:
                        // Right switches sound off and stops the music. Left switches it on and
                        // starts the track chosen by GameWorld.stage % 3, so stage 4 plays track 3
                        // and the title (stage 0) plays track 2.
                        soundEnabled = 1;
                        sound.stop();
                        break;
                    case -3:
                        soundEnabled = 0;
                        if (soundEnabled == 0) {
                            switch (GameWorld.stage) {
                                case 0:
                                case 3:
                                case 6:
                                    sound.play(2);
                                    break;
                                case 1:
                                case 4:
                                case 7:
                                    sound.play(3);
                                    break;
                                case 2:
                                case 5:
                                case 8:
                                    sound.play(4);
                                    break;
                            }
                        } else {
                            sound.stop();
                        }
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        frame = 0;
                        setState(previousState);
                        break;
                    case -4:
                        // Help pages are bounded, not wrapped, by the helpPageCount that drawHelp
                        // computed.
                        if (frame < helpPageCount - 1) {
                            frame++;
                        }
                        break;
                    case -3:
                        if (frame > 0) {
                            frame--;
                        }
                        break;
                }
                break;
            case 6:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        setState(previousState);
                        break;
                }
                break;
            case 7:
                // In a race every key goes to the scene first; the soft keys and '#' then also
                // change the screen.
                scene.dispatchCommand(keyCode);
                switch (keyCode) {
                    case -7:
                        // Opening the in-game menu records 7 so that the menu's resume entry
                        // returns to the race.
                        savedState = 7;
                        setState((byte) 3);
                        break;
                    case -6:
                        savedState = 7;
                        setState((byte) 9);
                        sound.stop();
                        break;
                    case -4:
                        break;
                    case -3:
                        break;
                    // '#' opens the time purchase prompt (state 56).
                    case KEY_POUND:
                        setState((byte) 56);
                        break;
                }
                break;
            case 9:
                switch (keyCode) {
                    case -7:
                    case -6:
                        // Unpausing restores savedState and frame. If sound is on, it then plays
                        // the course track when returning to a race and track 1 otherwise; if
                        // sound is off, it stops the music.
                        setState(savedState);
                        frame = savedFrame;
                        if (soundEnabled == 0) {
                            if (state == 7) {
                                switch (GameWorld.stage) {
                                    case 0:
                                    case 3:
                                    case 6:
                                        sound.play(2);
                                        break;
                                    case 1:
                                    case 4:
                                    case 7:
                                        sound.play(3);
                                        break;
                                    case 2:
                                    case 5:
                                    case 8:
                                        sound.play(4);
                                        break;
                                }
                            } else {
                                sound.play(1);
                            }
                        } else {
                            sound.stop();
                        }
                        break;
                }
                break;
            case 10:
                switch (keyCode) {
                    // Without a pending confirmation, left and right wrap the cursor over 0 to 6.
                    // During confirmation they choose buy (0) or cancel (1).
                    case -4:
                    case KEY_NUM6:
                        if (!confirmingExchange) {
                            frame++;
                            if (frame > 6) {
                                frame = 0;
                            }
                        } else {
                            selectedOption = 1;
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (!confirmingExchange) {
                            frame--;
                            if (frame < 0) {
                                frame = 6;
                            }
                        } else {
                            selectedOption = 0;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Down jumps from the top row to the item below it (frame + 3).
                        if (!confirmingExchange) {
                            if (frame < 3) {
                                frame += 3;
                            }
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        // Up moves from the bottom row to the item above. From the top row or the
                        // return button (6) it goes to item 0, so 4 goes to 1 and 6 goes to 0.
                        if (!confirmingExchange) {
                            if (frame - 3 >= 0 && frame != 6) {
                                frame -= 3;
                            } else {
                                frame = 0;
                            }
                        }
                        break;
                    // '#' opens the points purchase prompt (state 55).
                    case KEY_POUND:
                        setState((byte) 55);
                        break;
                    case -5:
                    case KEY_NUM5:
                        // A visible result message is dismissed first, and the cursor returns to
                        // the item recorded in savedFrame.
                        if (purchaseDone || purchaseFailed) {
                            if (purchaseDone) {
                                purchaseDone = false;
                            }
                            if (purchaseFailed) {
                                purchaseFailed = false;
                            }
                            confirmingExchange = false;
                            frame = savedFrame;
                        } else if (!confirmingExchange) {
                            // Item 6 leaves the shop for the main menu and releases the shop
                            // images. Any other item starts confirmation and records the item in
                            // savedFrame.
                            if (frame == 6) {
                                SpriteManager.clearImageSlot(0x36);
                                SpriteManager.clearImageSlot(0x88);
                                setState((byte) 32);
                            } else {
                                savedFrame = frame;
                                confirmingExchange = true;
                            }
                        } else {
                            switch (selectedOption) {
                                case 0:
                                    // A purchase succeeds when totalScore() covers the price, but
                                    // the price comes off coins alone. Since the total also
                                    // includes score and pendingScore, coins can go negative:
                                    // score 20000 and coins 0 buying item 0 (15000) leave coins at
                                    // -15000 and a total of 5000. The style number set is item +
                                    // 2, so items 0 to 5 give styles 2 to 7.
                                    switch (GameWorld.player.character) {
                                        case 0:
                                            if (totalScore() >= exchangePrices[frame]) {
                                                coins -= exchangePrices[frame];
                                                purchaseDone = true;
                                                TileMap.styleFirst = (byte) (frame + 2);
                                            }
                                            break;
                                        case 1:
                                            if (totalScore() >= exchangePrices[frame]) {
                                                coins -= exchangePrices[frame];
                                                purchaseDone = true;
                                                TileMap.styleSecond = (byte) (frame + 2);
                                            }
                                            break;
                                        default:
                                            if (totalScore() >= exchangePrices[frame]) {
                                                coins -= exchangePrices[frame];
                                                purchaseDone = true;
                                                TileMap.styleThird = (byte) (frame + 2);
                                            }
                                            break;
                                    }
                                    // purchaseDone is still false here only when the check failed,
                                    // and the shortage message is then shown.
                                    if (!purchaseDone) {
                                        purchaseFailed = true;
                                    }
                                    break;
                                case 1:
                                    // Cancel leaves confirmation and restores the item cursor.
                                    confirmingExchange = false;
                                    frame = savedFrame;
                                    break;
                            }
                        }
                        break;
                }
                break;
            case 13:
                switch (keyCode) {
                    case KEY_NUM5:
                        // Only 5 acts here: it sets loadProgress to 100, resets the camera and
                        // goes to the title.
                        GameMIDlet.loadProgress = 100;
                        TileMap.setCamera(0, 0);
                        setState((byte) 2);
                        break;
                }
                break;
            case 0x17:
                // Take a photo unless photos are locked
                if (!TileMap.levelCompleted) {
                    switch (keyCode) {
                        case -5:
                        case KEY_NUM5:
                            // Taking a photo records the current frame as the photo id and in
                            // selectedIndex. It advances the character's last-photo index, stores
                            // the id at that index of photoSlots, and enters state 24.
                            selectedIndex = frame;
                            switch (GameWorld.player.character) {
                                case 0:
                                    TileMap.lastPhotoA++;
                                    this.albumCount = TileMap.lastPhotoA;
                                    break;
                                case 1:
                                    TileMap.lastPhotoB++;
                                    this.albumCount = TileMap.lastPhotoB;
                                    break;
                                default:
                                    TileMap.lastPhotoC++;
                                    this.albumCount = TileMap.lastPhotoC;
                                    break;
                            }
                            photoSlots[GameWorld.player.character][this.albumCount] = (byte) frame;
                            setState((byte) 24);
                            break;
                    }
                }
                break;
            case 0x1b:
                // Keys are ignored until frame 10, a few paints after the opening animation of
                // drawCharacterSelect ends at frame 5.
                if (frame >= 10) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // Characters 1 and 2 stay locked until a completed purchase sets their
                            // cleared flag. Selecting a locked one opens the offer screen (state
                            // 51).
                            if (character == 1 && !course2Cleared) {
                                setState((byte) 51);
                            } else if (character == 2 && !course3Cleared) {
                                setState((byte) 51);
                            } else {
                                // character is what every per-character score, photo and album
                                // switch reads, so it is set before entering the main menu.
                                GameWorld.player.character = character;
                                scrollOffset = 0;
                                profileLines = null;
                                setState((byte) 32);
                                // score is loaded from the chosen character's stored total;
                                // drawScoreDigits and totalScore() then use it.
                                if (character == 0) {
                                    score = GameWorld.scoreBasic;
                                } else if (character == 1) {
                                    score = GameWorld.scoreSpecial;
                                } else if (character == 2) {
                                    score = GameWorld.scoreBonus;
                                }
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            // Left and right wrap character over 0 to 2 and restart the portrait
                            // animation from frame 0, with the profile scrolled back to the top.
                            if (character < 2) {
                                character = (byte) (character + 1);
                            } else {
                                character = 0;
                            }
                            scrollOffset = 0;
                            frame = 0;
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (character > 0) {
                                character = (byte) (character - 1);
                            } else {
                                character = 2;
                            }
                            frame = 0;
                            scrollOffset = 0;
                            break;
                        case -2:
                        case KEY_NUM8:
                            // Scrolling is bounded by the profile length so that five lines always
                            // fit. For the six-line locked message only offsets 0 and 1 are
                            // possible.
                            if (scrollOffset < profileLines.length - 5) {
                                scrollOffset = (byte) (scrollOffset + 1);
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (scrollOffset > 0) {
                                scrollOffset = (byte) (scrollOffset - 1);
                            }
                            break;
                        case KEY_NUM9:
                        case -7:
                            setState((byte) 2);
                            return;
                    }
                }
                break;
            case 0x1d:
                switch (keyCode) {
                    case -7:
                        setState((byte) 32);
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Up and down wrap stageIndex over the three rows.
                        stageIndex++;
                        if (stageIndex > 2) {
                            stageIndex = 0;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        stageIndex--;
                        if (stageIndex < 0) {
                            stageIndex = 2;
                        }
                        break;
                    case -6:
                    case -5:
                        // The chosen course is stageBase + stageIndex. Each character's first
                        // course (0, 3, 6) always starts; the others need
                        // unlocked[character][stageIndex] and otherwise open the course purchase
                        // prompt (state 54).
                        switch (character) {
                            case 0:
                                switch (stageBase + stageIndex) {
                                    case 0:
                                        GameWorld.stage = 0;
                                        setState((byte) 1);
                                        break;
                                    case 1:
                                        if (unlocked[character][stageIndex]) {
                                            GameWorld.stage = 1;
                                            setState((byte) 1);
                                        } else {
                                            setState((byte) 54);
                                        }
                                        break;
                                    case 2:
                                        if (unlocked[character][stageIndex]) {
                                            GameWorld.stage = 2;
                                            setState((byte) 1);
                                        } else {
                                            setState((byte) 54);
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                switch (stageBase + stageIndex) {
                                    case 3:
                                        GameWorld.stage = 3;
                                        setState((byte) 1);
                                        break;
                                    case 4:
                                        if (unlocked[character][stageIndex]) {
                                            GameWorld.stage = 4;
                                            setState((byte) 1);
                                        } else {
                                            setState((byte) 54);
                                        }
                                        break;
                                    case 5:
                                        if (unlocked[character][stageIndex]) {
                                            GameWorld.stage = 5;
                                            setState((byte) 1);
                                        } else {
                                            setState((byte) 54);
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                switch (stageBase + stageIndex) {
                                    case 6:
                                        GameWorld.stage = 6;
                                        setState((byte) 1);
                                        break;
                                    case 7:
                                        if (unlocked[character][stageIndex]) {
                                            GameWorld.stage = 7;
                                            setState((byte) 1);
                                        } else {
                                            setState((byte) 54);
                                        }
                                        break;
                                    case 8:
                                        if (unlocked[character][stageIndex]) {
                                            GameWorld.stage = 8;
                                            setState((byte) 1);
                                        } else {
                                            setState((byte) 54);
                                        }
                                        break;
                                }
                                return;
                        }
                        return;
                }
                break;
            case 0x1e:
                if (frame > 0xa) {
                    // After frame 10, any key sets player.shownScore to pendingScore and sets
                    // frame to 90.
                    GameWorld.player.shownScore = GameWorld.pendingScore;
                    frame = 90;
                }
                break;
            case 0x1f:
                switch (keyCode) {
                    case -4:
                    case KEY_NUM6:
                        // Album paging is bounded by 0 and maxAlbumIndex. Any confirm or soft key
                        // returns to album selection.
                        if (albumIndex < this.maxAlbumIndex) {
                            albumIndex = (byte) (albumIndex + 1);
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (albumIndex > 0) {
                            albumIndex = (byte) (albumIndex - 1);
                        }
                        break;
                    case -7:
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        setState((byte) 45);
                        break;
                }
                break;
            case 0x20:
                switch (keyCode) {
                    case -7:
                        // The right soft key goes back to character selection.
                        setState((byte) 27);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (frame) {
                            case 0:
                                setState((byte) 29);
                                break;
                            case 1:
                                // The shop images are loaded here and released when the shop is
                                // left. The shop is reached through state 57, whose key handler
                                // opens it because previousState is 32.
                                SpriteManager.getImage(0x88);
                                SpriteManager.getImage(0x36);
                                if (soundEnabled == 0) {
                                    sound.play(1);
                                }
                                setState((byte) 57);
                                break;
                            case 2:
                                // menuChoice records which game a purchase in state 52 should
                                // unlock. An unlocked beach game resets the 1000-tick countdown,
                                // the player position and the nine enemies before its intro; a
                                // locked one opens the purchase prompt (state 58).
                                menuChoice = 1;
                                if (customizeReady) {
                                    countdown = 1000;
                                    GameWorld.player.x = 50;
                                    GameWorld.player.y = 300;
                                    scene.loadEnemies((byte) 9);
                                    GameWorld.player.initPosition();
                                    if (soundEnabled == 0) {
                                        sound.play(1);
                                    }
                                    setState((byte) 38);
                                } else {
                                    setState((byte) 58);
                                }
                                break;
                            case 3:
                                menuChoice = 2;
                                if (shopReady) {
                                    // An unlocked bar game starts with the coin under the top cup,
                                    // swap type 0 for the first move and 50 ticks of shuffling. It
                                    // also loads the cup, panel and backdrop images.
                                    winningCup = 0;
                                    shuffleSeed = 0;
                                    timeLeft = 50;
                                    scene.resetGame();
                                    SpriteManager.getImage(0x7f);
                                    SpriteManager.getImage(0x80);
                                    SpriteManager.getImage(0x81);
                                    SpriteManager.getImage(0x82);
                                    SpriteManager.getImage(0x66);
                                    if (soundEnabled == 0) {
                                        sound.play(1);
                                    }
                                    setState((byte) 33);
                                } else {
                                    setState((byte) 58);
                                }
                                break;
                        }
                        // The pointer's bob restarts after any selection.
                        animFrame = 0;
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Left and right wrap frame over the four entries.
                        frame++;
                        if (frame > 3) {
                            frame = 0;
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        frame--;
                        if (frame < 0) {
                            frame = 3;
                        }
                        break;
                }
                break;
            case 0x21:
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5:
                        // Select steps through the rule lines, and on the last one (index 8) it
                        // moves to difficulty selection.
                        if (frame >= ruleLines.length - 1) {
                            setState((byte) 37);
                        } else {
                            frame++;
                        }
                        break;
                }
                break;
            case 0x22:
                switch (keyCode) {
                    case -7:
                        // Both soft keys record where to return. The right one also stops the
                        // music, and only the left one opens the mini-game menu (state 47).
                        savedState = 34;
                        savedFrame = frame;
                        sound.stop();
                        break;
                    case -6:
                        savedState = 34;
                        savedFrame = frame;
                        setState((byte) 47);
                        break;
                }
                break;
            case 0x23:
                switch (keyCode) {
                    case -7:
                        savedFrame = frame;
                        savedState = 35;
                        break;
                    case -6:
                        savedFrame = frame;
                        savedState = 35;
                        setState((byte) 47);
                        break;
                    case -5:
                    case KEY_NUM5:
                        // Select advances the message through 0, 1 and 2. The press that finds
                        // frame at 2 sets exitRequested and is acted on in the same call, so the
                        // third press applies the yes/no choice.
                        if (!exitRequested) {
                            if (frame < 2) {
                                frame++;
                            } else {
                                exitRequested = true;
                                frame = 2;
                            }
                        }
                        if (exitRequested) {
                            switch (selectedOption) {
                                case 0:
                                    // Yes resets the round (coin start, first swap type, 50 ticks)
                                    // and empties the move queue. It also clears resultApplied so
                                    // the next result is scored, then goes to difficulty
                                    // selection.
                                    winningCup = 0;
                                    shuffleSeed = 0;
                                    timeLeft = 50;
                                    sprites.removeAllElements();
                                    sprites = new Vector();
                                    resultApplied = false;
                                    setState((byte) 37);
                                    exitRequested = false;
                                    break;
                                case 1:
                                    // No resets the choice and returns to the main menu.
                                    selectedOption = 0;
                                    exitRequested = false;
                                    setState((byte) 32);
                                    break;
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        selectedOption = 1;
                        break;
                    case -3:
                    case KEY_NUM4:
                        selectedOption = 0;
                        break;
                }
                break;
            case 0x24:
                switch (keyCode) {
                    case -7:
                        savedFrame = frame;
                        savedState = 36;
                        break;
                    case -6:
                        savedFrame = frame;
                        savedState = 36;
                        setState((byte) 47);
                        break;
                    case -5:
                    case KEY_NUM5:
                        // The cursor index becomes the guess, which drawGuessResult compares with
                        // winningCup.
                        guessChoice = (byte) frame;
                        setState((byte) 35);
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Right decrements and left increments, with wrapping, so the pointer
                        // cycles through top (0), left (1) and right (2) in either direction.
                        frame--;
                        if (frame < 0) {
                            frame = 2;
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        frame++;
                        if (frame > 2) {
                            frame = 0;
                        }
                        break;
                }
                break;
            case 0x25:
                switch (keyCode) {
                    case -7:
                        savedFrame = frame;
                        savedState = 37;
                        break;
                    case -6:
                        savedFrame = frame;
                        savedState = 37;
                        setState((byte) 47);
                        break;
                    case -5:
                    case KEY_NUM5:
                        // The first select shows the choices (frame 1). The second sets the
                        // per-paint cup step to 10, 20 or 30 pixels and starts the shuffle. A
                        // larger step finishes each move in fewer paints: at 30 a left-right swap
                        // takes 3 paints (31, 61, 91, then 121 clamped to 113).
                        if (frame < 1) {
                            frame++;
                        } else {
                            switch (difficulty) {
                                case 0:
                                    animDuration = (byte) 10;
                                    break;
                                case 1:
                                    animDuration = (byte) 20;
                                    break;
                                default:
                                    animDuration = (byte) 30;
                                    break;
                            }
                            setState((byte) 34);
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Difficulty changes only while the choices are shown, wrapping over 0 to
                        // 2.
                        if (frame == 1) {
                            difficulty++;
                            if (difficulty > 2) {
                                difficulty = 0;
                            }
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (frame == 1) {
                            difficulty--;
                            if (difficulty < 0) {
                                difficulty = 2;
                            }
                        }
                        break;
                }
                break;
            case 0x26:
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5:
                        // Select steps through the four instruction lines. The press after the
                        // last one moves enemies[0] 11 pixels left and starts play (state 39); the
                        // retry path in state 40 applies the same shift.
                        if (frame < 3) {
                            frame++;
                        } else {
                            GameWorld.enemies[0].posX -= 11;
                            setState((byte) 39);
                        }
                        break;
                }
                break;
            case 0x27:
                // During beach play keys go to the player, and keyReleased also updates the player
                // in this state.
                GameWorld.player.handleMenuKey(keyCode);
                break;
            case 0x28:
                switch (keyCode) {
                    case -7:
                        savedFrame = frame;
                        savedState = 40;
                        break;
                    case -6:
                        savedState = 40;
                        savedFrame = frame;
                        setState((byte) 47);
                        break;
                    case -5:
                    case KEY_NUM5:
                        // The three-press pattern is the same as on the bar game result screen.
                        if (!exitRequested) {
                            if (frame < 2) {
                                frame++;
                            } else {
                                exitRequested = true;
                                frame = 2;
                            }
                        }
                        if (exitRequested) {
                            switch (selectedOption) {
                                case 0:
                                    // Retry restores the countdown, the player position and the
                                    // enemies directly, skipping the intro screen.
                                    countdown = 1000;
                                    GameWorld.player.x = 50;
                                    GameWorld.player.y = 300;
                                    scene.loadEnemies((byte) 9);
                                    GameWorld.enemies[0].posX -= 11;
                                    setState((byte) 39);
                                    exitRequested = false;
                                    break;
                                case 1:
                                    // Leaving releases image slots 0x7f to 0x82 and 0x66, the
                                    // slots the bar game entry loads, then returns to the main
                                    // menu.
                                    selectedOption = 0;
                                    exitRequested = false;
                                    SpriteManager.clearImageSlot(0x7f);
                                    SpriteManager.clearImageSlot(0x80);
                                    SpriteManager.clearImageSlot(0x81);
                                    SpriteManager.clearImageSlot(0x82);
                                    SpriteManager.clearImageSlot(0x66);
                                    setState((byte) 32);
                                    break;
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        selectedOption = 1;
                        break;
                    case -3:
                    case KEY_NUM4:
                        selectedOption = 0;
                        break;
                }
                break;
            case 0x29:
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5:
                        switch (frame) {
                            case 0:
                                // Saving a photo opens the save panel (state 42) with the outcome.
                                // An album holds five photos at indices 0 to 4, so an album index
                                // of 4 means it is full and the panel asks whether to replace one.
                                setState((byte) 42);
                                switch (GameWorld.player.character) {
                                    case 0:
                                        this.maxAlbumIndex = albumCountA;
                                        break;
                                    case 1:
                                        this.maxAlbumIndex = albumCountB;
                                        break;
                                    default:
                                        this.maxAlbumIndex = albumCountC;
                                        break;
                                }
                                if (this.maxAlbumIndex >= 4) {
                                    saved = false;
                                    selectedOption = 0;
                                } else {
                                    saved = true;
                                    // Otherwise the album grows by one, the photo id is copied
                                    // into the new slot and the album is saved. With albumCountA
                                    // at 1, the photo goes to albumSlots[0][2] and albumCountA
                                    // becomes 2. A failed save is only printed.
                                    this.maxAlbumIndex = (byte) (this.maxAlbumIndex + 1);
                                    switch (GameWorld.player.character) {
                                        case 0:
                                            albumCountA = this.maxAlbumIndex;
                                            break;
                                        case 1:
                                            albumCountB = this.maxAlbumIndex;
                                            break;
                                        default:
                                            albumCountC = this.maxAlbumIndex;
                                            break;
                                    }
                                    albumSlots[GameWorld.player.character][this.maxAlbumIndex] = photoSlots[GameWorld.player.character][photoIndex];
                                    try {
                                        scene.saveGame(false);
                                    } catch (Exception e) {
                                        System.out.println("save pic !!!!!");
                                    }
                                }
                                break;
                            case 1:
                                // Choosing a course resets the photo cursor and returns to the
                                // course list.
                                photoIndex = 0;
                                SpriteManager.clearAll();
                                setState((byte) 29);
                                break;
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Right is bounded by the character's current last-photo index, which is
                        // re-read here because saving can lower it.
                        switch (GameWorld.player.character) {
                            case 0:
                                this.albumCount = TileMap.lastPhotoA;
                                break;
                            case 1:
                                this.albumCount = TileMap.lastPhotoB;
                                break;
                            default:
                                this.albumCount = TileMap.lastPhotoC;
                                break;
                        }
                        if (photoIndex < this.albumCount) {
                            photoIndex = (byte) (photoIndex + 1);
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (photoIndex > 0) {
                            photoIndex = (byte) (photoIndex - 1);
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Up and down move between the two buttons without wrapping.
                        if (frame < 1) {
                            frame++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (frame > 0) {
                            frame--;
                        }
                        break;
                }
                break;
            case 0x2a:
                switch (keyCode) {
                    case -4:
                    case KEY_NUM6:
                        // Yes and no can only be changed while the full-album question is shown.
                        if (!saved && selectedOption < 1) {
                            selectedOption++;
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (!saved && selectedOption > 0) {
                            selectedOption--;
                        }
                        break;
                    case -5:
                    case KEY_NUM5:
                        if (!saved) {
                            switch (selectedOption) {
                                case 0:
                                    // Yes opens the replace dialog, and no returns to the photo
                                    // list.
                                    setState((byte) 43);
                                    break;
                                case 1:
                                    setState((byte) 41);
                                    break;
                            }
                        } else {
                            // After a successful save, the saved photo is removed from the pending
                            // list.
                            switch (GameWorld.player.character) {
                                case 0:
                                    this.albumCount = TileMap.lastPhotoA;
                                    break;
                                case 1:
                                    this.albumCount = TileMap.lastPhotoB;
                                    break;
                                default:
                                    this.albumCount = TileMap.lastPhotoC;
                                    break;
                            }
                            // If another photo remains, photo 1 moves into slot 0 when photo 0 was
                            // saved, or the cursor steps back when photo 1 was saved, and the
                            // last-photo index drops by one. For example, lastPhotoA 1 with
                            // photoIndex 0 leaves the former photo 1 in slot 0 and lastPhotoA at
                            // 0. With only one photo the list ends and play returns to the course
                            // list.
                            if (this.albumCount > 0) {
                                setState((byte) 41);
                                switch (photoIndex) {
                                    case 0:
                                        photoSlots[GameWorld.player.character][0] = photoSlots[GameWorld.player.character][1];
                                        break;
                                    case 1:
                                        photoIndex = (byte) (photoIndex - 1);
                                        break;
                                }
                                this.albumCount = (byte) (this.albumCount - 1);
                                switch (GameWorld.player.character) {
                                    case 0:
                                        TileMap.lastPhotoA = this.albumCount;
                                        break;
                                    case 1:
                                        TileMap.lastPhotoB = this.albumCount;
                                        break;
                                    default:
                                        TileMap.lastPhotoC = this.albumCount;
                                        break;
                                }
                            } else {
                                SpriteManager.clearAll();
                                setState((byte) 29);
                            }
                        }
                        break;
                }
                break;
            case 0x2b:
                switch (keyCode) {
                    case -4:
                    case KEY_NUM6:
                        // Left and right choose which album photo to overwrite, and up and down
                        // choose replace or cancel.
                        if (albumIndex < this.maxAlbumIndex) {
                            albumIndex = (byte) (albumIndex + 1);
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (albumIndex > 0) {
                            albumIndex = (byte) (albumIndex - 1);
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        if (frame < 1) {
                            frame++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (frame > 0) {
                            frame--;
                        }
                        break;
                    case -5:
                    case KEY_NUM5:
                        switch (frame) {
                            case 0:
                                // Replace overwrites the chosen album slot with the pending photo
                                // and saves, printing any failure. It then shows the confirmation
                                // (state 44).
                                albumSlots[GameWorld.player.character][albumIndex] = photoSlots[GameWorld.player.character][photoIndex];
                                try {
                                    scene.saveGame(false);
                                } catch (Exception e) {
                                    System.out.println("save pic !!!!!");
                                }
                                setState((byte) 44);
                                break;
                            case 1:
                                setState((byte) 29);
                                break;
                        }
                        break;
                }
                break;
            case 0x2c:
                // Any key after the replacement confirmation removes the replaced photo from the
                // pending list, using the same rule as the saved branch of state 42. When none
                // remain, the album cursor is reset and the course list opens.
                switch (GameWorld.player.character) {
                    case 0:
                        this.albumCount = TileMap.lastPhotoA;
                        break;
                    case 1:
                        this.albumCount = TileMap.lastPhotoB;
                        break;
                    default:
                        this.albumCount = TileMap.lastPhotoC;
                        break;
                }
                if (this.albumCount > 0) {
                    setState((byte) 41);
                    switch (photoIndex) {
                        case 0:
                            photoSlots[GameWorld.player.character][0] = photoSlots[GameWorld.player.character][1];
                            break;
                        case 1:
                            photoIndex = (byte) (photoIndex - 1);
                            break;
                    }
                    this.albumCount = (byte) (this.albumCount - 1);
                    switch (GameWorld.player.character) {
                        case 0:
                            TileMap.lastPhotoA = this.albumCount;
                            break;
                        case 1:
                            TileMap.lastPhotoB = this.albumCount;
                            break;
                        default:
                            TileMap.lastPhotoC = this.albumCount;
                            break;
                    }
                } else {
                    albumIndex = 0;
                    setState((byte) 29);
                }
                break;
            case 0x2d:
                switch (keyCode) {
                    case -4:
                    case KEY_NUM6:
                        // Left and right wrap over the three albums.
                        frame++;
                        if (frame > 2) {
                            frame = 0;
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        frame--;
                        if (frame < 0) {
                            frame = 2;
                        }
                        break;
                    case -7:
                        setState((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (frame) {
                            case 0:
                                this.maxAlbumIndex = albumCountA;
                                break;
                            case 1:
                                this.maxAlbumIndex = albumCountB;
                                break;
                            default:
                                this.maxAlbumIndex = albumCountC;
                                break;
                        }
                        // -1 marks an empty album. The player's character is switched to the chosen
                        // character so the album page and its images match.
                        if (this.maxAlbumIndex > -1) {
                            albumIndex = 0;
                            GameWorld.player.character = (byte) frame;
                            // Each character's album pages need their own four images, which are
                            // loaded before the page opens.
                            switch (GameWorld.player.character) {
                                case 0:
                                    SpriteManager.getImage(0x23);
                                    SpriteManager.getImage(0x1e);
                                    SpriteManager.getImage(0x26);
                                    SpriteManager.getImage(0x20);
                                    break;
                                case 1:
                                    SpriteManager.getImage(0x21);
                                    SpriteManager.getImage(0x1c);
                                    SpriteManager.getImage(0x24);
                                    SpriteManager.getImage(0x1b);
                                    break;
                                case 2:
                                    SpriteManager.getImage(34);
                                    SpriteManager.getImage(0x1d);
                                    SpriteManager.getImage(0x25);
                                    SpriteManager.getImage(0x1f);
                                    break;
                            }
                            setState((byte) 31);
                        } else {
                            setState((byte) 46);
                        }
                        break;
                }
                break;
            case 0x2e:
                setState((byte) 45);
                break;
            case 0x2f:
                switch (keyCode) {
                    case -3:
                        // The two entries wrap: frame 0 resumes and frame 1 quits to the title.
                        if (frame > 0) {
                            frame--;
                        } else {
                            frame = 1;
                        }
                        break;
                    case -4:
                        if (frame < 1) {
                            frame++;
                        } else {
                            frame = 0;
                        }
                        break;
                    case -6:
                    case -5:
                        switch (frame) {
                            case 0:
                                // Resume restores the savedState and savedFrame that the minigame
                                // screen recorded when it opened this menu.
                                setState(savedState);
                                frame = savedFrame;
                                break;
                            case 1:
                                scene.resetGame();
                                SpriteManager.getImage(0x2f);
                                SpriteManager.getImage(0x31);
                                setState((byte) 2);
                                TileMap.setCamera(0, 0);
                                break;
                        }
                        break;
                }
                break;
            case 0x31:
                // Any key after the saved message resumes the screen where the save was requested.
                setState(savedState);
                frame = savedFrame;
                break;
            case 0x32:
                // The dialog handles all keys while it runs, and paint returns to the title once
                // it stops.
                dialog.keyPressed(keyCode);
                break;
            case 0x33:
                switch (keyCode) {
                    case -7:
                        // The right soft key declines and returns to character selection.
                        setState((byte) 27);
                        break;
                    case -6:
                        // The sender runs on its own thread so that paint can keep polling
                        // Uploader.isSent and isFailed in state 52. uploadResult tells state 52
                        // which reward to apply; 1 is the character unlock.
                        uploader = Uploader.create();
                        uploader.setMessage(channelCode, sendCodes[0] + " " + GameMIDlet.channel + GameMIDlet.gameId + " IF12");
                        (new Thread(uploader)).start();
                        uploadResult = 1;
                        setState((byte) 52);
                        break;
                }
                break;
            case 0x35:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // From the send-failed screen, each request kind returns to the screen it
                        // came from: 1 character select, 2 course list, 3 shop, 4 race, 5 main
                        // menu and 6 closing transition.
                        if (uploadResult == 1) {
                            setState((byte) 27);
                            break;
                        } else if (uploadResult == 2) {
                            setState((byte) 29);
                            break;
                        } else if (uploadResult == 3) {
                            setState((byte) 10);
                            break;
                        } else if (uploadResult == 4) {
                            setState((byte) 7);
                            break;
                        } else if (uploadResult == 5) {
                            setState((byte) 32);
                            break;
                        } else if (uploadResult == 6) {
                            setState((byte) 15);
                        }
                }
                break;
            case 0x36:
                switch (keyCode) {
                    case -7:
                        // Cancel returns to the screen that opened the prompt.
                        setState(previousState);
                        break;
                    case -6:
                        // Confirm clears pauseTicks and sends the same message with kind 2, the
                        // course unlock.
                        uploader = Uploader.create();
                        uploader.setMessage(channelCode, sendCodes[0] + " " + GameMIDlet.channel + GameMIDlet.gameId + " IF12");
                        (new Thread(uploader)).start();
                        uploadResult = 2;
                        pauseTicks = 0;
                        setState((byte) 52);
                        break;
                }
                break;
            case 0x37:
                switch (keyCode) {
                    case -7:
                        setState(previousState);
                        break;
                    case -6:
                        // Kind 3 adds 5000 points to coins on success.
                        uploader = Uploader.create();
                        uploader.setMessage(channelCode, sendCodes[0] + " " + GameMIDlet.channel + GameMIDlet.gameId + " IF12");
                        (new Thread(uploader)).start();
                        uploadResult = 3;
                        pauseTicks = 0;
                        setState((byte) 52);
                        break;
                }
                break;
            case 0x38:
                switch (keyCode) {
                    case -7:
                        setState(previousState);
                        break;
                    case -6:
                        // Kind 4 adds race time on success and returns to the race.
                        uploader = Uploader.create();
                        uploader.setMessage(channelCode, sendCodes[0] + " " + GameMIDlet.channel + GameMIDlet.gameId + " IF12");
                        (new Thread(uploader)).start();
                        uploadResult = 4;
                        pauseTicks = 0;
                        setState((byte) 52);
                        break;
                }
                break;
            case 0x39:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // The route depends on which screen opened this one. From the main menu's
                        // shop entry it goes to the shop, and from the loading transition it goes
                        // to the circle-opening transition into the race. Any other origin leaves
                        // the state unchanged.
                        if (previousState == 32) {
                            setState((byte) 10);
                        } else if (previousState == 1) {
                            setState((byte) 14);
                        }
                        break;
                }
                break;
            case 0x3a:
                switch (keyCode) {
                    case -7:
                        setState(previousState);
                        break;
                    case -6:
                        // Kind 5 unlocks the minigame recorded in menuChoice.
                        uploader = Uploader.create();
                        uploader.setMessage(channelCode, sendCodes[0] + " " + GameMIDlet.channel + GameMIDlet.gameId + " IF12");
                        (new Thread(uploader)).start();
                        uploadResult = 5;
                        pauseTicks = 0;
                        setState((byte) 52);
                        break;
                }
                break;
            case 0x3b:
                switch (keyCode) {
                    // Cancel skips the upload and continues to the closing transition.
                    case -7:
                        setState((byte) 15);
                        break;
                    case -6:
                        uploader = Uploader.create();
                        // The score upload uses the second command code and carries totalScore()
                        // as of the key press, under kind 6.
                        uploader.setMessage(channelCode, sendCodes[1] + " " + GameMIDlet.channel + GameMIDlet.gameId + " " + totalScore());
                        (new Thread(uploader)).start();
                        uploadResult = 6;
                        setState((byte) 52);
                        break;
                }
                break;
        }
    }

    /**
     * Handles key release events.
     */
    public final void keyReleased(int keyCode) {
        // Only the beach game (state 39) reacts to key releases, updating the player through the
        // scene.
        if (state == 39) {
            scene.updatePlayer();
        }
    }

    /**
     * Flushes all queued sprites to the graphics context.
     */
    private void flushSprites(Graphics g) {
        // Sorting first makes lower keys draw first, so higher keys end up on top regardless of
        // queue order.
        sortSprites();
        // slotHistory lists the SpriteManager slots queued since the last flush, and each of them
        // is drawn once.
        for (int i = 0; i < SpriteManager.historyHead; i++) {
            SpriteManager.drawSlot(g, SpriteManager.slotHistory[i]);
        }
        // Emptying the queue makes each paint start fresh, so every screen must queue everything
        // it shows on every paint.
        SpriteManager.historyHead = 0;
    }

    /**
     * Sorts sprites by their animation delay values.
     */
    private void sortSprites() {
        int temp = 0;
        int i = 1;
        // The queued slots are insertion-sorted by SpriteManager.delay in ascending order. The
        // strict < comparisons never move a slot past an equal key, so equal keys keep their queue
        // order.
        while (i < SpriteManager.historyHead) {
            if (SpriteManager.delay[SpriteManager.slotHistory[i]] < SpriteManager.delay[SpriteManager.slotHistory[i - 1]]) {
                temp = SpriteManager.slotHistory[i];
                int j = i - 1;
                // Larger keys shift one place right until the held slot's place is found; for
                // example, keys 10, 0, 11 become 0, 10, 11.
                do {
                    SpriteManager.slotHistory[j + 1] = SpriteManager.slotHistory[j];
                    j--;
                    if (j < 0) {
                        break;
                    }
                } while (SpriteManager.delay[temp] < SpriteManager.delay[SpriteManager.slotHistory[j]]);
                SpriteManager.slotHistory[j + 1] = temp;
            }
            i++;
        }
    }

    /**
     * Called when the canvas becomes visible.
     */
    public final void showNotify() {
        // When the canvas returns while paused, the race is set running and its music restarted.
        // resumeFromPause then makes the next paint draw one race frame and drop back into state
        // 9.
        if (state == 9) {
            setState((byte) 7);
            System.out.println(soundEnabled);
            if (soundEnabled == 0) {
                if (state == 7) {
                    switch (GameWorld.stage) {
                        case 0:
                        case 3:
                        case 6:
                            sound.play(2);
                            break;
                        case 1:
                        case 4:
                        case 7:
                            sound.play(3);
                            break;
                        case 2:
                        case 5:
                        case 8:
                            sound.play(4);
                            break;
                    }
                } else {
                    sound.play(1);
                }
            } else {
                sound.stop();
            }
            resumeFromPause = true;
            repaint();
        } else if (soundEnabled == 0) {
            sound.play(1);
        }
    }

    /**
     * Called when the canvas is hidden.
     */
    public final void hideNotify() {
        // Music stops whenever the canvas is hidden. A running race is paused and records that it
        // should return to state 7.
        sound.stop();
        if (state == 7) {
            setState((byte) 9);
            savedState = 7;
        }
    }

    /**
     * Draws the encourage screen.
     */
    private void drawEncourage(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw encouragement text
        String[] encourageLines = new String[]{
                "试试其他人物哦，更",
                "多的精彩将等待您的",
                "体验，带给您无穷的", "快乐，试试吧！",
                "开启一个人物1.5元！"
        };
        // The block is centred vertically: (220 - (5 + 1) * 20) / 2 = 50, so the five lines sit at
        // y 50 to 130.
        int centerLine = (220 - (encourageLines.length + 1) * 20) / 2;
        g.setColor(0xf8dc08);
        for (int i = 0; i < encourageLines.length; i++) {
            g.drawString(encourageLines[i], 88, centerLine + i * 20, 17);
        }
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            // "确定" (OK) at x 3 and "取消" (cancel) at x 138 label the left and right soft keys,
            // which keyPressed treats as confirm and cancel.
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Draws the sending screen.
     */
    private void drawSending(Graphics g) {
        // Fill background
        g.setColor(0);
        // A black screen with centred text is drawn directly on every paint of state 52.
        g.fillRect(0, 0, 176, 220);
        // Draw sending text
        g.setColor(0xf8dc08);
        g.drawString("正在发送中...", 88, 110, 17);
    }

    /**
     * Draws the send failed screen.
     */
    private void drawSendFailed(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw failed text
        g.setColor(0xf8dc08);
        // The soft keys, select and 5 all leave this screen, returning to wherever the request
        // started.
        g.drawString("发送失败", 88, 110, 17);
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Draws the continue prompt screen.
     */
    private void drawContinuePrompt(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw continue prompt text
        String[] promptLines = new String[]{
                "想要继续挑战吗？",
                "后面的赛道更精彩，它将",
                "带给您无穷的快乐，试试",
                "吧！开启本关1.5元！"
        };
        int startY = 0;
        g.setColor(0xf8dc08);
        for (int i = 0; i < promptLines.length; i++) {
            // The four lines sit at y 60 to 120, 20 pixels apart.
            g.drawString(promptLines[i], 88, (i + 3) * 20, 17);
        }
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Draws the buy prompt screen.
     */
    private void drawBuyPrompt(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw buy prompt text
        String[] promptLines = new String[]{
                "积分不够了？不能为心",
                "仪的美女购买漂亮的泳",
                "装了？不用着急，试试", "购买积分吧，您将会有",
                "足够的积分购买服饰，",
                "为美女打扮的漂漂亮亮",
                "的，5000分1.5元。"
        };
        g.setColor(0xf8dc08);
        for (int i = 0; i < promptLines.length; i++) {
            // The seven lines use 18-pixel spacing from y 36 to 144, so they end above the buttons
            // at 185.
            g.drawString(promptLines[i], 88, (i + 2) * 18, 17);
        }
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Draws the time prompt screen.
     */
    private void drawTimePrompt(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw time prompt text
        String[] promptLines = new String[]{
                "时间好紧张啊，总是",
                "没有充足的时间完成",
                "任务，试试增加关卡",
                "时间吧，您将会有充",
                "足的时间去完成任务",
                "，消灭敌人哦!增加", "时间60秒，1.5元。"
        };
        int startY = 0;
        g.setColor(0xf8dc08);
        for (int i = 0; i < promptLines.length; i++) {
            // The seven lines sit at y 20 to 140.
            g.drawString(promptLines[i], 88, (i + 1) * 20, 17);
        }
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Draws the special prompt screen.
     */
    private void drawSpecialPrompt(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw special prompt text
        String[] promptLines = new String[]{"按#键可以获得特别", "的功能，试试哦~!"};
        g.setColor(0xf8dc08);
        // (220 - 3 * 20) / 2 + 3 = 83, so the two lines sit at y 83 and 103.
        int startY = (220 - (promptLines.length + 1) * 20) / 2 + 3;
        for (int i = 0; i < promptLines.length; i++) {
            g.drawString(promptLines[i], 88, startY + i * 20, 17);
        }
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Draws the play prompt screen.
     */
    private void drawPlayPrompt(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw play prompt text
        String[] promptLines = new String[]{"玩玩小游戏试试哦,", "可以有机会赚取更", "多的积分,为美女购", "买更多的服饰,试试", "吧!游戏开启1.5元!"};
        g.setColor(0xf8dc08);
        // (220 - 6 * 20) / 2 + 3 = 53, so the five lines run from y 53 to 133.
        int startY = (220 - (promptLines.length + 1) * 20) / 2 + 3;
        for (int i = 0; i < promptLines.length; i++) {
            g.drawString(promptLines[i], 88, startY + i * 20, 17);
        }
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Draws the upload prompt screen.
     */
    private void drawUploadPrompt(Graphics g) {
        // Fill background
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Draw upload prompt text
        String[] promptLines = new String[]{
                "现有总积分： " + totalScore(),
                "是否要上传？", "选择‘确定’，您的成",
                "绩将进行积分累加并参",
                "加网站排名，有机会参", "加各种活动；",
                "选择‘取消’，该积分",
                "不做累加,继续游戏。", "上传积分1.5元。"
        };
        g.setColor(0xf8dc08);
        for (int i = 0; i < promptLines.length; i++) {
            // The nine lines sit at y 0 to 160. The first shows totalScore() as of this paint, the
            // same figure the upload sends.
            g.drawString(promptLines[i], 88, i * 20, 17);
        }
        // Draw buttons
        String[] buttonTexts = new String[]{"确定", "取消"};
        g.setColor(0xffffff);
        for (int i = 0; i < buttonTexts.length; i++) {
            g.drawString(buttonTexts[i], 3 + 135 * i, 185, 20);
        }
    }

    /**
     * Returns the total score.
     */
    public final static int totalScore() {
        // This is the sum of score (the current character's total loaded on selection), coins (the
        // shop balance, which purchases can push negative) and GameWorld.pendingScore. For
        // example, 3000 + 5000 + 200 = 8200.
        return score + coins + GameWorld.pendingScore;
    }

}

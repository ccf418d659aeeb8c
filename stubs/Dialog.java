import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the operator's ranking dialog, whose service is not rebuilt here: it shows the
 * brand name and the score it was given, and closes on a soft key.
 */
public class Dialog {
    private int width;
    private int height;
    private String brandName;
    private int score;
    private Font font;
    private int colour;
    private boolean running = true;

    public static Dialog create(GameMIDlet midlet) {
        return new Dialog();
    }

    public void setup(int width, int height, String channel, String gameId, String serviceCode, String brandName, int score) {
        this.width = width;
        this.height = height;
        this.brandName = brandName;
        this.score = score;
    }

    public void setStyle(Font font, int colour, int lineSpacing, boolean border) {
        this.font = font;
        this.colour = colour;
    }

    public boolean isRunning() {
        return running;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(colour);
        g.drawString(brandName, width / 2, height / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(score), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Either soft key closes the dialog.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            running = false;
        }
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font. The device's small system font backs it, and text is drawn in the
 * Graphics' current colour.
 */
public final class BitmapFont
{
    
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public final int getLineHeight() {
        return font.getHeight();
    }
    
    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }
    
    /**
     * The font is set on g at each call because other drawing may change it, while the colour and
     * anchor are left as the caller set them.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }
}

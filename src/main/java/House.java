import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the game's screens share: the font and word wrapping, the message box, the loading bar,
 * random numbers and the base values of the four building types.
 */
public final class House
{
    
    public static final int pieceValues[] = {100, 250, 500, 800};
    public static final LoadingBar loader = new LoadingBar();
    
    private static final Random generator = new Random();
    private static BitmapFont font;
    
    static String messageLines[];
    private static String messageOptions[];
    private static Image messageIcon;
    private static int linesPerPage;
    private static int lastPage;
    private static int page;
    private static int selectedOption;
    
    public static final BitmapFont getFont() {
        if(font == null) font = new BitmapFont();
        return font;
    }
    
    /**
     * Breaks text into lines no wider than width, after the last word that fits. A word wider
     * than a whole line is broken where it reaches the width.
     */
    public static final String[] wrapText(String text, BitmapFont font, int width) {
        // Each pass takes at least one character, so length + 1 lines always suffice, and an empty
        // text gives one empty line.
        String lines[] = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        do {
            int end = start;
            int wordEnd = -1;
            while(end < text.length() && font.stringWidth(text.substring(start, end + 1)) <= width) {
                end++;
                // wordEnd holds the last break that still fits, either a space or the text's end.
                if(end == text.length() || text.charAt(end) == ' ') wordEnd = end;
            }
            if(wordEnd > start)
                end = wordEnd;
            else if(end == start && end < text.length())
                end++;
            lines[count++] = text.substring(start, end);
            start = end;
            while(start < text.length() && text.charAt(start) == ' ') start++;
        } while(start < text.length());
        String result[] = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }
    
    /**
     * Opens the message box over the board. The box spans the screen between the header and the
     * help panel, and its last line is kept for the page number or, on the last page, the
     * options.
     */
    public static final void showMessage(String text, String options[], Image icon) {
        // getFont() also sets the font field, which the wrapping below and drawMessage use
        // directly.
        int lineHeight = getFont().getLineHeight();
        messageLines = wrapText(text, font, GameMIDlet.screenWidth - 24);
        messageOptions = options;
        messageIcon = icon;
        page = 0;
        selectedOption = 0;
        int height = GameMIDlet.screenHeight - 86;
        if(icon != null) height -= icon.getHeight() + 4;
        if(options != null) height -= (options.length - 1) * lineHeight;
        // One line is kept for the page number or first option. On a 220-high screen with no icon
        // or options and 15-pixel lines, 134 / 15 - 1 = 7.
        linesPerPage = height / lineHeight - 1;
        // Pages count from 0, so 15 lines at 7 a page give lastPage 2.
        lastPage = (messageLines.length - 1) / linesPerPage;
    }
    
    public static final void drawMessage(Graphics g) {
        int lineHeight = font.getLineHeight();
        g.setColor(-14730657);
        g.fillRect(6, 34, GameMIDlet.screenWidth - 12, GameMIDlet.screenHeight - 74);
        g.setColor(-1);
        g.fillRect(8, 36, GameMIDlet.screenWidth - 16, GameMIDlet.screenHeight - 78);
        int y = 40;
        if(messageIcon != null) {
            g.drawImage(messageIcon, GameMIDlet.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += messageIcon.getHeight() + 4;
        }
        g.setColor(-16777216);
        for(int i = page * linesPerPage; i < (page + 1) * linesPerPage && i < messageLines.length; i++) {
            // Anchor 20 is TOP | LEFT, so lines start 12 pixels in, which matches the width - 24
            // wrap.
            font.drawString(g, messageLines[i], 12, y, 20);
            y += lineHeight;
        }

        y = GameMIDlet.screenHeight - 46 - lineHeight;
        if(page < lastPage) {
            // Anchor 24 is TOP | RIGHT, so "2/3" ends 12 pixels from the right edge.
            font.drawString(g, (new StringBuffer()).append(page + 1).append("/").append(lastPage + 1).toString(), GameMIDlet.screenWidth - 12, y, 24);
        } else if(messageOptions != null) {
            // Options stack upward so that the last one sits on the bottom line.
            y -= (messageOptions.length - 1) * lineHeight;
            for(int i = 0; i < messageOptions.length; i++) {
                // The chosen option is drawn in white on the frame's colour.
                if(i == selectedOption) {
                    g.setColor(-14730657);
                    g.fillRect(10, y, GameMIDlet.screenWidth - 20, lineHeight);
                    g.setColor(-1);
                } else {
                    g.setColor(-16777216);
                }
                font.drawString(g, messageOptions[i], 12, y, 20);
                y += lineHeight;
            }

        }
    }
    
    /**
     * dir is -1 for up, 1 for down and 0 for fire. Up goes back an option, or a page; down goes on
     * a page, then an option, and closes a box with no options on its last page; fire goes on a
     * page, and closes the box on its last. Returns true when the box closes.
     */
    public static final boolean handleMessageKey(int dir) {
        if(dir < 0) {
            // Only on the last page does up move through the options, and elsewhere it turns back
            // a page.
            if(page == lastPage && selectedOption > 0)
                selectedOption--;
            else if(page > 0)
                page--;
        } else if(page < lastPage) {
            page++;
        } else if(dir == 0 || messageOptions == null) {
            return true;
        } else if(selectedOption < messageOptions.length - 1) {
            selectedOption++;
        }
        return false;
    }
    
    public static final int getSelectedOption() {
        return selectedOption;
    }
    
    /**
     * Moves the loading bar and shows it. Returns false once the MIDlet is being destroyed, so
     * loading stops.
     */
    public static final boolean setProgress(int percent) {
        loader.percent = percent;
        // serviceRepaints waits for the paint, so each step shows even while loading holds this
        // thread.
        GameMIDlet.canvas.repaint();
        GameMIDlet.canvas.serviceRepaints();
        return !GameMIDlet.destroyed;
    }
    
    public static final int random(int n) {
        return generator.nextInt(n);
    }
}

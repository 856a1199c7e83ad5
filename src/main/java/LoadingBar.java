import javax.microedition.lcdui.Graphics;

/**
 * The loading bar that CityScreen.loadResources() moves through House.setProgress, drawn by the
 * start's canvas while loading.
 */
public final class LoadingBar
{
    
    public int percent;
    
    public final void reset() {
        percent = 0;
    }
    
    public final void paint(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(-1);
        g.drawRect(10, height / 2 - 4, width - 21, 8);
        // At 50 percent on a 176-wide screen, (176 - 24) * 50 / 100 = 76 pixels are filled.
        g.fillRect(12, height / 2 - 2, (width - 24) * percent / 100, 5);
    }
}

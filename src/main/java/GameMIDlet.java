import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: a full-screen canvas that loads CityScreen, runs its loop, and hands each building
 * chosen from the menu back to it as a piece to place.
 */
public final class GameMIDlet extends MIDlet implements Runnable, CommandListener
{
    
    public static int screenWidth;
    public static int screenHeight;
    
    static Screen canvas;
    static boolean destroyed;
    
    static boolean started;
    private static boolean resetPending;
    private Thread loop;
    
    protected final void startApp() {
        // A resumed MIDlet goes on with the loop it has.
        if(loop != null) return;
        // These are static, so a second start in the same JVM must clear what the last one left.
        destroyed = started = false;
        canvas = new Screen();
        canvas.setFullScreenMode(true);
        canvas.addCommand(new Command("Reset", Command.SCREEN, 1));
        canvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }
    
    protected final void pauseApp() {
    }
    
    protected final void destroyApp(boolean unconditional) {
        // This is the same lock the loop and paint hold, so neither runs on once resources are
        // released.
        synchronized(canvas) {
            destroyed = true;
            CityScreen.releaseResources();
        }
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // The reset is only flagged here, and the loop carries it out under the canvas lock,
        // between updates.
        resetPending = true;
    }
    
    public final void run() {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        SaveStore.rewardsEnabled = true;
        CityScreen.setTutorialChoice(1);
        CityScreen.init();
        // If loading fails or destroyApp stops it, the thread ends with started still false, so
        // paint keeps showing the loading bar.
        if(!CityScreen.loadResources()) return;
        CityScreen.start();
        long last = System.currentTimeMillis();
        while(true) {
            try {
                Thread.sleep(40);
            }
            catch(InterruptedException _ex) { }
            long now = System.currentTimeMillis();
            // The time is measured, not assumed, so it is about 40 ms, or more when update or
            // paint is slow.
            int elapsed = (int)(now - last);
            last = now;
            synchronized(canvas) {
                if(destroyed) return;
                if(resetPending) {
                    resetPending = false;
                    CityScreen.resetProgress();
                    CityScreen.start();
                }
                CityScreen.update(elapsed, elapsed);
                // CityScreen goes idle once a menu row is confirmed. Modes 5 to 8 are the bonus
                // versions of rows 1 to 4, worth 6/5 of the base value.
                if(CityScreen.isIdle()) {
                    int mode = CityScreen.getSelectedMode();
                    // Mode 6 gives type 2, base 250 and a value of 250 * 6 / 5 = 300.
                    int type = (mode - 1) % 4 + 1;
                    int value = House.pieceValues[type - 1];
                    if(mode > 4) value = value * 6 / 5;
                    CityScreen.beginPlacement(type, value, House.random(3));
                }
                // This is set only after a full update, so paint never draws CityScreen before it
                // has run once.
                started = true;
            }
            // The repaint is asked for outside the lock, since serviceRepaints waits for paint,
            // which takes the canvas lock itself.
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }
    
    static final class Screen extends Canvas
    {
        
        protected final void paint(Graphics g) {
            synchronized(this) {
                if(destroyed) return;
                if(started)
                    CityScreen.paint(g, true);
                else
                    House.loader.paint(g, getWidth(), getHeight());
            }
        }
        
        protected final void keyPressed(int keyCode) {
            // A full-screen canvas gets the soft keys here on phones that don't show its commands
            // there, MicroEmulator among them, so either soft key is the Reset command.
            if(keyCode == -6 || keyCode == -7) resetPending = true;
            CityScreen.keyPressed(keyCode, getGameAction(keyCode));
        }
    }
}

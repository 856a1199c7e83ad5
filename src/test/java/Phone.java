import java.io.DataOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the suite's MIDlet in MicroEmulator inside the test JVM, with record stores in a folder of
 * its own, and presses its keys as a player would.
 */
final class Phone
{
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6;
    
    private static boolean homeMade;
    
    /** Starts the MIDlet, as it starts after the phone is switched on. */
    static void start() throws Exception {
        if(!homeMade) {
            homeMade = true;
            // This is set once, before the first start, so every start in this JVM shares one
            // fresh folder.
            System.setProperty("user.home", Files.createTempDirectory("city").toString());
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GameMIDlet"});
        // started turns true only after the loop's first update, and the wait gives up after 10
        // seconds.
        for(int waited = 0; !GameMIDlet.started || GameMIDlet.destroyed; waited += 20) {
            if(waited > 10000) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }
    
    /** Closes the MIDlet and, with forget, deletes what it saved. */
    static void stop(boolean forget) throws Exception {
        // listRecordStores is null when no store exists, and deleting a missing store would throw.
        if(forget && RecordStore.listRecordStores() != null) RecordStore.deleteRecordStore("citymode");
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // Lets the loop see that it is destroyed before another start.
        Thread.sleep(200);
    }
    
    /**
     * Starts the MIDlet on a saved board: types[i] is the type of cell i, worth its base value,
     * and every one-time message but those in unshown is marked shown.
     */
    static void startWith(int types[], int... unshown) throws Exception {
        start();
        DataOutputStream out = SaveStore.openOutput("citymode");
        // Six bytes a cell (type, value as an int, and a zero byte), so the 25 cells fill bytes 0
        // to 149 and the flags begin at 150.
        for(int i = 0; i < 25; i++) {
            out.writeByte(types[i]);
            out.writeInt(types[i] == 0 ? 0 : House.pieceValues[types[i] - 1]);
            out.writeByte(0);
        }
        // Every flag is written as shown unless it is listed in unshown.
        boolean unshownFlags[] = new boolean[46];
        for(int flag : unshown) unshownFlags[flag] = true;
        for(boolean flag : unshownFlags) out.writeBoolean(!flag);
        SaveStore.close();
        // The restart makes the MIDlet load the board just written.
        stop(false);
        start();
    }
    
    /** A board of n cottages, row by row from the top left. */
    static int[] cottages(int n) {
        int types[] = new int[25];
        for(int i = 0; i < n; i++) types[i] = 1;
        return types;
    }
    
    static void press(int... keyCodes) throws Exception {
        for(int keyCode : keyCodes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            Thread.sleep(120);
        }
    }
    
    /** Fire on each message until none is open, as the next one-time message may follow. */
    static int closeMessages() throws Exception {
        int closed = 0;
        // The loop ends after three quiet checks in a row, about 300 ms with no message open.
        for(int quiet = 0; quiet < 3; quiet++) {
            Thread.sleep(100);
            if(CityScreen.messagePending) {
                press(FIRE);
                closed++;
                quiet = 0;
            }
        }
        return closed;
    }
    
    /**
     * Closes the messages that a drop brought, and waits for the slide back to the menu, which
     * starts once they are closed.
     */
    static void settle() throws Exception {
        closeMessages();
        Thread.sleep(1700);
        closeMessages();
    }
    
    /** Picks a menu row from the top one, waits for the piece, moves it and drops it. */
    static void place(int row, int... moves) throws Exception {
        settle();
        // Three ups reach the top row from anywhere in the menu.
        for(int i = 0; i < 3; i++) press(UP);
        for(int i = 0; i < row; i++) press(DOWN);
        press(FIRE);
        Thread.sleep(1500);
        closeMessages();
        press(moves);
        press(FIRE);
        // This waits out the drop and the messages and slide that follow it.
        Thread.sleep(3500);
    }
    
    /**
     * The record saved in "citymode", or null with none: six bytes a cell, the first its type,
     * then a byte for each shown flag from byte 150.
     */
    static byte[] record() throws Exception {
        if(RecordStore.listRecordStores() == null) return null;
        RecordStore store = RecordStore.openRecordStore("citymode", false);
        byte record[] = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
    
    /** What the canvas paints now. */
    static Image screen() {
        Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // Painting happens on this thread into an offscreen image, under the canvas lock that
        // paint takes.
        GameMIDlet.canvas.paint(image.getGraphics());
        return image;
    }
    
    static int pixel(Image image, int x, int y) {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is forced opaque so that colours compare without it.
        return rgb[0] | 0xff000000;
    }
}

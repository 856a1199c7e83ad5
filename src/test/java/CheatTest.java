import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The cheat lasts as long as the program runs, so it has a JVM of its own. */
public class CheatTest
{
    
    @After
    public void stop() throws Exception {
        Phone.stop(true);
    }
    
    @Test
    public void cheatUnlocksEveryRowAndBonusRandomisesFreePiecesAndStopsSaving() throws Exception {
        Phone.start();
        Phone.closeMessages();
        // The cheat's key sequence, entered once the opening messages are closed.
        Phone.press(54, 50, 54, 52, 50, 56, 56, 50, 54);
        assertTrue(CityScreen.isCheatUnlocked());
        // A tower on the empty board, at its bonus value.
        Phone.place(3);
        // The tower's base value of 800 gives 800 * 6 / 5 = 960.
        assertEquals(960, CityScreen.getScore());
        // Cell 12's type byte stays 0, because the cheat stops saving.
        assertEquals(0, Phone.record()[12 * 6]);
        // The rest of the game may hand a piece of value 0, which the cheat gives a value.
        Phone.settle();
        synchronized(GameMIDlet.canvas) {
            CityScreen.beginPlacement(2, 0, 0);
        }
        Thread.sleep(900);
        Phone.closeMessages();
        Phone.press(Phone.UP, Phone.FIRE);
        // The piece of value 0 scored from 100 up to, but not including, 300.
        assertTrue(CityScreen.getScore() >= 960 + 100 && CityScreen.getScore() < 960 + 300);
    }
}

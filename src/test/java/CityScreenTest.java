import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of ../shared/JOBS.md, each played through the MIDlet in MicroEmulator. Cells are
 * numbered row by row from 0 at the top left; a piece starts over cell 12, the centre.
 */
public class CityScreenTest
{
    
    @After
    public void stop() throws Exception {
        Phone.stop(true);
    }
    
    @Test
    public void startLoadsAndOpensTheWelcomeInItsBox() throws Exception {
        Phone.start();
        // The box pixel positions below assume this screen size.
        assertEquals(176, GameMIDlet.screenWidth);
        assertEquals(220, GameMIDlet.screenHeight);
        assertEquals(100, House.loader.percent);
        assertTrue(CityScreen.messagePending);
        assertTrue(House.messageLines[0].startsWith("Welcome to your city!"));
        // x 7 lies in the box's frame, drawn from x 6 up to the white inner area at x 8.
        assertEquals(0xff000000 | -14730657, Phone.pixel(Phone.screen(), 7, 100));
        assertEquals(0, CityScreen.getScore());
    }
    
    @Test
    public void messagesPageCloseFollowEachOtherAndShowOnce() throws Exception {
        Phone.start();
        // The welcome has two pages: down goes to the second, up back, and down at the end closes.
        Phone.press(Phone.DOWN, Phone.UP, Phone.DOWN);
        assertTrue(CityScreen.messagePending);
        assertNull(Phone.record());
        Phone.press(Phone.DOWN);
        // Byte 150 is the first shown flag, saved as the welcome closes.
        assertEquals(1, Phone.record()[150]);
        assertEquals(0, Phone.record()[151]);
        // The next one-time message opens as soon as the welcome closes.
        assertTrue(CityScreen.messagePending);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.record()[151]);
        assertEquals(1, Phone.closeMessages());
        Phone.stop(false);
        Phone.start();
        // The saved flags keep every one-time message closed on the next start.
        assertEquals(0, Phone.closeMessages());
    }
    
    @Test
    public void menuHandsTheChosenRowToPlaceAtItsBonusValue() throws Exception {
        // 1400 points: level 8, so the first three rows are open, the fourth is locked, and the
        // first builds its bonus. Down three times and fire on the locked row does nothing.
        Phone.startWith(Phone.cottages(14));
        for(int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Thread.sleep(700);
        // A bonus cottage is worth 100 * 6 / 5 = 120, so 1400 + 120 = 1520, at cell 17, just below
        // the centre.
        Phone.place(0, Phone.DOWN);
        assertEquals(1520, CityScreen.getScore());
        assertEquals(1, Phone.record()[17 * 6]);
    }
    
    @Test
    public void placementFollowsTiersReplacesAndThrowsAway() throws Exception {
        Phone.startWith(Phone.cottages(3));
        // A townhouse needs a cottage beside it: not at the centre, but above it, beside cell 2.
        Phone.place(1, Phone.FIRE, Phone.UP);
        // 300 + 250 = 550, and cell 7 is one row above the centre.
        assertEquals(550, CityScreen.getScore());
        assertEquals(2, Phone.record()[7 * 6]);
        assertEquals(0, Phone.record()[12 * 6]);
        // Each poll reports a change once and then clears it.
        assertTrue(CityScreen.pollScoreChanged());
        assertFalse(CityScreen.pollScoreChanged());
        assertEquals(200 * 250 / 300 * 2 / 4, CityScreen.getReward());
        assertTrue(CityScreen.pollLevelUp());
        assertFalse(CityScreen.pollLevelUp());
        // A cottage over the townhouse takes its place, and the score falls.
        Phone.place(0, Phone.UP);
        // 550 - 250 + 100 = 400.
        assertEquals(400, CityScreen.getScore());
        assertEquals(1, Phone.record()[7 * 6]);
        // Left of column 0 throws the piece away; the menu comes back.
        Phone.place(0, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(400, CityScreen.getScore());
        Phone.place(0, Phone.DOWN);
        assertEquals(500, CityScreen.getScore());
    }
    
    @Test
    public void progressBringsLevelMedalAndBonusOnceEach() throws Exception {
        // 1300 points, level 7; a market at the centre, beside a townhouse (7) and a cottage
        // (11), makes 1800: level 9, the fourth medal and the first bonus.
        int types[] = Phone.cottages(7);
        types[7] = types[8] = 2;
        types[11] = 1;
        // Flags 13, 27 and 39 stay unshown so that their messages can open.
        Phone.startWith(types, 13, 27, 39);
        Phone.place(2);
        // Seven cottages (700), two townhouses (500) and one cottage (100) make 1300, and a
        // market's 500 brings it to 1800.
        assertEquals(1800, CityScreen.getScore());
        assertEquals("New level! Your city has passed 1800 points.", String.join(" ", House.messageLines));
        Phone.press(Phone.FIRE);
        Thread.sleep(150);
        assertEquals("Your Gold medal is now a Platinum medal!", String.join(" ", House.messageLines));
        // The medal's message shows its badge, a placeholder of one colour, at the box's top.
        assertEquals(0xffc89628, Phone.pixel(Phone.screen(), 88, 50));
        assertEquals(2, Phone.closeMessages());
        byte record[] = Phone.record();
        // This is 1 only if all three flags are now saved as shown.
        assertEquals(1, record[150 + 13] & record[150 + 27] & record[150 + 39]);
    }
    
    @Test
    public void progressIsSavedAndComesBackOnTheNextStart() throws Exception {
        Phone.start();
        assertEquals(0, CityScreen.getScore());
        Phone.place(0);
        Phone.place(0, Phone.UP);
        assertEquals(200, CityScreen.getScore());
        Phone.closeMessages();
        Phone.stop(false);
        Phone.start();
        assertEquals(200, CityScreen.getScore());
        assertFalse(CityScreen.messagePending);
    }
    
    @Test
    public void fullBoardAsksTheBonusQuestionAndTheFirstAnswerGrantsIt() throws Exception {
        Phone.startWith(Phone.cottages(24));
        // With 24 cottages only cell 24, the bottom right, is free: two down and two right of the
        // centre.
        Phone.place(0, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertTrue(CityScreen.messagePending);
        Phone.press(Phone.FIRE);
        assertTrue(CityScreen.pollBonusGranted());
        assertFalse(CityScreen.pollBonusGranted());
    }
    
    @Test
    public void resetClearsTheCityAndStartsAgain() throws Exception {
        Phone.startWith(Phone.cottages(3));
        assertEquals(300, CityScreen.getScore());
        // The left soft key is the Reset command, through Screen.keyPressed.
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(100);
        assertEquals(0, CityScreen.getScore());
        assertTrue(CityScreen.messagePending);
        // Cell 0's type byte is saved as 0 again.
        assertEquals(0, Phone.record()[0]);
    }
}

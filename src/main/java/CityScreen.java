/*
 * Runs a 5x5 board mode with two phases: a menu column of four piece rows, and the placement of
 * one piece that the player moves with a cursor and drops onto a cell. The score is the sum of the
 * values of all placed pieces, and level, stage, bonus stage and medal ranks all follow from it. A
 * caller runs init once, then loadResources until it returns true, then start. After that it calls
 * update with elapsed times and paint each frame, passes key presses to keyPressed, and uses
 * isIdle, getSelectedMode and beginPlacement to move between choosing a row and placing a piece.
 * All state is static and shared by update and paint. One-time hint messages go through House, and
 * the board and the shown-message flags are saved under the "citymode" record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and static methods, and the constructor has an empty body, so every call
 * works on the same single board.
 */
public final class CityScreen
{
    
    /**
     * The first three entries are the starting red, green and blue of the background band, and the
     * last three are the amounts added by its bottom row. At the bottom the colour reaches 187 -
     * 70, 210 - 47, 225 - 31, that is 117, 163, 194.
     */
    private static final int[] gradientColors = {187, 210, 225, -70, -47, -31};
    /**
     * One colour per header row. Entries 2 and 3 fill two 23-pixel boxes side by side and each
     * other entry is a 1-pixel line, so the header is 9 + 23 = 32 pixels tall, the same 32 that
     * paint uses to place the board.
     */
    private static final int[] headerColors = {-12683842, -1, -16624384, -2024952, -14730657, -16777216, -16777216,
            -14730657, -1, -12683842, -14730657};
    /**
     * Entries 0 to 3 are the fill and entries 4 to 7 the outline of the small swatch for piece
     * types 1 to 4, read at type - 1 and type + 3.
     */
    private static final int[] tierColors = {-12357161, -2024952, -15618292, -2449664, -16044658, -8122095,
            -16491520, -11520000};
    /**
     * Indexed by stage 0 to 3 to colour the outer frame of every board cell; all four entries hold
     * the same value.
     */
    private static final int[] borderColors = {-5522494, -5522494, -5522494, -5522494};
    /**
     * Indexed by stage for the cell fill and the innermost square of each cell.
     */
    private static final int[] fillColors = {-2956054, -2956054, -2956054, -2956054};
    /**
     * Shimmer endpoints for highlighted cells: entry tier gives one colour and entry tier + 4
     * gives the other, for tier 0 to 3.
     */
    private static final int[] cellColors = {-16755552, -6290944, -16738304, -7120384, -12793601, -38586,
            -13107401, -983296};
    // Three ints per cell of the 5x5 board: piece type, piece value, animation frame.
    private static int[] gridState = null;
    /**
     * Placement tier of each cell in row-major order (row * 5 + column), recomputed by updateGrid.
     * A piece of type t may be dropped only where this value is at least t - 1.
     */
    private static int[] cellLevels;
    
    /**
     * Set by keyPressed and read by the next update, which clears all five flags at its end, so
     * each press acts only once.
     */
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    
    /**
     * Becomes true once a menu choice has been held for 500 ms, which tells the caller to act on
     * getSelectedMode. start and beginPlacement set it back to false.
     */
    public static boolean idle = true;
    
    /**
     * Loaded by loadResources and set to null by releaseResources; paint draws from every one of
     * these images.
     */
    private static Image edgeImage;
    private static Image arrowImage;
    private static Image digitImage;
    private static Image shadowImage;
    /**
     * Entries 0 to 3 are four-frame strips for piece types 1 to 4. Entry 4 is a five-frame strip
     * drawn under the piece in hand and under the selected menu piece.
     */
    private static Image pieceImages[];
    private static Image effectImage;
    private static Image altEffectImage;
    private static Image numberFont;
    private static Image highlightImage;
    private static Image warnImage;
    /**
     * Nine medal badges. The medal message shows badge medal - 1.
     */
    private static Image badgeImages[];
    
    /**
     * Menu row 0 to 3, one per piece type. While the menu is shown it is also the tier used to
     * highlight cells.
     */
    private static int selectedRow;
    /**
     * 0 shows the menu column and 1 shows the placement of a piece. update switches back to 0
     * halfway through the 1500 ms result animation.
     */
    private static int mode;
    
    /**
     * Score needed for each level from 0 to 20. Level is the highest index whose value is not
     * above the score, so 20 is the top level and has no range for the progress bar.
     */
    private static final int levelThresholds[] = { 
        0, 75, 150, 250, 400, 600, 800, 1000, 1400, 1800, 2200, 3000, 4000, 5000, 6500, 8000, 9500, 11500, 
        14000, 17000, 19000
    };
    /**
     * loadProgress adds up the saved values, and each drop on the board subtracts the replaced
     * value and adds the new one.
     */
    public static int score;
    private static int level;
    
    /**
     * Board column and row 0 to 4 of the piece in hand. A cursorX of -1 is a spot off the board at
     * the lower left: cursorY is forced to 4 there, and a piece dropped there is not written to
     * the grid.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Type (1 to 4), value and animation frame of the piece being placed. They are given to
     * beginPlacement and written into gridState when the drop finishes.
     */
    private static int pieceType;
    private static int pieceValue;
    private static int pieceFrame;
    /**
     * Time left of the 150 ms slide after a cursor step. slideDx and slideDy are the old position
     * minus the new one, and paint scales them by slideTimer / 150 so the offset shrinks to zero.
     */
    private static int slideTimer;
    private static int slideDx;
    private static int slideDy;
    /**
     * True from a fire press until the drop sequence ends, which takes 3000 ms plus any time spent
     * in messages.
     */
    private static boolean moving;
    /**
     * Counts down from 3000 while moving. From 3000 to 2250 the piece lowers and the
     * replaced-piece effect plays; from 2250 to 1500 the empty-cell effect plays; below 0 the drop
     * is committed.
     */
    private static int dropTimer;
    /**
     * When false, the lower value box does not show the type of the cursor cell. A fire press on
     * the board clears it, and init and getSelectedMode set it again.
     */
    private static boolean scoreShown;
    
    private static BitmapFont textFont;
    /**
     * Twelve wrapped texts for the menu panel: 0 to 3 hold the row names, 4 to 7 the bonus texts
     * built from menuLabels and House.pieceValues, and 8 to 11 the locked texts that give the
     * score each stage needs.
     */
    private static String messageTable[][];
    /**
     * Panel texts during placement: infoLines when the cursor cell accepts the piece, tipLines
     * when it does not, and cursorOffLines when the cursor is off the board. flashLines is rebuilt
     * on each drop to state the score change.
     */
    private static String infoLines[];
    private static String tipLines[];
    private static String cursorOffLines[];
    private static String flashLines[];
    /**
     * Level at which stage 0 to 3 starts. The stage unlocks menu rows up to its own index and
     * picks the board colours.
     */
    private static final int stageStarts[] = { 
        0, 3, 6, 10
    };
    /**
     * Level at which bonus stage 0 to 3 starts. bonusStage stays -1 below level 8.
     */
    private static final int bonusStarts[] = { 
        8, 12, 14, 16
    };
    
    private static int stage;
    private static int bonusStage;
    /**
     * Level at which medal 0 to 9 starts. The medal indexes medalNames directly and badgeImages as
     * medal - 1.
     */
    private static final int medalStarts[] = { 
        0, 1, 4, 7, 9, 11, 13, 15, 18, 20
    };
    
    private static int medal;
    
    private static String medalNames[];
    private static String stageNames[];
    private static String menuLabels[];
    
    /**
     * True while a House message is open. During that time update sends keys to the message and
     * pauses the drop as well as menu and cursor input.
     */
    static boolean messagePending;
    
    /**
     * One flag per one-time message, saved with the board so that each message appears only once.
     * Index 0 to 5 cover the first hints, 4 + level covers levels 2 to 19, 23 + medal covers
     * medals, 33 covers level 2, 33 + stage covers stages, and 37 to 45 cover the later hints.
     */
    private static boolean shownFlags[];
    
    /**
     * While changedDigits is above 0, flipTimer times each digit step; after that it times the
     * blink. It is negative when no flip is running.
     */
    private static int flipTimer;
    private static int flipFrame;
    private static int changedDigits;
    /**
     * Glyph strip used for the colon mark and the blinking score: highlightImage after a gain or
     * no change, and warnImage after a loss.
     */
    private static Image currentIcon;
    /**
     * Cycles from 0 to 499 ms while the menu is shown. The selected slot uses the darker colour
     * during the first half.
     */
    private static int blinkTimer;
    
    /**
     * Records whether the target cell held a piece at the fire press; paint reads it to choose the
     * effect and its timing.
     */
    private static boolean wasFilled;
    /**
     * Set by typing the digit sequence in cheatCode. It opens every stage and bonus row, allows
     * any drop cell, randomizes zero-value pieces and stops saveProgress from writing.
     */
    private static boolean cheatUnlocked = false;
    private static final char cheatCode[] = "626428826".toCharArray();
    private static int cheatIndex;
    
    /**
     * Added to score while a drop runs. It starts at previousScore - score and shrinks linearly to
     * 0 over the 3000 ms drop, so the progress bar moves from the old score to the new one.
     */
    private static int scoreDelta;
    private static int previousScore;
    
    /**
     * Cycles from 0 to 799 ms and drives the triangle-wave shimmer of highlighted cells.
     */
    private static int shimmerPhase;
    /**
     * True when every one of the 25 cells held a piece at the last updateGrid.
     */
    private static boolean boardFull;
    /**
     * Highest tier over all cells. A menu row can be chosen only if it is not above this value.
     */
    private static int maxCellLevel;
    /**
     * levelUp, scoreChanged and bonusGranted are one-shot signals for the caller; the poll methods
     * read them and clear them.
     */
    private static boolean levelUp;
    /**
     * True while the bonus question asked after filling the board is still waiting for an answer.
     */
    private static boolean askingBonus;
    private static boolean bonusGranted;
    private static boolean scoreChanged;
    private static int reward;
    /**
     * Set to 0 by start and after the bonus question, incremented after each drop on the board,
     * and set to 6 when the board becomes full. The bonus question needs a value of at least 6.
     */
    private static int tutorialStep;
    private static int tutorialChoice;
    /**
     * Cycles from 0 to 70 in steps of elapsed / 16 and shifts the link dashes by 0 to 8 pixels.
     */
    private static int wobble;
    /**
     * Number of text lines that fit in the 33-pixel text area of the panel, computed by init.
     */
    private static int linesPerPage;
    /**
     * Index of the first panel line shown; scrollTimer holds the time left before the next page
     * turn.
     */
    private static int scrollOffset;
    private static int scrollTimer;
    /**
     * spinTimer counts the 700 ms fly-in of a new piece, during which cursor input is ignored.
     * After the fly-in, spinPhase cycles from 0 to 1999 ms to make the piece hover.
     */
    private static int spinTimer;
    private static int spinPhase;
    /**
     * holdTimer counts the 500 ms after a menu choice before idle is set, and resultTimer counts
     * the 1500 ms board-to-menu transition after a drop. Both are negative when not running.
     */
    private static int holdTimer;
    private static int resultTimer;
    /**
     * Dashed links between occupied neighbours. For each of the four gaps between columns, entries
     * 0 to 7 give the first row and the row after the last where both sides hold a piece; entries
     * 8 to 15 do the same for the gaps between rows. The pair -1, -1 means there is no link.
     */
    private static int bridgeSpans[];
    /**
     * Text now in the panel. When update picks a different array than the one before, scrolling
     * restarts.
     */
    private static String currentLines[];
    /**
     * While true, the next expired drop update still has to write the piece into the grid; the
     * update after that finishes the drop.
     */
    private static boolean firstRun = true;
    
    /**
     * Must run before start or any other method, because it allocates the board arrays and builds
     * the panel texts. The panel height is 33 pixels less 2, divided by the line height; with a
     * 10-pixel line that gives 3 lines. Texts are wrapped to the screen width minus 12.
     */
    public static final void init() {
        textFont = House.getFont();
        linesPerPage = 33;
        linesPerPage -= 2;
        linesPerPage /= textFont.getLineHeight();
        gridState = new int[75];
        cellLevels = new int[25];
        scoreShown = true;
        shownFlags = new boolean[46];
        bridgeSpans = new int[16];
        menuLabels = (new String[] {
            StringTable.get(83), StringTable.get(84), StringTable.get(85), StringTable.get(86), StringTable.get(87), StringTable.get(88), StringTable.get(89), StringTable.get(90)
        });
        messageTable = new String[12][];
        int textWidth = GameMIDlet.screenWidth - 12;
        String names[] = {
            StringTable.get(99), StringTable.get(100), StringTable.get(101), StringTable.get(102)
        };
        // Row i fills entries i, 4 + i and 8 + i. The locked text cites
        // levelThresholds[stageStarts[i]], so row 1 shows 250, row 2 shows 800 and row 3 shows
        // 2200.
        for(int i = 0; i < 4; i++) {
            messageTable[i] = House.wrapText(names[i], textFont, textWidth);
            messageTable[4 + i] = House.wrapText(StringTable.format(62, (new String[] {
                menuLabels[i], (new StringBuffer()).append("").append(House.pieceValues[i]).toString()
            })), textFont, textWidth);
            messageTable[8 + i] = House.wrapText(StringTable.format(63, (new String[] {
                (new StringBuffer()).append("").append(levelThresholds[stageStarts[i]]).toString()
            })), textFont, textWidth);
        }
        
        infoLines = House.wrapText(StringTable.get(65), textFont, textWidth);
        tipLines = House.wrapText(StringTable.get(66), textFont, textWidth);
        cursorOffLines = House.wrapText(StringTable.get(64), textFont, textWidth);
    }
    
    /**
     * Begins a session on the menu. It resets the cursor, timers and one-shot flags, then rebuilds
     * level and board state from the saved record and queues the first hint if it has not been
     * shown.
     */
    public static final void start() {
        idle = false;
        mode = 0;
        cursorX = 2;
        cursorY = 2;
        score = 0;
        changedDigits = 0;
        cheatIndex = 0;
        bonusStage = -1;
        messagePending = false;
        slideTimer = 0;
        moving = false;
        flipTimer = 0;
        scoreDelta = 0;
        levelUp = scoreChanged = askingBonus = bonusGranted = false;
        score = 0;
        holdTimer = resultTimer = -1;
        // loadProgress adds each saved value to score, so score must be 0 at this point.
        // updateLevel then derives level, stage and medal from the loaded total, and updateGrid
        // computes the tiers and links.
        loadProgress();
        updateLevel();
        updateGrid();
        selectedRow = 0;
        if(SaveStore.rewardsEnabled) tutorialStep = 0;
        if(!shownFlags[0]) {
            House.showMessage(StringTable.get(36), null, null);
            shownFlags[0] = true;
            messagePending = true;
        }
    }
    
    /**
     * Empties the board and forgets every shown message, then writes that state out. Tiers and
     * links are not recomputed here; updateGrid does that when start runs.
     */
    public static final void resetProgress() {
        for(int i = 0; i < gridState.length; i++) gridState[i] = 0;

        for(int i = 0; i < shownFlags.length; i++) shownFlags[i] = false;

        score = 0;
        level = 0;
        saveProgress();
    }
    
    /**
     * Loads the images in a fixed order and reports progress through House.setProgress after each
     * group. It returns false as soon as setProgress returns false or any load throws, and it
     * returns true only once every image and the medal and stage names are in place.
     */
    public static final boolean loadResources() {
        try {
            House.loader.reset();
            if(!House.setProgress(1)) {
                return false;
            }
            edgeImage = StringTable.loadImage(25);
            if(!House.setProgress(10)) {
                return false;
            }
            arrowImage = StringTable.loadImage(26);
            if(!House.setProgress(15)) {
                return false;
            }
            digitImage = StringTable.loadImage(27);
            if(!House.setProgress(20)) {
                return false;
            }
            shadowImage = StringTable.loadImage(28);
            pieceImages = new Image[5];
            pieceImages[0] = StringTable.loadImage(29);
            if(!House.setProgress(25)) {
                return false;
            }
            pieceImages[1] = StringTable.loadImage(30);
            pieceImages[2] = StringTable.loadImage(31);
            pieceImages[3] = StringTable.loadImage(32);
            if(!House.setProgress(30)) {
                return false;
            }
            pieceImages[4] = StringTable.loadImage(33);
            effectImage = StringTable.loadImage(34);
            if(!House.setProgress(40)) {
                return false;
            }
            // Both effect names refer to one image object.
            altEffectImage = effectImage;
            numberFont = StringTable.loadImage(19);
            highlightImage = StringTable.loadImage(20);
            if(!House.setProgress(50)) {
                return false;
            }
            warnImage = StringTable.loadImage(21);
            badgeImages = new Image[9];
            badgeImages[0] = StringTable.loadImage(70);
            if(!House.setProgress(60)) {
                return false;
            }
            badgeImages[1] = StringTable.loadImage(71);
            badgeImages[2] = StringTable.loadImage(72);
            if(!House.setProgress(70)) {
                return false;
            }
            badgeImages[3] = StringTable.loadImage(73);
            badgeImages[4] = StringTable.loadImage(74);
            if(!House.setProgress(80)) {
                return false;
            }
            badgeImages[5] = StringTable.loadImage(75);
            badgeImages[6] = StringTable.loadImage(76);
            if(!House.setProgress(90)) {
                return false;
            }
            badgeImages[7] = StringTable.loadImage(77);
            badgeImages[8] = StringTable.loadImage(78);
            if(!House.setProgress(100)) {
                return false;
            }
            // Entry 0 is a dash for medal 0, so medalNames[medal] lines up with medalStarts.
            medalNames = (new String[] {
                "-", StringTable.get(71), StringTable.get(72), StringTable.get(73), StringTable.get(74), StringTable.get(75), StringTable.get(76), StringTable.get(77), 
                StringTable.get(78), StringTable.get(79)
            });
            // One name for each of stages 1 to 3, read as stageNames[stage - 1].
            stageNames = (new String[] {
                StringTable.get(47), StringTable.get(49), StringTable.get(50)
            });
            return true;
        }
        catch(Exception _ex) {
            return false;
        }

    }
    
    /**
     * Switches to placing a piece of the given type (1 to 4), value and frame. The piece starts at
     * the centre cell with a 700 ms fly-in. This method can call House.showMessage twice, for the
     * first-placement hint and for the level 5 hint.
     */
    public static final void beginPlacement(int type, int value, int frame) {
        idle = false;
        mode = 1;
        pieceType = type;
        pieceValue = value;
        pieceFrame = frame;
        cursorX = 2;
        cursorY = 2;
        spinTimer = 700;
        spinPhase = 0;
        firstRun = true;
        // A zero value is replaced only when cheatUnlocked is set.
        if(cheatUnlocked && value == 0) randomizePiece();
        if(!shownFlags[3]) {
            House.showMessage(StringTable.get(39), null, null);
            shownFlags[3] = true;
            messagePending = true;
        }
        if(!shownFlags[38] && level == 5) {
            House.showMessage(StringTable.get(46), null, null);
            shownFlags[38] = true;
            messagePending = true;
        }
    }
    
    /**
     * Maps the chosen menu row to a result for the caller: a row with an unlocked bonus gives 5 to
     * 8, and any other row gives 1 to 4. For example, with bonusStage 1, row 1 gives 6 and row 2
     * gives 3. It also lets the lower box show the cursor cell type again.
     */
    public static final int getSelectedMode() {
        scoreShown = true;
        if(bonusStage >= selectedRow)
            return selectedRow + 5;
        else
            return selectedRow + 1;
    }
    
    /**
     * Stores the direction from keyToDirection as a flag for the next update, then checks the key
     * against the digit sequence. Number keys 2, 4, 5, 6 and 8 count as digits too, so moving with
     * them also advances or resets the sequence.
     */
    public static final void keyPressed(int keyCode, int gameAction) {
        int direction;
        if((direction = keyToDirection(keyCode, gameAction)) == 0)
            keyUp = true;
        else if(direction == 1)
            keyDown = true;
        else if(direction == 2)
            keyLeft = true;
        else if(direction == 3)
            keyRight = true;
        else if(direction == 5)
            keyFire = true;
        int digit;
        // Because of short-circuit evaluation, cheatIndex advances only for a digit key. A
        // non-digit or a wrong digit resets the match to the start, and the wrong key is not tried
        // again as a first digit.
        if((digit = keyCode - Canvas.KEY_NUM0) < 0 || digit > 9 || digit != cheatCode[cheatIndex++] - 48) {
            cheatIndex = 0;
        } else if(cheatIndex == cheatCode.length) {
            cheatUnlocked = true;
            cheatIndex = 0;
            updateLevel();
            return;
        }
    }
    
    /**
     * Number-pad keys are checked before game actions. The result is 0 for up, 1 down, 2 left, 3
     * right, 5 fire and -1 for anything else; no key gives 4.
     */
    private static int keyToDirection(int keyCode, int gameAction) {
        int direction = -1;
        if(keyCode == Canvas.KEY_NUM2)
            direction = 0;
        else if(keyCode == Canvas.KEY_NUM8)
            direction = 1;
        else if(keyCode == Canvas.KEY_NUM4)
            direction = 2;
        else if(keyCode == Canvas.KEY_NUM6)
            direction = 3;
        else if(keyCode == Canvas.KEY_NUM5)
            direction = 5;
        else if(gameAction == Canvas.UP)
            direction = 0;
        else if(gameAction == Canvas.DOWN)
            direction = 1;
        else if(gameAction == Canvas.LEFT)
            direction = 2;
        else if(gameAction == Canvas.RIGHT)
            direction = 3;
        else if(gameAction == Canvas.FIRE)
            direction = 5;
        return direction;
    }
    
    private static void clearKeys() {
        keyUp = keyDown = keyLeft = keyRight = keyFire = false;
    }
    
    public static final boolean isIdle() {
        return idle;
    }
    
    /**
     * Advances every timer by elapsed ms, queues at most one waiting hint, runs the drop sequence,
     * sends the key flags to the message, the menu or the cursor, and then picks and scrolls the
     * panel text; step drives only the scroll timer. Messages are checked before the drop, so a
     * hint raised when a drop changes the level pauses the drop's next phase.
     */
    public static final void update(int elapsed, int step) {
        if(slideTimer >= 0)
            slideTimer -= elapsed;
        if(flipTimer >= 0) {
            flipTimer -= elapsed;
            // Each digit's step lasts 300 ms and flips the digit frame between 1 and 2. The last
            // step is held for 1199 ms, and paint blinks the icon during that time.
            if(changedDigits > 0) {
                // flipFrame alternates between 1 and 2 on every update, not once per 300 ms step.
                flipFrame = flipFrame % 2 + 1;
                if(flipTimer < 0) {
                    changedDigits--;
                    if(changedDigits > 0)
                        flipTimer = 300;
                    else
                        flipTimer = 1199;
                }
            }
        }
        wobble += elapsed >> 4;
        wobble %= 71;
        if(mode == 0) {
            blinkTimer += elapsed;
            blinkTimer %= 500;
        }
        shimmerPhase += elapsed;
        shimmerPhase %= 800;
        // Each check below requires that no message is open. So the first true condition in the
        // chain shows its text in this update, and the others wait for later updates.
        if(!messagePending && !shownFlags[1]) {
            House.showMessage(StringTable.get(37), null, null);
            shownFlags[1] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[2]) {
            House.showMessage(StringTable.get(38), null, null);
            shownFlags[2] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[5] && level == 1) {
            House.showMessage(StringTable.format(41, (new String[] {
                (new StringBuffer()).append("").append(levelThresholds[level]).toString()
            })), null, null);
            shownFlags[5] = true;
            messagePending = true;
        }
        // Levels 2 to 19 use flag 4 + level. Levels 5, 17 and 19 use texts 58, 59 and 60; other
        // levels use text 43. Each text is filled with that level's score threshold.
        if(!messagePending && !shownFlags[4 + level] && level > 1 && level < levelThresholds.length - 1) {
            int id;
            switch(level) {
            case 5:
                id = 58;
                break;
            case 17:
                id = 59;
                break;
            case 19:
                id = 60;
                break;
            default:
                id = 43;
                break;
            }
            House.showMessage(StringTable.format(id, (new String[] {
                (new StringBuffer()).append("").append(levelThresholds[level]).toString()
            })), null, null);
            shownFlags[4 + level] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[43] && level == levelThresholds.length - 1) {
            House.showMessage(StringTable.get(52), null, null);
            shownFlags[43] = true;
            messagePending = true;
        }
        // Medal 1 has its own text. Each higher medal names the previous medal and the new one and
        // shows the new medal's badge, at index medal - 1.
        if(!messagePending && !shownFlags[24] && medal == 1) {
            House.showMessage(StringTable.get(45), null, badgeImages[0]);
            shownFlags[24] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[23 + medal] && medal > 1) {
            House.showMessage(StringTable.format(44, (new String[] {
                medalNames[medal - 1], medalNames[medal]
            })), null, badgeImages[medal - 1]);
            shownFlags[23 + medal] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[33] && level == 2) {
            House.showMessage(StringTable.get(42), null, null);
            shownFlags[33] = true;
            messagePending = true;
        }
        // Stage texts wait until no drop is running, so they never open in the middle of a drop.
        if(!messagePending && !shownFlags[33 + stage] && stage > 0 && !moving) {
            House.showMessage(stageNames[stage - 1], null, null);
            shownFlags[33 + stage] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[37] && shownFlags[34]) {
            House.showMessage(StringTable.get(48), null, null);
            shownFlags[37] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[39 + bonusStage] && bonusStage >= 0 && !moving) {
            House.showMessage(StringTable.format(51, (new String[] {
                menuLabels[4 + bonusStage]
            })), null, null);
            shownFlags[39 + bonusStage] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[44] && boardFull) {
            House.showMessage(StringTable.format(53, (new String[] {
                medalNames[medal]
            })), null, null);
            shownFlags[44] = true;
            messagePending = true;
        }
        if(!messagePending && !shownFlags[45] && shownFlags[44]) {
            House.showMessage(StringTable.format(54, (new String[] {
                (new StringBuffer()).append("").append(levelThresholds[20]).toString()
            })), null, null);
            shownFlags[45] = true;
            messagePending = true;
        }
        // Asked only with rewards enabled, a full board, tutorialStep at 6 or more and
        // tutorialChoice 1. Asking resets tutorialStep, so the question returns only after six
        // more drops or after the board goes from not full to full again.
        if(SaveStore.rewardsEnabled && !messagePending && boardFull && tutorialStep >= 6) {
            if(tutorialChoice == 1) {
                House.showMessage(StringTable.get(97), (new String[] {
                    StringTable.get(9), StringTable.get(10)
                }), null);
                tutorialStep = 0;
                askingBonus = true;
                messagePending = true;
            }
        }
        // When the 500 ms hold after a menu choice runs out, idle signals the caller and any keys
        // pressed during the hold are dropped.
        if(holdTimer >= 0) {
            holdTimer -= elapsed;
            if(holdTimer < 0) {
                idle = true;
                clearKeys();
            }
        }
        if(mode == 1) {
            if(spinTimer >= 0) {
                spinTimer -= elapsed;
            } else {
                spinPhase += elapsed;
                spinPhase %= 2000;
            }
        }
        if(resultTimer >= 0) {
            resultTimer -= elapsed;
            // The switch to the menu happens at the midpoint of the result animation, where
            // paint's slide is furthest out.
            if(mode == 1 && resultTimer < 750) mode = 0;
        }
        // The drop timer runs only while no message is open, so messages pause the drop.
        if(moving && !messagePending) {
            dropTimer -= elapsed;
            if(cursorX >= 0) {
                scoreDelta = 0;
                // Example: a drop that takes the score from 400 to 600 gives previousScore - score
                // = -200. With 1500 ms left, scoreDelta is -100, so the bar reads 500.
                if(dropTimer > 0) scoreDelta = (previousScore - score) * dropTimer / 3000;
            }
            // First expired update: writes the piece into its cell, saves, and recomputes the
            // level from the final score, because scoreDelta was just set to 0. The next expired
            // update takes the else branch.
            if(dropTimer < 0 && firstRun && cursorX >= 0) {
                gridState[cursorY * 5 * 3 + cursorX * 3 + 0] = pieceType;
                gridState[cursorY * 5 * 3 + cursorX * 3 + 1] = pieceValue;
                gridState[cursorY * 5 * 3 + cursorX * 3 + 2] = pieceFrame;
                saveProgress();
                updateLevel();
                firstRun = false;
            } else if(dropTimer < 0) {
                if(cursorX >= 0) {
                    levelUp = true;
                    if(SaveStore.rewardsEnabled) tutorialStep++;
                    updateGrid();
                }
                if(!shownFlags[4]) {
                    House.showMessage(StringTable.get(40), null, null);
                    shownFlags[4] = true;
                    messagePending = true;
                }
                if(SaveStore.rewardsEnabled) {
                    // Integer steps run from left to right. Example with
                    // House.pieceValues[pieceType - 1] = 100, pieceType 2 and pieceValue 150: 6 *
                    // 100 / 5 = 120, then 200 * 150 / 120 = 250, then 250 * 2 = 500, then 500 / 4
                    // = 125.
                    reward = 200 * pieceValue / (6 * House.pieceValues[pieceType - 1] / 5) * pieceType / 4;
                    scoreChanged = true;
                }
                moving = false;
                resultTimer = 1500;
                firstRun = true;
            }
        }
        // Up goes to House.handleMessageKey as -1, down as 1 and fire as 0. A true result from
        // down or fire closes the message and saves the shown flags. Closing the bonus question
        // with fire on option 0 grants the bonus.
        if(messagePending) {
            if(keyUp) {
                House.handleMessageKey(-1);
            } else if(keyDown) {
                if(House.handleMessageKey(1)) {
                    messagePending = false;
                    saveProgress();
                }
            } else if(keyFire && House.handleMessageKey(0)) {
                messagePending = false;
                saveProgress();
                if(SaveStore.rewardsEnabled && askingBonus) {
                    askingBonus = false;
                    if(House.getSelectedOption() == 0) bonusGranted = true;
                }
            }
        } else if(mode == 0) {
            // Menu input waits for any running hold or result animation. Fire needs the row to be
            // unlocked by stage and to fit at least one cell by tier, unless cheatUnlocked is set.
            if(holdTimer < 0 && resultTimer < 0) {
                if(keyUp) {
                    if(selectedRow > 0) selectedRow--;
                } else if(keyDown) {
                    if(selectedRow < 3) selectedRow++;
                } else if(keyFire && (selectedRow <= stage && selectedRow <= maxCellLevel || cheatUnlocked)) {
                    holdTimer = 500;
                }
            }
        } else if(spinTimer < 0 && !moving && resultTimer < 0) {
            if(keyUp) {
                // Up is blocked off the board, where cursorY stays at 4, so right is the only way
                // back.
                if(cursorY > 0 && cursorX >= 0) {
                    cursorY--;
                    slideTimer = 150;
                    slideDx = 0;
                    slideDy = 26;
                }
            } else if(keyDown) {
                if(cursorY < 4) {
                    cursorY++;
                    slideTimer = 150;
                    slideDx = 0;
                    slideDy = -26;
                }
            } else if(keyLeft) {
                if(cursorX > 0) {
                    cursorX--;
                    slideTimer = 150;
                    slideDx = 26;
                    slideDy = 0;
                } else if(cursorX == 0) {
                    slideTimer = 150;
                    slideDx = 7 + cursorX * 26 - -26;
                    slideDy = 22 + cursorY * 26 - 125;
                    cursorX--;
                    cursorY = 4;
                }
            } else if(keyRight) {
                // From the off-board spot, right returns to column 0 on row 4. The offsets are the
                // off-board position minus the cell position: -33 for x, and 125 - 126 = -1 for y.
                if(cursorX < 0) {
                    cursorX++;
                    slideTimer = 150;
                    slideDx = -26 - (7 + cursorX * 26);
                    slideDy = 125 - (22 + cursorY * 26);
                } else if(cursorX < 4) {
                    cursorX++;
                    slideTimer = 150;
                    slideDx = -26;
                    slideDy = 0;
                }
            } else if(keyFire && (cursorX < 0 || cellLevels[cursorY * 5 + cursorX] >= pieceType - 1 || cheatUnlocked)) {
                moving = true;
                scoreShown = false;
                dropTimer = 3000;
                if(cursorX >= 0) {
                    previousScore = score;
                    score -= gridState[cursorY * 5 * 3 + cursorX * 3 + 1];
                    score += pieceValue;
                    scoreDelta = previousScore - score;
                    currentIcon = highlightImage;
                    int textWidth = GameMIDlet.screenWidth - 12;
                    if(score > previousScore) {
                        flashLines = House.wrapText(StringTable.format(67, (new String[] {
                            (new StringBuffer()).append("").append(score - previousScore).toString()
                        })), textFont, textWidth);
                    } else if(score < previousScore) {
                        flashLines = House.wrapText(StringTable.format(69, (new String[] {
                            (new StringBuffer()).append("").append(previousScore - score).toString()
                        })), textFont, textWidth);
                        currentIcon = warnImage;
                    } else {
                        flashLines = House.wrapText(StringTable.get(68), textFont, textWidth);
                    }
                    changedDigits = 0;
                    // changedDigits is how many low decimal places of the score changed: 5 if the
                    // ten-thousands digit changed, down to 1 if only the units changed. It drives
                    // the digit flip animation.
                    if(score / 10000 != previousScore / 10000)
                        changedDigits = 5;
                    else
                    if(score / 1000 != previousScore / 1000)
                        changedDigits = 4;
                    else
                    if(score / 100 != previousScore / 100)
                        changedDigits = 3;
                    else
                    if(score / 10 != previousScore / 10)
                        changedDigits = 2;
                    else
                    if(score != previousScore)
                        changedDigits = 1;
                    if(changedDigits > 0) flipTimer = 300;
                    // Read before the cell is cleared, so that paint can choose the effect for
                    // replacing a piece.
                    wasFilled = gridState[cursorY * 5 * 3 + cursorX * 3 + 0] != 0;
                    gridState[cursorY * 5 * 3 + cursorX * 3 + 0] = 0;
                }
            }
        }
        clearKeys();
        String previousLines[] = currentLines;
        // Menu text: a row with an unlocked bonus shows its bonus text, an unlocked row shows its
        // name, and a locked row shows the score it needs.
        if(mode == 0) {
            if(selectedRow <= bonusStage)
                currentLines = messageTable[4 + selectedRow];
            else
            if(selectedRow <= stage)
                currentLines = messageTable[selectedRow];
            else
                currentLines = messageTable[8 + selectedRow];
        } else if(cursorX < 0) {
            currentLines = cursorOffLines;
        } else if(!moving && resultTimer < 0) {
            if(cellLevels[cursorY * 5 + cursorX] < pieceType - 1) currentLines = tipLines;
            else
                currentLines = infoLines;
        } else {
            currentLines = flashLines;
        }
        scrollTimer -= step;
        // equals on arrays compares references, so scrolling restarts only when a different array
        // is picked, including the first update, when previousLines is null.
        if(!currentLines.equals(previousLines)) {
            scrollTimer = 2000;
            scrollOffset = 0;
        }
        // A text longer than one page advances a page every 2000 ms. With 5 lines and 3 per page
        // the offsets go 0, 3, 6 and back to 0, and at 6 no line is drawn.
        if(scrollTimer < 0 && currentLines.length > linesPerPage) {
            scrollTimer = 2000;
            scrollOffset += linesPerPage;
            if(scrollOffset >= currentLines.length + linesPerPage) scrollOffset = 0;
        }
    }
    
    /**
     * Draws the whole screen back to front from the shared state. The order is the background, the
     * header with the level box, the flip tiles and score, the two value boxes, the text panel,
     * the board with highlights, links and pieces, the piece in hand, the menu column, and last
     * any open message. Each clipped image draw picks one frame from a strip, and the clip is
     * reset to the full screen afterwards.
     */
    public static final void paint(Graphics g, boolean flag) {
        int bandBottom = GameMIDlet.screenHeight;
        bandBottom -= 37;
        // Each row from y 30 to the panel top interpolates each channel linearly. Halfway down,
        // the red channel is 187 - 35 = 152.
        for(int y = 30; y <= bandBottom; y++) {
            g.setColor(gradientColors[0] + gradientColors[3] * (y - 30) / (bandBottom - 30), gradientColors[1] + gradientColors[4] * (y - 30) / (bandBottom - 30), gradientColors[2] + gradientColors[5] * (y - 30) / (bandBottom - 30));
            g.drawLine(0, y, GameMIDlet.screenWidth, y);
        }

        int y = 0;
        // Entry 2 fills a box without moving y, so entry 3's wider box sits beside it on the same
        // 23 rows.
        for(int i = 0; i < 11; i++) {
            g.setColor(headerColors[i]);
            if(i == 2) {
                g.fillRect(3, y, 43, 23);
                continue;
            }
            if(i == 3) {
                g.fillRect(46, y, GameMIDlet.screenWidth - 6 - 43, 23);
                y += 23;
                continue;
            }
            g.drawLine(3, y, GameMIDlet.screenWidth - 3, y);
            y++;
        }

        // The progress bar scales the displayed score within the current level's range. Example:
        // level 1 spans 75 to 150, so a score of 100 on a 170-pixel bar gives 25 * 170 / 75 = 56.
        // At level 20 the bar stays at full width.
        int width = GameMIDlet.screenWidth - 6;
        if(level < levelThresholds.length - 1) {
            int minScore = levelThresholds[level];
            int maxScore = levelThresholds[level + 1];
            width = (score + scoreDelta - minScore) * width / (maxScore - minScore);
        }
        g.setColor(-2892826);
        g.drawLine(3, 26, 3 + width, 26);
        g.setColor(-8681315);
        g.drawLine(3, 27, 3 + width, 27);
        // edgeImage holds four 3-pixel corners side by side. Each draw clips 3 pixels and shifts
        // the image by 0, 3, 6 or 9 pixels to show the top-left, top-right, panel-left and
        // panel-right corner.
        g.setClip(0, 0, 3, edgeImage.getHeight());
        g.drawImage(edgeImage, 0, 0, 20);
        g.setClip(GameMIDlet.screenWidth - 3, 0, 3, edgeImage.getHeight());
        g.drawImage(edgeImage, GameMIDlet.screenWidth - 3 - 3, 0, 20);
        int arrowOffset = 0;
        int levelBoxColor = -15922164;
        // Level 0 uses another part of the arrow strip and a lighter box, and no number is drawn.
        if(level == 0) {
            arrowOffset = -32;
            levelBoxColor = -4602071;
        }
        g.setClip(5, 7, 11, arrowImage.getHeight());
        g.drawImage(arrowImage, 5 + arrowOffset, 7, 20);
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(-11241459);
        g.drawLine(19, 8, 41, 8);
        g.setColor(levelBoxColor);
        g.fillRect(19, 9, 23, 9);
        g.setColor(-9330629);
        g.drawLine(19, 18, 41, 18);
        if(level > 0)
            drawNumber(g, numberFont, (new StringBuffer()).append(level).append("<20").toString(), 41, 10, 5, 4, 1, 0);
        g.setClip(49, 7, 11, arrowImage.getHeight());
        g.drawImage(arrowImage, 38, 7, 20);
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // ':' minus '0' is 10, so this draws glyph 10 of currentIcon for as long as the flip or
        // blink runs.
        if(flipTimer >= 0)
            drawNumber(g, currentIcon, ":", 69, 9, 7, 0, 0, 0);
        // Six tiles lie over the score, and the last one always uses frame 3. Tile i flips while
        // it covers one of the changedDigits lowest digits. drawNumber skips those digits through
        // digitStart, so as changedDigits falls they appear one at a time, highest first.
        for(int i = 0; i < 6; i++) {
            int frame;
            if(i == 5)
                frame = 3;
            else if(5 - i <= changedDigits)
                frame = flipFrame;
            else
                frame = 0;
            g.setClip(70 + i * 11, 4, 11, 20);
            g.drawImage(digitImage, 70 + (i - frame) * 11, 4, 20);
        }

        Image scoreGlyphs = highlightImage;
        // After the last digit has appeared, the 1199 ms hold shows the score in currentIcon for
        // 200 ms of every 400.
        if(changedDigits == 0 && flipTimer >= 0 && flipTimer % 400 < 200)
            scoreGlyphs = currentIcon;
        // The score is right-aligned at x 123 with 7-pixel glyphs 11 pixels apart and padded with
        // zeros to five digits.
        drawNumber(g, scoreGlyphs, (new StringBuffer()).append("").append(score).toString(), 123, 9, 7, 11, 5, changedDigits);
        int boxBorderColor = -15987959;
        int boxFillColor = -15922164;
        int boxArrowOffset = -22;
        int cursorType = 0;
        // cursorType is 0 off the board, from a fire press until getSelectedMode, or on an empty
        // cell; in each case the lower box is drawn light.
        if(cursorX >= 0 && scoreShown)
            cursorType = gridState[cursorY * 5 * 3 + cursorX * 3 + 0];
        if(mode == 0 || resultTimer >= 0) {
            boxBorderColor = -4194281;
            boxFillColor = -2024952;
            boxArrowOffset -= 21;
        }
        int x = GameMIDlet.screenWidth - 46;
        g.setClip(x, 7, 10, arrowImage.getHeight());
        g.drawImage(arrowImage, x + boxArrowOffset, 7, 20);
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        x += 13;
        g.setColor(boxBorderColor);
        g.fillRect(x, 4, 28, 9);
        g.setColor(boxFillColor);
        g.fillRect(x + 1, 5, 28 - 2, 9 - 2);
        if(cursorType == 0) {
            boxBorderColor = -4194281;
            boxFillColor = -2024952;
        }
        g.setColor(boxBorderColor);
        g.fillRect(x, 14, 28, 9);
        g.setColor(boxFillColor);
        g.fillRect(x + 1, 15, 28 - 2, 9 - 2);
        // The upper box shows the swatch and value of the piece in hand. The lower box shows the
        // same for the piece now in the cursor cell, which this drop would replace.
        if(mode == 1 && resultTimer < 0) {
            g.setColor(tierColors[4 + pieceType - 1]);
            g.fillRect(x + 1, 5, 7, 7);
            g.setColor(tierColors[pieceType - 1]);
            g.fillRect(x + 1, 5, 7 - 1, 7 - 1);
            drawNumber(g, numberFont, (new StringBuffer()).append("").append(pieceValue).toString(), x + 26, 4 + 1, 5, 4, 1, 0);
            if(cursorType > 0) {
                g.setColor(tierColors[4 + cursorType - 1]);
                g.fillRect(x + 1, 15, 7, 7);
                g.setColor(tierColors[cursorType - 1]);
                g.fillRect(x + 1, 15, 7 - 1, 7 - 1);
                int gridScore = gridState[cursorY * 5 * 3 + cursorX * 3 + 1];
                drawNumber(g, numberFont, (new StringBuffer()).append("").append(gridScore).toString(), x + 26, 14 + 1, 5, 4, 1, 0);
            }
        }
        int panelY = GameMIDlet.screenHeight - 38;
        g.setColor(-14730657);
        g.drawLine(3, panelY, GameMIDlet.screenWidth - 3, panelY);
        g.setColor(-12683842);
        g.drawLine(3, panelY + 1, GameMIDlet.screenWidth - 3, panelY + 1);
        g.setColor(-1);
        g.drawLine(3, panelY + 2, GameMIDlet.screenWidth - 3, panelY + 2);
        g.setColor(-1);
        g.fillRect(3, panelY + 3, GameMIDlet.screenWidth - 6, 38 - 5);
        g.setColor(-1);
        g.drawLine(3, panelY + 38 - 2, GameMIDlet.screenWidth - 3, panelY + 38 - 2);
        g.setColor(-12683842);
        g.drawLine(3, panelY + 38 - 1, GameMIDlet.screenWidth - 3, panelY + 38 - 1);
        g.setClip(0, panelY, 3, edgeImage.getHeight());
        g.drawImage(edgeImage, -6, panelY, 20);
        g.setClip(GameMIDlet.screenWidth - 3, panelY, 3, edgeImage.getHeight());
        g.drawImage(edgeImage, GameMIDlet.screenWidth - 12, panelY, 20);
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int textY = panelY + 4;
        g.setColor(-2024952);
        // Draws up to linesPerPage lines, starting at scrollOffset.
        for(int i = scrollOffset; i < scrollOffset + linesPerPage && i < currentLines.length; i++) {
            textFont.drawString(g, currentLines[i], 3 + 3, textY, 20);
            textY += textFont.getLineHeight();
        }

        // slideOffset rises from 0 to 750 while resultTimer falls from 1500 to 750, then falls
        // back to 0. Example: resultTimer 1200 gives 450, negated to -450, plus 750 is 300.
        int slideOffset = 0;
        if(resultTimer >= 0) {
            slideOffset = resultTimer - 750;
            if(slideOffset > 0) slideOffset = -slideOffset;
            slideOffset += 750;
        }
        int gridSize = 133;
        // Centres the 133-pixel board in the space right of the 33-pixel menu column and between
        // the 32-pixel header and the 38-pixel panel. Example with a 176 by 208 screen: x is (176
        // - 166 >> 1) + 33 = 38 and y is (208 - 203 + 1 >> 1) + 32 = 35.
        int boardX = (GameMIDlet.screenWidth - 28 - 5 - gridSize >> 1) + 28 + 5;
        int boardY = (GameMIDlet.screenHeight - 32 - 38 - gridSize + 1 >> 1) + 32;
        if(mode == 1) {
            int slideX = 0;
            // During the result animation the off-board spot slides left to -2 times its own width
            // at the midpoint, then slides back.
            if(resultTimer >= 0) slideX = -(boardX - 31 + (shadowImage.getWidth() << 1)) * slideOffset / 750;
            g.drawImage(shadowImage, boardX - 31 + slideX, boardY + 104, 20);
        }
        g.setColor(-1);
        g.fillRect(boardX, boardY, gridSize, gridSize);
        g.setColor(-985094);
        g.fillRect(boardX + 1, boardY + 1, gridSize - 2, gridSize - 2);
        int tier = selectedRow;
        if(mode == 1)
            tier = pieceType - 1;
        int colorAr = cellColors[tier] >> 16 & 0xff;
        int colorAg = cellColors[tier] >> 8 & 0xff;
        int colorAb = cellColors[tier] & 0xff;
        int colorBr = cellColors[tier + 4] >> 16 & 0xff;
        int colorBg = cellColors[tier + 4] >> 8 & 0xff;
        int colorBb = cellColors[tier + 4] & 0xff;
        // colorMix is a triangle wave that goes from 0 to 400 and back over 800 ms. Each channel
        // moves linearly between the two cellColors entries.
        int colorMix = shimmerPhase - 400;
        if(colorMix > 0) colorMix = -colorMix;
        colorMix += 400;
        int colorOut = (colorAr + (colorBr - colorAr) * colorMix / 400 << 16 | colorAg + (colorBg - colorAg) * colorMix / 400 << 8) | colorAb + (colorBb - colorAb) * colorMix / 400;
        for(int i = 0; i < 5; i++) {
            for(int j = 0; j < 5; j++) {
                int fillColor = fillColors[stage];
                int innerColor = borderColors[stage];
                // A cell is highlighted where the current piece type or menu row would fit. There
                // is no highlight during a drop, the result animation or the fly-in, or while the
                // menu row is locked.
                if(cellLevels[i * 5 + j] >= tier && !moving && resultTimer < 0 && selectedRow <= stage && (spinTimer < 0 || mode != 1)) {
                    fillColor = colorOut;
                    innerColor = colorOut;
                }
                // Cells start at a 4-pixel margin and are 26 pixels apart. Each cell is four
                // nested squares, 21, 19, 17 and 15 pixels wide.
                int cellX = boardX + 4 + j * 26;
                int cellY = boardY + 4 + i * 26;
                g.setColor(borderColors[stage]);
                g.fillRect(cellX, cellY, 26 - 5, 26 - 5);
                g.setColor(fillColor);
                g.fillRect(cellX + 1, cellY + 1, 26 - 7, 26 - 7);
                g.setColor(innerColor);
                g.fillRect(cellX + 2, cellY + 2, 26 - 9, 26 - 9);
                g.setColor(fillColors[stage]);
                g.fillRect(cellX + 3, cellY + 3, 26 - 11, 26 - 11);
            }

        }

        // Dotted lines run down the middle of each 5-pixel gap, starting 4 + 21 + 2 = 27 pixels
        // into the board and then every 26 pixels.
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(-985094);
        for(int i = 0; i < 4; i++) {
            int lineX = boardX + 4 + 21 + 2 + i * 26;
            g.drawLine(lineX, boardY + 4 + 1, lineX, boardY + gridSize - 4 - 2);
        }

        for(int i = 0; i < 4; i++) {
            int lineY = boardY + 4 + 21 + 2 + i * 26;
            g.drawLine(boardX + 4 + 1, lineY, boardX + gridSize - 4 - 2, lineY);
        }

        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(-4861485);
        // With wobble from 0 to 70, the dash shift is 0 to 8 pixels, just under the 9-pixel
        // spacing. Dashes left of a column gap move down and dashes right of it move up. An unused
        // span of -1, -1 puts the start past the end, so nothing is drawn.
        int lineOffset = 32 * wobble >> 8;
        for(int i = 0; i < 4; i++) {
            int startY = boardY + 4 + bridgeSpans[i * 2 + 0] * 26;
            int endY = boardY + 4 + bridgeSpans[i * 2 + 1] * 26 - 5 - 1;
            int lineX = boardX + 4 + 21 + 2 + i * 26;
            int lineY = startY + lineOffset;
            do {
                if(lineY >= endY) break;
                g.drawLine(lineX - 1, lineY, lineX - 1, lineY + 1);
                lineY += 9;
            } while(true);
            for(lineY = endY - lineOffset; lineY > startY; lineY -= 9)
                g.drawLine(lineX + 1, lineY, lineX + 1, lineY + 1);

        }

        // The same links across the gaps between rows: dashes below the gap line move right and
        // dashes above it move left.
        for(int i = 0; i < 4; i++) {
            int startX = boardX + 4 + bridgeSpans[8 + i * 2 + 0] * 26;
            int endX = boardX + 4 + bridgeSpans[8 + i * 2 + 1] * 26 - 5 - 1;
            int lineY = boardY + 4 + 21 + 2 + i * 26;
            int lineX = startX + lineOffset;
            do {
                if(lineX >= endX) break;
                g.drawLine(lineX, lineY + 1, lineX + 1, lineY + 1);
                lineX += 9;
            } while(true);
            for(lineX = endX - lineOffset; lineX > startX; lineX -= 9)
                g.drawLine(lineX, lineY - 1, lineX + 1, lineY - 1);

        }

        // Placed pieces stand with their bottom 22 pixels into the cell. Each strip is four frames
        // wide, and the saved frame picks one.
        for(int i = 0; i < 25; i++) {
            int cellType = gridState[i * 3 + 0];
            int cellFrame = gridState[i * 3 + 2];
            if(cellType == 0) continue;
            int pieceX = boardX + 7 + i % 5 * 26;
            int pieceY = boardY + 22 + i / 5 * 26 - pieceImages[cellType - 1].getHeight();
            g.setClip(pieceX, pieceY, pieceImages[cellType - 1].getWidth() / 4, pieceImages[cellType - 1].getHeight());
            g.drawImage(pieceImages[cellType - 1], pieceX - cellFrame * (pieceImages[cellType - 1].getWidth() / 4), pieceY, 20);
        }

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // The piece in hand is drawn only while placing, and only before the result animation
        // starts.
        if(mode == 1 && resultTimer < 0) {
            int pieceX;
            int pieceY;
            if(cursorX >= 0) {
                pieceX = boardX + 7 + cursorX * 26;
                pieceY = boardY + 22 + cursorY * 26;
            } else {
                pieceX = boardX - 31 + 5;
                pieceY = boardY + 104 + 21;
            }
            // During a drop the piece first lowers from its lifted position over 750 ms. For a
            // replaced piece, effect frames 0 to 5 play in that same window; for an empty cell,
            // frames 2 to 5 play in the next 750 ms. Off the board the piece is not drawn, and the
            // alternate effect plays in the first window.
            if(moving) {
                int moveProgress = dropTimer - 2250;
                if(moveProgress > 0 && cursorX >= 0) {
                    pieceX += 7 * moveProgress / 750;
                    pieceY += -7 * moveProgress / 750;
                }
                if(cursorX >= 0) {
                    int effectFrame;
                    if(wasFilled) {
                        effectFrame = 5 - 6 * moveProgress / 750;
                    } else {
                        moveProgress = dropTimer - 1500;
                        effectFrame = 5 - 4 * moveProgress / 750;
                    }
                    if(moveProgress >= 0 && moveProgress < 750) {
                        g.setClip(pieceX - 8, pieceY - 23, effectImage.getWidth() / 6, effectImage.getHeight());
                        g.drawImage(effectImage, pieceX - 8 - effectFrame * (effectImage.getWidth() / 6), pieceY - 23, 20);
                    }
                } else
                if(moveProgress >= 0 && moveProgress < 750) {
                    int effectFrame = 5 - 6 * moveProgress / 750;
                    g.setClip(pieceX - 8, pieceY - 24, altEffectImage.getWidth() / 6, altEffectImage.getHeight());
                    g.drawImage(altEffectImage, pieceX - 8 - effectFrame * (altEffectImage.getWidth() / 6), pieceY - 24, 20);
                }
            } else {
                // While the piece waits, it is lifted 7 pixels up and right. The fly-in adds up to
                // 15 more pixels, shrinking to 0 over 700 ms; after that, the hover moves it by up
                // to 2 pixels (3 * 1000 / 1001).
                pieceX += 7;
                pieceY -= 7;
                if(spinTimer >= 0) {
                    pieceX += 15 * spinTimer / 700;
                    pieceY += -15 * spinTimer / 700;
                } else {
                    int spinOffset = spinPhase - 1000;
                    if(spinOffset > 0) spinOffset = -spinOffset;
                    spinOffset += 1000;
                    pieceX += -3 * spinOffset / 1001;
                    pieceY += 3 * spinOffset / 1001;
                }
                if(slideTimer > 0) {
                    pieceX += slideDx * slideTimer / 150;
                    pieceY += slideDy * slideTimer / 150;
                }
                // The cursor mark, frame 4 of the five-frame strip, appears only after the fly-in.
                if(spinTimer < 0) {
                    g.setClip(pieceX - 2, pieceY - 27, pieceImages[4].getWidth() / 5, pieceImages[4].getHeight());
                    g.drawImage(pieceImages[4], pieceX - 2 - (pieceImages[4].getWidth() / 5 << 2), pieceY - 27, 20);
                }
            }
            if(!moving || cursorX >= 0) {
                int drawY = pieceY - pieceImages[pieceType - 1].getHeight();
                g.setClip(pieceX, drawY, pieceImages[pieceType - 1].getWidth() / 4, pieceImages[pieceType - 1].getHeight());
                g.drawImage(pieceImages[pieceType - 1], pieceX - pieceFrame * (pieceImages[pieceType - 1].getWidth() / 4), drawY, 20);
            }
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        // boardX now marks the 28-pixel menu column left of the board. During the result animation
        // the column slides out to -56 at the midpoint and then back.
        boardX -= 33;
        if(mode == 0) {
            if(resultTimer >= 0) boardX += -(boardX + 56) * slideOffset / 750;
            g.setColor(-8556946);
            g.fillRect(boardX, boardY, 28, 100);
            g.setColor(-1);
            g.fillRect(boardX + 1, boardY + 1, 26, 98);
            // Four 22-pixel slots 24 pixels apart, one per piece type. The selected slot blinks
            // with blinkTimer.
            for(int i = 0; i < 4; i++) {
                int slotX = boardX + 3;
                int slotY = boardY + 3 + i * 24;
                g.setColor(-2956054);
                if(i == selectedRow && blinkTimer < 250)
                    g.setColor(-4996921);
                g.fillRect(slotX, slotY, 22, 22);
                // Rows with an unlocked bonus get a mark cut from the arrow strip.
                if(i <= bonusStage) {
                    g.setClip(slotX - 5, slotY + 12, 7, arrowImage.getHeight());
                    g.drawImage(arrowImage, slotX - 5 - 22 - 11 - 20, slotY + 12, 20);
                }
                if(i <= stage) {
                    slotX += 3;
                    slotY += 19;
                    if(i == selectedRow) {
                        // holdTimer is -1 when no choice is held, so the selected piece sits 2
                        // pixels up and right. It drops back only during the first 250 ms of the
                        // 500 ms hold.
                        if(holdTimer < 250) {
                            slotX += 2;
                            slotY -= 2;
                        }
                        g.setClip(slotX - 2, slotY - 27, pieceImages[4].getWidth() / 5, pieceImages[4].getHeight());
                        g.drawImage(pieceImages[4], slotX - 2 - i * (pieceImages[4].getWidth() / 5), slotY - 27, 20);
                    }
                    int drawY = slotY - pieceImages[i].getHeight();
                    g.setClip(slotX, drawY, pieceImages[i].getWidth() / 4, pieceImages[i].getHeight());
                    // Menu pieces always use frame 3 of their strip.
                    g.drawImage(pieceImages[i], slotX - 3 * (pieceImages[i].getWidth() / 4), drawY, 20);
                }
                g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            }

        }
        // The message is drawn last so that it lies over everything else.
        if(messagePending) House.drawMessage(g);
    }
    
    /**
     * Draws text right-aligned so it ends at x, one glyph per character, where glyph (char - '0')
     * sits at offset value * glyphWidth and characters are advance pixels apart. Positions below
     * digitStart are skipped, and empty high positions up to minDigits use glyph 0. Example: text
     * "1290" with digitStart 2 and minDigits 5 draws '2', '1' and 0 at positions 2, 3 and 4 and
     * leaves the two lowest positions empty.
     */
    private static void drawNumber(Graphics g, Image glyphs, String text, int x, int y, int glyphWidth, int advance, int minDigits, int digitStart) {
        char[] digits = text.toCharArray();
        int height = glyphs.getHeight();
        int minLength = digits.length;
        if(minDigits > minLength)
            minLength = minDigits;
        int digitIndex = digits.length - 1 - digitStart;
        for(int i = digitStart; i < minLength; i++) {
            int value = 0;
            if(digitIndex >= 0)
                value = digits[digitIndex] - 48;
            g.setClip(x - i * advance - glyphWidth, y, glyphWidth, height);
            g.drawImage(glyphs, (x - i * advance - glyphWidth) - value * glyphWidth, y, 20);
            digitIndex--;
        }

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    /**
     * Derives level from score + scoreDelta, then stage, bonus stage and medal from the level. The
     * level loop keeps the last threshold reached, which is the highest because the thresholds
     * rise; for example, a score of 620 gives level 5. When the stage changes, the menu selection
     * moves to the new stage's row.
     */
    private static void updateLevel() {
        for(int i = 0; i < levelThresholds.length; i++)
            if(score + scoreDelta >= levelThresholds[i]) level = i;

        int previousStage = stage;
        bonusStage = -1;
        for(int i = 0; i < stageStarts.length; i++) {
            // Stage, bonus stage and medal are all picked as the last threshold not above the
            // current level. For example, level 7 gives stage 2 from stageStarts {0,3,6,10} and
            // medal 3 from medalStarts, and no bonus stage (-1) as it is below bonusStarts[0].
            // Once cheatUnlocked is set, stage and bonusStage are both forced to 3.
            if(level >= stageStarts[i] || cheatUnlocked) stage = i;
            if(level >= bonusStarts[i] || cheatUnlocked) bonusStage = i;
        }

        if(previousStage != stage) selectedRow = stage;
        for(int i = 0; i < medalStarts.length; i++)
            if(level >= medalStarts[i]) medal = i;

    }
    
    /**
     * Recomputes each cell's tier from its four orthogonal neighbours, plus the highest tier,
     * whether the board is full, and the link spans. Tiers need neighbour types that form an
     * unbroken chain starting at 1: types 1 and 2 beside a cell give tier 2, but 2 and 3 without a
     * 1 give 0, and neighbours of type 4 never count. A cell's own contents play no part in its
     * tier.
     */
    private static void updateGrid() {
        int adjacentTypes[] = new int[4];
        boolean onType[] = new boolean[3];
        maxCellLevel = 0;
        boolean wasFull = boardFull;
        boardFull = true;
        for(int y = 0; y < 5; y++) {
            for(int x = 0; x < 5; x++) {
                for(int i = 0; i < adjacentTypes.length; i++) adjacentTypes[i] = 0;

                for(int i = 0; i < onType.length; i++) onType[i] = false;

                if(x - 1 >= 0) adjacentTypes[0] = gridState[y * 5 * 3 + (x - 1) * 3 + 0];
                if(x + 1 < 5) adjacentTypes[1] = gridState[y * 5 * 3 + (x + 1) * 3 + 0];
                if(y - 1 >= 0) adjacentTypes[2] = gridState[(y - 1) * 5 * 3 + x * 3 + 0];
                if(y + 1 < 5) adjacentTypes[3] = gridState[(y + 1) * 5 * 3 + x * 3 + 0];
                for(int i = 0; i < adjacentTypes.length; i++)
                    if(adjacentTypes[i] > 0 && adjacentTypes[i] < 4) onType[adjacentTypes[i] - 1] = true;

                int tier = 0;
                if(onType[0] && onType[1] && onType[2])
                    tier = 3;
                else
                if(onType[0] && onType[1])
                    tier = 2;
                else
                if(onType[0])
                    tier = 1;
                cellLevels[y * 5 + x] = tier;
                if(tier > maxCellLevel) maxCellLevel = tier;
                if(gridState[y * 5 * 3 + x * 3 + 0] == 0) boardFull = false;
            }

        }

        // Only the step from not full to full sets tutorialStep to 6; a board that stays full does
        // not set it again.
        if(!wasFull && boardFull) tutorialStep = 6;
        // For each pair of columns i and i + 1, finds the first and last rows where both cells are
        // occupied; the rows in between need not be. Example: pairs on rows 1 and 3 give a span of
        // 1 to 4.
        for(int i = 0; i < 4; i++) {
            int spanStart = -1;
            int spanEnd = -1;
            for(int j = 0; j < 5; j++) {
                int leftCell = gridState[j * 5 * 3 + i * 3 + 0];
                int rightCell = gridState[j * 5 * 3 + (i + 1) * 3 + 0];
                if(leftCell > 0 && rightCell > 0) {
                    if(spanStart < 0) spanStart = j;
                    spanEnd = j + 1;
                }
            }

            bridgeSpans[i * 2 + 0] = spanStart;
            bridgeSpans[i * 2 + 1] = spanEnd;
        }

        // The same for each pair of rows i and i + 1, scanning across the columns.
        for(int i = 0; i < 4; i++) {
            int spanStart = -1;
            int spanEnd = -1;
            for(int j = 0; j < 5; j++) {
                int topCell = gridState[i * 5 * 3 + j * 3 + 0];
                int bottomCell = gridState[(i + 1) * 5 * 3 + j * 3 + 0];
                if(topCell > 0 && bottomCell > 0) {
                    if(spanStart < 0) spanStart = j;
                    spanEnd = j + 1;
                }
            }

            bridgeSpans[8 + i * 2 + 0] = spanStart;
            bridgeSpans[8 + i * 2 + 1] = spanEnd;
        }

    }
    
    public static final boolean isCheatUnlocked() {
        return cheatUnlocked;
    }
    
    /**
     * Used only with cheatUnlocked. For type 2, the frame comes from House.random(3) and the value
     * is 100 plus House.random(200).
     */
    private static void randomizePiece() {
        pieceFrame = House.random(3);
        pieceValue = (pieceType - 1) * 100 + House.random(pieceType * 100);
    }
    
    /**
     * Returns true once after each completed drop on the board, then clears the flag.
     */
    public static final boolean pollLevelUp() {
        boolean result = levelUp;
        levelUp = false;
        return result;
    }
    
    public static final int getScore() {
        return score;
    }
    
    public static final boolean pollScoreChanged() {
        boolean result = scoreChanged;
        scoreChanged = false;
        return result;
    }
    
    /**
     * Returns the reward set by the last completed drop while rewards were enabled; reading it
     * does not reset it.
     */
    public static final int getReward() {
        return reward;
    }
    
    public static final boolean pollBonusGranted() {
        boolean result = bonusGranted;
        bonusGranted = false;
        return result;
    }
    
    /**
     * Only the value 1 lets update ask the bonus question.
     */
    public static final void setTutorialChoice(int choice) {
        tutorialChoice = choice;
    }
    
    /**
     * Sets every image and the name arrays to null and requests garbage collection. paint needs
     * loadResources to succeed again before it runs.
     */
    public static final void releaseResources() {
        edgeImage = arrowImage = digitImage = shadowImage = effectImage = highlightImage = warnImage = null;
        pieceImages = null;
        badgeImages = null;
        medalNames = stageNames = null;
        altEffectImage = numberFont = null;
        System.gc();
    }
    
    /**
     * Reads the record in the order saveProgress writes it: for each cell a byte type, an int
     * value and a byte frame, then one boolean per shown flag. Each value is added to score. An
     * exception ends the read at that point, and whatever was read so far is kept.
     */
    private static void loadProgress() {
        try {
            DataInputStream dis = SaveStore.openInput("citymode");
            for(int i = 0; i < 25; i++) {
                gridState[i * 3 + 0] = dis.readByte();
                gridState[i * 3 + 1] = dis.readInt();
                gridState[i * 3 + 2] = dis.readByte();
                score += gridState[i * 3 + 1];
            }

            for(int i = 0; i < shownFlags.length; i++) shownFlags[i] = dis.readBoolean();
            SaveStore.close();
            return;
        }
        catch(Exception _ex) {
            return;
        }
    }
    
    /**
     * Writes the board and the shown flags, and writes nothing while cheatUnlocked is set. Types
     * and frames go through writeByte, which keeps only the low 8 bits. Exceptions are ignored.
     */
    private static void saveProgress() {
        if(cheatUnlocked) return;
        try {
            DataOutputStream dos = SaveStore.openOutput("citymode");
            for(int i = 0; i < 25; i++) {
                dos.writeByte(gridState[i * 3 + 0]);
                dos.writeInt(gridState[i * 3 + 1]);
                dos.writeByte(gridState[i * 3 + 2]);
            }

            for(int i = 0; i < shownFlags.length; i++) dos.writeBoolean(shownFlags[i]);
            SaveStore.close();
            return;
        }
        catch(Exception _ex) {
            return;
        }
    }
    
    public CityScreen() {
    }
}

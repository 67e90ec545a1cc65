/*
 * Runs a tile-based platform game on a MIDP Canvas, together with its menus, splash screens, level
 * loading and saved scores. A thread started by the constructor asks for a repaint and then waits.
 * paint wakes it and, at most once every 25 ms, calls updateState, which draws and advances the
 * screen chosen by gameState. States usually run splash loading (0), splash (1), title and loading
 * (6), menu (2), level setup (3) and play (4), and play returns to 6 or 3. Nearly all data is
 * static and shared: key flags set by keyPressed and cleared once handled, the Graphics stored by
 * paint for every drawing helper, and the tile map, sprites and object arrays built by initLevel
 * and loadLevel. Settings and the score table share one record of a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Game extends Canvas implements Runnable {

	/**
	 * hideNotify raises paused and showNotify lowers it, and while it is set paint skips updates.
	 * frameWait is the handshake between run and paint: run sets it and waits, and paint clears it
	 * and notifies.
	 */
	public boolean paused, frameWait = false; 
	/**
	 * Time of the last update. paint runs updateState only when at least 25 ms have passed since
	 * it, so the game steps at most 40 times a second.
	 */
	public static long lastFrameTime;
	public boolean firstMenu;
	/**
	 * gameState picks the branch of updateState: -1 ends the run loop, and setState protects 7
	 * from every change except -1. subState splits state 4 into 0 play, 1 pause menu, 2 game over
	 * and 3 level cleared. stateTimer counts splash frames and marks the first of the two frames
	 * of initLevel and showTitleScreen.
	 */
	public static int gameState, subState, stateTimer, screenWidth, screenHeight, musicOn, lastKey;
	public static ImageLoader tileSprites, heroSprites, itemSprites, enemySprites, fontSprites, menuSprites;
	/**
	 * hitIndex is the items slot the hero last touched, used when drawTextBox closes. nameCode
	 * holds up to three name letters, one per byte from the low byte. highlightSlot is the
	 * score-table row a new score goes into, or -1.
	 */
	public static int itemCount, enemyCount, score, lives, health, hitIndex, level, worldIndex, maxLevel, nameCursor, charIndex, nameCode, blinkTimer, highlightSlot;
	/**
	 * lastValue is the menu id highlighted when handleMenuInput ran. menuMode selects the screen
	 * inside the menu state, and scrollOffset is the first visible line of scroll text.
	 * textCenterX is nonzero only while drawScrollText is inside a centered block.
	 */
	public static int selectedIndex, lastValue, menuMode, scrollOffset, topBarHeight, bottomBarHeight, textCenterX, splashIndex, textLineIndex, portraitIndex;
	/**
	 * cameraX and cameraY are in 24.8 fixed point, that is pixels shifted left by 8. jumpStep
	 * indexes jumpHeights during a jump and is -1 otherwise.
	 */
	public static int stageNumber, cameraX, cameraY, jumpStep, spawnX, spawnY;
	/**
	 * Tile values at or below passableTileLimit block the hero and missiles; values above it can
	 * be entered.
	 */
	public static int mapWidth, mapHeight, levelEntryCount, passableTileLimit, deadlyTile, ladderTile;
	/**
	 * Pixels risen on each frame of a jump. The fifteen steps add up to 66 pixels, a little under
	 * three 24-pixel tiles.
	 */
	public static final int[] jumpHeights = {8, 8, 7, 7, 7, 6, 5, 4, 3, 3, 2, 2, 2, 1, 1};
	/**
	 * Four entries per world. loadLevel indexes this with worldIndex * 4 plus the kind taken from
	 * the level entry and passes the value to Walker.init.
	 */
	public static final int[] enemyTypes = {3, 5, 8, 2,  7, 11, 3, 3,  5, 7, 11, 4,  7, 11, 13, 5};
	public static int weaponLevel, hitFlashTimer;
	/**
	 * The first five paints only read the canvas size and clear to white, so screenWidth and
	 * screenHeight are known before any update draws.
	 */
	public int initFrames = 5;
	/**
	 * splashColors[n] is the background filled behind the image loaded from splashNames[n].
	 */
	public static final int[] splashColors = {0x000000, 0xffffff, 0x000000};
	public static final String[] splashNames = {"logo2", "logo", "title"};
	/**
	 * Each id in the menu arrays is both an index into TextTable.strings for the label and the
	 * value compared against lastValue in the menu handlers. The constructor may overwrite entries
	 * in place.
	 */
	public static final int[] mainMenuIds = {2, 33, 3, 4, 5, 6};
	public static final int[] optionsMenuIds = {25, 20, 12, 13};
	public static final int[] gameOverMenuIds = {14, 20, 15, 7, 20, 16};
	public static final int[] levelMenuIds = {11, 20, 12, 13};
	public static final int[] characterMenuIds = {3, 20, 7, 20, 24};
	public static SpriteAnimation player;
	public static Image[] logoImages;
	public static String[] menuItems;
	public static int[] menuIds;
	public static Audio sound;
	public Boss boss;
	/**
	 * initLevel sizes these arrays to 64, 64 and 3. A null slot is empty, and a slot is set to
	 * null once its object has finished.
	 */
	public Walker[] enemies;
	public Bonus[] items;
	public Missile[] projectiles;
	/**
	 * Lines made by wrapText, read by drawScrollText and drawTextBox.
	 */
	public static String[] textLines;
	/**
	 * While showingText is set, the hero takes no input and drawTextBox runs each frame.
	 * followBoss makes drawMap aim the camera at the boss.
	 */
	public static boolean showingText, playerDead, followBoss;
	public boolean inAir, bossDefeated, hasNewHighScore, showEnding;
	public static Image clockImage;
	public static Graphics graphics;
	/**
	 * Holds mapWidth * mapHeight tile bytes in row order, followed by levelEntryCount entries of
	 * three bytes each.
	 */
	public static byte[] tileMap;
	public static Random random;
	/**
	 * keyPressed sets these flags, and clearKeys or keyReleased clears them. jumpLeft and
	 * jumpRight stay set until the hero lands or another key is pressed.
	 */
	public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire, jumpLeft, jumpRight, backPressed, selectPressed;
	/**
	 * Pairs of score and packed name, best first. The first five pairs are the shown rows; the
	 * sixth pair only receives the row pushed out when a new score is inserted.
	 */
	public static int[] highScores;
	
    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted up by bound,
     * giving a result in 0..bound-1. bound must be positive.
     */
    public static int randomInt(int bound) {
        int value;
        if((value = random.nextInt() % bound) < 0)
            value += bound;
        return value;
    }

    /**
     * Boxes are given as left, top, right, bottom. The tests are strict, so boxes that only share
     * an edge, such as one ending at x 24 and the next starting at 24, do not overlap.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if(left1 < right2 && right1 > left2 && bottom1 > top2 && top1 < bottom2)
            return true;
        return false;
    }

    /**
     * The hero's posY is his bottom edge. His box therefore runs from posX to posX + width across
     * and from posY - height to posY down, with the same strict tests as rectsOverlap.
     */
    public static boolean heroOverlaps(int left, int top, int right, int bottom) {
        if(player.posX < right && player.posX + player.width > left && player.posY > top && player.posY - player.height < bottom)
            return true;
        return false;
    }

    /**
     * Each character is 8 pixels wide, so the result is eight times the length of the longest
     * string. An empty array gives 0.
     */
    public static int maxTextWidth(String[] as) {
        int i = 0;
        for(int j = 0; j < as.length; j++)
            if(as[j].length() * 8 > i)
                i = as[j].length() * 8;

        return i;
    }

    /**
     * menuMode is always set, but the entries are rebuilt only when a different array object is
     * passed, so passing the current array keeps the selection and scroll. selectedIndex moves to
     * the position holding id j; if j is absent, it keeps its old value.
     */
    public static void setMenu(int i, int[] ai, int j) {
        menuMode = i;
        if(menuIds != ai) {
            scrollOffset = 0;
            menuItems = new String[ai.length];
            for(int k = 0; k < menuItems.length; k++)
                menuItems[k] = TextTable.strings[ai[k]];

            menuIds = ai;
            for(int l = 0; l < menuIds.length; l++)
                if(menuIds[l] == j)
                    selectedIndex = l;

        }
    }

    /**
     * Returns ids.length when id is not found, so callers that index with the result must be sure
     * the id is present.
     */
    public static int indexOf(int[] ids, int id) {
        int j;
        for(j = 0; j < ids.length && ids[j] != id; j++);
        return j;
    }

    /**
     * Draws and steers the current menu at the default centered position, then draws the soft-key
     * images.
     */
    public final void showMenu(boolean hasTitle, int leftKey, int rightKey) {
        handleMenuInput(-1, -1, hasTitle);
        drawSoftKeys(leftKey, rightKey);
    }

    /**
     * lastValue is read before this frame's key handling, so a select handled by the caller
     * applies to the entry that was highlighted when the frame began. With hasTitle set, the first
     * two entries are left out of the wrap-around range. There must be at least one entry that is
     * neither "#" nor "$", or the skip loops never end.
     */
    public final void handleMenuInput(int x, int y, boolean hasTitle) {
        lastValue = menuIds[selectedIndex];
        int first = hasTitle ? 2 : 0;
        // The menu is drawn before the keys are read, so a move shows on the next frame.
        drawMenuItems(menuItems, x, y, -1, -1, true);
        // "#" and "$" entries are not selectable
        if(keyUp) {
            do {
                selectedIndex--;
                if(selectedIndex < first)
                    selectedIndex = menuItems.length - 1;
            } while(menuItems[selectedIndex].equals("#") || menuItems[selectedIndex].equals("$"));
            clearKeys();
        }
        if(keyDown) {
            do {
                selectedIndex++;
                if(selectedIndex > menuItems.length - 1)
                    selectedIndex = first;
            } while(menuItems[selectedIndex].equals("#") || menuItems[selectedIndex].equals("$"));
            clearKeys();
        }
    }

    /**
     * The page height j is the number of 12-pixel lines that fit between the bars after 14 pixels
     * for the arrow images. With screenHeight 208, topBarHeight 20 and bottomBarHeight 8, that is
     * (208 - 20 - 8 - 14) / 12 = 13. A line starting with [ begins a centered block, and a line
     * starting with ] ends it and shows as a blank line. Up and down scroll one line per press.
     */
    public final void drawScrollText(String[] Lines) {
        int j = (screenHeight - topBarHeight - bottomBarHeight - 8 - 6) / 12;
        int k, i1;
        // When the text overflows, the block height leaves 7 pixels above for the up arrow and
        // room below for the down arrow.
        if(Lines.length > j) {
            k = j;
            i1 = 7 + (k - 1) * 12 + 14;
        } else {
            k = Lines.length;
            i1 = 12 * k;
        }
        int j1 = topBarHeight + (screenHeight - topBarHeight - bottomBarHeight - i1) / 2;
        int k1 = (screenWidth - 8) / 2;
        if(scrollOffset != 0)
            graphics.drawImage(fontSprites.images[9], k1, j1, Graphics.TOP | Graphics.LEFT);
        if(Lines.length > j)
            j1 += 7;
        textCenterX = 0;
        for(int l1 = 0; l1 < scrollOffset + k; l1++) {
            String Line;
            if((Line = Lines[l1]).startsWith("[")) {
                Line = Lines[l1].substring(1);
                textCenterX = (screenWidth - Line.length() * 8) / 2;
            }
            if(l1 >= scrollOffset) {
                if(Line.startsWith("]")) {
                    Line = "";
                    textCenterX = 0;
                }
                if(textCenterX != 0)
                    drawText(textCenterX, j1, Line, 0);
                else
                    drawText(0, j1, Line, 1);
                j1 += 12;
            }
        }
        // The down arrow shows while lines remain below the page.
        if(scrollOffset + j < Lines.length) {
            j1 -= 2;
            graphics.drawImage(fontSprites.images[10], k1, j1, Graphics.TOP | Graphics.LEFT);
        }
        if(keyUp)
            if(scrollOffset > 0) {
                scrollOffset--;
                clearKeys();
            }
        if(keyDown)
            if(scrollOffset < Lines.length - j) {
                scrollOffset++;
                clearKeys();
            }
        drawSoftKeys(11, -1);
    }

    /**
     * Lays out a framed menu. A value of -1 for x, y, width or height means a default is computed,
     * and flag adds room for the selection markers and draws them. With more than seven entries,
     * only the page of seven that holds selectedIndex is drawn, with arrows above and below; for
     * selectedIndex 9 that page is entries 7 to 13. A # entry takes a row but draws nothing, and a
     * $ entry takes no row.
     */
    public final void drawMenuItems(String[] aString, int i, int j, int k, int l, boolean flag) {
        int i1 = fontSprites.images[13].getWidth();
        int j1;
        int k1;
        int l1;
        // at most 7 entries are shown, paged by the selection
        if((j1 = aString.length) > 7) {
            j1 = 7;
            l1 = (k1 = selectedIndex / 7 * 7) + 7;
        } else {
            k1 = 0;
            l1 = j1;
        }
        if(k1 < 0)
            k1 = 0;
        if(l1 > aString.length)
            l1 = aString.length;
        // The row count drops by one for each $ entry, counted over the whole list rather than the
        // page.
        for(int j3 = 0; j3 < aString.length; j3++)
            if(aString[j3].equals("$"))
                j1--;

        if(k == -1) {
            k = maxTextWidth(aString) + 4;
            if(flag)
                k += i1 * 4 + 8;
        }
        // The default height is 12 pixels per row after the first, plus 24 for the first row and
        // its padding.
        if(l == -1)
            l = (j1 - 1) * 12 + 16 + 8;
        if(i == -1)
            i = (screenWidth - k - 16) / 2;
        if(j == -1)
            j = (screenHeight - l - 16 - topBarHeight - bottomBarHeight) / 2 + topBarHeight;
        if(aString.length > 7) {
            drawPanel(i, j - 4, k, l + 8, 0);
            graphics.drawImage(fontSprites.images[9], (screenWidth - 8) / 2, j + 16 - 4 - 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(fontSprites.images[10], (screenWidth - 8) / 2, j + l + 3, Graphics.TOP | Graphics.LEFT);
        } else {
            drawPanel(i, j, k, l, 0);
        }
        i += 8;
        j += 16;
        for(int k3 = k1; k3 < l1; k3++) {
            if(aString[k3].equals("$"))
                continue;
            if(!aString[k3].equals("#")) {
                // The text is centered in the inner width. The two cursor images are each drawn
                // twice, on either side of the highlighted entry.
                int k2 = aString[k3].length() * 8 - 1;
                int l2 = i + (k - k2) / 2;
                if(flag)
                    if(k3 == selectedIndex) {
                        graphics.drawImage(fontSprites.images[14], l2 - 4 - i1, j - 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(fontSprites.images[14], l2 - 4 - i1 * 2, j - 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(fontSprites.images[13], l2 + k2 + 4, j - 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(fontSprites.images[13], l2 + k2 + 4 + i1, j - 2, Graphics.TOP | Graphics.LEFT);
                    }
                drawText(l2, j, aString[k3], 0);
            }
            j += 12;
        }

    }

    /**
     * Draws a frame of 8-pixel font images around a filled k by l area, giving an outer size of k
     * + 16 by l + 16. Bit 1 of i1 centers the frame across the screen and bit 2 centers it down
     * the screen, ignoring the bars. After k and l grow by 8, the edge loops place a tile every 8
     * pixels; for k 40, the top edge covers x offsets 8 to 40 and the right edge sits at offset
     * 48.
     */
    public static void drawPanel(int i, int j, int k, int l, int i1) {
        graphics.setColor(0x80007);
        if((i1 & 1) == 1)
            i = (screenWidth - k - 16) / 2;
        if((i1 & 2) == 2)
            j = (screenHeight - l - 16) / 2;
        Image[] ai = fontSprites.images;
        graphics.fillRect(i + 8, j + 8, k, l);
        k += 8;
        l += 8;
        for(int j1 = 1; j1 < k / 8; j1++) {
            graphics.drawImage(ai[3], i + j1 * 8, j, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(ai[4], i + j1 * 8, j + l, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(ai[3], (i + k) - 8, j, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ai[4], (i + k) - 8, j + l, Graphics.TOP | Graphics.LEFT);
        for(int k1 = 1; k1 < l / 8; k1++) {
            graphics.drawImage(ai[1], i, j + k1 * 8, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(ai[5], i + k, j + k1 * 8, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(ai[1], i, (j + l) - 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ai[5], i + k, (j + l) - 8, Graphics.TOP | Graphics.LEFT);
        // The corners are drawn last, over the ends of the edge runs.
        graphics.drawImage(ai[0], i, j, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ai[2], i, j + l, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ai[7], i + k, j, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ai[6], i + k, j + l, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s in 8-pixel glyphs and returns its width. Flag bit 1 centers the text across the
     * screen, bit 2 centers it down, and bit 4 right-aligns it with x as the right margin. Flags
     * of exactly 3 also draw a centered panel around the text and move it down one pixel. Spaces
     * draw nothing but still advance 8 pixels.
     */
    public final int drawText(int x, int y, String s, int flags) {
        int width = s.length() * 8;
        if((flags & 1) == 1)
            x = (screenWidth - width) / 2;
        if((flags & 2) == 2)
            y = (screenHeight - 8) / 2;
        if((flags & 4) == 4)
            x = screenWidth - width - x;
        if(flags == 3) {
            drawPanel(0, 0, width + 8, 16, 3);
            y++;
        }
        for(int i1 = 0; i1 < s.length(); i1++) {
            int j1;
            if((j1 = s.charAt(i1)) != 32) {
                // Cyrillic glyphs follow the ASCII ones in the font
                if(j1 >= 1040)
                    j1 -= 977;
                else
                    j1 -= 33;
                // For ASCII, the glyph index is the character code minus 33 plus 15. So 'A' (65)
                // uses image 47, and '0' (48) uses image 30, the same image drawNumber uses for
                // the digit 0. A code of 1040 maps to 1040 - 977 + 15, image 78.
                graphics.drawImage(fontSprites.images[j1 + 15], x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += 8;
        }

        return width;
    }

    /**
     * Draws one glyph with the ASCII mapping of drawText. Codes of 32 and below, including a zero
     * byte, draw nothing.
     */
    public static void drawChar(int x, int y, int c) {
        if(c > 32) {
            c -= 33;
            graphics.drawImage(fontSprites.images[c + 15], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a six-digit score and then the three letters packed in j, low byte first, in an
     * 80-pixel row: 48 pixels of digits, an 8-pixel gap and 24 pixels of letters. l is the letter
     * being edited. That letter blinks, visible four frames out of every eight of blinkTimer,
     * letters after it are hidden, and l 3 shows all three steadily.
     */
    public final void drawNameEntry(int i, int j, int k, int l) {
        int i1 = (screenWidth - 80) / 2;
        drawNumber(i1, k, i, 6, true);
        i1 += 56;
        if(l != 0 || (blinkTimer & 7) <= 3)
            drawChar(i1, k, j & 0xff);
        i1 += 8;
        if(l >= 1)
            if(l != 1 || (blinkTimer & 7) <= 3)
                drawChar(i1, k, j >> 8 & 0xff);
        i1 += 8;
        if(l >= 2)
            if(l != 2 || (blinkTimer & 7) <= 3)
                drawChar(i1, k, j >> 16 & 0xff);
    }

    /**
     * Splits s into textLines, each at most i pixels wide at 8 pixels per character. j2 marks the
     * start of the current line and k2 the last space at which it still fits. When a space is
     * reached and the text since j2 is too wide, the line is cut at k2, or at this space when no
     * earlier space fit, which leaves one over-wide word on its own line. A newline ends the line,
     * split once at k2 if it is too wide. s must not be empty, since its last character is read
     * after the loop, and at most 150 lines are held.
     */
    public static void wrapText(String s, int i) {
        String[] Lines = new String[150];
        int countLines = 0, i2, j2, k2;
        for(i2 = j2 = k2 = 0; i2 < s.length(); i2++) {
            if(s.charAt(i2) == ' ') {
                if(s.substring(j2, i2).length() * 8 <= i) {
                    k2 = i2;
                } else {
                    if(j2 == k2)
                        k2 = i2;
                    Lines[countLines++] = s.substring(j2, k2);
                    j2 = k2 + 1;
                    k2 = i2;
                }
            } else
            if(s.charAt(i2) == '\n') {
                if(s.substring(j2, i2).length() * 8 <= i)
                    Lines[countLines++] = s.substring(j2, i2);
                else {
                    Lines[countLines++] = s.substring(j2, k2);
                    Lines[countLines++] = s.substring(k2 + 1, i2);
                }

                j2 = i2 + 1;
                k2 = i2 + 1;
            }
        }

        // Trailing text is placed the same way. With i 40 and s "ab cde fg", the space after cde
        // has already cut off "ab", and the 48-pixel tail "cde fg" is split at k2 into "cde" and
        // "fg".
        if(s.charAt(i2 - 1) != '\n' && s.charAt(i2 - 1) != ' ')
            if(s.substring(j2, i2).length() * 8 <= i)
                Lines[countLines++] = s.substring(j2, i2);
            else {
                Lines[countLines++] = s.substring(j2, k2);
                Lines[countLines++] = s.substring(k2 + 1, i2);
            }
        textLines = new String[countLines];
        for(int j3 = 0; j3 < countLines; j3++)
            textLines[j3] = Lines[j3];

        // Each new text starts scrolled to its top.
        scrollOffset = 0;
        System.gc();
    }

    /**
     * Fills abyte0 from offset i with repeated reads until it is full or read returns -1. An
     * IOException stops the loop and leaves the rest of the array as it was.
     */
    public static void readFully(DataInputStream datainputstream, byte[] abyte0, int i) {
        try {
            int k;
            do {
                k = datainputstream.read(abyte0, i, abyte0.length - i);
                i += k;
            } while(k != -1 && i < abyte0.length);
        }
        catch(IOException _ex) { }
    }

    /**
     * In levels.bin, the levels sit one after another after a header of a count byte and that many
     * ints, so reaching level i reads levels 0 to i in turn and keeps the last. Each level is
     * seven header bytes (width, height, passable limit, a byte not kept, ladder tile, deadly
     * tile, entry count) followed by its tiles and entries. The entries then create the level's
     * objects, so items, enemies and player must already exist, which initLevel ensures.
     */
    public final void loadLevel(int i) {
        try {
            // If the resource is missing, the method returns before touching any map state.
            InputStream inputstream = getClass().getResourceAsStream("/levels.bin");
            if(inputstream == null)
                return;
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int j = datainputstream.readByte(); int ai[] = new int[j];
            for(int k = 0; k < j; k++)
                ai[k] = datainputstream.readInt();

            for(int l = 0; l < i + 1; l++) {
                mapWidth = datainputstream.read();
                mapHeight = datainputstream.read();
                passableTileLimit = datainputstream.read();
                datainputstream.read();
                ladderTile = datainputstream.read();
                deadlyTile = datainputstream.read();
                levelEntryCount = datainputstream.read();
                // The array holds the tiles and, right after them, the entries.
                tileMap = new byte[mapWidth * mapHeight + levelEntryCount * 3];
                readFully(datainputstream, tileMap, 0);
            }
            datainputstream.close();
        }
        catch(IOException _ex) { }
        int i1 = mapWidth * mapHeight;
        itemCount = 0;
        enemyCount = 0;
        // object entries follow the tile map: type, column, row
        for(int j1 = 0; j1 < levelEntryCount; j1++) {
            byte byte0 = tileMap[i1 + j1 * 3];
            // Columns and rows become pixels: x is the tile's left edge and y is the bottom pixel
            // of its row. An entry in row 3 therefore stands at y 95, matching the bottom-edge
            // posY used for the hero.
            int k1 = tileMap[i1 + j1 * 3 + 1] * 24;
            int l1 = (tileMap[i1 + j1 * 3 + 2] + 1) * 24 - 1;
            // Entry types 97 and up are Bonus objects drawn from the hero sprites with index type
            // - 97 + 38. Types 66 to 78 are items starting at animations 2 to 14.
            if(byte0 >= 97) {
                items[itemCount] = new Bonus();
                items[itemCount].index = (byte0 - 97) + 38;
                items[itemCount].spawn(heroSprites, k1, l1, 8);
                itemCount++;
            } else
            if(byte0 >= 66 && byte0 <= 78) {
                items[itemCount] = new Bonus();
                items[itemCount].spawn(itemSprites, k1, l1, (byte0 - 66) + 2);
                itemCount++;
            } else
            if(byte0 >= 79 && byte0 < 97) {
                // Types 79 to 96 are enemies. Each pair of types is one kind, (type - 79) / 2,
                // with base animation kind * 3, and the low bit of type - 79 gives the starting
                // direction. So type 84 is kind 2, base animation 6, bit 1.
                int i2 = (byte0 - 79) / 2;
                enemies[enemyCount] = new Walker();
                enemies[enemyCount].init(enemySprites, k1, l1, i2 * 3, byte0 - 79 & 1, enemyTypes[worldIndex * 4 + i2]);
                enemyCount++;
            } else
            if(byte0 == 65) {
                // Type 65 places the boss with value 10.
                boss = new Boss();
                boss.init(enemySprites, k1, l1, 10);
            } else
            if(byte0 == 64) {
                // Type 64 is the spawn point, kept for respawning after a lost life.
                spawnX = k1;
                spawnY = l1;
                player.setPosition(k1, l1);
            }
        }

        System.gc();
    }
    
    /**
     * Sets the state that updateState reads on the next update. Once gameState is 7, only -1 can
     * replace it.
     */
    public static void setState(int state) {
        if(gameState == 7 && state != -1)
            return;
        gameState = state;
    }    
    
    /**
     * Runs on the thread the constructor starts. Each pass sets frameWait, asks for a repaint and
     * waits on this object until paint clears the flag and calls notifyAll, so each game update
     * happens inside paint, one per frame. wait releases the lock, which lets the synchronized
     * paint run. When gameState becomes -1, or any exception escapes, the loop ends and the MIDlet
     * is destroyed.
     */
    public void run() {
        setState(0);
        try {
            while(gameState != -1) 
                synchronized (this) {
                    frameWait = true;
                    repaint();
                    while (frameWait) wait();
                }
        } catch(Exception exception) {
        }
        Main.midlet.destroyApp(true);
    }

    /**
     * Called only from paint. State 5 and unknown states do nothing that frame.
     */
    private void updateState() {
        switch(gameState) {
        default:
            break;

        case -1:
            return;

        case 0:
            loadSplashImages();
            break;

        case 1:
            updateSplash();
            break;

        case 2:
            updateMenu();
            break;

        case 3:
            initLevel();
            break;

        case 4:
            updateGame();
            break;

        case 5:
            break;

        case 6:
            showTitleScreen();
            break;            
        }
    }
	
	/**
	 * Loads texts, picks a sound player, shows the canvas full screen and reads stored settings
	 * and scores. The game thread starts last, so the loop sees all of them.
	 */
	public Game() {
		try {
			TextTable.load("/text.lng");
		} catch (Exception e) { }
		
		// Audio is the fallback. If the media API class is found, MidiPlayer replaces it, and any
		// exception keeps the fallback.
		sound = new Audio(); try {
			Class.forName("javax.microedition.media.Manager");
			sound = new MidiPlayer();
		} catch (Exception e) { } if(!sound.isLooping()) {
			// Without looping sound, the main-menu entry with id 3 and the entry with id 7 in
			// gameOverMenuIds, which the pause menu uses, become id 21 in the shared arrays.
			mainMenuIds[indexOf(mainMenuIds, 3)] = 21;
			gameOverMenuIds[indexOf(gameOverMenuIds, 7)] = 21;
		} 
		setFullScreenMode(true);
		Display.getDisplay(Main.midlet).setCurrent(this);
		random = new Random();
		highScores = new int[12];
		loadHighScores();
		new Thread(this).start();
	}
	
    /**
     * Loads the three splash images and the clock image. A failed load is ignored and leaves the
     * later images null, and state 1 starts either way.
     */
    public final void loadSplashImages() {
        try {
            logoImages = new Image[3];
            for(int i = 0; i < 3; i++)
                logoImages[i] = Image.createImage("/" + splashNames[i] + ".png");

            clockImage = Image.createImage("/clock.png");
            System.gc();
        }
        catch(Exception ex) {
        }
        splashIndex = 0;
        stateTimer = 0;
        setState(1);
    }

    /**
     * Each splash image is centered on its own background colour and held until stateTimer passes
     * 80, which is 81 updates or at least two seconds at the 25 ms pace. Fire sets the timer to 80
     * and the index to the last image, so the increment below ends the splash in the same frame.
     * After the third image, the images are released and title state 6 starts with firstMenu set.
     */
    public final void updateSplash() {
        int i = (screenWidth - logoImages[splashIndex].getWidth()) / 2;
        int j = (screenHeight - logoImages[splashIndex].getHeight()) / 2;
        graphics.setColor(splashColors[splashIndex]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(logoImages[splashIndex], i, j, Graphics.TOP | Graphics.LEFT);
        if(keyFire) {
            stateTimer = 80;
            splashIndex = 2;
        }
        stateTimer++;
        if(stateTimer > 80) {
            clearKeys();
            splashIndex++;
            if(splashIndex == 3) {
                for(int k = 0; k < 3; k++)
                    logoImages[k] = null;

                stateTimer = 0;
                firstMenu = true;
                setState(6);
            }
            stateTimer = 0;
        }
    }    
    
	/**
	 * Handles the menu state. Mode 0 loads the menu images and picks the first screen; each later
	 * mode draws the tiled background and header every frame and handles one screen. Modes change
	 * only by assigning menuMode or through setMenu.
	 */
	public final void updateMenu() {
        if(menuMode == 0) {
            menuSprites = new ImageLoader();
            menuSprites.load("menu", true, false);
            setMenu(1, mainMenuIds, 2);
            stageNumber = 0;
            // Straight after the splash, if sound can loop, the sound options screen (mode 7)
            // comes first.
            if(firstMenu) {
                if(sound.isLooping())
                    setMenu(7, optionsMenuIds, 12);

                firstMenu = false;
            } else {
                // Returning from a game resets name entry to the letter A at the first position. A
                // new high score opens name entry (mode 10), and a finished game opens the ending
                // text (mode 11) first, which then leads on to name entry.
                nameCursor = 0;
                charIndex = 65;
                if(hasNewHighScore)
                    menuMode = 10;
                if(showEnding) {
                    wrapText(TextTable.strings[58], screenWidth - 20);
                    menuMode = 11;
                    showEnding = false;
                }
            }
            System.gc();
        } else {
            // Music plays on every menu frame except on the sound options screen.
            if(menuMode != 7)
                sound.play();
            int i = menuSprites.images[1].getWidth();
            int j = menuSprites.images[1].getHeight();
            // The height of the header image becomes the top bar that the text layout keeps clear.
            topBarHeight = menuSprites.images[0].getHeight();
            bottomBarHeight = 8;
            int j4 = 0;
            for(; j4 < screenHeight; j4 += j) {
                int k4 = 0;
                while(k4 < screenWidth)  {
                    graphics.drawImage(menuSprites.images[1], k4, j4, Graphics.TOP | Graphics.LEFT);
                    k4 += i;
                }
            }
            graphics.drawImage(menuSprites.images[0], (screenWidth - menuSprites.images[0].getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
            if(menuMode == 7) {
                showMenu(true, 11, -1);
                if(selectPressed) {
                    // Choosing id 12 turns music on; any other entry turns it off.
                    musicOn = lastValue == 12 ? 1 : 0;
                    clearKeys();
                    setMenu(1, mainMenuIds, 2);
                }
            } else
            if(menuMode == 11) {
                drawScrollText(textLines);
                if(selectPressed) {
                    clearKeys();
                    menuMode = 1;
                    setMenu(1, mainMenuIds, 2);
                    if(hasNewHighScore)
                        menuMode = 10;
                }
            } else
            if(menuMode == 1) {
                showMenu(false, 11, -1);
                if(selectPressed) {
                    if(lastValue == 2) {
                        menuMode = 8;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        // Level select lists one entry per unlocked level, labeled world-stage.
                        // Entry 5 reads (5 / 4 + 1)-((5 & 3) + 1), that is 2-2. menuIds is a fresh
                        // array, so a later setMenu with mainMenuIds rebuilds the entries.
                        menuItems = new String[maxLevel];
                        menuIds = new int[maxLevel];
                        for(int j2 = 0; j2 < menuItems.length; j2++)
                            menuItems[j2] = TextTable.strings[18] + (j2 / 4 + 1) + "-" + ((j2 & 3) + 1);

                    } else
                    if(lastValue == 33) {
                        menuMode = 9;
                    } else
                    if(lastValue == 5) {
                        wrapText(TextTable.strings[0], screenWidth - 20);
                        menuMode = 4;
                    } else
                    if(lastValue == 4) {
                        wrapText(TextTable.strings[1], screenWidth - 20);
                        menuMode = 3;
                    } else
                    if(lastValue == 3) {
                        setMenu(2, characterMenuIds, 7);
                    } else
                    if(lastValue == 6) {
                        setMenu(5, levelMenuIds, 13);
                    }
                    clearKeys();
                }
            } else
            if(menuMode == 8) {
                // With only the first level unlocked there is nothing to pick, so select is forced
                // and the game starts at level 0.
                if(maxLevel <= 1) {
                    maxLevel = 1;
                    selectPressed = true;
                } else {
                    showMenu(false, 11, 12);
                }
                if(selectPressed) {
                    clearKeys();
                    sound.stop();
                    topBarHeight = 0;
                    // The highlighted row becomes the level number. A new game starts with 3
                    // lives, score 0 and base weapon 10, and the menu images are released before
                    // state 3 loads the level.
                    level = selectedIndex;
                    score = 0;
                    lives = 3;
                    menuSprites = null;
                    menuItems = null;
                    weaponLevel = 10;
                    setState(3);
                } else
                if(backPressed) {
                    setMenu(1, mainMenuIds, 2);
                    clearKeys();
                }
            } else
            if(menuMode == 9) {
                // The score table is the heading, a 24-pixel gap and five 12-pixel rows, 84 pixels
                // in all, centered between the bars. Cursor 3 shows all three letters.
                int k3 = (screenHeight - topBarHeight - bottomBarHeight - 84) / 2 + topBarHeight;
                drawText(0, k3, TextTable.strings[33], 1);
                drawSoftKeys(11, -1);
                k3 += 24;
                for(int k2 = 0; k2 < 5; k2++) {
                    int l3 = k3 + k2 * 12;
                    drawNameEntry(highScores[k2 * 2], highScores[k2 * 2 + 1], l3, 3);
                }

                if(selectPressed) {
                    clearKeys();
                    menuMode = 1;
                }
            } else
            if(menuMode == 10) {
                int l3 = (screenHeight - topBarHeight - bottomBarHeight - 48) / 2 + topBarHeight;
                drawText(0, l3, TextTable.strings[34], 1);
                l3 += 12;
                drawText(0, l3, TextTable.strings[35], 1);
                l3 += 24;
                // one name character per byte
                nameCode &= 255 << nameCursor * 8 ^ 0xffffff;
                nameCode |= charIndex << nameCursor * 8;
                drawNameEntry(score, nameCode, l3, nameCursor);
                drawSoftKeys(11, -1);
                blinkTimer++;
                // Left and right cycle charIndex through A to Z (65 to 90), wrapping at both ends.
                // The next position starts from the letter just chosen.
                if(keyLeft) {
                    clearKeys();
                    charIndex--;
                    if(charIndex < 65)
                        charIndex = 90;
                } else
                if(keyRight) {
                    clearKeys();
                    charIndex++;
                    if(charIndex > 90)
                        charIndex = 65;
                } else
                if(selectPressed) {
                    clearKeys();
                    // Select moves to the next letter. After the third letter, position 3 shows
                    // the whole name, and one more select stores it.
                    nameCursor++;
                    blinkTimer = 0;
                    if(nameCursor > 3) {
                        menuMode = 1;
                        // Rows from 4 down to highlightSlot each move one place down, row 4 into
                        // the spare sixth pair. The loop leaves j5 one below highlightSlot, so
                        // j5++ points at the freed row. For highlightSlot 1, rows 4, 3, 2 and 1
                        // shift, and row 1 takes the new score.
                        int j5 = 4;
                        for(; j5 >= highlightSlot; j5--) {
                            highScores[(j5 + 1) * 2] = highScores[j5 * 2];
                            highScores[(j5 + 1) * 2 + 1] = highScores[j5 * 2 + 1];
                        }

                        j5++;
                        highScores[j5 * 2] = score;
                        highScores[j5 * 2 + 1] = nameCode;
                    }
                }
            } else
            if(menuMode == 4) {
                // Modes 4 and 3 show the texts chosen from the main menu, then return to it with
                // the same entry selected.
                drawScrollText(textLines);
                if(selectPressed) {
                    clearKeys();
                    setMenu(1, mainMenuIds, 5);
                }
            } else
            if(menuMode == 3) {
                drawScrollText(textLines);
                if(selectPressed) {
                    clearKeys();
                    setMenu(1, mainMenuIds, 4);
                }
            } else
            if(menuMode == 2) {
				// The music entry label gets its on or off suffix every frame, so it follows
				// musicOn after a toggle.
				if(musicOn == 1)
				    menuItems[indexOf(characterMenuIds, 7)] = TextTable.strings[7] + TextTable.strings[9];
				else
				    menuItems[indexOf(characterMenuIds, 7)] = TextTable.strings[7] + TextTable.strings[8];
				showMenu(true, 11, 12);
				if(selectPressed) {
				    if(lastValue == 24)
				        setMenu(1, mainMenuIds, 3);
				    else
				    if(lastValue == 7) {
				        // Turning music off also stops the current playback.
				        musicOn ^= 1;
				        if(musicOn == 0)
				            sound.stop();
				    }
				    clearKeys();
				} else
				if(backPressed) {
				    setMenu(1, mainMenuIds, 3);
				    clearKeys();
				}
            } else
            if(menuMode == 5) {
                showMenu(true, 11, 12);
                if(selectPressed) {
                    // Confirming id 12 sets state -1, which ends the run loop and destroys the
                    // MIDlet.
                    if(lastValue == 12) {
                        sound.stop();
                        setState(-1);
                    } else
                    if(lastValue == 13)
                        setMenu(1, mainMenuIds, 6);
                    clearKeys();
                } else
                if(backPressed) {
                    setMenu(1, mainMenuIds, 6);
                    clearKeys();
                }
            }
        }
    }	
	
    /**
     * Takes two frames. The first draws the loading screen and drops the previous level, so the
     * message is on screen during the slow loading in the second. Sprites and arrays are created
     * before loadLevel because the level's entries fill them and place the hero. The tile and
     * enemy image sets are chosen by worldIndex, which is level / 4.
     */
    public final void initLevel() {
        if(stateTimer == 0) {
            drawSoftKeys(-1, -1);
            drawLoadingScreen();
            releaseLevel();
            stateTimer++;
            return;
        }
        System.gc();
        worldIndex = level >> 2;
        tileSprites = new ImageLoader();
        heroSprites = new ImageLoader();
        itemSprites = new ImageLoader();
        enemySprites = new ImageLoader();
        player = new SpriteAnimation();
        enemies = new Walker[64];
        items = new Bonus[64];
        projectiles = new Missile[3];
        heroSprites.load("hero", true, true);
        itemSprites.load("items", true, false);
        enemySprites.load("enemy" + (worldIndex + 1), true, true);
        loadLevel(level);
        tileSprites.load("tiles" + (worldIndex + 1), false, false);
        player.begin(heroSprites, 0, true);
        player.setDirection(1);
        hitFlashTimer = -1;
        jumpStep = -1;
        inAir = false;
        cameraX = 0;
        cameraY = 0;
        health = 9;
        playerDead = false;
        followBoss = false;
        subState = 0;
        bossDefeated = false;
        // stageNumber is 5 on the fourth level of each world and the world number otherwise. Level
        // 7 is world 1, and 7 & 3 is 3, giving 5.
        stageNumber = (level & 3) != 3 ? worldIndex + 1 : 5;
        System.gc();
        setState(4);
    }	
    
    /**
     * Tile at pixel (x, y) on the 24-pixel grid. Coordinates outside the map are clamped to the
     * edge tiles, so lookups never leave the array.
     */
    public static int tileAt(int x, int y) {
        int column;
        if((column = x / 24) < 0) column = 0;
        int row;
        if((row = y / 24) < 0) row = 0;
        if(column >= mapWidth) column = mapWidth - 1;
        if(row >= mapHeight) row = mapHeight - 1;
        return tileMap[column + row * mapWidth];
    }

    /**
     * The hero is two tiles tall, so the tile 2 pixels to the left is checked at his feet and one
     * tile up. If both can be entered he steps 2 pixels and faces left; otherwise he stands.
     */
    public static void moveLeft() {
        if(tileAt(player.posX - 2, player.posY) > passableTileLimit && tileAt(player.posX - 2, player.posY - 24) > passableTileLimit) {
            player.setAnimation(1, true);
            player.posX -= 2;
            player.setDirection(-1);
        } else {
            player.setAnimation(0, true);
        }
    }

    /**
     * Works like moveLeft, but at the right edge, posX + width + 2.
     */
    public static void moveRight() {
        if(tileAt(player.posX + player.width + 2, player.posY) > passableTileLimit && tileAt(player.posX + player.width + 2, player.posY - 24) > passableTileLimit) {
            player.setAnimation(1, true);
            player.posX += 2;
            player.setDirection(1);
        } else {
            player.setAnimation(0, true);
        }
    }

    /**
     * When the hero is not jumping sideways and ladderTile is just above the top corner, he snaps
     * to that column and starts animation 5, rising 3 pixels. Otherwise a jump is started if he is
     * neither mid-jump nor in the air.
     */
    public final void climbUpOrJump() {
        boolean flag = false;
        if(!jumpLeft && !jumpRight) {
            if(tileAt(player.posX, player.posY - player.height) == ladderTile) {
                flag = true;
                player.posX = player.posX / 24 * 24;
            }
            if(tileAt(player.posX + player.width, player.posY - player.height) == ladderTile && !flag) {
                flag = true;
                player.posX = player.posX / 24 * 24 + 24;
            }
        }
        if(flag) {
            player.setAnimation(5, true);
            player.posY -= 3;
            player.active = true;
            inAir = false;
        } else
        if(jumpStep < 0 && !inAir)
            jumpStep = 0;
    }

    /**
     * Counterpart of climbUpOrJump for ladderTile just below the feet. The hero snaps to the
     * column, drops one tile if needed, and climbs down only if the tile beneath is passable.
     */
    public final void climbDownOrCrouch() {
        boolean flag = false;
        if(tileAt(player.posX, player.posY + 1) == ladderTile) {
            flag = true;
            player.posX = player.posX / 24 * 24;
        }
        if(tileAt(player.posX + player.width, player.posY + 1) == ladderTile && !flag) {
            flag = true;
            player.posX = player.posX / 24 * 24 + 24;
        }
        if(flag && tileAt(player.posX, player.posY) != ladderTile)
            player.posY += 24;
        if(flag && tileAt(player.posX, player.posY + 1) > passableTileLimit) {
            player.setAnimation(5, true);
            player.posY += 3;
            player.active = true;
            inAir = false;
        } else {
            player.setAnimation(6, false);
        }
    }

    /**
     * Runs once per play frame before drawing. It clamps the hero to the map, handles the death
     * animation (7) and applies keys. It then either advances a jump or applies gravity, and
     * starts the death animation once the hero is dead and on the ground.
     */
    public final void updatePlayer() {
        int i = player.width;
        int j = player.height;
        if(player.posX < 0)
            player.posX = 0;
        if(player.posX + i >= mapWidth * 24)
            player.posX = (mapWidth - 1) * 24;
        if(player.animId == 7) {
            // When the death animation ends, a life is lost. At zero lives, subState 2 shows game
            // over; otherwise the hero returns to the spawn point with full health.
            if(player.finished) {
                lives--;
                if(lives == 0) {
                    subState = 2;
                } else {
                    player.setAnimation(0, true);
                    player.setDirection(1);
                    player.setPosition(spawnX, spawnY);
                    playerDead = false;
                    health = 9;
                }
            }
        } else {
            if(showingText || playerDead || bossDefeated) {
                player.setAnimation(0, true);
            } else {
                // While its flag is set, a diagonal jump keeps moving and tries to jump again on
                // every frame. climbUpOrJump only starts a jump when none is running and the hero
                // is on the ground.
                if(jumpLeft) {
                    moveLeft();
                    climbUpOrJump();
                } else
                if(jumpRight) {
                    moveRight();
                    climbUpOrJump();
                }
                if(keyLeft)
                    moveLeft();
                else
                if(keyRight)
                    moveRight();
                else
                if(keyUp)
                    climbUpOrJump();
                else
                if(keyDown)
                    climbDownOrCrouch();
                else
                if(player.animId != 2 || player.finished) {
                    // With no key held, the hero idles unless the shooting animation (2) is still
                    // running. Mid-jump or on a ladder, the animation is paused instead.
                    if(jumpStep < 0 && player.animId != 5)
                        player.setAnimation(0, true);
                    else
                        player.active = false;
                }
                // Fire takes the first free of the three projectile slots and aims at a point
                // three quarters of a screen ahead in the facing direction. With all slots busy,
                // nothing fires. The key is cleared either way, so each press fires at most once.
                if(keyFire) {
                    if(player.animId != 5) {
                        boolean flag = false;
                        int i1 = 0;
                        for(; i1 < 3; i1++)
                            if(projectiles[i1] == null) {
                                flag = true;
                                break;
                            }

                        if(flag) {
                            projectiles[i1] = new Missile();
                            projectiles[i1].init(heroSprites, player.posX, player.posY, player.posX + (screenWidth * 3) / 4 * player.direction, player.posY, player.width, player.height, 0, 0, weaponLevel, 10);
                            if(player.animId == 0)
                                player.setAnimation(2, false);
                        }
                    }
                    clearKeys();
                }
            }
            // While jumping, the hero rises jumpHeights[jumpStep] pixels if both head corners are
            // free. A blocked head snaps posY down to the tile edge, so 100 becomes 96, and sets
            // jumpStep to -2 so that the increment below ends the jump at -1.
            if(jumpStep >= 0) {
                inAir = true;
                if(tileAt(player.posX, player.posY - j) > passableTileLimit && tileAt(player.posX + i, player.posY - j) > passableTileLimit) {
                    player.setAnimation(3, false);
                    player.posY -= jumpHeights[jumpStep];
                } else {
                    player.posY = (player.posY / 24) * 24;
                    jumpStep = -2;
                }
                if(++jumpStep >= jumpHeights.length)
                    jumpStep = -1;
            } else
            if(player.animId != 5) {
                inAir = true;
                // k is the top of the next tile row. Standing on deadlyTile kills the hero.
                int k = (player.posY / 24 + 1) * 24;
                // Only the tile under the left foot is tested.
                if(tileAt(player.posX, k) == deadlyTile) {
                    health = 0;
                    playerDead = true;
                }
                // The hero falls 6 pixels per frame while both foot tiles are above ladderTile, or
                // while he is in the upper part of a tile. Landing puts his bottom on the last
                // pixel of the row above k.
                if(tileAt(player.posX, k) > ladderTile && tileAt(player.posX + i, k) > ladderTile || player.posY % 24 < 18) {
                    player.setAnimation(4, false);
                    player.posY += 6;
                } else {
                    // Landing ends any sideways jump.
                    player.posY = k - 1;
                    inAir = false;
                    jumpLeft = false;
                    jumpRight = false;
                }
            }
            // The death animation waits until the hero stands on the ground and is not jumping.
            if(playerDead && player.animId != 7 && !inAir && jumpStep < 0)
                player.setAnimation(7, false);
        }
    }

    /**
     * Draws k as exactly l digits with leading zeros, starting from a divisor of 10 to the power l
     * - 1, so 1234 with l 6 gives 001234. flag picks font digits 8 pixels apart; otherwise the HUD
     * digits from itemSprites are used, 9 pixels apart.
     */
    public static void drawNumber(int i, int j, int k, int l, boolean flag) {
        int i1 = 1;
        for(int l1 = 0; l1 < l - 1; l1++)
            i1 *= 10;

        for(int j1 = 0; j1 < l; j1++) {
            int k1 = k / i1;
            k -= k1 * i1;
            i1 /= 10;
            if(flag) {
                graphics.drawImage(fontSprites.images[k1 + 30], i, j, Graphics.TOP | Graphics.LEFT);
                i += 8;
            } else {
                graphics.drawImage(itemSprites.images[33 + k1], i, j, Graphics.TOP | Graphics.LEFT);
                i += 9;
            }
        }
    }

    /**
     * Draws the status bar along the top: a tiled background and frame pieces, then the weapon
     * icon (image 19 for base weapon 10). It also shows lives capped at 9 as one digit, one
     * 4-pixel health pip per point and the score as six digits.
     */
    public final void drawHud() {
        int l2 = itemSprites.images[30].getWidth();
        int k3 = itemSprites.images[31].getWidth();
        int k = itemSprites.images[32].getWidth();
        for(int i = 0; i < screenWidth; i += k)
            graphics.drawImage(itemSprites.images[32], i, 0, Graphics.TOP | Graphics.LEFT);

        int j = screenWidth - k3;
        graphics.drawImage(itemSprites.images[31], j, 0, Graphics.TOP | Graphics.LEFT);
        j -= l2;
        graphics.drawImage(itemSprites.images[30], j, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(itemSprites.images[19 + weaponLevel - 10], j + 7, 2, Graphics.TOP | Graphics.LEFT);
        j -= k3;
        graphics.drawImage(itemSprites.images[31], j, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(itemSprites.images[30], 0, 0, Graphics.TOP | Graphics.LEFT);
        j = (screenWidth - k3 * 2 - l2 * 2) / 2 + 8;
        int i3 = j + k3;
        graphics.drawImage(itemSprites.images[31], j, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(itemSprites.images[30], j + k3, 0, Graphics.TOP | Graphics.LEFT);
        j = (i3 - itemSprites.images[29].getWidth() - 3 - 9 - 3 - itemSprites.images[28].getWidth()) / 2;
        graphics.drawImage(itemSprites.images[29], j, 5, Graphics.TOP | Graphics.LEFT);
        int i2;
        if((i2 = lives) > 9) i2 = 9;
        j += itemSprites.images[29].getWidth() + 3;
        drawNumber(j, 5, i2, 1, false);
        j += 12;
        graphics.drawImage(itemSprites.images[28], j, 5 + 1, Graphics.TOP | Graphics.LEFT);
        j += 2;
        for(int j2 = 0; j2 < health; j2++)
            graphics.drawImage(itemSprites.images[27], j + j2 * 4, 5 + 3, Graphics.TOP | Graphics.LEFT);

        j = i3 + (i3 - 54) / 2 - 8;
        drawNumber(j, 5, score, 6, false);
    }

    /**
     * Moves the camera and draws the visible tiles below the 24-pixel status bar. The target keeps
     * the hero a quarter screen from the edge behind him, or centers the boss when followBoss is
     * set, and puts him three fifths of the way down the play area. Each frame the camera covers a
     * fifth of the remaining distance, and the 8 fractional bits keep small steps from rounding
     * away. A 200-pixel gap (51200) first closes by 40 pixels.
     */
    public final void drawMap() {
        // camera target in 24.8 fixed point
        int targetX;
        int targetY;
        if(!followBoss)
            if(player.direction == 1)
                targetX = (player.posX - screenWidth / 4) << 8;
            else
                targetX = (player.posX - screenWidth + screenWidth / 4 + player.width) << 8;
        else
            targetX = ((boss.body.posX - screenWidth / 2) + boss.body.width / 2) << 8;
        if(!followBoss)
            targetY = (player.posY - ((screenHeight - 24) / 5) * 3) << 8;
        else
            targetY = (boss.body.posY - ((screenHeight - 24) / 5) * 3) << 8;
        // The target is clamped so the view never shows past the map's edges.
        if(targetX < 0)
            targetX = 0;
        if(targetX > (mapWidth * 24 - screenWidth) << 8)
            targetX = (mapWidth * 24 - screenWidth) << 8;
        if(cameraX != targetX)
            cameraX += (targetX - cameraX) / 5;
        if(targetY < 0)
            targetY = 0;
        if(targetY > (mapHeight * 24 - (screenHeight - 24)) << 8)
            targetY = (mapHeight * 24 - (screenHeight - 24)) << 8;
        if(cameraY != targetY)
            cameraY += (targetY - cameraY) / 5;
        // i and j are the view's pixel origin, and k and l its first tile column and row. i1 and
        // j1 are the screen position of that tile, at most 23 pixels off, with j1 shifted 24 down
        // below the bar. Two extra columns and rows cover the partly visible tiles.
        int i = cameraX >> 8;
        int j = cameraY >> 8;
        int k = i / 24;
        int l = j / 24;
        int i1 = -i % 24;
        int j1 = -j % 24 + 24;
        int k1 = screenWidth / 24 + 2;
        int l1 = (screenHeight - 24) / 24 + 2;
        int i2 = i1;
        for(int i3 = l; i3 < l + l1; i3++) {
            int j2 = i2;
            for(int k2 = k; k2 < k + k1; k2++) {
                // Cells off the map are filled with the current colour instead.
                if(k2 >= 0 && i3 >= 0 && k2 < mapWidth && i3 < mapHeight)
                    graphics.drawImage(tileSprites.images[tileMap[k2 + i3 * mapWidth]], j2, j1, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.fillRect(j2, j1, 24, 24);
                j2 += 24;
            }

            j1 += 24;
        }

    }

    /**
     * Runs once per play frame after the map is drawn, so objects appear over it. Items are
     * animated and collected on contact. Enemies harm the hero and are removed once their
     * item-sprite animation ends, and touching the boss kills at once. Projectiles explode on
     * walls, damage the boss or hit one enemy, and are freed when their explosion ends.
     */
    public final void updateEntities() {
        for(int i = 0; i < itemCount; i++) {
            if(items[i] == null)
                continue;
            SpriteAnimation item = items[i].sprite;
            // Only items with an index below 54 have update called.
            if(items[i].index < 54) items[i].update();
            if(heroOverlaps(item.posX, item.posY - item.height, item.posX + item.width, item.posY)) {
                // Animations 11 and up also set the weapon, so animation 12 gives weaponLevel 11.
                if(item.animId >= 11) {
                    weaponLevel = 10 + (item.animId - 11);
                }
                hitIndex = i;
                items[i].collect();
            }
            // An item is removed once animation 0 has finished.
            if(item.animId == 0 && item.finished)
                items[i] = null;
        }

        for(int j = 0; j < enemyCount; j++) {
            if(enemies[j] == null) continue;
            
            SpriteAnimation enemy;
            // An enemy whose sprite draws from itemSprites skips the harm checks and is removed
            // when that animation ends.
            if((enemy = enemies[j].sprite).frameSet != itemSprites) {
                boolean inFront = false;
                // inFront means the hero overlaps the enemy's leading edge in its facing direction
                // and stands on the same ground line, with equal posY.
                if(enemy.direction == -1)
                    inFront = player.posX + player.width >= enemy.posX && player.posX < enemy.posX && player.posY == enemy.posY;
                else
                    inFront = enemy.posX + enemy.width > player.posX && enemy.posX < player.posX && player.posY == enemy.posY;
                // Harm is dealt only while the hero is neither blinking after a hit nor dying. The
                // first contact sets hitFlashTimer to 0, which blocks every later enemy this
                // frame. Damage is baseAnim / 3 + 1, the enemy kind plus one, so kind 2 takes 3 of
                // the 9 health.
                if(hitFlashTimer < 0 && player.animId != 7) {
                    if(inFront) {
                        hitFlashTimer = 0;
                        enemies[j].attack();
                    }
                    if(heroOverlaps(enemy.posX, enemy.posY - enemy.height, enemy.posX + enemy.width, enemy.posY))
                            hitFlashTimer = 0;
                    if(hitFlashTimer == 0)
                            health -= enemies[j].baseAnim / 3 + 1;
                    if(health <= 0) {
                        health = 0;
                        playerDead = true;
                    }
                }
            }
            enemies[j].update();
            if(enemy.frameSet == itemSprites && enemy.finished)
                enemies[j] = null;
        }

        if(boss != null) {
            boss.update();
            SpriteAnimation body;
            // Touching the boss kills the hero at once and switches the boss to animation baseAnim
            // + 1.
            if(heroOverlaps((body = boss.body).posX, body.posY - body.height, body.posX + body.width, body.posY) && !playerDead) {
                body.setAnimation(boss.baseAnim + 1, true);
                health = 0;
                playerDead = true;
            }
        }
        for(int k = 0; k < 3; k++)
            if(projectiles[k] != null) {
                SpriteAnimation missile = projectiles[k].sprite;
                projectiles[k].update();
                // A missile explodes when either front corner enters a blocking tile. An exploding
                // missile (animation 15) damages nothing.
                if(tileAt(missile.posX, missile.posY) <= passableTileLimit || tileAt(missile.posX + missile.width, missile.posY) <= passableTileLimit)
                    projectiles[k].explode();
                if(boss != null && missile.animId != 15) {
                    SpriteAnimation target;
                    if(rectsOverlap(missile.posX, missile.posY - missile.height, missile.posX + missile.width, missile.posY,
                            (target = boss.body).posX, target.posY - target.height, target.posX + target.width, target.posY)) {
                        projectiles[k].explode();
                        // Each hit takes weaponLevel - 9 hit points, 1 with the base weapon.
                        boss.hitPoints -= weaponLevel - 10 + 1;
                        // Each hit scores 50, and defeat adds 10000 once, guarded by bossDefeated.
                        score += 50;
                        if(boss.hitPoints <= 0 && !bossDefeated) {
                            boss.defeatTimer = 0;
                            boss.defeated = true;
                            bossDefeated = true;
                            score += 10000;
                        }
                    }
                }
                for(int l = 0; l < enemyCount; l++) {
                    if(enemies[l] == null) continue;
                    SpriteAnimation target;
                    if(rectsOverlap(missile.posX, missile.posY - missile.height, missile.posX + missile.width, missile.posY,
                            (target = enemies[l].sprite).posX, target.posY - target.height, target.posX + target.width, target.posY) 
                            && target.frameSet != itemSprites && missile.animId != 15) {
                        enemies[l].hit();
                        projectiles[k].explode();
                        // One missile hits at most one enemy.
                        break;
                    }
                }

                if(missile.animId == 15 && missile.finished)
                    projectiles[k] = null;
            }

    }

    /**
     * Draws the given font images in the bottom corners: left at the left and right at the right.
     * -1 skips that side.
     */
    public static void drawSoftKeys(int left, int right) {
        if(left != -1)
            graphics.drawImage(fontSprites.images[left], 1, (screenHeight - fontSprites.images[left].getHeight()) - 1, Graphics.TOP | Graphics.LEFT);
        if(right != -1)
            graphics.drawImage(fontSprites.images[right], (screenWidth - fontSprites.images[right].getWidth()) - 1, (screenHeight - fontSprites.images[right].getHeight()) - 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the dialogue box at the bottom with up to three lines of textLines from textLineIndex.
     * It stops early at a # line once text has been drawn, so each # line begins a page. A # line
     * sets the portrait: '#3' gives portrait 3, image 60. Select turns the page, and back or the
     * end of the text closes the box and restarts the touched item with animation 1.
     */
    public final void drawTextBox() {
        int i = screenHeight - 40 - 16 - 4;
        drawPanel(0, i, screenWidth - 24, 32, 1);
        int j = 0;
        int k = textLineIndex;
        // a "#n" line selects portrait n and starts a new page
        while(k < textLines.length) {
            if(textLines[k].charAt(0) == '#') {
                if(j != 0)
                    break;
                portraitIndex = textLines[k].charAt(1) - 48;
                k++;
            } else {
                drawText(43, screenHeight - 40 - 8 + j * 9, textLines[k], 0);
                k++;
                j++;
            }
            if(j >= 3)
                break;
        }

        if(selectPressed) {
            textLineIndex = k;
            clearKeys();
        }
        if(backPressed || textLineIndex >= textLines.length) {
            items[hitIndex].sprite.begin(itemSprites, 1, false);
            showingText = false;
            clearKeys();
        }
        graphics.drawImage(itemSprites.images[57 + portraitIndex], 10, i + 8 + 2, Graphics.TOP | Graphics.LEFT);
        drawSoftKeys(11, 12);
    }

    /**
     * Runs one frame of play. In subState 0 the order is hero logic, map, objects, dialogue, hero
     * sprite, then the status bar on top. The pause menu runs in the same frame its key is
     * pressed, because subState 1 is tested after the chain.
     */
    public final void updateGame() {
        sound.play();
        if(subState == 0) {
            updatePlayer();
            drawMap();
            updateEntities();
            if(showingText)
                drawTextBox();
            // blink the hero while invulnerable after a hit
            if(hitFlashTimer < 0 || (hitFlashTimer >> 2 & 1) != 0 || player.animId == 7)
                player.update();
            // hitFlashTimer counts from 0 to 23 after a hit and then returns to -1. The hero is
            // drawn on frames 4 to 7, 12 to 15 and 20 to 23, so he blinks every four frames.
            if(hitFlashTimer >= 0)
                hitFlashTimer++;
            if(hitFlashTimer >= 24)
                hitFlashTimer = -1;
            drawHud();
            if(!showingText) {
                if(backPressed) {
                    subState = 1;
                    // Back opens the pause menu with the resume entry (id 15) selected.
                    setMenu(1, gameOverMenuIds, 15);
                    clearKeys();
                }
                if(subState == 0)
                    drawSoftKeys(-1, 8);
            }
        } else
        if(subState == 2) {
            drawText(0, 0, TextTable.strings[32], 3);
            drawSoftKeys(11, -1);
            if(selectPressed) {
                clearKeys();
                stateTimer = 0;
                // Game over goes through the title state, which checks the score against the
                // table.
                setState(6);
            }
        } else
        if(subState == 3) {
            drawText(0, 0, TextTable.strings[18] + TextTable.strings[19], 3);
            drawSoftKeys(11, -1);
            if(selectPressed) {
                clearKeys();
                stateTimer = 0;
                // Clearing a level moves on to the next one.
                level++;
                // Beating a level unlocks the next one for the level menu; none follows the sixteenth.
                if(level < 16 && level + 1 > maxLevel)
                    maxLevel = level + 1;
                showEnding = false;
                sound.stop();
                // After the sixteenth level (four worlds), the game returns to the title, and
                // showEnding has the menu show the closing text.
                if(level == 16) {
                    setState(6);
                    showEnding = true;
                } else {
                    setState(3);
                }
            }
        }
        if(subState == 1) {
            if(sound.isLooping())
                if(musicOn == 1)
                    menuItems[indexOf(gameOverMenuIds, 7)] = TextTable.strings[7] + TextTable.strings[9];
                else
                    menuItems[indexOf(gameOverMenuIds, 7)] = TextTable.strings[7] + TextTable.strings[8];
            showMenu(true, 11, -1);
            if(selectPressed) {
                // Id 16 leaves to the title, 7 toggles music and 15 resumes play.
                if(lastValue == 16) {
                    stateTimer = 0;
                    setState(6);
                } else
                if(lastValue == 7) {
                    musicOn ^= 1;
                    if(musicOn == 0)
                        sound.stop();
                } else
                if(lastValue == 15)
                    subState = 0;
                clearKeys();
            }
        }
    }  
    
    /**
     * Drops every reference of the current level, so the garbage collector can free it before the
     * next load.
     */
    public final void releaseLevel() {
        tileSprites = null;
        heroSprites = null;
        itemSprites = null;
        enemySprites = null;
        player = null;
        enemies = null;
        items = null;
        projectiles = null;
        tileMap = null;
        boss = null;
    }    
    
    /**
     * Takes two frames, like initLevel. The first stops sound and draws the clock image while no
     * font is loaded yet, or the loading text once it is. The second frees the level, loads the
     * font once, checks the score and opens the menu in mode 0.
     */
    public final void showTitleScreen() {
        if(stateTimer == 0) {
            drawSoftKeys(-1, -1);
            sound.stop();
            if(fontSprites == null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(clockImage, (screenWidth - clockImage.getWidth()) / 2, (screenHeight - clockImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawLoadingScreen();
            }
            stateTimer = 2;
        } else {
            releaseLevel();
            System.gc();
            if(fontSprites == null) {
                clockImage = null;
                fontSprites = new ImageLoader();
                fontSprites.load("font", true, false);
            }
            highlightSlot = -1;
            hasNewHighScore = false;
            // The score enters at the first row it strictly beats, so a tie does not place. With
            // rows 50000, 40000 and so on, 45000 takes row 1.
            for(int i = 0; i < 5; i++) {
                if(score <= highScores[i * 2])
                    continue;
                highlightSlot = i;
                hasNewHighScore = true;
                break;
            }

            stateTimer = 0;
            menuMode = 0;
            setState(2);
        }
    }    

    /**
     * Shows a black screen with the loading text in a centered panel.
     */
    public final void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawText(0, 0, TextTable.strings[17], 3);
    }

    /**
     * Called by the system on the UI thread. Drawing and game updates happen only here, and the
     * current Graphics is stored in static fields for the drawing helpers. A paint less than 25 ms
     * after the last update runs no update. Every paint, paused or not, clears frameWait and wakes
     * run.
     */
    public synchronized void paint(Graphics g) {
    	if (initFrames != 0) {
            screenHeight = getHeight(); 
            screenWidth = getWidth();
            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            initFrames--;
        } else if(!paused) {
            graphics = g;
            SpriteAnimation.graphics = g;
            if(System.currentTimeMillis() - lastFrameTime >= 25L) {
                lastFrameTime = System.currentTimeMillis();
                updateState();
            }
        }
        
        frameWait = false;
        notifyAll();
    }
    
	/**
	 * Reads the four bytes at i as a little-endian int, so bytes 04 03 02 01 give 0x01020304.
	 */
	public static int readInt(byte abyte0[], int i) {
		return (abyte0[i] & 0xff) + ((abyte0[i + 1] & 0xff) << 8) + ((abyte0[i + 2] & 0xff) << 16) + ((abyte0[i + 3] & 0xff) << 24);
	}

	/**
	 * The inverse of readInt, lowest byte first.
	 */
	public static void writeInt(byte abyte0[], int i, int j) {
		abyte0[i] = (byte) (j & 0xff);
		abyte0[i + 1] = (byte) (j >> 8 & 0xff);
		abyte0[i + 2] = (byte) (j >> 16 & 0xff);
		abyte0[i + 3] = (byte) (j >> 24 & 0xff); 
	}

    /**
     * Settings and scores share one 64-byte record: byte 0 holds music, byte 1 the highest
     * unlocked level, and from offset 7 come five 8-byte rows of score then name. With no record
     * yet, defaults are written first: maxLevel 1 and scores from 50000 down to 10000. Any
     * record-store exception is ignored.
     */
    public final void loadHighScores() {
        try {
            byte abyte0[] = new byte[64]; 
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("VMBLDS", true)).getNumRecords() > 0) {
                // The first record added to a store has id 1.
                recordstore.getRecord(1, abyte0, 0);
                musicOn = abyte0[0];
                maxLevel = abyte0[1];
            } else {
                maxLevel = 1;
                abyte0[0] = (byte) musicOn;
                abyte0[1] = (byte) maxLevel;
                for(int i = 0; i < 5; i++) {
                    writeInt(abyte0, 7 + i * 8, (5 - i) * 10000);
                    writeInt(abyte0, 7 + i * 8 + 4, 2960685);
                }

                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            for(int j = 0; j < 5; j++) {
                highScores[j * 2] = readInt(abyte0, 7 + j * 8);
                highScores[j * 2 + 1] = readInt(abyte0, 7 + j * 8 + 4);
            }

            recordstore.closeRecordStore();
        }
        catch(Exception ex) {
        }
    }

    /**
     * Writes the same layout as loadHighScores. The store is opened without creating it, so when
     * it is missing the call throws and nothing is saved.
     */
    public final void saveHighScores() {
        try {
            byte abyte0[] = new byte[64];
            abyte0[0] = (byte) musicOn;
            abyte0[1] = (byte) maxLevel;
            for(int i = 0; i < 5; i++) {
                writeInt(abyte0, 7 + i * 8, highScores[i * 2]);
                writeInt(abyte0, 7 + i * 8 + 4, highScores[i * 2 + 1]);
            }

            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("VMBLDS", false)).getNumRecords() > 0) {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            else
                recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception ex) {
        }
    }
    
    /**
     * Called after input is handled, so one press acts once. jumpLeft and jumpRight are left
     * alone, so a diagonal jump continues.
     */
    private static void clearKeys() {
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        backPressed = false;
        selectPressed = false;
    }

    /**
     * Each new press cancels any jump. The two soft keys (-6 and -7) set select and back only.
     * Digits are checked before game actions, so they win on devices that map digits to actions.
     * Digit '5' and the FIRE action set both fire and select.
     */
    public void keyPressed(int keyCode) {
    	int action = 0;
        jumpLeft = false;
        jumpRight = false;
        lastKey = keyCode; if(lastKey == -6) {
            selectPressed = true;
            return;
        }
        if(lastKey == -7) {
            backPressed = true;
            return;
        }
        try {
            action = getGameAction(keyCode);
        }
        catch(Exception exception) { }
        if(lastKey == KEY_NUM1) {
            jumpLeft = true;
            return;
        }
        if(lastKey == KEY_NUM2) {
            keyUp = true;
            return;
        }
        if(lastKey == KEY_NUM3) {
            jumpRight = true;
            return;
        }
        if(lastKey == KEY_NUM4) {
            keyLeft = true;
            return;
        }
        if(lastKey == KEY_NUM5) {
            keyFire = true;
            selectPressed = true;
            return;
        }
        if(lastKey == KEY_NUM6) {
            keyRight = true;
            return;
        }
        if(lastKey == KEY_NUM8) {
            keyDown = true;
            return;
        }
        if(action == UP) {
            keyUp = true;
            return;
        }
        if(action == DOWN) {
            keyDown = true;
            return;
        }
        if(action == LEFT) {
            keyLeft = true;
            return;
        }
        if(action == RIGHT) {
            keyRight = true;
            return;
        }
        if(action == FIRE) {
            keyFire = true;
            selectPressed = true;
            return;
        } else {
            return;
        }
    }

    /**
     * Releasing any key clears every held flag, so movement lasts only while a key is down.
     */
    public void keyReleased(int keyCode) {
        clearKeys();
    }

	/**
	 * Stops sound and halts updates while the canvas is hidden; paint still clears frameWait while
	 * paused.
	 */
	public void hideNotify() {
    	sound.stop();
    	paused = true;
    }

    /**
     * Updates resume on the next paint, and the next menu or play frame calls sound.play again.
     */
    public void showNotify() {
    	paused = false;
    }
    
}

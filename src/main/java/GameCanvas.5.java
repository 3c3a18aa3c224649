import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public SmsPurchaseDialog host = null;
    public final int tickInterval;
    public MapScene level;
    public int currentId;
    public MapScene nextLevel;
    public Player2 player;
    public Player2[] players;
    public static Graphics visibleScreen;
    public static Random random;
    public boolean paused;
    public int action;
    public static int screenWidth;
    public static int screenHeight;
    public ObjectList mapData;
    public static int gameState;
    public static Image spriteSheet;

    // UI elements
    public Image faceImage;
    public int charSpacing;
    public int frame;
    public boolean actionPending;
    public int comboCount;
    public boolean soundOn;
    public int lastX;
    public int menuIndex;
    public int selectedIndex;
    public int scrollOffset;
    public int selectedMember;
    public int listRow;
    public int equipTab;
    public int flashTimer;
    public int columns;
    public int battleMode;
    public int cellWidth;
    public int cellHeight;
    public int attackPhase;
    public int activeIndex;
    public int maxNpcs;
    public boolean flagged;
    public int statePhase;

    // Menu options
    public String[] activeMenu;
    public static final String[] gameMenuItems;
    public int levelTimer;
    public boolean firstRun;
    public int attack;
    public int defense;
    public int agility;
    public int luck;
    public int gold;
    public String[] cachedText;
    public int loadTotal;
    public int loadCurrent;
    public int loadSpeed;
    public String tipText;
    public int tipLength;
    public int tipIndex;
    public String[] menuLabels2;
    public boolean isPaused;
    public int fadeValue;
    public int experience;
    public int nextActionId;
    public int creditPage;
    public static final Font font;

    // Animation frame indices
    public static final short[] iconOffsets;

    /**
     * Draws cachedText from line agility onward, with a scrollbar whose thumb sits at y =
     * loadSpeed. When cachedText is null, frame is reset so the loading sequence runs again.
     */
    public void drawScrollableList() {

        if (this.cachedText == null) {
            this.frame = 0;
        } else {
            this.visibleScreen.setColor(16777215);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
            int i = 1;
            this.visibleScreen.setColor(0);
            // Stops at the last line even when fewer than attack lines remain.
            for (int j = 0; j < this.attack && j + this.agility < this.defense; ++j) {
                // 16 | 4 is TOP | LEFT.
                this.visibleScreen.drawString(this.cachedText[j + this.agility], 4, i, 16 | 4);
                i += this.luck;
            }

            this.visibleScreen.setColor(214, 211, 206);
            this.visibleScreen.fillRect(screenWidth - 10, 0, 10, screenHeight - 20);
            this.visibleScreen.setColor(68, 171, 222);
            this.visibleScreen.fillRect(0, screenHeight - 20, screenWidth, 20);
            this.visibleScreen.setColor(255);
            this.visibleScreen.drawString("返回", screenWidth - 34, screenHeight - 20, 0);
            // The thumb is drawn only when it is shorter than the track, which means the text is
            // longer than one screen.
            if (this.loadTotal < screenHeight - 20) {
                this.visibleScreen.setColor(132, 130, 132);
                this.visibleScreen.fillRect(screenWidth - 9, this.loadSpeed, 9, this.loadTotal);
            }

            if (this.paused) {
                // Game action 1 is UP and 6 is DOWN in Canvas. The line offset and the thumb move
                // together by one step.
                if (this.action == 1) {
                    if (this.agility > 0) {
                        --this.agility;
                    }

                    if (this.loadSpeed > 0) {
                        this.loadSpeed -= this.loadCurrent;
                    }
                }

                if (this.action == 6) {
                    // The top line stops at defense - attack, so the last screen is still full of
                    // text.
                    if (this.agility < this.defense - this.attack) {
                        ++this.agility;
                    }

                    if (this.loadSpeed + this.loadTotal < screenHeight - 20) {
                        this.loadSpeed += this.loadCurrent;
                        // The thumb is clamped so its bottom edge sits on the top of the soft key
                        // bar.
                        if (this.loadSpeed + this.loadTotal > screenHeight - 20) {
                            this.loadSpeed = screenHeight - 20 - this.loadTotal;
                        }
                    }
                }
            }

        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void drawTitleMenu() {
        this.visibleScreen.setColor(0x000000);
        this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
        renderWorld();

        drawMenuBox(visibleScreen, activeMenu, menuIndex, 0, 0, screenWidth, screenHeight,
                font, 0xFFFFFF, 0x000000, 0x000000, 0xFF0000, true);
    }

    /**
     * Sizes the box from its own text. Rows are as tall as the widest single character plus 4, and
     * the box is as wide as the widest option plus 20. With a widest option of 4 chars at 12 px,
     * the box is 68 px wide with 16 px rows. selectedIndex must be a valid index into options.
     */
    public void drawMenuBox(Graphics g,
            String[] options,
            int selectedIndex,
            int x, int y, int boxWidth, int boxHeight,
            Font font,
            int borderColor, int bgColor, int highlightColor, int highlightTextColor,
            boolean centered) {
        g.setFont(font);

        // Widest option and widest single character decide the box size
        int maxItemWidth = 0;
        int itemWidth = 0;
        int maxItemHeight = 0;
        for (int i = 0; i < options.length; i++) {
            int length = 0;
            for (int j = 0; j < options[i].length(); j++) {
                int charWidth = font.charWidth(options[i].charAt(j));
                if (charWidth > maxItemHeight) {
                    maxItemHeight = charWidth;
                }
                length += charWidth;
            }
            if (length > maxItemWidth) {
                maxItemWidth = length;
            }
        }
        maxItemWidth += 20;
        maxItemHeight += 4;

        int menuHeight = options.length * maxItemHeight;

        int menuX = x;
        int menuY = y;
        // When centered, x and y are ignored and the box is centered in a boxWidth by boxHeight
        // area that starts at 0,0.
        if (centered) {
            menuX = (boxWidth - maxItemWidth) >> 1; // Centered horizontally
            menuY = (boxHeight - menuHeight) >> 1;  // Centered vertically
        }

        // Draw the menu background
        g.setColor(bgColor);
        g.fillRect(menuX, menuY, maxItemWidth, menuHeight);

        // Draw row dividers and commands
        g.setColor(borderColor);
        for (int i = 0; i < options.length; i++) {
            g.drawRect(menuX, menuY + i * maxItemHeight, maxItemWidth, maxItemHeight);
            // The baseline sits 2 px above the bottom of the row.
            g.drawString(options[i], menuX + (maxItemWidth >> 1), menuY + i * maxItemHeight + (maxItemHeight - 2), Graphics.HCENTER | Graphics.BASELINE);
        }

        // Draw the highlight rectangle for the selected option
        g.setColor(highlightColor);
        // The highlight is inset by 1 px so the row border stays visible around it.
        g.fillRect(menuX + 1, menuY + selectedIndex * maxItemHeight + 1, maxItemWidth - 1, maxItemHeight - 1);

        // Draw the highlighted option text
        g.setColor(highlightTextColor);
        g.drawString(options[selectedIndex], menuX + (maxItemWidth >> 1), menuY + selectedIndex * maxItemHeight + (maxItemHeight - 2), Graphics.HCENTER | Graphics.BASELINE);
    }

    public void drawMainMenu() {
        this.visibleScreen.setColor(0x000000);
        this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
        this.renderWorld();

        // levelTimer serves as the selected index into gameMenuItems.
        drawMenuBox(visibleScreen, gameMenuItems, levelTimer, 0, 0, screenWidth, screenHeight,
                font, 0xFFFFFF, 0x000000, 0x000000, 0xFF0000, true);

    }

    /**
     * Loading runs over three calls. Frame 0 draws the loading text and stops music, frame 1 only
     * counts, and a later frame does the map switch. This way the loading screen is on show before
     * the heavy work starts.
     */
    public void updateState() {
        if (this.frame != 0) {
            if (this.frame > 1) {
                // Resets the map name timer, so renderWorld shows the new map name again.
                this.lastX = 0;
                this.isPaused = false;
                if (!this.firstRun) {
                    // A currentId of -1 leads to state 14 instead of play.
                    if (this.currentId != -1) {
                        this.gameState = 1;
                        if (this.flagged) {
                            if (this.comboCount == 16 && this.currentId == 6) {
                                player.currentTrigger = this.level.labels[0];
                                this.creditPage = 71;
                            }
                            enterLoadingState();
                            if (this.comboCount == 13) {
                                this.actionPending = true;
                            }
                        } else if (this.comboCount == 16 && this.currentId == 6) {
                            removeFromPending(this.level.labels[0]);
                        }

                        if (this.fadeValue == this.currentId) {
                            this.creditPage = this.experience;
                            enterLoadingState();
                            if (this.level.labels != null) {
                                player.currentTrigger = this.level.labels[0];
                            }

                            if (this.comboCount == 21 && this.fadeValue == 15) {
                                this.actionPending = true;
                                removeFromPending(this.level.labels[1]);
                            }

                            if (this.fadeValue == 11) {
                                removeFromPending(this.level.labels[2]);
                            }

                            if (this.currentId == 8 && this.comboCount == 26) {
                                this.actionPending = true;
                            }

                            // 100 keeps this block from running again when this map is entered
                            // next, as long as no map id equals 100.
                            this.fadeValue = 100;
                        }

                        if (this.currentId == 6 && this.comboCount >= 26) {
                            this.level.tiles[36].tileType = 16;
                        }

                        if (this.comboCount == 42 && this.currentId == 34) {
                            removeFromPending(this.level.labels[1]);
                            removeFromPending(this.level.labels[2]);
                        }

                        if (this.nextActionId == 22 && this.currentId == 22) {
                            removeFromPending(this.level.labels[0]);
                        }
                    } else {
                        this.gameState = 14;
                    }
                } else {
                    this.enterLoadingState();
                    this.firstRun = false;
                    this.actionPending = true;
                }

                this.frame = 0;
                if (this.soundOn) {
                    this.playMidi("/map.mid");
                    this.startMusic(-1);
                    // Entry 4 of the game menu always reflects the current sound setting after a
                    // load.
                    gameMenuItems[4] = "声音 开";
                } else {
                    gameMenuItems[4] = "声音 关";
                }

                return;
            }

            ++this.frame;
        } else {

            this.visibleScreen.setColor(0x000000);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
            this.visibleScreen.setColor(0xFFFFFF);
            this.visibleScreen.drawString("载入中....", screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.BASELINE);

            stopMusic();

            ++this.frame;
        }

    }

    public void onTick() {

    }

    public void drawItemList() {

        if (this.cachedText == null) {
            this.frame = 0;
        } else {
            this.visibleScreen.setColor(16777215);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
            int i = 1;
            this.visibleScreen.setColor(0);
            for (int j = 0; j < this.attack && j + this.agility < this.defense; ++j) {
                this.visibleScreen.drawString(this.cachedText[j + this.agility], 4, i, 16 | 4);
                i += this.luck;
            }

            this.visibleScreen.setColor(214, 211, 206);
            this.visibleScreen.fillRect(screenWidth - 10, 0, 10, screenHeight - 20);
            this.visibleScreen.setColor(68, 171, 222);
            this.visibleScreen.fillRect(0, screenHeight - 20, screenWidth, 20);
            this.visibleScreen.setColor(255);
            this.visibleScreen.drawString("返回", screenWidth - 34, screenHeight - 20, 0);
            if (this.loadTotal < screenHeight - 20) {
                this.visibleScreen.setColor(132, 130, 132);
                this.visibleScreen.fillRect(screenWidth - 9, this.loadSpeed, 9, this.loadTotal);
            }

            if (this.paused) {
                if (this.action == 1) {
                    if (this.agility > 0) {
                        --this.agility;
                    }

                    if (this.loadSpeed > 0) {
                        this.loadSpeed -= this.loadCurrent;
                    }
                }

                if (this.action == 6) {
                    if (this.agility < this.defense - this.attack) {
                        ++this.agility;
                    }

                    if (this.loadSpeed + this.loadTotal < screenHeight - 20) {
                        this.loadSpeed += this.loadCurrent;
                        if (this.loadSpeed + this.loadTotal > screenHeight - 20) {
                            this.loadSpeed = screenHeight - 20 - this.loadTotal;
                        }
                    }
                }
            }

        }
    }

    /**
     * Frame 0 also puts the list back to its first line with the thumb at the top, so the list
     * always opens from the start. State 4 is entered on the third call.
     */
    public void showLoadingForState4() {
        if (this.frame == 0) {
            this.visibleScreen.setColor(0x000000);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
            this.visibleScreen.setColor(16777215);
            this.visibleScreen.drawString("载入中.....", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            this.agility = 0;
            this.loadSpeed = 0;
        } else if (this.frame > 1) {
            this.frame = 0;
            this.gameState = 4;
            return;
        }

        ++this.frame;
    }

    public void showLoadingForState7() {
        if (this.frame == 0) {
            this.visibleScreen.setColor(0x000000);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
            this.visibleScreen.setColor(16777215);
            this.visibleScreen.drawString("载入中.....", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            this.agility = 0;
            this.loadSpeed = 0;
        } else if (this.frame > 1) {
            this.frame = 0;
            this.gameState = 7;
            return;
        }

        ++this.frame;
    }

    /**
     * Reads a UTF-16 resource and wraps it into screen lines. It sets the scroll fields used by
     * drawScrollableList and drawItemList: gold is the text width, luck the row height, attack the
     * visible rows, defense the line count, loadCurrent the thumb step and loadTotal the thumb
     * height.
     */
    public String[] loadWrappedText(String fileName) {
        String text = null;
        InputStream inputStream = this.getClass().getResourceAsStream(fileName);

        try {
            // Skip the two-byte mark; characters are stored low byte first
            inputStream.read();
            inputStream.read();
            int firstByte;
            StringBuffer stringBuffer = new StringBuffer();

            while ((firstByte = inputStream.read()) >= 0) {
                char combinedChar = (char) (inputStream.read() << 8 | firstByte);
                stringBuffer.append(combinedChar);
            }

            inputStream.close();
            inputStream = null;
            text = stringBuffer.toString();
            stringBuffer = null;
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        Font font = Font.getFont(0, 1, 8);
        // The 10 px strip on the right is kept for the scrollbar.
        this.gold = screenWidth - 10;
        // Row height is the width of a wide CJK glyph plus 2 px, so mixed text fits each row. With
        // a 12 px glyph, luck is 14.
        luck = font.charWidth('国') + 2;
        // The bottom 20 px hold the soft key bar. With screenHeight 320 and luck 14 this gives 300
        // / 14 = 21 visible rows.
        this.attack = (screenHeight - 20) / luck;
        int length = text.length();
        int charWidth = 0;
        int lineLengthSum = 0;
        int index = 0;
        Vector lineStarts = new Vector();
        Vector lineLengths = new Vector();

        // charWidth is a character index here, not a pixel width; index holds the pixel width of
        // the current line.
        while (charWidth < length) {
            lineStarts.addElement(new Integer(lineLengthSum));
            while (true) {
                // A CR LF pair (or any two line-break characters in a row) ends one line, not two.
                if (text.charAt(charWidth) == '\n' || text.charAt(charWidth) == '\r') {
                    if (text.charAt(charWidth + 1) == '\n' || text.charAt(charWidth + 1) == '\r') {
                        charWidth += 2;
                    } else {
                        ++charWidth;
                    }

                    lineLengths.addElement(new Integer(charWidth - lineLengthSum - 2));
                    lineLengthSum = charWidth;
                    // A forced break opens the next line right away, and measuring goes on with
                    // the character after the break.
                    lineStarts.addElement(new Integer(lineLengthSum));
                    index = 0;
                }
                index += font.charWidth(text.charAt(charWidth));
                ++charWidth;
                // A line breaks once it is one row height short of the text width, which leaves a
                // margin of about one glyph. With gold 230 and luck 14, the break comes at 216 px.
                if (index >= this.gold - luck || charWidth >= length) {
                    index = 0;
                    lineLengths.addElement(new Integer(charWidth - lineLengthSum));
                    lineLengthSum = charWidth;
                    break;
                }
            }
        }

        int[] starts = new int[lineStarts.size()];
        int[] lengths = new int[lineLengths.size()];
        String[] result = new String[lineStarts.size()];
        // defense is the total line count; the scroll code keeps the top line at or below defense
        // - attack.
        this.defense = lineStarts.size();
        Enumeration startEnum = lineStarts.elements();
        Enumeration lengthEnum = lineLengths.elements();

        int i = 0;
        while (startEnum.hasMoreElements() && lengthEnum.hasMoreElements()) {
            Integer startElem = (Integer) startEnum.nextElement();
            Integer lengthElem = (Integer) lengthEnum.nextElement();
            starts[i] = (startElem).intValue();
            lengths[i] = (lengthElem).intValue();
            result[i] = text.substring(starts[i], starts[i] + lengths[i]);
            i++;
        }

        // Thumb step per scrolled line: the 300 px track split across the lines. With 100 lines
        // the step is 3 px, and the thumb is 3 * 21 = 63 px. More lines than pixels would give 0,
        // so the step is held at 1.
        this.loadCurrent = (screenHeight - 20) / result.length;
        if (this.loadCurrent <= 0) {
            this.loadCurrent = 1;
        }

        this.loadTotal = this.loadCurrent * this.attack;
        return result;
    }

    /**
     * For the listed map ids the screen is not cleared first, and whatever the buffer already
     * holds stays under the map.
     */
    public void renderGameFrame() {
        this.player.updateMovement();
        this.level.updateMovement();
        if (currentId != 1 && currentId != 5 && currentId != 6 && currentId != 10
                && currentId != 19 && currentId != 26 && currentId != 18 && currentId != 25
                && currentId != 32 && currentId != 9) {
            this.visibleScreen.setColor(0);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
        }

        this.renderWorld();
        drawStrokedText(this.visibleScreen, "百宝箱", 16711680, 16777215, screenWidth - 2, 5, 8 | 16);
        this.visibleScreen.setColor(65280);
        this.tipIndex++;
        this.drawScrollingText(this.visibleScreen);
        this.visibleScreen.setColor(255);
        this.visibleScreen.drawString("菜单", 0, screenHeight - this.charSpacing, 0);
    }

    public void drawScrollingText(Graphics g) {
        // The tip scrolls 1 px per frame and restarts after tipLength * 24 px, which allows up to
        // 24 px per character. A 10-char tip loops every 240 frames.
        if (this.tipIndex > this.tipLength * 24) {
            this.tipIndex = 0;
        }
        // The clip keeps the moving text inside the top strip. The clip is restored to the full
        // screen afterwards so later drawing is not cut off.
        g.setClip(1, 0, screenWidth - 54, 25);
        g.drawString(this.tipText, screenWidth - 50 - this.tipIndex, 5, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawStrokedText(
            Graphics g, String text, int outlineColor, int textColor, int x, int y, int anchor) {
        // The four 1 px offsets form the outline; the text drawn last lands on top of it.
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Queues the visible objects by depth, draws them, then masks everything outside the fixed 210
     * by 210 view at 15,85. The masks and frame use fixed 240x320 coordinates whatever screenWidth
     * and screenHeight are.
     */
    public void renderWorld() {
        this.level.draw();

        // Queue the visible sprites of the level scene
        for (int i = 0; i < this.level.sprites.length; ++i) {
            if (this.level.sprites[i].isOnScreen()) {
                this.addObject(this.level.sprites[i]);
            }
        }

        // In state 26, labels and portals are not queued.
        if (this.gameState != 26) {
            if (this.level.labels != null) {
                for (int i = 0; i < this.level.labels.length; ++i) {
                    if (this.level.labels[i].isOnScreen()) {
                        this.addObject(this.level.labels[i]);
                    }
                }
            }
            if (this.level.portals != null) {
                for (int i = 0; i < this.level.portals.length; ++i) {
                    // Portals of kind 7 are never drawn.
                    if (this.level.portals[i].kind != 7 && this.level.portals[i].isOnScreen()) {
                        this.addObject(this.level.portals[i]);
                    }
                }
            }

        }

        //insert the player to a depth sorted object list
        this.addObject(this.player);
        // rewind then next puts the cursor on the first entry. The cursor is advanced before
        // rendering, so it has already moved past the current entry.
        for (mapData.rewind(), mapData.next(); mapData.getCursor() != null; ) {
            Sprite s = (Sprite) mapData.current();
            mapData.next();
            // Entries with frame below 10 are drawn through player.render(), and are not drawn at
            // all in state 26.
            if (s.frame < 10) {
                if (this.gameState != 26) {
                    this.player.render();
                }
                continue;
            } else {
                s.render();
            }
        }
        // All queued sprites are drawn; empty the list for the next frame
        mapData.clear();
        // Mask the area outside the view
        this.visibleScreen.setColor(0);
        this.visibleScreen.fillRect(0, 0, 15, 320);
        this.visibleScreen.fillRect(225, 0, 15, 320);
        this.visibleScreen.fillRect(0, 0, 240, 85);
        this.visibleScreen.fillRect(0, 295, 240, 25);
        this.visibleScreen.setColor(14365696);
        this.visibleScreen.fillRect(0, 0, 240, 23);
        this.visibleScreen.fillRect(0, 0, 5, 320);
        this.visibleScreen.fillRect(235, 0, 5, 320);
        this.visibleScreen.fillRect(0, 305, 240, 15);
        // Frame around the view
        this.visibleScreen.setColor(16179357);
        this.visibleScreen.fillRect(14, 84, 213, 3);
        this.visibleScreen.fillRect(14, 84, 3, 214);
        this.visibleScreen.fillRect(224, 84, 3, 214);
        this.visibleScreen.fillRect(14, 295, 213, 3);

        // Show the map name for the first 60 frames
        if (this.lastX < 60) {
            if (this.level.mapName != null) {
                this.drawLabel(0, 0, this.level.mapName);
            }

            this.lastX++;
        }

    }

    public void drawFaceSelect() {
        if (this.faceImage == null) {
            this.faceImage = loadImage("/face2.png");
        }
        visibleScreen.drawImage(this.faceImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        int offsetX = 0;
        int offsetY = 0;
        offsetY = 70;
        offsetX = 30;
        // Adding the length keeps the index non-negative. With 5 labels and menuIndex 0, the
        // previous entry is 4.
        String character = menuLabels2[(menuIndex - 1 + menuLabels2.length) % menuLabels2.length];
        drawShadowText(offsetX + 136, offsetY + 143,
                character, 0, 0xFFFFFF);
        character = menuLabels2[menuIndex];
        drawShadowText(offsetX + 136, offsetY + 163,
                character, 0xFF, 0xFFFFFF);
        character = menuLabels2[(menuIndex + 1) % menuLabels2.length];
        drawShadowText(offsetX + 136, offsetY + 183,
                character, 0, 0xFFFFFF);
        // The frames drawn under and over the list mark scrolling down and up.
        this.drawFrame(spriteSheet, 3, offsetX + 130, offsetY + 190, iconOffsets);
        this.drawFrame(spriteSheet, 4, offsetX + 130, offsetY + 118, iconOffsets);
    }

    public void drawShadowText(int x, int y, String character, int color, int shadowColor) {
        this.visibleScreen.setFont(Font.getFont(0, 1, 8));
        this.visibleScreen.setColor(shadowColor);
        this.visibleScreen.drawString(character, x - 1, y, Graphics.HCENTER | Graphics.BASELINE);
        this.visibleScreen.drawString(character, x + 1, y, Graphics.HCENTER | Graphics.BASELINE);
        this.visibleScreen.drawString(character, x, y - 1, Graphics.HCENTER | Graphics.BASELINE);
        this.visibleScreen.drawString(character, x, y + 1, Graphics.HCENTER | Graphics.BASELINE);
        this.visibleScreen.setColor(color);
        this.visibleScreen.drawString(character, x, y, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Uses faceImage, so drawFaceSelect must have loaded it. The splash shows for frames 0 to 29.
     * After that the bar grows 20 px per frame and fills the 100 px outline at frame 35, when
     * state 3 begins.
     */
    public void drawLoadingBar() {

        if (this.frame < 30) {
            this.visibleScreen.setColor(0xFFFFFF);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
            visibleScreen.drawImage(this.faceImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            this.visibleScreen.setColor(0);
            this.visibleScreen.fillRect(0, 0, screenWidth, screenHeight);
            this.visibleScreen.setColor(0xFF0000);
            // Subtraction binds tighter than the shift, so this is (screenWidth - 100) / 2, which
            // centers the bar.
            this.visibleScreen.fillRect(screenWidth - 100 >> 1, screenHeight - 10 >> 1, (this.frame - 30) * 20, 10);
            this.visibleScreen.setColor(0xFFFFFF);
            this.visibleScreen.drawRect(screenWidth - 100 >> 1, screenHeight - 10 >> 1, 100, 10);
            if (this.frame >= 35) {

                this.frame = 0;

                this.gameState = 3;
                this.startMusic(-1);

                return;
            }
        }
    }

    // Inserts the sprite into the draw list, ordered by compareDepth
    public void addObject(Sprite curObject) {
        // This is an insertion sort. The new sprite goes before the first entry for which
        // compareDepth is true. If there is none, pos ends at the list size and the sprite is
        // appended.
        if (!this.mapData.isEmpty()) {
            int pos = 0;
            for (this.mapData.rewind(), this.mapData.next(); this.mapData.getCursor() != null; ) {
                Sprite curr = (Sprite) mapData.current();
                mapData.next();
                if (compareDepth(curObject, curr)) {
                    break;
                }
                pos++;
            }
            mapData.insertAt(pos, curObject);
        } else {
            mapData.add(curObject);
        }
    }

}

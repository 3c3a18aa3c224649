import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: level loading, sprite placement, dialogs, menus and the shop panels.
public class GameCanvas extends Canvas implements Runnable {
    public Controller controller = null;
    public JpmMIDlet midlet;
    public Thread gameThread;
    public Level level;
    public int currentId;
    public int multiTimeout;
    public int tickCount;
    public Level activeLevel;
    public Player2 player;
    public Player2[] heroes;
    public static Graphics graphics;
    public static Random random;
    public boolean running;
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public Script script;
    public static int gameState;
    public static int currentScene;
    public static Image multiImage;
    public int cardWidth;
    public int cardHeight;
    public Vector buyList;
    public Vector bagItems;
    public int frame;
    public int stepCount;
    public int waitTime;
    public boolean actionPending;
    public byte difficulty;
    public byte buyTab;
    public byte facing;
    public int comboCount;
    public int sceneFlags;
    public byte[][][] cellBuffers;
    public boolean hasSubway;
    public boolean soundOn;
    public int targetX;
    public int targetY;
    public Vector allGoods;
    public int walkStep;
    public int battleStep;
    public int eventStep;
    public boolean pendingDialog;
    public boolean gameOver2;
    public Image buttonImage;
    public Image buttonPressImage;
    public Image dialogFrame;
    public static final String[] menuLabels;
    public int menuIndex;
    public final String[] buyMenuLabels;
    public final String[] equipMenuLabels;
    public Vector equipItems;
    public int maxItemCount;
    public int panelOffsetX;
    public int panelOffsetY;
    public int scrollOffset;
    public int selectedIndex;
    public boolean flagged;
    public int flashTimer;
    public int cameraX;
    public int cameraY;
    public Vector battleUnits;
    public boolean busy;
    public int battleRound;
    public int battleTurn;
    public int eventId;
    public int bonusDamage;
    public int heroFlashTimerA;
    public int bonusDefense;
    public int heroFlashTimerB;
    public int heroFlashC;
    public int heroFlashTimerC;
    public String message;
    public int nextActionId;
    public int bonusGold;
    public Image overlayImage;
    public Image normalButton;
    public byte saveSlot;
    public String caption;
    public String aboutText;
    public int creditOffset;
    public int creditSpeed;
    public int creditPage;
    public static final Font font;

    public void loadLevel() {
        level = activeLevel;
        this.player.map2 = activeLevel;
        this.player.resetSize();
        int idOffset = currentId * 5;
        this.player.dx = difficulty;
        this.player.dy = buyTab;
        this.player.direction = facing;
        this.player.setPosition(this.player.dx, this.player.dy, this.player.direction);
        // Set after setPosition, so the saved cameraX/cameraY replace whatever pixel position
        // setPosition works out from the grid cell.
        this.player.pixelX = cameraX;
        this.player.pixelY = cameraY;
        boolean allRemoved = true;
        gameState = 1;
        creditSpeed = 1;
        // Half the time (randomInt(2) == 0) the level opens in state 32 instead of 1, but never
        // while gameOver2 is set. The flag is read here, before it is cleared further down.
        if (!gameOver2 && randomInt(2) == 0) {
            gameState = 32;
            frame = 0;
        }

        if (level.portals != null) {
            // Record defeated units and free their tiles; the rest are bound to the level again.
            for (int unitIndex = 0; unitIndex < level.portals.length; ++unitIndex) {
                // State 7 is what removeSprite sets. Such a unit is recorded in cellBuffers under
                // the first link of comboCount that names this level, and its tile is released.
                // Only units still present get this level back as their map.
                if (level.portals[unitIndex].state == 7) {
                    for (int linkIndex = 0; linkIndex < GameConfig.tileLinks[comboCount].length; ++linkIndex) {
                        if (GameConfig.tileLinks[comboCount][linkIndex] == currentId) {
                            cellBuffers[comboCount][linkIndex][unitIndex] = 1;
                            break;
                        }
                    }

                    level.tiles[level.portals[unitIndex].tileIndex].serial = 0;
                } else {
                    level.portals[unitIndex].map = level;
                    allRemoved = false;
                }
            }

            if (allRemoved) {
                // eventRecords holds 8 entries per record for this level. The first entry of each
                // record is a tile index, and that tile's serial is cleared once every unit is
                // gone.
                for (int recordIndex = 0; recordIndex < GameConfig.eventRecords[currentId].length; recordIndex += 8) {
                    level.tiles[GameConfig.eventRecords[currentId][recordIndex]].serial = 0;
                }

                if (comboCount == 13) {
                    Player2.currentTrigger = level.labels[0];
                    creditPage = 59;
                    enterLoadingState();
                } else if (comboCount == 39) {
                    creditPage = 400;
                    placeSprite(Player2.currentTrigger);
                    actionPending = false;
                    enterLoadingState();
                }

                // nextActionId is reset to -1 after a match, so the action for this portal frame
                // fires only once. bonusGold doubles as the page to open.
                if (nextActionId == level.portals[0].frame) {
                    if (bonusGold > 0) {
                        creditPage = bonusGold;
                        enterLoadingState();
                        if (bonusGold == 38) {
                            placeSprite(activeLevel.portals[0]);
                            Player2.currentTrigger = activeLevel.portals[0];
                            pendingDialog = true;
                        } else if (bonusGold == 114) {
                            Player2.currentTrigger = level.labels[0];
                        } else if (bonusGold == 194) {
                            placeSprite(level.portals[0]);
                            pendingDialog = true;
                        } else if (bonusGold == 206) {
                            Player2.currentTrigger = null;
                            actionPending = true;
                        } else if (bonusGold == 273) {
                            Player2.currentTrigger = level.labels[1];
                        } else if (bonusGold == 322) {
                            placeSprite(activeLevel.portals[0]);
                            Player2.currentTrigger = null;
                            actionPending = true;
                        } else if (bonusGold == 335) {
                            placeSprite(activeLevel.portals[0]);
                            Player2.currentTrigger = activeLevel.portals[0];
                        } else if (bonusGold == 366) {
                            placeSprite(activeLevel.portals[0]);
                            Player2.currentTrigger = activeLevel.portals[0];
                        }
                    }

                    nextActionId = -1;
                }
            }
        }

        // Only the first touching unit is put back on its grid cell; the whole list is then
        // cleared.
        if (Player2.touchingItems.size() > 0) {
            BattleUnit unit = (BattleUnit) Player2.touchingItems.elementAt(0);
            if (unit.alive && unit.state != 7) {
                unit.startStand();
                unit.setGridPos(battleRound, battleTurn);
            }
        }

        Player2.touchingItems.removeAllElements();
        battleUnits.removeAllElements();
        bonusDamage = 0;
        heroFlashTimerA = -1;
        bonusDefense = 0;
        heroFlashTimerB = -1;
        heroFlashC = 0;
        heroFlashTimerC = -1;
        gameOver2 = false;
        busy = false;
        if (battleStep == 30) {
            if (eventId == 440) {
                message = "\u88ab\u88ab\u674e\u90b5\u866b\u6253\u8d25\u540e\u660f\u8ff7";
                creditPage = 168;
                flagged = true;
                // After event 440 the player is put at cell (13, 5) facing 1, and state 27 opens.
                this.player.setPosition(13, 5, 1);
                placeSprite(level.labels[1]);
                gameState = 27;
                actionPending = true;
                Player2.currentTrigger = null;
            } else if (eventId == 411) {
                creditPage = 412;
                actionPending = true;
                Player2.currentTrigger = null;
                enterLoadingState();
            }
        }

        if (creditOffset == -65) {
            // Offsets -65 and -66 both advance creditPage by one before loading.
            ++creditPage;
            Player2.currentTrigger = activeLevel.labels[0];
            actionPending = false;
            enterLoadingState();
            level.labels[0].originX = creditPage;
        } else if (creditOffset == -66) {
            ++creditPage;
            actionPending = false;
            Player2.currentTrigger = level.labels[0];
            enterLoadingState();
            placeSprite(level.labels[1]);
            placeSprite(level.labels[2]);
        }

        if (soundOn) {
            playMidi("/map.mid");
            startMusic(-1);
        }

    }

    public void removeFromPending(Sprite sprite) {
        for (int index = 0; index < battleUnits.size(); ++index) {
            Sprite unit = (Sprite) battleUnits.elementAt(index);
            // Matching is by serial, not by reference, and only the first entry with that serial
            // is removed.
            if (sprite.serial == unit.serial) {
                battleUnits.removeElementAt(index);
                return;
            }
        }
    }

    public void removeSprite(BattleUnit unit) {
        // State 7 with tile serial 0 is the pair loadLevel treats as a removed unit; placeSprite
        // sets the serial back to 1.
        unit.state = 7;
        level.tiles[unit.tileIndex].serial = 0;
    }

    public void placeSprite(BattleUnit unit) {
        unit.map = activeLevel;
        // Units with frame below 50 stand and take the grid position (battleRound, battleTurn).
        // All others are only reset to state 0.
        if (unit.frame < 50) {
            unit.startStand();
        } else {
            unit.state = 0;
        }

        if (unit.frame < 50) {
            unit.setGridPos(battleRound, battleTurn);
        }

        activeLevel.tiles[unit.tileIndex].serial = 1;
    }

    public void removeFromQueue(Sprite sprite) {
        // As in removeFromPending, the match is by serial, and only the first match is removed.
        for (int index = 0; index < Player2.touchingItems.size(); ++index) {
            Sprite item = (Sprite) Player2.touchingItems.elementAt(index);
            if (sprite.serial == item.serial) {
                Player2.touchingItems.removeElementAt(index);
                return;
            }
        }

    }

    public void drawDialog() {
        // Each image loads on first use and is kept for later calls.
        if (buttonImage == null) {
            buttonImage = loadImage("/re.png");
        }

        if (dialogFrame == null) {
            dialogFrame = loadImage("/dialog.png");
        }

        if (buttonPressImage == null) {
            buttonPressImage = loadImage("/nr.png");
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        renderWorld();
        int dialogX = 0;
        int dialogY = 0;
        // The bubble sits above the speaking unit, or above the player when no unit speaks.
        if (!actionPending) {
            // Player2.currentTrigger must be non-null whenever actionPending is false; in
            // loadLevel each branch that nulls the trigger also sets actionPending. The trigger is
            // in level coordinates, so level.drawX/drawY move it onto the screen, while the
            // player's pixelX/pixelY are used as they are. Centering: a 32-wide trigger under a
            // 96-wide frame gives (32 - 96) >> 1 = -32, so the bubble starts 32 px to its left.
            dialogX = Player2.currentTrigger.x + (Player2.currentTrigger.width - dialogFrame.getWidth() >> 1) + level.drawX;
            dialogY = Player2.currentTrigger.y - dialogFrame.getHeight() + level.drawY;
        } else {
            dialogX = this.player.pixelX + (this.player.width - dialogFrame.getWidth() >> 1);
            dialogY = this.player.pixelY - dialogFrame.getHeight();
        }

        graphics.drawImage(dialogFrame, dialogX, dialogY, 0);
        // The text box fills the bottom strip, and the pressed-button image sits directly above
        // it.
        int panelY = SCREEN_HEIGHT - buttonImage.getHeight();
        graphics.drawImage(buttonPressImage, 0, panelY - buttonPressImage.getHeight(), 0);
        graphics.setColor(16777215);
        // Anchor 65 is HCENTER | BASELINE, and 16777215 is white.
        graphics.drawString(aboutText, 27, panelY - buttonPressImage.getHeight() + 14, 65);
        drawTextBox(caption, 0, panelY);
    }

    public void drawTextBox(String text, int x, int y) {
        graphics.drawImage(buttonImage, x, y, 0);
        if (text != null) {
            // Text is inset 6 px across and 5 px down, and kept 8 px narrower than the frame. A
            // null text leaves the frame empty.
            drawText(x + 6, y + 5, buttonImage.getWidth() - 8, 3, 16777215, text);
        }
    }

    public void drawOptionsMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        renderWorld();
        drawMenuBox(graphics, equipMenuLabels, menuIndex, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, font, 16777215, 0, 0, 16711680, true);
    }

    public void showSubwayPrompt() {
        renderWorld();
        if (hasSubway) {
            graphics.setColor(16777215);
            graphics.drawString("是否要乘做地铁？", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 36, 65);
            drawMenuBox(graphics, menuLabels, menuIndex, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, font, 16777215, 0, 0, 16711680, true);
        } else {
            drawMessageBox("地铁还没有开通!", 120, 40);
            // Without a subway the message stays up for 9 calls (frame 1 to 9), then state 1
            // returns.
            ++frame;
            if (frame > 8) {
                frame = 0;
                gameState = 1;
            }
        }

    }

    public void drawStartMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        renderWorld();
        drawMenuBox(graphics, buyMenuLabels, menuIndex, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, font, 16777215, 0, 0, 16711680, true);
    }

    public void openShop() {
        switch (menuIndex) {
            case 0:
            case 1:
                gameState = 20;
                scrollOffset = 0;
                selectedIndex = 0;
                // Entry 0 is selected, so buyList must not be empty here. Buying (0) and selling
                // (1) share state 20.
                wrapDescription(SCREEN_WIDTH - 16, (Item) buyList.elementAt(selectedIndex));
                flashTimer = 160;
                break;
            case 2:
                gameState = 14;
                menuIndex = 0;
                break;
            default:
                break;
        }

    }

    public void closeMenu() {
        // Index 0 goes to state 34; any other index returns to state 14.
        if (menuIndex == 0) {
            gameState = 34;
        } else {
            gameState = 14;
        }

        menuIndex = 0;
    }

    public void openInventory() {
        switch (menuIndex) {
            case 0:
            case 1:
                int index = 0;
                gameState = 22;
                scrollOffset = 0;
                selectedIndex = 0;

                // Copies reserveUnits, then pendingUnits, onto the end of equipItems; entries
                // already in it are kept. The return ends the method, so cases 0 and 1 never fall
                // into case 2.
                while (true) {
                    if (index >= Player2.reserveUnits.size()) {
                        for (index = 0; index < Player2.pendingUnits.size(); ++index) {
                            Item pendingItem = (Item) Player2.pendingUnits.elementAt(index);
                            equipItems.addElement(pendingItem);
                        }

                        return;
                    }

                    Item reserveItem = (Item) Player2.reserveUnits.elementAt(index);
                    equipItems.addElement(reserveItem);
                    ++index;
                }
            case 2:
                gameState = 14;
                menuIndex = 0;
                break;
            default:
                break;
        }

    }

    public void drawTiledImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int mode) {
        int step;
        if (image != null) {
            if (mode == 0) {
                g.setClip(x, y, width, height);
                g.drawImage(image, x - srcX, y - srcY, 0);
            } else if (mode == 1) {
                for (step = 0; step < width; ++step) {
                    g.setClip(x + step, y, 1, height);
                    // One-pixel columns, with the image moved 2 px per step, mirror the region
                    // horizontally: screen column step shows source column srcX + width - step, so
                    // width 4 gives srcX+4, +3, +2, +1. Mode 2 does the same with rows.
                    g.drawImage(image, x - srcX - width + 2 * step, y - srcY, 0);
                }
            } else if (mode == 2) {
                for (step = 0; step < height; ++step) {
                    g.setClip(x, y + step, width, 1);
                    g.drawImage(image, x - srcX, y - srcY - height + 2 * step, 0);
                }
            } else if (mode == 3) {
                for (step = 0; step < width; ++step) {
                    g.setClip(x + step, y, 1, height);
                    // Moving the image 1 px per step cancels the clip's own advance, so every
                    // column shows source column srcX + width.
                    g.drawImage(image, x - srcX - width + 1 * step, y - srcY, 0);
                }
            }

            // The clip goes back to the whole canvas; otherwise later drawing would stay confined
            // to the last strip.
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    public void drawItemList2() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Vector goods = this.allGoods;
        drawColoredFrame(4 + panelOffsetX, 1 + panelOffsetY, 165, 42, 16777215);

        int heroIndex;
        for (heroIndex = 0; heroIndex < heroes.length; ++heroIndex) {
            // Hero cards are 55 px apart; the slot highlight further down uses the same spacing.
            heroes[heroIndex].drawCard(15 + heroIndex * 55 + panelOffsetX, 5 + panelOffsetY);
        }

        graphics.setColor(16777215);

        for (byte row = 0; row < 7; ++row) {
            if (row == saveSlot) {
                // Seven buttons sit 18 px apart on screen, each cut from a 13-px band of the
                // source image. The row equal to saveSlot uses overlayImage.
                drawTiledImage(graphics, overlayImage, 10 + panelOffsetX, 59 + panelOffsetY + row * 18, 0, 0 + row * 13, 128, 13, 0);
            } else {
                drawTiledImage(graphics, normalButton, 10 + panelOffsetX, 59 + panelOffsetY + row * 18, 0, 0 + row * 13, 128, 13, 0);
            }
        }
        Item item;
        if (goods.size() > 0) {

            int end = scrollOffset + 4;
            if (end > goods.size()) {
                end = goods.size();
            }

            int shown = 0;

            for (int index = scrollOffset; index < end; ++index) {
                item = (Item) goods.elementAt(index);
                ++shown;
            }

            item = (Item) goods.elementAt(selectedIndex);
            short price = item.price;
            String priceLabel = "买入价: ";
            if (menuIndex == 1) {
                price = item.sellPrice;
                priceLabel = "卖出价: ";
            }

            byte stat = item.attackPower;
            String statLabel = "攻击力: +";
            if (item.rarity == 101) {
                stat = item.defense;
                statLabel = "防御力: +";
            }

            if (selectedIndex > 13) {
            }
        }

        if (selectedIndex > 13 && menuIndex == 0) {
            drawGreenFrame(15 + ((Item) goods.elementAt(selectedIndex)).slot * 55 + panelOffsetX, 5 + panelOffsetY, 36, 36);
        }

    }

    public void drawBuyPanel() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int price = 0;
        Vector list = buyList;
        String priceLabel = "买入价:  ";
        if (menuIndex == 1) {
            priceLabel = "卖出价:  ";
            // Selling lists Player2.placedUnits instead of buyList.
            list = Player2.placedUnits;
        }

        if (list.size() > 0) {
            drawLabelPlaceholder();
        }

        graphics.setColor(0);
        // These black bands are painted after drawLabelPlaceholder, so only its output between 157
        // and 203 px below panelOffsetY stays visible.
        graphics.fillRect(0 + panelOffsetX, 0 + panelOffsetY, SCREEN_WIDTH, 157);
        graphics.fillRect(0 + panelOffsetX, 203 + panelOffsetY, SCREEN_WIDTH, 8);
        drawColoredFrame(4 + panelOffsetX, 1 + panelOffsetY, 165, 42, 16777215);
        drawColoredFrame(4 + panelOffsetX, 61 + panelOffsetY, 165, 90, 16777215);
        drawColoredFrame(4 + panelOffsetX, 154 + panelOffsetY, 165, 50, 16777215);

        int index;
        for (index = 0; index < heroes.length; ++index) {
            heroes[index].drawCard(15 + index * 55 + panelOffsetX, 5 + panelOffsetY);
        }
        int row = 0;
        graphics.setFont(font);
        graphics.setColor(16777215);
        if (list.size() > 0) {
            // Two entries show at a time, 42 px apart, starting at scrollOffset. The highlight
            // lands inside the window only while scrollOffset <= selectedIndex < scrollOffset + 2.
            int end = scrollOffset + 2;
            if (end > list.size()) {
                end = list.size();
            }

            Item item;
            for (index = scrollOffset; index < end; ++index) {
                item = (Item) list.elementAt(index);
                item.draw(14 + panelOffsetX, 68 + row * 42 + panelOffsetY);
                price = item.price;
                if (menuIndex == 1) {
                    price = item.sellPrice;
                }

                graphics.drawString(priceLabel + price, 55 + panelOffsetX, 69 + row * 42 + panelOffsetY, 0);
                graphics.drawString("数   量:  " + item.count + "/" + maxItemCount, 55 + panelOffsetX, 89 + row * 42 + panelOffsetY, 0);
                ++row;
            }

            graphics.drawString("金钱:  " + Player2.timeLeft, SCREEN_WIDTH >> 1, 59 + panelOffsetY, 65);
            drawGreenFrame(14 + panelOffsetX, 68 + (selectedIndex - scrollOffset) * 42 + panelOffsetY, 30, 35);
        }

    }

    public void drawStatusPanel() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawColoredFrame(4 + panelOffsetX, 1 + panelOffsetY, 165, 42, 16777215);
        drawColoredFrame(4 + panelOffsetX, 61 + panelOffsetY, 165, 90, 16777215);
        drawColoredFrame(4 + panelOffsetX, 154 + panelOffsetY, 165, 50, 16777215);
        graphics.drawString("金钱:  " + Player2.timeLeft, SCREEN_WIDTH >> 1, 59 + panelOffsetY, 65);

        int index;
        for (index = 0; index < heroes.length; ++index) {
            heroes[index].drawCard(15 + index * 55 + panelOffsetX, 5 + panelOffsetY);
        }

        graphics.setColor(16777215);
        Vector list = this.bagItems;
        // menuIndex 0 lists bagItems and 1 lists equipItems. Four rows, 20 px apart, are shown
        // from scrollOffset.
        if (menuIndex == 1) {
            list = equipItems;
        }

        if (list.size() > 0) {
            int end = scrollOffset + 4;
            if (end > list.size()) {
                end = list.size();
            }

            int row = 0;

            for (index = scrollOffset; index < end; ++index) {
                Item item = (Item) list.elementAt(index);
                graphics.drawString(item.name, 20 + panelOffsetX, 70 + row * 20 + panelOffsetY, 0);
                graphics.drawString(item.count + "/" + maxItemCount, 130 + panelOffsetX, 70 + row * 20 + panelOffsetY, 0);
                ++row;
            }

            drawGreenFrame(13 + panelOffsetX, 67 + (selectedIndex - scrollOffset) * 20 + panelOffsetY, 150, 17);
            Item selected = (Item) list.elementAt(selectedIndex);
            short price = selected.price;
            String priceLabel = "买入价: ";
            if (menuIndex == 1) {
                price = selected.sellPrice;
                priceLabel = "卖出价: ";
            }

            byte stat = selected.attackPower;
            String statLabel = "攻击力: +";
            // Rarity 101 marks an item whose shown stat is defense rather than attack.
            if (selected.rarity == 101) {
                stat = selected.defense;
                statLabel = "防御力: +";
            }

            graphics.drawString(statLabel + stat, 10 + panelOffsetX, 163 + panelOffsetY, 0);
            graphics.drawString(priceLabel + price, 10 + panelOffsetX, 185 + panelOffsetY, 0);
        }

        if (menuIndex == 0) {
            // The selected entry is read without a size check, so the list must not be empty when
            // menuIndex is 0. Its slot indexes heroes and places the highlight on the matching
            // card.
            Item selected = (Item) list.elementAt(selectedIndex);
            drawGreenFrame(15 + selected.slot * 55 + panelOffsetX, 5 + panelOffsetY, 36, 36);
            drawColoredFrame(4 + panelOffsetX, 154 + panelOffsetY, 86, 50, 16777215);
            graphics.drawString("攻击力: +" + heroes[selected.slot].primaryUnit.attackPower, 96 + panelOffsetX, 163 + panelOffsetY, 0);
            graphics.drawString("防御力: +" + heroes[selected.slot].secondaryUnit.defense, 96 + panelOffsetX, 185 + panelOffsetY, 0);
        }

    }

}

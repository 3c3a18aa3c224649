import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the game's menu, shop, party, equipment, bag, loading and game-over screens.
 * Every draw method paints through the static graphics field, so that field must be set before any
 * of them runs.
 */
public class GameCanvas extends Canvas implements Runnable {
    public SmsPurchaseDialog one = null;
    public final int fixedSetting;
    public JpmMIDlet jpm;
    public MapScene mapScene;
    public int currentStage;
    public int stageCount;
    public int loopCounter;
    public MapScene savedScene;
    public MapScene pendingScene;
    public Player2 activeLevel;
    public Player2[] heroes;
    /**
     * Shared by all draw methods; a null value here makes every screen throw on its first call.
     */
    public static Graphics graphics;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameState;
    public static Image attackIcon;
    public static Image levelImage = loadImage("/lv.png");
    public static Image spriteSheet;
    public static Image expImage;
    public int charSpacing;
    public int detailMode;
    public Vector buyList;
    public Vector bagItems;
    public int frame;
    public int actionType;
    public boolean actionPending;
    public byte phaseCode;
    public byte subPhaseCode;
    public int comboCount;
    public int stepCount;
    public Vector party;
    public boolean soundOn;
    public int auxIndex;
    public Vector allGoods;
    public int posX;
    public int posY;
    public int destX;
    public int destY;
    public int originX;
    public int originY;
    public int limitX;
    public int limitY;
    public int speedX;
    public int speedY;
    public int waitTicks;
    public int elapsedTicks;
    public static final String[] menuLabels;
    public int menuIndex;
    public Vector equipItems;
    public int maxCount;
    public int attackPhase;
    public int animFrame;
    public int activeIndex;
    public int cellWidth;
    public int cellHeight;
    public int selectedMember;
    public int equipTab;
    public int visibleRows;
    public int scrollOffset;
    public int selectedIndex;
    public int columns;
    public int maxNpcs;
    public int hoverIndex;
    public boolean flagged;
    public String[] wrappedLines;
    public int borderSize;
    public int flashTimer;
    public String message;
    public int creditPage;
    public static final Font font;
    public static final short[] iconOffsets;
    public static final short[] panelRects;
    
    /**
     * Buys from buyList (menuIndex 0) or sells from Player2.placedUnits (menuIndex 1), using
     * Player2.timeLeft as the currency. An empty list or any other menuIndex does nothing.
     */
    public void drawbuy() {
        int n = 0;
        Vector vector = this.buyList;
        if (this.menuIndex == 1) {
            vector = Player2.placedUnits;
        }
        if (vector.size() > 0) {
            Item item = (Item)vector.elementAt(this.selectedIndex);
            if (this.menuIndex == 0) {
                // A purchase needs the full price on hand; otherwise nothing changes.
                if (Player2.timeLeft < item.price) {
                    return;
                }
                n = 0;
                // Items are matched by index, not identity, so a second purchase adds to the stack
                // already owned.
                while (n < Player2.placedUnits.size()) {
                    if (((Item)Player2.placedUnits.elementAt(n)).index == item.index) {
                        // The count stops at maxCount, but the price is still taken once the cap
                        // is reached.
                        if (item.count < this.maxCount) {
                            ++item.count;
                        }
                        Player2.timeLeft -= item.price;
                        return;
                    }
                    ++n;
                }
                Player2.placedUnits.addElement(item);
                if (item.count < this.maxCount) {
                    ++item.count;
                }
            } else if (this.menuIndex == 1) {
                if (item.count > 0) {
                    Player2.timeLeft+=item.sellPrice;
                    --item.count;
                    // An emptied stack leaves the list. The cursor and scroll then step back one
                    // so selectedIndex stays inside the shorter list.
                    if (item.count <= 0) {
                        vector.removeElement(item);
                        // Only re-wraps when something is left, because elementAt on an empty
                        // Vector throws.
                        if (vector.size() > 0) {
                            if (this.selectedIndex > 0 && item.count <= 0) {
                                --this.selectedIndex;
                            }
                            if (this.scrollOffset > 0 && item.count <= 0) {
                                --this.scrollOffset;
                            }
                            this.wrapDescription(GameCanvas.screenWidth - 16, (Item)vector.elementAt(this.selectedIndex));
                            // Restarts the description scroll at y 160 for the newly selected
                            // item.
                            this.flashTimer = 160;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Grants a goods entry. Entries above index 13 go to the rarity-chosen list; the first 14 go
     * to Player2.placedUnits. Nothing here subtracts timeLeft.
     */
    public void buySpecialItem() {
        Item item;
        int n;
        Vector vector = this.allGoods;
        if (vector.size() > 0) {
            item = (Item)vector.elementAt(this.selectedIndex);
            if (this.menuIndex == 0) {
                // Rarity 100 selects reserveUnits; every other rarity selects pendingUnits.
                Vector vector2 = item.rarity == 100 ? Player2.reserveUnits : Player2.pendingUnits;
                if (Player2.timeLeft < item.price) {
                }
                for (n = 0; n < vector2.size(); ++n) {
                    if (((Item)vector2.elementAt(n)).index != item.index) continue;
                    // Entry 0 adds 10000 to timeLeft. The listed entries raise the stack count;
                    // all others add no count.
                    switch (this.selectedIndex + 1) {
                        case 1: {
                            Player2.timeLeft += 10000;
                            break;
                        }
                        case 19: 
                        case 22: 
                        case 24: 
                        case 28: 
                        case 32: 
                        case 36: {
                            ++item.count;
                        }
                    }
                    // A count above maxCount is reset to 99.
                    if (item.count > this.maxCount) {
                        item.count = 99;
                    }
                    return;
                }
                if (this.selectedIndex > 13) {
                    vector2.addElement(item);
                } else {
                    Player2.placedUnits.addElement(item);
                }
                switch (this.selectedIndex + 1) {
                    case 1: {
                        Player2.timeLeft += 10000;
                        break;
                    }
                    case 19: 
                    case 22: 
                    case 24: 
                    case 28: 
                    case 32: 
                    case 36: {
                        ++item.count;
                    }
                }
                if (item.count > this.maxCount) {
                    item.count = 99;
                }
            }
        }
    }
    
    /**
     * Buys a skill from bagItems (menuIndex 0) or sells one from equipItems (menuIndex 1). Rarity
     * 100 items are tracked in reserveUnits and all others in pendingUnits.
     */
    public void buyOrSellSkill() {
        Item item;
        Vector vector = this.bagItems;
        if (this.menuIndex == 1) {
            vector = this.equipItems;
        }
        if (vector.size() > 0) {
            item = (Item)vector.elementAt(this.selectedIndex);
            if (this.menuIndex == 0) {
                Vector vector2 = item.rarity == 100 ? Player2.reserveUnits : Player2.pendingUnits;
                if (Player2.timeLeft < item.price) {
                    return;
                }
                for (int i = 0; i < vector2.size(); ++i) {
                    // Matched by index; an existing entry only gains count, capped at maxCount,
                    // and the price is always deducted.
                    if (((Item)vector2.elementAt(i)).index != item.index) continue;
                    if (item.count < this.maxCount) {
                        ++item.count;
                    }
                    Player2.timeLeft -= item.price;
                    return;
                }
                vector2.addElement(item);
                Player2.timeLeft -= item.price;
                if (item.count < this.maxCount) {
                    ++item.count;
                }
            } else if (this.menuIndex == 1) {
                if (item.count > 0) {
                    Player2.timeLeft+=item.sellPrice;
                    --item.count;
                    // When the last copy is sold, the item is also removed from the rarity list.
                    // Only the first entry with the same index is removed.
                    if (item.count <= 0) {
                        vector.removeElement(item);
                        Vector vector3 = item.rarity == 100 ? Player2.reserveUnits : Player2.pendingUnits;
                        for (int i = 0; i < vector3.size(); ++i) {
                            if (((Item)vector3.elementAt(i)).index != item.index) continue;
                            vector3.removeElementAt(i);
                            break;
                        }
                    }
                    // Steps the cursor back only when the stack emptied, keeping selectedIndex
                    // within the shrunk list.
                    if (this.selectedIndex > 0 && item.count <= 0) {
                        --this.selectedIndex;
                    }
                    if (this.scrollOffset > 0 && item.count <= 0) {
                        --this.scrollOffset;
                    }
                }
            }
        }
    }
    
    /**
     * Shows the party cards, seven stat rows for the selected member, a four-skill strip and, in
     * attackPhase 1, a target picker overlay.
     */
    public void drawPartyPanel() {
        int n;
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawColoredFrame(2 + this.cellWidth, 2 + this.cellHeight, 50, 148, 0xFFFFFF);
        // Cards are stacked 46 px apart; the highlight below uses the same stride.
        for (int i = 0; i < this.party.size(); ++i) {
            ((Player2)this.party.elementAt(i)).drawCard(10 + this.cellWidth, 11 + this.cellHeight + i * 46);
        }
        Player2 player2 = (Player2)this.party.elementAt(this.selectedMember);
        this.drawGreenFrame(10 + this.cellWidth, 11 + this.cellHeight + this.selectedMember * 46, 36, 36);
        this.drawColoredFrame(58 + this.cellWidth, 2 + this.cellHeight, 113, 148, 0xFFFFFF);
        // Stat labels are spaced 18 px apart, matching the rows of numbers drawn next.
        for (n = 0; n < 7; ++n) {
            this.drawFrame(GameCanvas.expImage, n, 72 + this.cellWidth, 10 + this.cellHeight + n * 18, GameCanvas.panelRects);
        }
        
        GameCanvas.drawNumber(GameCanvas.attackIcon, 113 + this.cellWidth, 12 + this.cellHeight, player2.experience, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 138 + this.cellWidth, 12 + this.cellHeight, 10, 5, 8, false);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 145 + this.cellWidth, 12 + this.cellHeight, player2.experienceNeeded, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 113 + this.cellWidth, 30 + this.cellHeight, player2.bonusA, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 128 + this.cellWidth, 30 + this.cellHeight, 11, 5, 8, false);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 135 + this.cellWidth, 30 + this.cellHeight, player2.primaryUnit.kind, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 113 + this.cellWidth, 48 + this.cellHeight, player2.bonusB, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 128 + this.cellWidth, 48 + this.cellHeight, 11, 5, 8, false);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 135 + this.cellWidth, 48 + this.cellHeight, player2.secondaryUnit.buffType, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 113 + this.cellWidth, 66 + this.cellHeight, player2.bonusC, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 113 + this.cellWidth, 84 + this.cellHeight, player2.defense, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 113 + this.cellWidth, 102 + this.cellHeight, player2.attack, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.attackIcon, 113 + this.cellWidth, 120 + this.cellHeight, Player2.timeLeft, 5, 8, true);
        this.drawColoredFrame(2 + this.cellWidth, 156 + this.cellHeight, 170, 44, 0xFFFFFF);
        this.drawFrame(GameCanvas.spriteSheet, 0, 6 + this.cellWidth, 175 + this.cellHeight, GameCanvas.iconOffsets);
        this.drawFrame(GameCanvas.spriteSheet, 1, 165 + this.cellWidth, 175 + this.cellHeight, GameCanvas.iconOffsets);
        Vector vector = player2.party;
        // At most four skills are shown, starting at scrollOffset and spaced 38 px apart.
        n = this.scrollOffset + 4;
        if (n > vector.size()) {
            n = vector.size();
        }
        int n2 = 0;
        for (int i = this.scrollOffset; i < n; ++i) {
            ((Skill)vector.elementAt(i)).draw(18 + this.cellWidth + n2 * 38, 161 + this.cellHeight);
            ++n2;
        }
        // Assumes selectedIndex lies in [scrollOffset, scrollOffset + 4); otherwise the highlight
        // lands outside the strip.
        this.drawGreenFrame(18 + (this.selectedIndex - this.scrollOffset) * 38 + this.cellWidth, 161 + this.cellHeight, 30, 35);
        // Throws if the member has no skills, since elementAt on an empty Vector fails.
        Skill skill = (Skill)vector.elementAt(this.selectedIndex);
        this.drawLabel(62 + this.cellWidth, 138 + this.cellHeight, skill.name);
        if (this.attackPhase == 1) {
            int n3 = this.party.size();
            int n4 = n3 * 50;
            // Centres the overlay: 3 members gives a width of 150, and on a 176 px screen x = 88 -
            // 75 = 13.
            int n5 = (GameCanvas.screenWidth >> 1) - n3 * 50 / 2 + this.cellWidth;
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(n5, 64 + this.cellHeight, n4, 45);
            this.drawColoredFrame(n5, 64 + this.cellHeight, n4, 45, 255);
            for (int i = 0; i < n3; ++i) {
                ((Player2)this.party.elementAt(i)).drawCard(n5 + 8 + i * 48, 69 + this.cellHeight);
            }
            // iconIndex 0 highlights only the card at activeIndex; any other value highlights
            // every card.
            if (skill.iconIndex == 0) {
                if (this.animFrame < 3) {
                    this.drawGreenFrame(n5 + 8 + this.activeIndex * 48, 69 + this.cellHeight, 36, 36);
                }
            } else if (this.animFrame < 3) {
                for (int i = 0; i < n3; ++i) {
                    this.drawGreenFrame(n5 + 8 + i * 48, 69 + this.cellHeight, 36, 36);
                }
            }
            // animFrame cycles 0 to 5, and the highlight is drawn only for 0 to 2, so it blinks at
            // half duty.
            this.animFrame = ++this.animFrame % 6;
        }
    }
    
    public void drawLabel(int n, int n2, String string) {
        // Width is estimated as one wide glyph per character plus 4 px padding, so narrow text
        // gets a box wider than needed.
        int charWidth = GameCanvas.font.charWidth('\u56fd');
        GameCanvas.graphics.setFont(GameCanvas.font);
        int length = string.length() * charWidth + 4;
        int n3 = this.charSpacing + 2;
        GameCanvas.graphics.setColor(159);
        GameCanvas.graphics.fillRect(n, n2, length, n3);
        GameCanvas.graphics.setColor(0xFF0000);
        GameCanvas.graphics.drawRect(n, n2, length, n3);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.drawString(string, n + 2, n2 + 2, 0);
    }
    
    /**
     * The member list is drawn before the info panel in detailModes 0 and 1, so the panel covers
     * it. From mode 2 it is drawn after and sits on top.
     */
    public void drawEquipPanel() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawColoredFrame(4, 6, 165, 42, 0xFFFFFF);
        this.drawColoredFrame(4, 159, 167, 43, 0xFFFFFF);
        Player2 player2 = (Player2)this.party.elementAt(this.selectedMember);
        if (this.detailMode < 2) {
            this.drawMemberList(player2);
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(4, 53, 120, 101);
        this.drawColoredFrame(4, 53, 120, 101, 0xFFFFFF);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.setFont(GameCanvas.font);
        GameCanvas.graphics.drawString("\u5f53\u524d\u4f7f\u7528\u6b66\u5668\uff1a", 10, 62, 0);
        GameCanvas.graphics.drawString(player2.primaryUnit.name, 45, 85, 0);
        GameCanvas.graphics.drawString("\u5f53\u524d\u4f7f\u7528\u9632\u5177\uff1a", 10, 109, 0);
        GameCanvas.graphics.drawString(player2.secondaryUnit.name, 45, 131, 0);
        if (this.detailMode >= 2) {
            this.drawMemberList(player2);
        }
        int n = this.party.size();
        // Centres the cards about 27 px per member, stepping 55 px. The highlight repeats the same
        // formula so it stays aligned.
        int n2 = (GameCanvas.screenWidth >> 1) - n * 27;
        for (int i = 0; i < n; ++i) {
            ((Player2)this.party.elementAt(i)).drawCard(n2 + 15 + i * 55, 10);
        }
        this.drawGreenFrame(n2 + 15 + 55 * this.selectedMember, 10, 36, 36);
        // Mode 0 shows stats, mode 1 shows the equipped item for equipTab, and mode 2 compares the
        // selected list item with the equipped one.
        switch (this.detailMode) {
            case 0: {
                GameCanvas.graphics.drawString(new StringBuffer().append("\u7b49   \u7ea7\uff1a").append(player2.level).toString(), 10, 162, 0);
                GameCanvas.graphics.drawString(new StringBuffer().append("\u653b\u51fb\u529b\uff1a").append(player2.bonusA).append("+").append(player2.primaryUnit.kind).toString(), 10, 174, 0);
                GameCanvas.graphics.drawString(new StringBuffer().append("\u9632\u5fa1\u529b\uff1a").append(player2.bonusB).append("+").append(player2.secondaryUnit.buffType).toString(), 10, 187, 0);
                break;
            }
            case 1: {
                if (this.equipTab == 0) {
                    this.drawItemInfo(10, 162, player2.primaryUnit, false);
                    this.drawGreenFrame(8, 60, 82, 16);
                    break;
                }
                this.drawItemInfo(10, 162, player2.secondaryUnit, true);
                this.drawGreenFrame(8, 107, 82, 16);
                break;
            }
            case 2: {
                if (this.equipTab == 0) {
                    // Skipped on an empty list, since elementAt would throw. The narrower frame
                    // splits the bottom box into two columns.
                    if (Player2.reserveUnits.size() <= 0) break;
                    this.drawColoredFrame(4, 159, 86, 43, 0xFFFFFF);
                    this.drawItemInfo(98, 162, (Item)Player2.reserveUnits.elementAt(this.selectedIndex), false);
                    this.drawItemInfo(10, 162, player2.primaryUnit, false);
                    break;
                }
                if (Player2.pendingUnits.size() <= 0) break;
                this.drawColoredFrame(4, 159, 86, 43, 0xFFFFFF);
                this.drawItemInfo(98, 162, (Item)Player2.pendingUnits.elementAt(this.selectedIndex), true);
                this.drawItemInfo(10, 162, player2.secondaryUnit, true);
            }
        }
    }
    
    /**
     * bl selects which stat is shown: buffType when true, kind when false.
     */
    public void drawItemInfo(int n, int n2, Item item, boolean bl) {
        String string = new StringBuffer().append("\u653b\u51fb\u529b:+").append(item.kind).toString();
        if (bl) {
            string = new StringBuffer().append("\u9632\u5fa1\u529b\uff1a+").append(item.buffType).toString();
        }
        GameCanvas.graphics.drawString(string, n, n2 + 4, 0);
        GameCanvas.graphics.drawString(new StringBuffer().append("\u5356\u51fa\u4ef7:").append(item.sellPrice).toString(), n, n2 + 22, 0);
    }
    
    public void drawMemberList(Player2 player2) {
        if (this.equipTab == 0) {
            this.drawGreenFrame(8, 60, 82, 16);
        } else {
            this.drawGreenFrame(8, 107, 82, 16);
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(74, 53, 97, 101);
        this.drawColoredFrame(74, 53, 97, 101, 0xFFFFFF);
        GameCanvas.graphics.setFont(GameCanvas.font);
        Vector vector = Player2.reserveUnits;
        if (this.equipTab == 1) {
            vector = Player2.pendingUnits;
        }
        // Shows up to visibleRows entries from scrollOffset, 20 px per row.
        int n = this.scrollOffset + this.visibleRows;
        if (n > vector.size()) {
            n = vector.size();
        }
        int n2 = 0;
        for (int i = this.scrollOffset; i < n; ++i) {
            Item item = (Item)vector.elementAt(i);
            // Items whose slot matches the member's equipSlot are drawn white; the rest are drawn
            // red.
            if (item.slot == player2.equipSlot) {
                GameCanvas.graphics.setColor(0xFFFFFF);
            } else {
                GameCanvas.graphics.setColor(0xFF0000);
            }
            // Anchor 65 is HCENTER | BASELINE, so names are centred on x 122.
            GameCanvas.graphics.drawString(item.name, 122, 70 + n2 * 20, 65);
            GameCanvas.graphics.drawString(new StringBuffer().append(item.count).append("").toString(), 162, 59 + n2 * 20, 0);
            ++n2;
        }
        // The row cursor is shown only in mode 2, the list-selection mode.
        if (this.detailMode == 2) {
            this.drawGreenFrame(79, 57 + (this.selectedIndex - this.scrollOffset) * 20, 89, 15);
        }
    }
    
    public void drawBagScreen() {
        int n;
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The description is drawn first. The black fills that follow cover everything above y 157
        // and the strip at 203 to 211, so the scrolling text only shows in the band between them.
        this.drawWrappedText();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0 + this.cellWidth, 0 + this.cellHeight, GameCanvas.screenWidth, 157);
        GameCanvas.graphics.fillRect(0 + this.cellWidth, 203 + this.cellHeight, GameCanvas.screenWidth, 8);
        this.drawColoredFrame(2 + this.cellWidth, 2 + this.cellHeight, 115, 140, 0xFFFFFF);
        this.drawColoredFrame(125 + this.cellWidth, 2 + this.cellHeight, 45, 140, 0xFFFFFF);
        this.drawColoredFrame(4 + this.cellWidth, 154 + this.cellHeight, 165, 49, 0xFFFFFF);
        int n2 = 0;
        int n3 = 0;
        // The grid holds columns × maxNpcs cells, 36 px wide and 44 px tall.
        n = this.scrollOffset + this.columns * this.maxNpcs;
        if (n > Player2.placedUnits.size()) {
            n = Player2.placedUnits.size();
        }
        for (int i = this.scrollOffset; i < n; ++i) {
            ((Item)Player2.placedUnits.elementAt(i)).draw(10 + 36 * n2 + this.cellWidth, 10 + n3 * 44 + this.cellHeight);
            ++n2;
            if (n2 < this.columns) continue;
            ++n3;
            n2 = 0;
        }
        if (Player2.placedUnits.size() > 0) {
            // The column comes from selectedIndex % columns, so this assumes scrollOffset is a
            // multiple of columns. Example: with 3 columns, scrollOffset 3 and selectedIndex 7,
            // the cursor is at column 1, row 1.
            this.drawGreenFrame(10 + 36 * (this.selectedIndex % this.columns) + this.cellWidth, 10 + 44 * ((this.selectedIndex - this.scrollOffset) / this.columns) + this.cellHeight, 29, 34);
        }
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].drawCard(130 + this.cellWidth, 10 + i * 45 + this.cellHeight);
        }
        if (this.hoverIndex == 1) {
            n = this.party.size();
            int n4 = n * 50;
            n2 = (GameCanvas.screenWidth >> 1) - n * 50 / 2;
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(n2 + this.cellWidth, 64 + this.cellHeight, n4, 45);
            this.drawColoredFrame(n2 + this.cellWidth, 64 + this.cellHeight, n4, 45, 255);
            for (int i = 0; i < n; ++i) {
                ((Player2)this.party.elementAt(i)).drawCard(n2 + 8 + i * 48 + this.cellWidth, 69 + this.cellHeight);
            }
            // Action types 14 and 11 highlight every member; other actions highlight only
            // activeIndex.
            if (this.actionType == 14 || this.actionType == 11) {
                if (this.animFrame < 3) {
                    for (int i = 0; i < n; ++i) {
                        this.drawGreenFrame(n2 + 8 + i * 48 + this.cellWidth, 69 + this.cellHeight, 36, 36);
                    }
                }
            } else if (this.animFrame < 3) {
                this.drawGreenFrame(n2 + 8 + this.activeIndex * 48 + this.cellWidth, 69 + this.cellHeight, 36, 36);
            }
            this.animFrame = ++this.animFrame % 6;
        } else if (this.hoverIndex == 2) {
            this.drawMessageBox("\u6b64\u7269\u54c1\u4e0d\u80fd\u5728\u6b64\u4f7f\u7528!", 120 + this.cellWidth, 40 + this.cellHeight);
            // The message stays for frames 0 to 8 and is then cleared. It shares the frame counter
            // with other screens.
            ++this.frame;
            if (this.frame > 8) {
                this.frame = 0;
                this.hoverIndex = 0;
            }
        }
    }
    
    public void drawLoadingScreen() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        if (this.message != null) {
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawString(this.message, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 65);
        }
        // Advances after 21 frames. A flagged load moves to state 25; otherwise it moves to state
        // 1.
        ++this.frame;
        if (this.frame > 20) {
            this.frame = 0;
            if (this.flagged) {
                GameCanvas.gameState = 25;
                this.enterLoadingState();
                if (this.comboCount == 10 ||this.creditPage == 124) {
                    this.actionPending = true;
                }
            } else {
                GameCanvas.gameState = 1;
            }
        }
    }
    
    /**
     * Two rectangles one pixel apart give a 2 px border, which reaches one pixel beyond the given
     * width and height.
     */
    public void drawColoredFrame(int n, int n2, int n3, int n4, int n5) {
        GameCanvas.graphics.setColor(n5);
        GameCanvas.graphics.drawRect(n, n2, n3, n4);
        GameCanvas.graphics.drawRect(n + 1, n2 + 1, n3, n4);
    }
    
    public void drawGreenFrame(int n, int n2, int n3, int n4) {
        // 0xFF00 is pure green in 0xRRGGBB.
        GameCanvas.graphics.setColor(0xFF00);
        GameCanvas.graphics.drawRect(n, n2, n3, n4);
    }
    
    /**
     * Splits item.description into lines of a fixed 176 px. Slot 0 holds the item name and the
     * wrapped lines start at slot 1.
     */
    public void wrapDescription(int n, Item item) {
        String string = item.description;
        int length = string.length();
        int n2 = GameCanvas.font.charWidth('\u56fd');
        // Falls back to 16 px if the font reports width 0, avoiding a division by zero.
        if (n2 == 0) {
            n2 = 16;
        }
        int n3 = 176;
        // Example: 12 px glyphs give 14 chars per line. 30 chars are 360 px, which is 2 lines
        // remainder 8, so 3 lines plus the name. An empty description yields only the name.
        int n4 = n3 / n2;
        int n5 = n2 * length;
        int n6 = n5 / n3;
        if (n5 % n3 != 0) {
            ++n6;
        }
        this.wrappedLines = new String[n6 + 1];
        int n7 = 0;
        int n8 = n4;
        // Each line takes the next n4 characters; once the end is reached, the slot takes the
        // remaining tail.
        for (int i = 1; i < this.wrappedLines.length; ++i) {
            if (n8 < length) {
                this.wrappedLines[i] = string.substring(n7, n8);
                n7 = n8;
                n8 += n4;
                continue;
            }
            this.wrappedLines[i] = string.substring(n7, length);
        }
        this.wrappedLines[0] = item.name;
    }
    
    public void drawWrappedText() {
        if (this.wrappedLines == null) {
            return;
        }
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.setFont(GameCanvas.font);
        for (int i = 0; i < this.wrappedLines.length; ++i) {
            // flashTimer is the y of the first line, so changing it moves the whole block.
            GameCanvas.graphics.drawString(this.wrappedLines[i], this.borderSize + this.cellWidth, this.flashTimer + i * this.charSpacing + this.cellHeight, 0);
        }
        // long descriptions scroll upwards and restart from the bottom
        if (this.wrappedLines.length > 3) {
            this.flashTimer -= 2;
            // Restarts when the last line's bottom rises above 156, about the top of the bag
            // screen's description box.
            if (this.flashTimer + this.wrappedLines.length * this.charSpacing < 156) {
                this.flashTimer =  GameCanvas.screenHeight;
            }
        }
    }
    
    public void drawMenuScreen() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Movement is updated before rendering so the frame shows the new positions.
        this.activeLevel.updateMovement();
        this.mapScene.updateMovement();
        this.renderWorld();
        GameCanvas.graphics.setColor(255);
        GameCanvas.graphics.drawString("\u83dc\u5355", 0, GameCanvas.screenHeight - this.charSpacing, 0);
    }

    public void drawBlank(){
    }
    
    public void drawGameOver() {
        // Music starts only on frame 0, so the screen must be entered with frame 0 or the tune is
        // skipped.
        if (this.frame == 0 && this.soundOn) {
            this.playMidi("/lost.mid");
            this.startMusic(1);
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.drawString("\u6e38\u620f\u7ed3\u675f!", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 65);
        ++this.frame;
        // After 31 frames frame is reset, so the next game over replays the music.
        if (this.frame > 30) {
            this.frame = 0;
            this.returnToMenu();
        }
    }
}

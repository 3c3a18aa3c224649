import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas
        extends Canvas implements Runnable {

    public SmsPurchaseDialog host = null;

    public final int baseId = 15;

    public final int baseLine = 65;

    public JpmMIDlet midlet;

    public Thread gameThread;

    public MapScene currentMap;

    public int currentId;

    public int cursorCol;

    public int energy;

    public int flag;

    public int menuRows;

    public int mapId;

    public MapScene storedScene;

    public MapScene activeLevel;

    public MapScene infoPanel;

    public Player2 player;

    public Player2[] heroes;

    public static Graphics graphics;

    public static Random random;

    public boolean exitRequested;

    public boolean paused;

    public int action;

    public static int screenWidth;

    public static int screenHeight;

    public ObjectList mapData = null;

    public static int gameState;

    public static int currentScene;

    public static Image numImage = loadImage("/num.png");

    public static Image bigNumImage = loadImage("/bignum.png");

    public static Image iconImage = loadImage("/ig.png");

    public static Image levelImage = loadImage("/lv.png");

    public static Image spriteSheet = loadImage("/arr.png");

    public static Image expImage = loadImage("/exp.png");

    public Image faceImage;

    public static Item[] goods;

    public Skill[] actionTemplates;

    public int charSpacing;

    public int detailMode;

    public Vector buyList;

    public Vector bagItems;

    public boolean hasMoved;

    public int frame;

    public int promptX;

    public int actionType;

    public boolean actionPending;

    public byte difficulty;

    public byte buyTab;

    public byte armorType;

    public byte bootsType;

    public byte facing;

    public int comboCount;

    public int turn;

    public byte[][][] cellBuffers;

    public boolean hasSubway;

    public boolean isSaving;

    public Vector party;

    public Player music;

    public byte levelUpIndex;

    public boolean soundOn = true;

    public int cameraX2 = 0;

    public boolean gameOver = false;

    public int stepCounter;

    public Vector allGoods = null;

    private int lastState = -99;

    public int cursor;

    public int eventIndex;

    public static final String[] menuNames = {
            "\u65b0\u754c\u5143\u6717\u8857\u9053", "\u65b0\u754c\u5c6f\u95e8\u8857\u9053", "\u4e5d\u9f99\u5e99\u8857\u8857\u9053", "\u6e2f\u5c9b\u94dc\u9523\u6e7e\u8857\u9053",
            "\u6e2f\u5c9b\u4e2d\u73af\u8857\u9053"
    };

    public static final byte[] tableBytes = {
            1, -1, 0, 6, 14, -1, 10, 9, -6, 19, 12, 0, 26, 6, 7
    };

    public static final short[] streetPrices = {
            147, 505, 272, 401, 379
    };

    public byte alreadyHereFlag;

    public Image bgImage;

    public Image actionBarImage;

    public int actionType2;

    public int battleStep;

    public int targetIndex;

    public int cursorPos;

    public int actorIndex;

    public int damage;

    public int dialogWidth;

    public int effectY;

    public int bagSize;

    public int escapeAttempts;

    public boolean endTurn;

    public boolean pendingDialog;

    public boolean gameOver2;

    public Image buttonImage;

    public Image buttonPressImage;

    public Image dialogFrame;

    public static final String[] menuLabels = {
            "\u662f", "\u5426"
    };

    public int menuIndex;

    public final String[] buyMenuLabels = {
            "\u4e70\u7269\u54c1", "\u5356\u7269\u54c1", "\u8fd4\u56de"
    };

    public final String[] equipMenuLabels = {
            "\u4e70\u88c5\u5907", "\u5356\u88c5\u5907", "\u8fd4\u56de"
    };

    public final String[] innMenuLabels = {
            "\u4f4f\u5e97", "\u8fd4\u56de"
    };

    public Vector equipItems = new Vector();

    public int lastX = 99;

    public int attackPhase;


    public int animFrame;

    public int activeIndex;

    public int cellWidth = 40;

    public int cellHeight = 40;

    public int selectedMember;

    public int equipTab;

    public int slotCount = 5;

    public int scrollOffset;

    public int selectedIndex;

    public int columns = 3;

    public int maxNpcs = 3;

    public int hoverIndex;

    public boolean flagged;

    public String[] saveMenuItems;

    public int borderSize;

    public int flashTimer;

    public String[] activeMenu;

    public int livesLeft;

    public static final String[] gameMenuItems = {
            "\u8fd4\u56de\u6e38\u620f", "\u4eba\u7269\u72b6\u6001", "\u7269\u54c1", "\u4eba\u7269\u88c5\u5907", "\u58f0\u97f3 \u5f00", "\u7cfb\u7edf\u83dc\u5355"
    };

    public int levelTimer;

    public boolean firstRun = true;

    public int cameraX;

    public int cameraY;

    public int attack;

    public int defense;

    public int agility;

    public int luck;

    public int gold;

    public String[] cachedText;

    public int loadTotal;

    public int loadCurrent;

    public int loadSpeed;

    public String tipText = "\u63090\u952e\u547c\u51fa\u767e\u5b9d\u7bb1\uff0c\u6781\u54c1\u88c5\u5907\u968f\u65f6\u4e70\u3002";

    public int tipLength = tipText.length();

    public int tipIndex = 0;

    public String[] menuLabels2 = {
            "\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u58f0\u97f3 \u5f00", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"
    };

    public long frameStartMillis;

    public long frameElapsed;

    public byte frameDelayMs = 60;

    public Vector battleUnits;

    public boolean busy;

    public int battleRound;

    public int battleTurn;

    public String messageText;

    public int eventId;

    private static final int[][] buttonRects = {
            {
                    0, 291, 50, 30
            }
            , {
            190, 291, 50, 30
    }
            , {
            190, 0, 50, 30
    }
    };

    public String[] optionsB = {
            "\u4fdd\u5b58\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u4e3b\u83dc\u5355", "\u8fd4\u56de\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
    };

    public boolean isPaused;

    public int bonusDamage;

    public int heroFlashTimerA = -1;

    public int bonusDefense;

    public int heroFlashTimerB = -1;

    public int heroFlashC;

    public int heroFlashTimerC = -1;

    public int bonusType;

    public int bonusDefType;

    public int selectedHeroIndex;

    public boolean hasSave;

    public byte itemEffectKind;

    public String message;

    public int fadeValue;

    public int experience;

    public int nextActionId;

    public int bonusGold;

    public byte battleFlag;

    public Image overlayImage = null;

    public Image normalButton = null;

    public byte saveSlot = 0;

    public int[] lineOffsets;

    public String caption;

    public String aboutText;

    public int creditOffset;

    public int creditSpeed;

    public int creditPage;

    public int creditLines;

    public int creditEnd;

    /**
     * Face 0, style 0 and size 8 give the system face, plain style and small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);

    public final int colorBlack = 0;

    public final int colorWhite = 16777215;

    public final int colorBlue = 255;

    public final int colorRed = 16711680;

    public static final short[] damageTable = {
            45, 0, 38, 41, 0, 0, 45, 40, 83, 0, 38, 40
    };

    public static final short[] frameHeights = {
            0, 0, 13, 4, 0, 6, 13, 4, 0, 12, 13, 4
    };

    public static final short[] iconOffsets = {
            0, 0, 6, 10, 6, 0, 6, 10, 12, 0, 7, 9, 19, 0, 10, 7, 29, 0, 10, 7
    };

    public static final short[] panelRects = {
            0, 0, 37, 13, 0, 13, 37, 13, 0, 26, 37, 13, 0, 39, 37, 13, 0, 52, 37, 13, 0, 65, 37, 13, 0, 78, 37, 13
    };

    public static final short[] cursorRects = {
            0, 0, 29, 12, 0, 12, 29, 12, 0, 24, 29, 12
    };

    public static final byte[] heroSpawnPositions = {
            9, 3, 9, 4, 9, 2
    };

    public static final byte[] enemySpawnPositions = {
            6, 3, 6, 4, 6, 2
    };

    public final String[] dialogueLines = {
            "\u597d\uff0c\u6211\u5c31\u968f\u4f60\u53bb\u897f\u5929\u5427\u3002", "\u4f60\u4e0d\u662f\u5f00\u73a9\u7b11\u5427"
    };

    public final String[] choiceLines = {
            "\u5411\u5982\u82b1\u8868\u8fbe\u7231\u610f", "\u62d2\u7edd\u5979"
    };


    public GameCanvas(JpmMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        // The static screen size is fixed at 240x320 whatever the device size. All layout,
        // including buttonRects, uses these numbers.
        this.screenWidth = 240;
        this.screenHeight = 320;


        this.random = new Random();

        borderSize = 8;
        flashTimer = 160;
        charSpacing = font.charWidth(
                '\u56fd') + 2;
        if (charSpacing == 0) {
            charSpacing = 16;
        }
        host = new SmsPurchaseDialog();
        host.loadPurchaseData();
        host.setPurchased(true);
        this.faceImage = loadImage("/logo.png");
        gameState = 0;
        // The thread is started last, so every field above is set before it runs.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public MapScene createMenuDialog() {
        MapScene menu = new MapScene(this, currentId, GameConfig.eventRecords[currentId]);
        if (currentId >= 0) {
            // Every entry in row comboCount that equals currentId adds objects. An id listed twice
            // in that row adds them twice.
            for (int idx = 0; idx < GameConfig.tileLinks[comboCount].length; idx++) {
                if (currentId == GameConfig.tileLinks[comboCount][idx]) {
                    menu.createObjects(GameConfig.branchTable[
                                               comboCount][idx], GameConfig.labelTable[comboCount][idx], GameConfig.effectTable[comboCount][idx]);
                }
            }
        }
        return menu;
    }

    public int getMenuCode() {
        int defaultCode = -2;
        // Ids not listed here return -2, the same value as case 1.
        switch (currentId) {
            case 15:
            case 27:
                defaultCode = 115;
                break;
            case 3:
                defaultCode = -3;
                break;
            case 1:
                defaultCode = -2;
                break;
            case 23:
                defaultCode = 101;
                break;
            case 30:
                defaultCode = 102;
                break;
            case 31:
            case 34:
                defaultCode = 103;
                break;
            case 22:
            case 24:
                defaultCode = 120;
                break;
            case 7:
                defaultCode = -7;
                break;
            case 11:
                defaultCode = 110;
                break;
        }

        return defaultCode;
    }

    public void loadStep() {
        // One step runs per call, because frame advances each time. Frames 30 to 34 run in order
        // on successive calls, and other values only increment frame.
        switch (frame) {
            case 30:
                faceImage = null;
                battleUnits = new Vector();
                cellBuffers = new byte[GameConfig.tileLinks.length][][];
                for (int row = 0; row < GameConfig.tileLinks.length; row++) {
                    cellBuffers[row] = new byte[GameConfig.tileLinks[row].length][];
                    for (int col = 0; col < cellBuffers[row].length; col++) {
                        // A null effect entry gets a one-byte buffer holding -1.
                        if (GameConfig.effectTable[row][col] == null) {
                            cellBuffers[row][col] = new byte[1];
                            cellBuffers[row][col][0] = -1;
                        }
                        else {
                            // Otherwise the buffer has one byte per six effect entries. For
                            // example, 18 entries give a 3-byte buffer.
                            cellBuffers[row][col] =
                                    new byte[GameConfig.effectTable[
                                                     row][col].length / 6];
                        }
                    }
                }
                mapData = new ObjectList();
                initGoodsAndNpcs();
                System.out.println("xiami");
                break;

            case 31:
                loadLineOffsets("/msg.txt");
                break;
            case 32:
                playMidi("/menu.mid");
                break;
            case 33:
                turn = -2;
                infoPanel = new MapScene(this, turn, null);
                break;

            case 34:
                heroes = new Player2[3];
                for (int idx = 0; idx < heroes.length; idx++) {
                    heroes[idx] = new Player2(this, currentMap, idx);
                }
                player = heroes[0];
                // The first byte of the purchase data chooses the lead hero's starting
                // actionCooldown: 0 for zero, 1 for anything else.
                if (host.getPurchaseData()[0] == 0) {
                    player.actionCooldown = 0;
                }
                else {
                    player.actionCooldown = 1;
                }
                party = new Vector();
                // The party starts with the first hero only. All three heroes exist in heroes.
                party.addElement(heroes[0]);
                break;
        }
        ++frame;
    }

    /**
     * This needs heroes, goods and actionTemplates, which are created in load steps 30 and 34.
     */
    public void resetState() {
        // This is the starting y for the scrolling text in drawLoading: 300 on the 240x320 screen.
        cursor = screenHeight - 20;
        menuIndex = 0;
        currentId = mapId = creditPage = comboCount = 0;
        firstRun = true;
        faceImage = null;
        fadeValue = 100;
        flag = -1;
        menuRows = 0;
        energy = 6;
        cursorCol = 87;
        for (int idx = 0; idx < heroes.length; idx++) {
            heroes[idx].reset();
        }
        for (int idx = 0; idx < goods.length; idx++) {
            goods[idx].count = 0;
        }
        for (int idx = 0; idx < actionTemplates.length; idx++) {
            actionTemplates[idx].reset();
        }
        Player2.addInitialUnits();
    }

    // Draws value one decimal digit at a time, most significant digit first.
    public static void drawNumber(Image image, int x, int y, int value, int cellWidth, int style, boolean spaced) {
        // Negative values draw nothing in spaced mode. In unspaced mode the value goes straight to
        // drawTile as one tile index.
        if (spaced) {
            if (value < 0) {
                return;
            }
            // Digit count comes from the decimal string. For example, 305 gives lastIndex 2 and
            // draws the digits 3, 0 and 5.
            int lastIndex = Integer.toString(value).length() - 1;
            int rest = value;
            if (lastIndex > 0) {
                for (int pos = lastIndex; pos >= 0; pos--) {
                    int power = 1;
                    for (int step = 0; step < pos; step++) {
                        power *= 10;
                    }
                    // Each pass takes the leading digit and keeps the remainder. For 305: power
                    // 100 gives 3 and leaves 5, power 10 gives 0, power 1 gives 5.
                    int digit = rest / power;
                    rest %= power;
                    // Styles 8 and up put one extra pixel between digits. With cellWidth 7, the
                    // digits of 305 start at x, x+8 and x+16 instead of x, x+7 and x+14.
                    if (style < 8) {
                        drawTile(image, digit, 0,
                                 x + (lastIndex - pos) * cellWidth, y, cellWidth, style);
                    }
                    else {
                        drawTile(image, digit, 0,
                                 x + (lastIndex - pos) * (cellWidth + 1), y, cellWidth, style);
                    }
                }
            }
            else {
                // A single-digit value is drawn as one tile at x.
                drawTile(image, rest, 0, x, y, cellWidth, style);
            }
        }
        else {
            drawTile(image, value, 0, x, y, cellWidth, style);
        }
    }

    public void initGoodsAndNpcs() {
        buyList = new Vector();
        bagItems = new Vector();
        allGoods = new Vector();

        // There is one item per two entries in itemTexts. For example, 40 texts give 20 items.
        goods = new Item[Item.itemTexts.length >> 1];
        for (int idx = 0; idx < goods.length; idx++) {
            goods[idx] = new Item(this, idx);
            // Rarity below 15 goes to buyList and rarity 100 or more goes to bagItems. Rarity 15
            // to 99 is in neither list, and no item can be in both.
            if (goods[idx].rarity < 15) {
                buyList.addElement(goods[idx]);
                allGoods.addElement(goods[idx]);
            }
            if (goods[idx].rarity >= 100) {
                bagItems.addElement(goods[idx]);
                allGoods.addElement(goods[idx]);
            }
        }
        actionTemplates = new Skill[
                Skill.skillNames.length];
        for (int idx = 0; idx < actionTemplates.length; idx++) {
            actionTemplates[idx] = new Skill(this, (byte) idx);
        }
    }

    public void paint(Graphics gfx) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        // The purchase dialog gets the fixed 240x320 size here. State 3 sets it again with the
        // canvas's real size.
        host.setGraphics(gfx, screenWidth, screenHeight);
        // lastState starts at -99, so the first paint always logs the state. After that it logs
        // only when the state changes.
        if (lastState != gameState) {
            System.out.println("gameState=" + gameState);
        }
        lastState = gameState;
        // Other draw methods read this static field, so it is only valid while paint is running.
        graphics = gfx;
        graphics.setFont(font);

        switch (gameState) {
            default:
                break;
            case 0:
                initLevel();
                break;
            case 1:
                renderWorld();
                break;
            case 2:
                onShow();
                break;
            case 3:
                drawLoadingBar();
                if (host.expired) {
                    host.setGraphics(gfx, getWidth(), getHeight());
                    host.drawUpdateDialog();
                    if (host.getUpdateState() == 1) {
                        host.ensureUpdateChecker();
                    }
                    host.pollUpdate();
                }
                break;
            case 4:
                drawScrollableList();
                break;
            case 5:
                onTick();
                break;
            case 6:
                onHide();
                break;
            case 7:
                drawItemList();
                break;

            case 9:
                drawMainMenu();
                break;
            case 10:
                updateState();
                break;
            case 11:
                drawBlank();
                break;

            case 13:
                drawGameOver();
                break;
            case 14:
                drawMenuScreen();
                break;
            case 66:
                drawFaceSelect();
                if (!host.isPurchased()) {
                    break;
                }
                // The dialog id is 0 here. State 77 passes selectedIndex + 1, so its ids start at
                // 1.
                host.drawPurchaseDialog((byte) 0);
                // While updateFrame returns true the dialog is still running, and this branch
                // repeats on every paint.
                if (host.updateFrame()) {
                    break;
                }
                // Dialog finished: move the player onto the chosen tile and record the purchase.
                host.setPurchased(false);
                host.images[0] = null;
                player.setSuppressKeys(false);

                // The purchase dialog has finished. Record the previous id in mapId before
                // currentId is overwritten with the target tile's id, or the previous id is lost.
                player.actionCooldown++;
                player.game.mapId = player.game.currentId;
                player.game.currentId = player.game.currentMap.tiles[player.tileIndex].tileId;
                player.game.cursorCol = player.game.currentMap.tiles[player.tileIndex].tileVariant;
                player.game.energy = player.game.currentMap.tiles[player.tileIndex].tileGroup;
                player.game.flag = player.game.currentMap.tiles[player.tileIndex].tileCol;
                player.game.menuRows = player.game.currentMap.tiles[player.tileIndex].tileRow;

                GameCanvas gameC = player.game;
                GameCanvas gameD = player.game;
                // This must come before gameState is changed, so that currentScene holds 66, the
                // state the dialog ran from.
                currentScene = gameState;

                GameCanvas gameA = player.game;
                GameCanvas gameB = player.game;
                gameState = 10;

                // Only the first byte is set. This array is written back through the purchase
                // dialog's save call.
                byte[] purchaseBytes = {
                        (byte) 0x01, 0x00, 0x00, 0x00, 0x00, 0x00
                };
                host.savePurchaseData(purchaseBytes);
                break;

            case 88:
                drawItemList2();
                break;
            case 77:
                drawItemList2();
                if (!host.isPurchased()) {
                    break;
                }
                host.drawPurchaseDialog((byte) (selectedIndex + 1));
                if (host.updateFrame()) {
                    break;
                }
                host.setPurchased(false);
                // The item is granted only after the dialog completes. State 88 then draws the
                // same list without the dialog.
                buySpecialItem();
                gameState = 88;
                break;

            case 71:
                renderGameFrame();
                break;
            case 16:
                drawBagScreen();
                break;
            case 17:
                drawPartyPanel();
                break;
            case 18:
                drawEquipPanel();
                break;
            case 19:
                drawPauseMenu();
                break;
            case 20:
                drawBuyPanel();
                break;
            case 21:
                drawStartMenu();
                break;
            case 22:
                drawStatusPanel();
                break;
            case 23:
                drawOptionsMenu();
                break;

            case 25:
                drawDialog();
                break;
            case 26:
                drawBattle();
                break;
            case 27:
                drawLoadingScreen();
                break;
            case 28:
                drawTitleMenu();
                break;

            case 30:
                showSubwayPrompt();
                break;
            case 31:
                drawSiteSelect();
                break;
            case 32:
                drawItemObtained();
                break;
            case 33:
                drawMenu();
                break;
            case 34:
                drawRestScreen();
                break;

            case 41:
                showLoadingForState4();
                break;
            case 45:
                showLoading();
                break;
            case 46:
                saveProgress();
                break;

            case 50:
                drawCredits();
                break;

            case 55:
                drawLoading();
                break;
        }
    }

    public void drawCredits() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawText(5, 80,
                 screenWidth - 10, 4, colorWhite, caption);

        // The caption stays on screen for 31 paints, then the game returns to the menu.
        frame++;
        if (frame > 30) {
            frame = 0;
            returnToMenu();
        }
    }


    public void drawLoading() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Frame 0 shows the loading text and frame 1 shows a blank screen. From frame 2 on, the
        // text scrolls.
        if (frame == 0) {
            graphics.setColor(colorWhite);
            // Anchor 1 | 64 is HCENTER | BASELINE, which centres the text horizontally on the
            // given point.
            graphics.drawString("\u8f7d\u5165\u4e2d.....", screenWidth >> 1,
                                screenHeight >> 1, 1 | 64);
        }
        else if (frame > 1) {
            if (cachedText != null) {

                for (int idx = 0; idx < cachedText.length; idx++) {
                    int textY = cursor + idx * charSpacing;
                    // Lines are drawn only between y 0 and screenHeight - 28, which keeps them
                    // clear of the label at the bottom.
                    if (textY >= 0 && textY <= screenHeight - 28) {
                        graphics.setColor(colorWhite);
                        // Anchor 0 is treated as TOP | LEFT.
                        graphics.drawString(cachedText[idx], 8, textY, 0);
                    }
                }
                // Scrolling ends once the last line has moved above the top. For example, with 10
                // lines, a spacing of 18 and a start of 300, it ends after 232 paints at 2 pixels
                // each.
                if (cursor + (cachedText.length - 1) * charSpacing < 0) {
                    creditSpeed = 1;
                    gameState = 10;
                    frame = 0;
                    cachedText = null;
                    System.gc();
                    return;
                }
                cursor -= 2;
            }
            graphics.setColor(colorWhite);
            graphics.drawString("\u8df3\u8fc7", screenWidth - (charSpacing << 1), screenHeight - charSpacing, 0);
        }

        // frame stops at 3, so it cannot overflow during a long scroll.
        if (frame < 3) {
            frame++;
        }
    }

    public void returnToMenu() {
        currentId = mapId = creditPage = comboCount = 0;
        fadeValue = 100;
        currentMap = null;
        activeLevel = null;
        // player and battleUnits must already exist, as created by the load steps.
        player.map2 = null;
        infoPanel = null;
        gameState = 3;
        menuIndex = 0;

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

        // The fourth title-menu label is rewritten so that it matches soundOn.
        if (soundOn) {
            playMidi("/menu.mid");
            startMusic( -1);
            menuLabels2[3] = "声音 开";
        }
        else {
            menuLabels2[3] = "声音 关";
        }
    }

    public void drawPauseMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawFaceSelect();

        drawMenuBox(graphics, optionsB, menuIndex, 0, 0, screenWidth,
                    screenHeight, font, colorWhite, 0, 0, colorRed, true);
    }


    public void drawRestScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.setColor(colorWhite);
        graphics.drawString("\u4f11\u606f\u4e86\u4e00\u5929!", screenWidth >> 1,
                            screenHeight >> 1, 1 | 64);

        frame++;
        // After 11 paints, each party member's attack and defense are restored to their maximums.
        if (frame > 10) {
            frame = 0;
            gameState = 14;
            for (int idx = 0; idx < party.size(); idx++) {
                Player2 member = (Player2) party.elementAt(idx);
                member.attack = member.maxAttack;
                member.defense = member.maxDefense;
            }
        }
    }

}

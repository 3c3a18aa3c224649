/*
 * Runs a turn-based tile-map role-playing game on a full-screen MIDP canvas of 240 by 320 px. A
 * background thread repeats one tick about every 60 ms. In each tick, run does the heavy work for
 * the current gameState: staged start-up, reading text resources, building map and battle scenes,
 * and reading or writing the save. Then repaint and serviceRepaints let paint switch on the same
 * gameState to a drawing method, and many of those methods also count frame and change gameState
 * when their timer runs out. Key and pointer input become an action value through mapKeyToAction,
 * and handleKeyAction reacts per gameState, so a screen's drawing and its keys share fields such
 * as frame, menuIndex, selectedIndex, scrollOffset, party and battleUnits. Dialogue comes from
 * /msg.txt, indexed once by loadLineOffsets and read one line at a time by readMessage, and
 * progress lives in record 1 of the record store "yy", which saveRecord writes and run's state 45
 * reads back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas
        extends Canvas implements Runnable {

    /**
     * Helper that draws the dialog of states 66 and 77 and holds purchase data. The constructor
     * loads that data, loadStep reads its first byte, and Back in those states calls
     * setPurchased(false) to cancel the dialog.
     */
    public SmsPurchaseDialog host = null;

    public final int baseId = 15;

    public final int baseLine = 65;

    /**
     * Owning MIDlet; run calls its destroyApp and notifyDestroyed once exitRequested has ended the
     * loop.
     */
    public JpmMIDlet midlet;

    /**
     * Thread that runs run(). The constructor starts it last, after gameState has been set to 0.
     */
    public Thread gameThread;

    /**
     * Scene that is drawn and updated: activeLevel on a story map, bonusLevel when mapId is -1,
     * battleScene during a fight. Each place that swaps it also sets player.currentMap to the same
     * scene.
     */
    public MapScene currentMap;

    /**
     * Id of the map being entered or shown. Non-negative ids index the GameConfig tables and -1
     * selects the bonus level; getBattleMapId and getEnemyKind derive the fight setup from it.
     */
    public int mapId;

    /**
     * Index of the tile whose dx/dy become the player's position on a normal map entry. State 46
     * copies player.tileIndex into it just before saving.
     */
    public int arrivalTile;

    /**
     * Facing used on a normal map entry; run converts it before passing it to setPosition.
     */
    public int arrivalDirection;

    /**
     * View grid position passed to activeLevel.setPosition on a normal entry. Together with
     * arrivalGridY, arrivalTile and arrivalDirection it is written by saveRecord and read back by
     * the loader.
     */
    public int arrivalGridX;

    public int arrivalGridY;

    /**
     * Id of the map left behind. -1 makes the next map entry return to the snapshot in the return
     * fields. A value above 0 lets that entry take a fresh snapshot first, and 0 takes none.
     */
    public int previousMapId;

    /**
     * Scene built for mapId -1 from the bonus NPC records. It is released when the player returns
     * with previousMapId -1.
     */
    public MapScene bonusLevel;

    /**
     * Story level built by createLevel. It survives fights and visits to the bonus level, so a
     * return can reuse it instead of building it again.
     */
    public MapScene activeLevel;

    /**
     * Backdrop scene for fights, built with id battleMapId. run rebuilds it only when
     * getBattleMapId gives a different id.
     */
    public MapScene battleScene;

    /**
     * The walking hero, heroes[0] after loadStep. Key events in states 1 and 14 are forwarded to
     * it.
     */
    public Player2 player;

    /**
     * The three heroes, created once in loadStep frame 34. party holds those that have joined,
     * with heroes[0] first.
     */
    public Player2[] heroes;

    /**
     * Set at the start of each paint. The static helpers such as drawFrame and drawTile draw
     * through it, so they only work during paint.
     */
    public static Graphics graphics;

    public static Random random;

    /**
     * When true, run leaves its loop, stops the music and destroys the MIDlet.
     */
    public boolean exitRequested;

    /**
     * True from keyPressed until keyReleased. The scroll views move one line on every paint while
     * it stays true.
     */
    public boolean keyDown;

    /**
     * Game action of the last key press, set by mapKeyToAction. keyReleased reuses this value
     * rather than mapping the released key.
     */
    public int action;

    /**
     * Fixed at 240 by the constructor, and screenHeight at 320. Many hard-coded coordinates in the
     * drawing code assume these sizes.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Sprites queued for the current renderWorld call, in drawing order. addObject inserts by
     * compareDepth, and renderWorld clears the list after drawing.
     */
    public ObjectList drawQueue = null;

    /**
     * Screen state number that both run and paint switch on. Every screen change is an assignment
     * to it, usually together with frame = 0.
     */
    public static int gameState;

    /**
     * State to go back to from the game menu, help and some transitions. It is set just before
     * leaving the screen it names.
     */
    public static int currentScene;

    /**
     * The static images are loaded when the class is initialised. loadImage yields null for a
     * resource it cannot read.
     */
    public static Image numImage = loadImage("/num.png");

    public static Image bigNumImage = loadImage("/bignum.png");

    public static Image iconImage = loadImage("/ig.png");

    public static Image levelImage = loadImage("/lv.png");

    public static Image spriteSheet = loadImage("/arr.png");

    public static Image expImage = loadImage("/exp.png");

    /**
     * Splash logo while state 0 counts its first 30 frames, then the title picture. loadStep and
     * resetState clear it, so drawTitleScreen loads the title picture again on demand.
     */
    public Image faceImage;

    /**
     * One Item per pair of entries in Item.texts. The bag, weapons, armours, shop lists and saves
     * all refer to these shared objects, so an item's count lives here. Saves store Item.index and
     * the loader looks the entry up in this array.
     */
    public static Item[] goods;

    /**
     * One Skill per Skill.names entry. Heroes put these shared objects into their skills lists, so
     * level and hits belong to the template and not to a single hero.
     */
    public Skill[] skillTemplates;

    /**
     * Width of one wide glyph plus 2 px. It serves as line height in several screens and, less
     * one, as the glyph advance of drawText.
     */
    public int charSpacing;

    /**
     * Depth of the equipment screen: 0 chooses the member, 1 the weapon or armour slot, 2 an entry
     * of the matching list. Fire makes it deeper and Back makes it shallower.
     */
    public int detailMode;

    /**
     * Items with rarity below 15, sold by the item shop. drawItemObtained picks entries 2 to 13
     * from it, so it needs at least 14 entries.
     */
    public Vector buyList;

    /**
     * Items with rarity 100 or more, offered by the equipment shop in state 22.
     */
    public Vector equipmentStock;

    /**
     * When true, fire on the map opens the dialog for messageId; facingSign is tested only when
     * this is false.
     */
    public boolean triggerAhead;

    /**
     * Frame counter shared by all screens and by run. A screen normally sets it back to 0 when it
     * changes gameState, so the next screen starts its own timeline at 0.
     */
    public int frame;

    /**
     * How the current command picks targets: 0 one member, 1 every member, 2 every enemy, 3 one
     * enemy. Skills copy it from iconIndex, and the title-breaking items use 3.
     */
    public int targetMode;

    /**
     * Item.index + 1 of the item being used. applyItemEffect, drawBagScreen and drawBattle branch
     * on this value.
     */
    public int actionType;

    /**
     * When true, drawDialog places the bubble over the player instead of over
     * Player2.currentTrigger. enterLoadingState clears it whenever a trigger is set.
     */
    public boolean actionPending;

    /**
     * Snapshot of the player's grid cell, view position, facing and pixel position, taken before a
     * fight or a map change. leaveBattle and the previousMapId -1 path restore from it.
     */
    public byte returnDx;

    public byte returnDy;

    public byte returnGridX;

    public byte returnGridY;

    public byte returnDirection;

    /**
     * Row of the GameConfig link, NPC, foe and defeatedFoes tables that applies now. Many story
     * branches also test its value.
     */
    public int storyStage;

    /**
     * Id used to build battleScene; loadStep starts it at -2, the default of getBattleMapId.
     */
    public int battleMapId;

    /**
     * One flag per foe for each link row. The third index is the foe's position in its foe record,
     * which has 6 bytes per foe. leaveBattle sets 1 for removed foes, and saveRecord and the
     * loader copy every byte in the same order.
     */
    public byte[][][] defeatedFoes;

    /**
     * Decides whether the subway prompt offers the yes/no menu or only a message.
     */
    public boolean hasSubway;

    /**
     * When true and triggerAhead is false, fire on the map opens the subway prompt, state 30.
     */
    public boolean facingSign;

    /**
     * Set by saveRecord when the record store or the stream throws; saveProgress then shows the
     * failure text.
     */
    public boolean saveFailed;

    /**
     * Heroes who fight, heroes[0] first. Cards, pickers and activeIndex follow this order, while
     * battleUnits holds the turn order.
     */
    public Vector party;

    /**
     * Current MIDI Player. playMidi replaces it and stopMusic closes it.
     */
    public Player music;

    /**
     * Set to j + 1 when party member j levels up, so drawBattle shows level text for members 0
     * through levelUpIndex - 1. It is cleared when the action ends.
     */
    public byte levelUpIndex;

    /**
     * Sound setting; music is only started while it is true.
     */
    public boolean soundOn = true;

    public int expGained = 0;

    public boolean gameOver = false;

    /**
     * Frames the map name has been shown. renderWorld shows the name while it is below 60, and
     * updateState sets it back to 0 on each map entry.
     */
    public int mapNameTimer;

    /**
     * Every goods item that is in buyList or in equipmentStock, in goods order. The treasure box
     * indexes it through boxOffers.
     */
    public Vector allGoods = null;

    /**
     * Last gameState logged by paint, so each change is printed only once.
     */
    private int lastState = -99;

    /**
     * Y of the first intro line in state 55. It starts 20 px above the bottom and drops 2 px per
     * paint.
     */
    public int scrollTextY;

    /**
     * Index into buyList of the item found in state 32. It is chosen on frame 0 and read again on
     * later frames.
     */
    public int foundItemIndex;

    /**
     * Five entries of the station menu drawn in state 31.
     */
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

    /**
     * When 1, drawSiteSelect shows a message box for 11 paints and then sets it back to 0.
     */
    public byte alreadyHereFlag;

    /**
     * Battle images loaded the first time drawBattle runs. bgImage holds the command cursor frames
     * described by cursorRects.
     */
    public Image bgImage;

    public Image actionBarImage;

    /**
     * Battle command row: 0 skills, 1 bag items, 2 escape. The cursor frame and the list shown
     * both follow it.
     */
    public int commandRow;

    /**
     * Phase of the current battle turn. drawBattle animates each phase and times it, and
     * handleBattleKeys moves between the phases that wait for keys.
     */
    public int battleStep;

    /**
     * Index into Player2.enemies of the chosen enemy.
     */
    public int targetIndex;

    /**
     * Index into battleUnits of the unit whose turn it is. Reaching the end wraps it to 0 and
     * calls updateTimers, which closes the round.
     */
    public int cursorPos;

    /**
     * Party index of the member an enemy attacks this turn.
     */
    public int actorIndex;

    /**
     * Damage of the current hit. It is computed on frame 5 of steps 10 and 11 and shown as
     * floating text on the frames after it.
     */
    public int damage;

    public int damageTextX;

    public int damageTextY;

    /**
     * Hp added by the last healing skill; battle step 4 shows it.
     */
    public int healAmount;

    /**
     * Escape tries so far. Once it is above 5, step 6 turns the next failed roll into an escape.
     */
    public int escapeAttempts;

    /**
     * Set when an item breaks an enemy's title. Step 20 then shows that message and goes on to
     * step 40 instead of 0.
     */
    public boolean endTurn;

    public boolean pendingDialog;

    /**
     * Set when the party escapes. leaveBattle reads it to skip the found-item screen and then
     * clears it.
     */
    public boolean escaped;

    /**
     * Dialog images loaded by drawDialog the first time it runs. Battle step 30 also draws
     * buttonImage and buttonPressImage, so a dialog must have been shown before.
     */
    public Image buttonImage;

    public Image buttonPressImage;

    public Image dialogFrame;

    /**
     * Two entries of the yes/no menu of the subway prompt.
     */
    public static final String[] menuLabels = {
            "\u662f", "\u5426"
    };

    /**
     * Selected entry of whichever small menu the current state shows.
     */
    public int menuIndex;

    /**
     * Entries of the item shop menu (state 21); equipMenuLabels serve state 23 and innMenuLabels
     * state 33. The last entry of each leads back to state 14.
     */
    public final String[] buyMenuLabels = {
            "\u4e70\u7269\u54c1", "\u5356\u7269\u54c1", "\u8fd4\u56de"
    };

    public final String[] equipMenuLabels = {
            "\u4e70\u88c5\u5907", "\u5356\u88c5\u5907", "\u8fd4\u56de"
    };

    public final String[] innMenuLabels = {
            "\u4f4f\u5e97", "\u8fd4\u56de"
    };

    /**
     * Weapons and then armours, copied in by openInventory to form the sell list of state 22. Back
     * in that state empties it.
     */
    public Vector ownedEquipment = new Vector();

    /**
     * Highest count an item stack reaches in the buy, add and merge code.
     */
    public int maxStack = 99;

    /**
     * 1 while the party screen asks which member a healing skill should target.
     */
    public int attackPhase;


    /**
     * Blink counter from 0 to 5 for the target pickers. Highlights show while it is below 3, so
     * they are visible for 3 paints out of 6.
     */
    public int animFrame;

    /**
     * Party index chosen in the member pickers.
     */
    public int activeIndex;

    /**
     * Offset of 40 px added to the x of most menu panels, and cellHeight likewise to their y, so
     * those panels sit at (40, 40).
     */
    public int cellWidth = 40;

    public int cellHeight = 40;

    /**
     * Party index of the member shown in the party, equipment and battle menus.
     */
    public int selectedMember;

    /**
     * 0 for weapons and 1 for armours on the equipment screen.
     */
    public int equipTab;

    /**
     * Rows the equipment list shows at once.
     */
    public int visibleRows = 5;

    /**
     * Index of the first list entry on screen. selectListRow keeps selectedIndex inside the window
     * that starts here.
     */
    public int scrollOffset;

    public int selectedIndex;

    /**
     * Bag grid size: columns cells per row and bagRows rows.
     */
    public int columns = 3;

    public int bagRows = 3;

    /**
     * Bag screen mode: 0 browsing, 1 choosing a member for the item, 2 showing the cannot-use
     * message.
     */
    public int hoverIndex;

    /**
     * When true, the end of map loading and the state 27 message open a dialog instead of plain
     * play.
     */
    public boolean flagged;

    /**
     * Entry 0 is the item name and the rest are the description in fixed-size chunks, built by
     * wrapDescription.
     */
    public String[] descriptionLines;

    /**
     * Position of descriptionLines before the cellWidth/cellHeight offset; drawWrappedText moves
     * descriptionY.
     */
    public int descriptionX;

    public int descriptionY;

    /**
     * Options drawn by drawTitleMenu in state 28.
     */
    public String[] activeMenu;

    public int livesLeft;

    /**
     * Game menu entries for state 9. Entry 4 is rewritten with the sound state each time sound is
     * toggled or a map is entered.
     */
    public static final String[] gameMenuItems = {
            "\u8fd4\u56de\u6e38\u620f", "\u4eba\u7269\u72b6\u6001", "\u7269\u54c1", "\u4eba\u7269\u88c5\u5907", "\u58f0\u97f3 \u5f00", "\u7cfb\u7edf\u83dc\u5355"
    };

    /**
     * Selected entry of gameMenuItems.
     */
    public int gameMenuIndex;

    /**
     * True after a new game. The first map entry then only opens the opening message, and
     * showLoading sends play to the intro, state 55, instead of the map.
     */
    public boolean firstRun = true;

    /**
     * Pixel position kept with the other return fields. It is restored after setPosition, so it
     * wins over the position computed from the grid.
     */
    public int returnPixelX;

    public int returnPixelY;

    /**
     * Scroll state of the text views, all set by loadWrappedText: lines per screen, total lines,
     * first shown line, row height and wrap width.
     */
    public int visibleLines;

    public int lineCount;

    public int topLine;

    public int lineHeight;

    public int textWidth;

    /**
     * Lines of the text shown in states 4, 7 and 55.
     */
    public String[] cachedText;

    /**
     * Scrollbar thumb of the text views: its height, its move per line and its top y, all in px.
     */
    public int thumbHeight;

    public int thumbStep;

    public int thumbY;

    /**
     * Ticker text that drawScrollingText moves along the top of the map screen; tipLength is its
     * length in characters.
     */
    public String tipText = "\u63090\u952e\u547c\u51fa\u767e\u5b9d\u7bb1\uff0c\u6781\u54c1\u88c5\u5907\u968f\u65f6\u4e70\u3002";

    public int tipLength = tipText.length();

    /**
     * Pixel offset of the ticker, raised by one on each map frame.
     */
    public int tipIndex = 0;

    /**
     * Title menu entries; entry 3 is rewritten to show the sound state.
     */
    public String[] menuLabels2 = {
            "\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u58f0\u97f3 \u5f00", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"
    };

    /**
     * Start time of the current tick, the time its work took, and the target tick length of 60 ms.
     */
    public long frameStartMillis;

    public long frameElapsed;

    public byte frameDelayMs = 60;

    /**
     * All fighting units in turn order, highest score first. cursorPos walks through it.
     */
    public Vector battleUnits;

    /**
     * While set, hero attacks deal 0 before defense, and the next round end loads messageText and
     * moves to step 30.
     */
    public boolean busy;

    /**
     * Grid cell, dx and dy, that a map foe had before the fight, so leaveBattle and placeSprite
     * can put it back.
     */
    public int battleRound;

    public int battleTurn;

    /**
     * Text of line eventId, shown in battle step 30.
     */
    public String messageText;

    /**
     * Message line read for busy fights and tested by leaveBattle after step 30.
     */
    public int eventId;

    /**
     * Touch areas as x, y, width, height: bottom left, bottom right and top right. findButtonAt
     * returns their index.
     */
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

    /**
     * System menu entries for state 19.
     */
    public String[] systemMenuItems = {
            "\u4fdd\u5b58\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u4e3b\u83dc\u5355", "\u8fd4\u56de\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
    };

    /**
     * Set while a save is loaded from the system menu, so the map entry that follows does not take
     * a return snapshot.
     */
    public boolean loadingSave;

    /**
     * Battle-wide buffs from items. Turns of -1 mean inactive; an item sets 5, and updateTimers
     * counts down once per round and clears the bonus when the count passes 0.
     */
    public int attackBuff;

    public int attackBuffTurns = -1;

    public int defenseBuff;

    public int defenseBuffTurns = -1;

    public int speedBuff;

    public int speedBuffTurns = -1;

    /**
     * kind of the hero the attack buff applies to; defenseBuffHero does the same for the defense
     * buff.
     */
    public int attackBuffHero;

    public int defenseBuffHero;

    /**
     * Party index of the hero whose place in the turn order the speed buff changes.
     */
    public int selectedHeroIndex;

    /**
     * Set by the speed item; updateTimers then re-sorts that hero once with the bonus.
     */
    public boolean speedBuffPending;

    /**
     * Which restoring effect ran last, 0 for none. Battle step 40 shows the gain from it and then
     * clears it.
     */
    public byte itemEffectKind;

    /**
     * Text shown centred by drawLoadingScreen in state 27.
     */
    public String message;

    /**
     * Map on which storyMessageId opens on entry. 100 means none, and updateState sets it back to
     * 100 once used.
     */
    public int storyMapId;

    public int storyMessageId;

    /**
     * foes[0].kind that makes leaveBattle open pendingMessageId once its level is cleared; -1 when
     * nothing waits.
     */
    public int nextActionId;

    public int pendingMessageId;

    /**
     * Which refusal step 20 shows: 0 for not enough mp, 1 for an item that cannot be used.
     */
    public byte battleFlag;

    /**
     * Row images of the treasure box; the selected row uses overlayImage. drawTiledImage draws
     * nothing for a null image.
     */
    public Image overlayImage = null;

    public Image normalButton = null;

    /**
     * Selected treasure box row, 0 to 6; boxOffers turns it into selectedIndex.
     */
    public byte saveSlot = 0;

    /**
     * Byte offset in /msg.txt of the start of each line, filled by loadLineOffsets. readMessage
     * skips straight to it.
     */
    public int[] lineOffsets;

    /**
     * Text of the current message, drawn a page at a time by drawText.
     */
    public String caption;

    /**
     * Text before ':' in the last message read that had one.
     */
    public String speakerName;

    /**
     * The number after the first '=' of a message line. leaveBattle treats -65 and -66 as story
     * actions.
     */
    public int messageAction;

    /**
     * Number after the second '=' of a message line, or set directly. Loading state 10 builds a
     * battle when it is 26 and a map otherwise.
     */
    public int stateAfterLoading;

    /**
     * Line of /msg.txt that enterLoadingState opens.
     */
    public int messageId;

    /**
     * Character range of the caption page on screen: pageStart is the first character drawn and
     * pageEnd the first one not drawn.
     */
    public int pageEnd;

    public int pageStart;

    /**
     * Small plain system font used for most text.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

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

    /**
     * Frames of spriteSheet, four shorts each: source x, source y, width, height. drawFrame reads
     * frame k from index 4k.
     */
    public static final short[] iconOffsets = {
            0, 0, 6, 10, 6, 0, 6, 10, 12, 0, 7, 9, 19, 0, 10, 7, 29, 0, 10, 7
    };

    /**
     * Seven frames of expImage, 37 by 13 px and stacked vertically: the labels of the party panel.
     */
    public static final short[] panelRects = {
            0, 0, 37, 13, 0, 13, 37, 13, 0, 26, 37, 13, 0, 39, 37, 13, 0, 52, 37, 13, 0, 65, 37, 13, 0, 78, 37, 13
    };

    /**
     * Three frames of bgImage, 29 by 12 px, one per battle command row.
     */
    public static final short[] cursorRects = {
            0, 0, 29, 12, 0, 12, 29, 12, 0, 24, 29, 12
    };

    /**
     * The allGoods entry that each row of the treasure box offers.
     */
    public static final byte[] boxOffers = {
            0, 18, 21, 23, 27, 31, 35
    };

    /**
     * x, y pairs of the battle cells. Party member i takes pair i here, and enemy i takes pair i
     * of enemySpawnPositions.
     */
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


    /**
     * Sets up the canvas and starts the game thread. The first ticks show the splash while
     * loadStep spreads the start-up work over several frames.
     */
    public GameCanvas(JpmMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        // The logical screen is fixed at 240 by 320 whatever the device reports, and the drawing
        // code uses these fields.
        this.screenWidth = 240;
        this.screenHeight = 320;


        this.random = new Random();

        descriptionX = 8;
        descriptionY = 160;
        charSpacing = font.charWidth(
                '\u56fd') + 2;
        if (charSpacing == 0) {
            charSpacing = 16;
        }
        // host loads its stored purchase data here; loadStep frame 34 reads the first byte of it.
        host = new SmsPurchaseDialog();
        host.loadPurchaseData();
        host.setPurchased(true);
        // The logo is the splash that drawLoadingBar shows for frames 0 to 29.
        this.faceImage = loadImage("/logo.png");
        gameState = 0;
        // gameState is 0 before the thread starts, so the first tick runs loadStep.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Builds the MapScene for mapId with its event records and adds NPCs and foes for the story
     * stage. mapId must index GameConfig.eventRecords, because that table is read before the mapId
     * >= 0 test.
     */
    public MapScene createLevel() {
        MapScene level = new MapScene(this, mapId, GameConfig.eventRecords[mapId]);
        if (mapId >= 0) {
            // Every entry in row storyStage that equals mapId adds objects. An id listed twice
            // in that row adds them twice.
            for (int idx = 0; idx < GameConfig.tileLinks[storyStage].length; idx++) {
                if (mapId == GameConfig.tileLinks[storyStage][idx]) {
                    level.createObjects(GameConfig.npcRecords[
                                               storyStage][idx], GameConfig.npcImages[storyStage][idx], GameConfig.foeRecords[storyStage][idx]);
                }
            }
        }
        return level;
    }

    /**
     * Chooses the battle backdrop id for mapId, -2 for unlisted maps. Examples: mapId 22 or 24
     * gives 120, and mapId 5 gives -2. run compares the result with battleMapId to decide whether
     * battleScene must be rebuilt.
     */
    public int getBattleMapId() {
        int defaultCode = -2;
        switch (mapId) {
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

    /**
     * Called once per tick in state 0, with frame counting up from 0. Frames 30 to 34 each do one
     * part of the start-up work, so the splash stays up for the first 30 ticks; drawLoadingBar
     * switches to the title when frame reaches 35.
     */
    public void loadStep() {
        switch (frame) {
            case 30:
                faceImage = null;
                battleUnits = new Vector();
                // One flag array per foe record, with 6 record bytes per foe, so an 18-byte record
                // gives 3 flags. A missing record gets a single -1, so saves still hold one byte
                // for it.
                defeatedFoes = new byte[GameConfig.tileLinks.length][][];
                for (int row = 0; row < GameConfig.tileLinks.length; row++) {
                    defeatedFoes[row] = new byte[GameConfig.tileLinks[row].length][];
                    for (int col = 0; col < defeatedFoes[row].length; col++) {
                        if (GameConfig.foeRecords[row][col] == null) {
                            defeatedFoes[row][col] = new byte[1];
                            defeatedFoes[row][col][0] = -1;
                        }
                        else {
                            defeatedFoes[row][col] =
                                    new byte[GameConfig.foeRecords[
                                                     row][col].length / 6];
                        }
                    }
                }
                // drawQueue must exist before the first renderWorld call.
                drawQueue = new ObjectList();
                initGoodsAndNpcs();
                break;

            case 31:
                // Indexes /msg.txt once, so readMessage can jump to any line later.
                loadLineOffsets("/msg.txt");
                break;
            case 32:
                // Prepares the menu music; drawLoadingBar starts it when the title appears.
                playMidi("/menu.mid");
                break;
            case 33:
                // The first battle scene uses backdrop id -2, the default of getBattleMapId.
                battleMapId = -2;
                battleScene = new MapScene(this, battleMapId, null);
                break;

            case 34:
                // currentMap is still null at this point, so the heroes start without a scene;
                // run's state 10 assigns one on the first map entry.
                heroes = new Player2[3];
                for (int idx = 0; idx < heroes.length; idx++) {
                    heroes[idx] = new Player2(this, currentMap, idx);
                }
                player = heroes[0];
                // Byte 0 of the purchase data selects player.actionCooldown: 0 when the byte is 0,
                // otherwise 1. State 66 raises it further after a purchase.
                if (host.getPurchaseData()[0] == 0) {
                    player.actionCooldown = 0;
                }
                else {
                    player.actionCooldown = 1;
                }
                // The party starts with heroes[0] alone.
                party = new Vector();
                party.addElement(heroes[0]);
                break;
        }
        // frame advances once per tick here; paint does not change it in state 0.
        ++frame;
    }

    /**
     * Puts story position, heroes, item counts and skills back to a new game. It needs heroes,
     * goods and skillTemplates, so it can only run after loadStep frames 30 and 34 have passed.
     */
    public void resetState() {
        // The intro of state 55 starts its text 20 px above the bottom.
        scrollTextY = screenHeight - 20;
        menuIndex = 0;
        mapId = previousMapId = messageId = storyStage = 0;
        firstRun = true;
        faceImage = null;
        // 100 matches no map id, so no story message is pending.
        storyMapId = 100;
        arrivalGridX = -1;
        arrivalGridY = 0;
        // New-game start: tile 87, direction 6 and view grid (-1, 0), read by the first map entry.
        arrivalDirection = 6;
        arrivalTile = 87;
        for (int idx = 0; idx < heroes.length; idx++) {
            heroes[idx].reset();
        }
        // Counts live in the shared Item objects, so zeroing them here empties every stack at
        // once.
        for (int idx = 0; idx < goods.length; idx++) {
            goods[idx].count = 0;
        }
        for (int idx = 0; idx < skillTemplates.length; idx++) {
            skillTemplates[idx].reset();
        }
        Player2.addStartingItems();
    }

    // Draws value one decimal digit at a time, most significant digit first.
    public static void drawNumber(Image image, int x, int y, int value, int cellWidth, int style, boolean spaced) {
        // In spaced mode each decimal digit is its own tile. Otherwise value itself is the tile
        // column, which draws single symbol tiles such as columns 10 and 11 in drawPartyPanel.
        if (spaced) {
            // Negative values draw nothing in spaced mode.
            if (value < 0) {
                return;
            }
            // lastIndex is the digit count less one, and each pass takes the digit at pos by
            // dividing by 10^pos. Example: 305 gives lastIndex 2, and digits 3, 0 and 5 at x, x +
            // cellWidth and x + 2 * cellWidth.
            int lastIndex = Integer.toString(value).length() - 1;
            int rest = value;
            if (lastIndex > 0) {
                for (int pos = lastIndex; pos >= 0; pos--) {
                    int power = 1;
                    for (int step = 0; step < pos; step++) {
                        power *= 10;
                    }
                    int digit = rest / power;
                    rest %= power;
                    // style is passed to drawTile as the tile height. From 8 up a 1 px gap is
                    // added, so with cellWidth 5 the digits step 6 px.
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
                // A single digit is drawn as its own column.
                drawTile(image, rest, 0, x, y, cellWidth, style);
            }
        }
        else {
            drawTile(image, value, 0, x, y, cellWidth, style);
        }
    }

    /**
     * Builds the shared goods and skillTemplates tables, and fills buyList, equipmentStock and
     * allGoods with references to those same Item objects.
     */
    public void initGoodsAndNpcs() {
        buyList = new Vector();
        equipmentStock = new Vector();
        allGoods = new Vector();

        // Item.texts holds two entries per item, so 2n texts give n goods.
        goods = new Item[Item.texts.length >> 1];
        for (int idx = 0; idx < goods.length; idx++) {
            goods[idx] = new Item(this, idx);
            // Rarity below 15 goes to buyList and rarity 100 or more goes to equipmentStock.
            // Rarity 15 to 99 is in neither list, and no item can be in both.
            if (goods[idx].rarity < 15) {
                buyList.addElement(goods[idx]);
                allGoods.addElement(goods[idx]);
            }
            if (goods[idx].rarity >= 100) {
                equipmentStock.addElement(goods[idx]);
                allGoods.addElement(goods[idx]);
            }
        }
        skillTemplates = new Skill[
                Skill.names.length];
        for (int idx = 0; idx < skillTemplates.length; idx++) {
            skillTemplates[idx] = new Skill(this, (byte) idx);
        }
    }

    /**
     * Each repaint clears the screen to black, hands the Graphics to host and to the static
     * helpers, then draws the screen for gameState. Many branches also advance frame and change
     * gameState, so timed transitions happen here.
     */
    public void paint(Graphics gfx) {
        gfx.setColor(colorBlack);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        host.setGraphics(gfx, screenWidth, screenHeight);
        if (lastState != gameState) {
            // Logs each state change once to standard output.
            System.out.println("gameState=" + gameState);
        }
        lastState = gameState;
        // Kept in a static field so the static drawing helpers can reach the Graphics of this
        // paint.
        graphics = gfx;
        graphics.setFont(font);

        switch (gameState) {
            default:
                break;
            case 0:
                drawLoadingBar();
                break;
            case 1:
                renderGameFrame();
                break;
            case 2:
                onShow();
                break;
            case 3:
                drawTitleScreen();
                // The title screen also drives host's update dialog while host.expired is set.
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
            case 7:
                // Help and about scroll their text the same way.
                drawScrollableList();
                break;
            case 5:
                onTick();
                break;
            case 6:
                onHide();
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
            // State 66 draws the map and, while host.isPurchased() is true, the purchase dialog
            // for item 0. Once updateFrame reports the dialog finished, the player passes through
            // the tile it stands on to that tile's target map.
            case 66:
                renderWorld();
                if (!host.isPurchased()) {
                    break;
                }
                host.drawPurchaseDialog((byte) 0);
                if (host.updateFrame()) {
                    break;
                }
                // Dialog finished: move the player onto the chosen tile and record the purchase.
                host.setPurchased(false);
                host.images[0] = null;
                player.setSuppressKeys(false);

                // The purchase dialog has finished. Record the previous id in previousMapId
                // before mapId is overwritten with the target tile's id, or it is lost.
                player.actionCooldown++;
                player.game.previousMapId = player.game.mapId;
                player.game.mapId = player.game.currentMap.tiles[player.tileIndex].targetMap;
                player.game.arrivalTile = player.game.currentMap.tiles[player.tileIndex].arrivalTile;
                player.game.arrivalDirection = player.game.currentMap.tiles[player.tileIndex].arrivalDirection;
                player.game.arrivalGridX = player.game.currentMap.tiles[player.tileIndex].arrivalGridX;
                player.game.arrivalGridY = player.game.currentMap.tiles[player.tileIndex].arrivalGridY;

                GameCanvas gameC = player.game;
                GameCanvas gameD = player.game;
                // currentScene records 66, and then loading state 10 enters the target map.
                currentScene = gameState;

                GameCanvas gameA = player.game;
                GameCanvas gameB = player.game;
                gameState = 10;

                // The six bytes are handed to host.savePurchaseData once the move is set up.
                byte[] purchaseBytes = {
                        (byte) 0x01, 0x00, 0x00, 0x00, 0x00, 0x00
                };
                host.savePurchaseData(purchaseBytes);
                break;

            case 88:
                drawTreasureBox();
                break;
            // State 77 is the treasure box with the dialog for the chosen offer, selectedIndex +
            // 1. When the dialog finishes, buySpecialItem grants the offer and the box, state 88,
            // comes back.
            case 77:
                drawTreasureBox();
                if (!host.isPurchased()) {
                    break;
                }
                host.drawPurchaseDialog((byte) (selectedIndex + 1));
                if (host.updateFrame()) {
                    break;
                }
                host.setPurchased(false);
                buySpecialItem();
                gameState = 88;
                break;

            case 71:
                showLoadingForState7();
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

    /**
     * State 50: shows caption for 31 paints and then returns to the title through returnToMenu.
     */
    public void drawCredits() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawText(5, 80,
                 screenWidth - 10, 4, colorWhite, caption);

        frame++;
        if (frame > 30) {
            frame = 0;
            returnToMenu();
        }
    }


    /**
     * State 55, the intro. Frame 0 shows a message, run loads /backdrop.txt into cachedText while
     * frame is 1, and from frame 2 on the text scrolls up 2 px per paint until its last line
     * leaves the top. frame stops counting at 3.
     */
    public void drawLoading() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (frame == 0) {
            graphics.setColor(colorWhite);
            graphics.drawString("\u8f7d\u5165\u4e2d.....", screenWidth >> 1,
                                screenHeight >> 1, 1 | 64);
        }
        else if (frame > 1) {
            if (cachedText != null) {

                for (int idx = 0; idx < cachedText.length; idx++) {
                    int textY = scrollTextY + idx * charSpacing;
                    // Lines are drawn only between y 0 and 28 px above the bottom, which keeps the
                    // skip label clear.
                    if (textY >= 0 && textY <= screenHeight - 28) {
                        graphics.setColor(colorWhite);
                        graphics.drawString(cachedText[idx], 8, textY, 0);
                    }
                }
                if (scrollTextY + (cachedText.length - 1) * charSpacing < 0) {
                    stateAfterLoading = 1;
                    gameState = 10;
                    frame = 0;
                    cachedText = null;
                    // cachedText is released before the map is built.
                    System.gc();
                    return;
                }
                scrollTextY -= 2;
            }
            graphics.setColor(colorWhite);
            // The skip label; Back in this state does the same as reaching the end of the text.
            graphics.drawString("\u8df3\u8fc7", screenWidth - (charSpacing << 1), screenHeight - charSpacing, 0);
        }

        if (frame < 3) {
            frame++;
        }
    }

    /**
     * Leaves a game for the title, state 3. It clears the story ids, drops every scene, and
     * empties enemies, turn order and buffs. Heroes, goods and the stored save are left as they
     * are.
     */
    public void returnToMenu() {
        mapId = previousMapId = messageId = storyStage = 0;
        storyMapId = 100;
        currentMap = null;
        activeLevel = null;
        // The player keeps no reference to a dropped scene.
        player.currentMap = null;
        battleScene = null;
        gameState = 3;
        menuIndex = 0;

        Player2.enemies.removeAllElements();
        battleUnits.removeAllElements();
        attackBuff = 0;
        attackBuffTurns = -1;
        defenseBuff = 0;
        defenseBuffTurns = -1;
        speedBuff = 0;
        speedBuffTurns = -1;

        escaped = false;
        busy = false;

        // Restarts the menu music and keeps entry 3 of menuLabels2 in step with soundOn.
        if (soundOn) {
            playMidi("/menu.mid");
            startMusic( -1);
            menuLabels2[3] = "声音 开";
        }
        else {
            menuLabels2[3] = "声音 关";
        }
    }

    /**
     * State 19: the system menu, drawn centred over the map.
     */
    public void drawPauseMenu() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        renderWorld();

        drawMenuBox(graphics, systemMenuItems, menuIndex, 0, 0, screenWidth,
                    screenHeight, font, colorWhite, colorBlack, colorBlack, colorRed, true);
    }


    /**
     * State 34, chosen at the inn: shows a message for 11 paints and then returns to state 14.
     */
    public void drawRestScreen() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.setColor(colorWhite);
        graphics.drawString("\u4f11\u606f\u4e86\u4e00\u5929!", screenWidth >> 1,
                            screenHeight >> 1, 1 | 64);

        frame++;
        // After 11 paints, each party member's hp and mp are restored to their maximums.
        if (frame > 10) {
            frame = 0;
            gameState = 14;
            for (int idx = 0; idx < party.size(); idx++) {
                Player2 member = (Player2) party.elementAt(idx);
                member.hp = member.maxHp;
                member.mp = member.maxMp;
            }
        }
    }

  //主菜单
  public void drawMenu()
  {
    // State 33, the inn menu over the map; closeMenu handles the choice.
    graphics.setColor(colorBlack);
    graphics.fillRect(0,0,screenWidth,screenHeight);
    
    renderWorld();
    
    drawMenuBox(graphics,innMenuLabels,menuIndex, 0, 0, screenWidth, screenHeight, font, colorWhite, colorBlack, colorBlack, colorRed, true);
  }
  
  //获得物品
  public void drawItemObtained()
  {
    // State 32, which leaveBattle opens after half of the fights that were not escaped.
    graphics.setColor(colorBlack);
    graphics.fillRect(0,0,screenWidth,screenHeight);
    
    graphics.setColor(colorWhite);    
    
    if(frame==0)
    {
      // randomInt(12) + 2 picks buyList index 2 to 13. The item is added on frame 0 only; later
      // frames read the same index again to show its name.
      foundItemIndex=randomInt(12)+2;
      
      Item item1=(Item)buyList.elementAt(foundItemIndex);
      
      final Player2 hero=player;
      
      addItem(hero.bag,item1,0);
    }
    else
    {
      final Item item=(Item)buyList.elementAt(foundItemIndex);
      graphics.drawString("得到"+item.name,screenWidth>>1,screenHeight>>1, Graphics.HCENTER | Graphics.BASELINE);      
      
      if(frame > 8)
      {
        frame=0;
        gameState=1;
        return;
      }
    }
    
    frame++;
  }
  
  //选择目的地菜单
  public void drawSiteSelect()
  {    
    // State 31: the station menu over the map, plus a message while alreadyHereFlag is 1.
    renderWorld();
    
    graphics.setColor(colorWhite);
    graphics.drawString("选择要去的站点：", screenWidth>>1, (screenHeight>>1)-46, Graphics.HCENTER | Graphics.BASELINE);
    
    drawMenuBox(graphics,menuNames,menuIndex,0,0,screenWidth, screenHeight,font,colorWhite,colorBlack, colorBlack, colorRed,true);
    
    if(alreadyHereFlag==1)
    {
      drawMessageBox("你已经在此站点", 120, 40);
      
      frame++;
      if(frame>10)
      {
        frame=0;
        alreadyHereFlag=0;
      }
    }
    
  }
  
  /**
   * Centres a black box with a white border on the screen and writes str centred, with its
   * baseline 6 px below the middle.
   */
  public void drawMessageBox(String str, int boxWidth, int boxHeight)
  {
    graphics.setColor(colorBlack);
    graphics.fillRect((screenWidth-boxWidth)>>1, (screenHeight-boxHeight)>>1, boxWidth, boxHeight);
    graphics.setColor(colorWhite);
    graphics.drawRect((screenWidth-boxWidth)>>1, (screenHeight-boxHeight)>>1, boxWidth, boxHeight);
    graphics.drawString(str, screenWidth>>1,(screenHeight>>1)+6, Graphics.HCENTER | Graphics.BASELINE);
  }
  
  //绘制战斗画面
  public void drawBattle()
  {
    // State 26. The battle images are loaded on first use and kept.
    if(bgImage==null) bgImage=loadImage("/gwt.png");
    if(actionBarImage==null) actionBarImage=loadImage("/actbar.png");
    
    graphics.setColor(colorBlack);
    graphics.fillRect(0,0,screenWidth,screenHeight);
    
    renderWorld();
    
    // Party members are drawn first and enemies after them, so enemies cover heroes where they
    // overlap.
    for(int i=0;i<party.size();i++)
    {
      ((Player2)party.elementAt(i)).render();
    }
    
    for(int i=0;i<Player2.enemies.size();i++)
    {
      ((BattleUnit)Player2.enemies.elementAt(i)).render();
    }
    
    graphics.drawImage(actionBarImage,(screenWidth-actionBarImage.getWidth())>>1,screenHeight-actionBarImage.getHeight(),0);    
    
    // The cursor frame matches commandRow and moves down 13 px per row of the action bar.
    drawFrame(bgImage,commandRow,((screenWidth-actionBarImage.getWidth())>>1)+1,screenHeight-actionBarImage.getHeight()+3+commandRow*13,cursorRects);
    
    // buttonY and buttonSpacing place the two command buttons; containerShiftY moves the member
    // cards 20 px down.
    int buttonY=294,buttonSpacing=25,containerShiftY=20;
    
    // ====== 攻击 / 其他 按钮背景 ======
    drawFrame(spriteSheet, 0, 32 + buttonSpacing, buttonY,  iconOffsets);
    drawFrame(spriteSheet, 1, 169 + buttonSpacing, buttonY,  iconOffsets);
    
    final int partySize = party.size();
    // Cards are 55 px apart and centred. With 3 members, startX is 120 - 81 = 39, so the cards
    // start at 54, 109 and 164.
    final int startX = (screenWidth >> 1)-partySize*27;
    for (int i = 0; i < partySize; i++)
    {
      Player2 player = (Player2)party.elementAt(i);
      player.drawCard(startX  + 15+ i * 55, 0 + containerShiftY);
    }
    
    // ====== 选中的角色高亮框 ======
    drawGreenFrame(startX  + 15+ 55 * selectedMember,0 + containerShiftY, 36, 36);
    
    // Attack shows the selected member's own list; the other action switches to the shared
    // Player2.bag list.
    Vector list=((Player2)party.elementAt(selectedMember)).skills;
    
    int listY=280,listX=25,labelY=100,textOffset=60;
    
    // 菜单显示：攻击显示技能，其他显示物品
    if(commandRow==1) list=Player2.bag;
    
    // Up to four entries are shown from scrollOffset, 31 px apart; endIndex stops at the list
    // size.
    int y2=0,i2,endIndex=scrollOffset+4;
    if(endIndex>list.size()) endIndex=list.size();
    
    // Both rows read the entry at selectedIndex, so the list shown must not be empty;
    // handleBattleKeys skips row 1 while the bag is empty.
    if(commandRow==0)
    {
      for(i2=scrollOffset;i2<endIndex;i2++)
      {
        final Skill skill=(Skill) list.elementAt(i2);
        
        skill.draw(42 + listX + y2 * 31, listY);
        y2++;
      }
      
      drawGreenFrame(42 + listX + (selectedIndex-scrollOffset)*31,listY, 30, 35);
      
      drawLabel(0, 147 + labelY, ((Skill)list.elementAt(selectedIndex)).name);
    }
    else if(commandRow==1)
    {
      for(i2=scrollOffset;i2<endIndex;i2++)
      {
        ((Item)list.elementAt(i2)).draw(42 + listX + y2 * 31, listY);
        y2++;
      }
      
      drawGreenFrame(42 + listX + (selectedIndex-scrollOffset)*31,listY, 30, 35);
      
      drawLabel(0, 147 + labelY, ((Item)list.elementAt(selectedIndex)).name);
    }  
    
    switch (battleStep)
    {
    // After a 4-frame pause, the unit at cursorPos acts. Units with kind below 4 are treated as
    // heroes and open the player menu; the rest are enemies that attack a random party member.
    case -1://等待攻击状态
      if(frame<4) frame++;
      else
      {
        final Sprite sprite=(Sprite)battleUnits.elementAt(cursorPos);
        
        if(sprite.kind<4)
        {
          final Player2 hero=(Player2) sprite;
          hero.decrementRow();
          
          // battleUnits is in turn order while the menus index party, so the acting hero is found
          // in party by serial.
          for(int i = 0; i < party.size(); i++)
          {
            if(((Player2)party.elementAt(i)).serial==hero.serial)
            {
              selectedMember=i;
              
              break;
            }
          }
          
          // The new hero starts on the skills row with the first entry selected.
          selectedIndex=0;
          scrollOffset=0;
          battleStep=0;
        }
        else
        {
          final BattleUnit enemy=(BattleUnit) sprite;
          enemy.startAttack();
          battleStep = 11;
          
          // The enemy picks its target uniformly among the party slots.
          actorIndex=randomInt(party.size());
          
          Player2 hero=(Player2)party.elementAt(actorIndex);
          if(hero.state==3)//死亡转为有生命目标
          {
            // A dead target is swapped. With one or two members the neighbouring index is taken;
            // with three a random other slot is taken, so for example a dead slot 1 gives 0 or 2
            // at even odds.
            if(party.size()<3)
            {
              if(actorIndex==0) actorIndex++;
              else actorIndex--;
              
              hero=(Player2)party.elementAt(actorIndex);
            }
            else
            {
              if(actorIndex==0) actorIndex=randomInt(party.size()-1)+1;
              else if(actorIndex==1)
              {
                if(randomInt(2)==0) actorIndex=0;
                else actorIndex=2;
              }
              else actorIndex=randomInt(party.size()-1);
              
              hero=(Player2)party.elementAt(actorIndex);
            }
          }
          
          hero.startWalkBack();
        }
        
        frame=0;
      }
      break;
    // targetMode 3 marks one enemy at targetIndex; targetMode 2 marks every enemy.
    case 1://选择攻击范围
      if(targetMode==3)
      {
        final BattleUnit unit=(BattleUnit)Player2.enemies.elementAt(targetIndex);
        // The marker is drawn 9 px above the enemy. Adding the scene's drawX and drawY turns map
        // coordinates into screen coordinates.
        drawFrame(spriteSheet, 2, unit.x + currentMap.drawX+3, unit.y + currentMap.drawY-9, iconOffsets);
      }
      else if(targetMode==2)
      {
        BattleUnit unit=null;
        
        for(int i=0;i<Player2.enemies.size();i++)
        {
          unit=(BattleUnit)Player2.enemies.elementAt(i);
          drawFrame(spriteSheet, 2, unit.x + currentMap.drawX+3, unit.y + currentMap.drawY-9, iconOffsets);
        }
      }
      break;
    case 3://选择攻击目标
      // Step 3 picks the member for a healing skill. The box is 50 px per member and centred, with
      // cards 48 px apart.
      final int playerCount=party.size(),w2=playerCount * 50;
      final int x3 = (screenWidth >> 1)-playerCount*25, y3 = 64;
      graphics.setColor(colorBlack);
      graphics.fillRect(x3, y3, w2, 45);
      
      drawColoredFrame(x3, y3, w2, 45, colorBlue);
      
      for (i2 = 0; i2 < playerCount; i2++)
      {
        Player2 p = (Player2)party.elementAt(i2);
        p.drawCard(x3+8 + (i2 * 48), y3 + 5);
      }
      
      if(targetMode==0)
      {
        if(animFrame<3) drawGreenFrame(x3+8 + activeIndex*48, y3 + 5, 36, 36);
      }
      else if(targetMode==1)
      {
        if(animFrame<3) for(i2=0;i2<playerCount;i2++) drawGreenFrame(x3+8 + i2*48, y3 + 5, 36, 36);
      }
      
      // animFrame cycles from 0 to 5, so the highlight shows for 3 paints out of every 6.
      animFrame = (++animFrame) % 6;
      break;
    // Step 4 shows the heal, rising 1 px per frame.
    case 4:
      if(targetMode==0)
      {
        final Player2 hero=((Player2)party.elementAt(activeIndex));
        
        graphics.drawString("hp+"+healAmount,hero.pixelX+(hero.width>>1),hero.pixelY-frame, Graphics.HCENTER | Graphics.BASELINE);
      }
      else if(targetMode==1)
      {
        for(i2=0;i2<party.size();i2++)
        {
          final Player2 hero=((Player2)party.elementAt(i2));
          graphics.drawString("hp+"+healAmount,hero.pixelX+(hero.width>>1),hero.pixelY-frame, Graphics.HCENTER | Graphics.BASELINE);
        } 
      }
      
      frame++;
      
      // After 5 frames the hero steps back and the turn passes on; running past the last unit
      // wraps to 0 and calls updateTimers, which marks the end of a round.
      if(frame>4)
      {
        // Every hero step ends the same way: dx goes up by one, startAttack restarts the hero's
        // animation, and the next unit gets the turn.
        final Player2 hero=(Player2)battleUnits.elementAt(cursorPos);
        
        hero.dx++;
        hero.startAttack();
        
        frame=0;
        battleStep=-1;
        cursorPos++;
        
        if(cursorPos >= battleUnits.size())
        {
          cursorPos = 0;
          updateTimers();           
        } 
      }
      break;
    case 5://物品目标选择框
      // Step 5 picks the member an item applies to.
      final int playerCount2=party.size(),w3 = playerCount2 * 50;
      final int x5 = (screenWidth >> 1)-playerCount2*25, y5 = 64;
      graphics.setColor(colorBlack);
      graphics.fillRect(x5, y5, w3, 45);
      
      drawColoredFrame(x5, y5, w3, 45, colorBlue);
      
      for (i2 = 0; i2 < playerCount2; i2++)
      {
        Player2 p = (Player2)party.elementAt(i2);
        p.drawCard(x5+8 + (i2 * 48), y5 + 5);
      }
      
      // Items 11 and 14 act on the whole party, so every card is highlighted.
      if(actionType==14 || actionType==11)
      {
        if(animFrame<3) for(i2=0;i2<playerCount2;i2++) drawGreenFrame(x5+8 + i2*48, y5 + 5, 36, 36);
      }
      else
      {
        if(animFrame<3) drawGreenFrame(x5+8 + activeIndex*48, y5 + 5, 36, 36);
      }
      
      animFrame = (++animFrame) % 6;
      break;
    // Step 6 follows a failed escape roll.
    case 6:
      // After more than 5 tries, the escape succeeds here without another roll.
      if(escapeAttempts>5)
      {
        escaped=true;
        leaveBattle();
        
        return;
      }
      
      graphics.setColor(colorWhite);
      graphics.drawString("逃跑失败！",screenWidth>>1,(screenHeight>>1)-animFrame, Graphics.HCENTER | Graphics.BASELINE);            
      animFrame++;
      
      // The message rises for 9 paints, and then the turn passes.
      if(animFrame>8)
      {
        final Player2 hero=(Player2)battleUnits.elementAt(cursorPos);
        
        hero.dx++;
        hero.startAttack();
        
        frame=0;
        battleStep=-1;
        cursorPos++;
        animFrame=0;
        
        if(cursorPos >= battleUnits.size())
        {
          cursorPos = 0;
          updateTimers();           
        }
      }
      break;
    case 10:
      // The hit is resolved once, on frame 5. Frames 6 to 9 show the floating numbers, and frame 9
      // also ends the action.
      ++frame;
      if(frame==5)
      {
        final Sprite sprite=(Sprite)battleUnits.elementAt(cursorPos);
        final BattleUnit enemy=(BattleUnit) Player2.enemies.elementAt(targetIndex);
        
        // Screen position of the damage number, taken from the enemy before its hp changes.
        damageTextX=enemy.x+currentMap.drawX+(enemy.width>>1);
        damageTextY=enemy.y+currentMap.drawY;
        
        final Player2 hero=(Player2)sprite;
        final Skill skill=(Skill) hero.skills.elementAt(selectedIndex);
        
        // The skill cost is taken from hero.mp and clamped at 0.
        hero.mp-=skill.range;
        if(hero.mp<0) hero.mp=0;
        
        // hits counts uses of the skill, and levelUp is called on every use.
        skill.hits++;
        
        skill.levelUp();
        
        // Worked example: attack+attackBonus=10, baseValue=15, defense=4 gives 10*15/10-4=11. If
        // skill.index matches actionIndex, cx becomes 60 and damage is 86. Multiplying before
        // dividing keeps precision in integer maths.
        int cx=hero.attack+hero.weapon.attackBonus;
        if(hero.kind==attackBuffHero) cx+=attackBuff;
        
        if(skill.index==enemy.actionIndex) cx+=5*cx;
        // A blocked hit, or an enemy with priority, still subtracts defense but is clamped to 0
        // below.
        if(busy || enemy.priority>0) cx=0;
        
        damage = cx*skill.baseValue/10-enemy.defense;
        
        if(damage < 0) damage = 0;     
        
        // targetMode 3 hits only targetIndex; targetMode 2 deals the same damage to every enemy.
        if(targetMode==3)
        {
          enemy.hp-=damage;
          
          if(enemy.hp<=0)
          {
            // Each kill adds time, adds its range to every member's experience, and sums that
            // range into expGained for the "exp +" text. Here gameOver only means something died
            // this action.
            Player2.money+=enemy.gold;
            
            expGained+=enemy.experience;
            
            gameOver=true;
            
            for(int i=0;i<party.size();i++)
            {
              final Player2 player=(Player2)party.elementAt(i);
              player.experience+=enemy.experience;
              
              if(player.checkLevelUp())//人物升级
              {
                levelUpIndex = (byte)(i+1);
              }
            }
          }
        }
        else if(targetMode==2)
        {
          for(int i = 0; i < Player2.enemies.size(); i++)
          {
            final BattleUnit e = (BattleUnit)Player2.enemies.elementAt(i);
            
            e.hp-=damage;
            
            if(e.hp<=0)
            {
              Player2.money+=e.gold;
              
              expGained+=e.experience;
              
              gameOver=true;
              
              for(int j=0;j<party.size();j++)
              {
                final Player2 player=(Player2)party.elementAt(j);
                player.experience+=e.experience;
                
                if(player.checkLevelUp())//人物升级
                {
                  levelUpIndex = (byte)(j+1);
                }
              }
            }
          }
        }
      }
      else if(frame>5)
      {
        // In targetMode 2, a number rises over each enemy with frame and is shifted by textOffset.
        graphics.setColor(colorWhite);
        
        if(targetMode==3)
        {
          graphics.drawString("-"+damage,damageTextX,damageTextY, Graphics.HCENTER | Graphics.BASELINE);
          damageTextY--;
        }
        else if(targetMode==2)
        {
          for(int i = 0; i < Player2.enemies.size(); i++)
          {
            final BattleUnit e = (BattleUnit)Player2.enemies.elementAt(i);
            
            graphics.drawString("-"+damage,e.x+currentMap.drawX+(e.width>>1)+textOffset/2,e.y+currentMap.drawY-(frame-10)+textOffset, Graphics.HCENTER | Graphics.BASELINE);
          }
        }
        
        if(levelUpIndex>0)//等级提升特效
        {
          for(int i=0;i<levelUpIndex;i++)
          {
            final Player2 hero=(Player2)party.elementAt(i);
            
            graphics.drawString("level:"+hero.level,hero.pixelX+(hero.width>>1)+textOffset/2,hero.pixelY-(frame-6)+textOffset, Graphics.HCENTER | Graphics.BASELINE);
          }          
        }
        
        if(gameOver)
        {
          for(int i=0;i<party.size();i++)
          {
            final Player2 hero=(Player2)party.elementAt(i);
            
            graphics.drawString("exp +"+expGained,hero.pixelX+(hero.width>>1)+textOffset/2,hero.pixelY-(frame-6)-12+textOffset, Graphics.HCENTER | Graphics.BASELINE);
          }
        }
        
        // End of the action: the texts' counters are reset and defeated enemies are removed.
        if(frame>8)
        {
          final Player2 hero=(Player2)battleUnits.elementAt(cursorPos);
          
          hero.dx++;
          hero.startAttack();
          
          frame=0;
          battleStep=-1;
          
          levelUpIndex=0;
          
          expGained=0;
          gameOver=false;
          
          // The hit enemy goes back to idle; in targetMode 2 each enemy does so in the loop below.
          if(targetMode==3) ((BattleUnit) Player2.enemies.elementAt(targetIndex)).startIdle();
          
          int z=0;
          
          for(int i = 0; i < Player2.enemies.size(); i++)
          {
            final BattleUnit e = (BattleUnit) Player2.enemies.elementAt(i);
            
            if(targetMode==2) e.startIdle();
            
            // Only enemies at 0 hp or below are removed.
            if(e.hp>0) continue;
            
            e.startDie();
            
            removeFromPending((Sprite)e);
            removeFromQueue((Sprite)e);
            
            for(int j=0;j<battleUnits.size();j++)
            {
              if(((Sprite)battleUnits.elementAt(j)).serial==e.serial && j<cursorPos)
              {
                z++;
                
                break;
              }
            }
            
            // The index steps back so the element that moved into slot i is not skipped. This
            // relies on e having already left enemies.
            i--;
          }
          
          // Normally cursorPos simply moves past the acting hero.
          if(z==0) cursorPos++;
          else cursorPos-=z-1;
          
          if(cursorPos >= battleUnits.size())
          {
            cursorPos = 0;
            updateTimers();           
          }
          
          // With no enemies left, the fight ends.
          if(Player2.enemies.size()<=0) leaveBattle();
        }
        
      }
      break;
    // Step 11 is an enemy attack on party member actorIndex, with the same frame timing as step
    // 10.
    case 11:
      ++frame;
      if(frame==5)
      {
        final BattleUnit enemy=(BattleUnit)battleUnits.elementAt(cursorPos);
        final Player2 hero=(Player2)party.elementAt(actorIndex);
        
        // Worked example: attack 20, defense 5, defenseBonus 3 gives 12. A matching defenseBuffHero takes
        // off defenseBuff as well, e.g. 4 more gives 8. The result is clamped at 0.
        final int cx=hero.armour.defenseBonus;
        
        damage = enemy.attack - hero.defense-cx;
        if(defenseBuffHero==hero.kind) damage-=defenseBuff;
        
        if(damage < 0) damage = 0;
        // Enemy damage is taken from hero.hp, and 0 counts as death below.
        hero.hp -= damage;
        
        if(hero.hp < 0) hero.hp = 0;
        
        damageTextX=hero.pixelX+(hero.width>>1);
        damageTextY=hero.pixelY;
      }
      else if(frame>5)
      {
        graphics.setColor(colorWhite);
        graphics.drawString("-" + damage,damageTextX+textOffset/2,damageTextY+textOffset, Graphics.HCENTER | Graphics.BASELINE);
        damageTextY--;
        
        if(frame > 8)
        {
          final BattleUnit enemy=(BattleUnit)battleUnits.elementAt(cursorPos);
          final Player2 hero=(Player2)party.elementAt(actorIndex);
          
          hero.startAttack();
          
          enemy.dx--;
          enemy.startIdle();
          
          frame=0;
          battleStep=-1;
          cursorPos++;
          
          // A member at 0 hp gets state 3 and leaves the turn order. If every party member has
          // state 3, state 13, the game over screen, follows.
          if(hero.hp==0)
          {
            hero.state=3;
            
            battleUnits.removeElement(hero);
            
            boolean is_dead_all=true;
            
            for(int i = 0; i < party.size(); i++)
            {
              if(((Player2)party.elementAt(i)).state!=3)
              {
                is_dead_all=false;
                break;
              }
            } 
            
            if(is_dead_all) gameState=13;
          }
          
          if(cursorPos >= battleUnits.size())
          {
            cursorPos = 0;
            updateTimers();           
          }
        }
      }
      break;
    // Step 20 shows a refusal message for 6 paints, or the broken-title message when endTurn is
    // set.
    case 20:
      if(!endTurn)
      {
        if(battleFlag==0) drawMessageBox("技能值不够!",120,40);
        else drawMessageBox("不能使用该物品!",120,40);
      }
      else
      {
        final BattleUnit unit=(BattleUnit)Player2.enemies.elementAt(targetIndex);
        
        drawMessageBox(unit.displayName+"的"+unit.title+"已破!",120,40);
      }
      
      frame++;
      if(frame>5)
      {
        frame=0;
        battleStep=0;
        
        if(endTurn) battleStep=40;
        endTurn=false;
      }
      
      break;
    // Step 30 comes after updateTimers found busy: messageText shows in the dialog panel for 13
    // paints, and then the fight ends.
    case 30:
      final int btnPressY = screenHeight - buttonImage.getHeight();
      graphics.drawImage(buttonPressImage, 0, btnPressY - buttonPressImage.getHeight(), 0);
      graphics.setColor(colorWhite);
      graphics.drawString(speakerName, 27,btnPressY - buttonPressImage.getHeight()+14 , Graphics.HCENTER | Graphics.BASELINE);        
      drawTextBox(messageText, 0,btnPressY);
      frame++;
      if(frame > 12)
      {
        frame = 0;
        leaveBattle();
      }
      break;
    case 40://回复数值显示
      frame++;
      
      // itemEffectKind 1 to 3 are hp effects and 4 to 6 mp effects; 3 and 6 act on every member.
      if(itemEffectKind>0)
      {
        String s="hp";
        if(itemEffectKind>3) s="mp";
        
        // The amounts shown are recomputed from maxHp or maxMp, half or whole, the same way
        // applyItemEffect adds them. For example, kind 3 shows maxHp / 2 over each member.
        if(itemEffectKind!=1 && itemEffectKind!=2 && itemEffectKind!=4 && itemEffectKind!=5)
        {
          for(int i=0;i<party.size();i++)
          {
            final Player2 hero=(Player2)party.elementAt(i);
            
            int amount=hero.maxHp>>1;
            if(itemEffectKind==6) amount=hero.maxMp>>1;
            
            graphics.drawString(s+"+"+amount,hero.pixelX+(hero.width>>1),hero.pixelY-frame, Graphics.HCENTER | Graphics.BASELINE);
          }
        }
        else
        {
          final Player2 hero=(Player2)party.elementAt(activeIndex);
          
          int amount=hero.maxHp>>1;
          if(itemEffectKind==2) amount=hero.maxHp;
          else if(itemEffectKind==4) amount=hero.maxMp>>1;
          else if(itemEffectKind==5) amount=hero.maxMp;
          
          graphics.drawString(s+"+"+amount,hero.pixelX+(hero.width>>1),hero.pixelY-frame, Graphics.HCENTER | Graphics.BASELINE);
        }
      }
      
      // After 7 frames the hero's turn ends and the effect marker is cleared.
      if(frame>6)
      {
        final Player2 hero=(Player2)battleUnits.elementAt(cursorPos);
        
        hero.dx++;
        hero.startAttack();
        
        frame=0;
        battleStep=-1;
        cursorPos++;
        itemEffectKind=0;
        
        if(cursorPos >= battleUnits.size())
        {
          cursorPos = 0;
          updateTimers();           
        }
      }
      break;
    }
  }//绘制战斗画面完毕

    /**
     * Ends a fight, won or escaped, and goes back to the level. It restores the player from the
     * return fields, records the level's removed foes, runs story actions tied to clearing the
     * level, and clears all battle state.
     */
    public void leaveBattle() {
        currentMap = activeLevel;
        this.player.currentMap = activeLevel;
        this.player.resetSize();
        int idOffset = mapId * 5;
        this.player.dx = returnDx;
        this.player.dy = returnDy;
        this.player.direction = returnDirection;
        this.player.setPosition(this.player.dx, this.player.dy, this.player.direction);
        // Set after setPosition, so the saved returnPixelX/returnPixelY replace whatever pixel
        // position setPosition works out from the grid cell.
        this.player.pixelX = returnPixelX;
        this.player.pixelY = returnPixelY;
        boolean allRemoved = true;
        // Play resumes in state 1, and stateAfterLoading 1 makes the next loading lead to a map
        // rather than a fight.
        gameState = 1;
        stateAfterLoading = 1;
        // Half the time (randomInt(2) == 0) the level opens in state 32 instead of 1, but never
        // while escaped is set. The flag is read here, before it is cleared further down.
        if (!escaped && randomInt(2) == 0) {
            gameState = 32;
            frame = 0;
        }

        if (currentMap.foes != null) {
            // Record defeated units and free their tiles; the rest are bound to the level again.
            for (int unitIndex = 0; unitIndex < currentMap.foes.length; ++unitIndex) {
                // State 7 is what removeSprite sets. Such a unit is recorded in defeatedFoes under
                // the first link of storyStage that names this level, and its tile is released.
                // Only units still present get this level back as their map.
                if (currentMap.foes[unitIndex].state == 7) {
                    for (int linkIndex = 0; linkIndex < GameConfig.tileLinks[storyStage].length; ++linkIndex) {
                        if (GameConfig.tileLinks[storyStage][linkIndex] == mapId) {
                            defeatedFoes[storyStage][linkIndex][unitIndex] = 1;
                            break;
                        }
                    }

                    currentMap.tiles[currentMap.foes[unitIndex].tileIndex].blockFlag = 0;
                } else {
                    currentMap.foes[unitIndex].map = currentMap;
                    allRemoved = false;
                }
            }

            // With every foe gone, the tile named by the first byte of each 8-byte event record
            // stops blocking.
            if (allRemoved) {
                for (int recordIndex = 0; recordIndex < GameConfig.eventRecords[mapId].length; recordIndex += 8) {
                    currentMap.tiles[GameConfig.eventRecords[mapId][recordIndex]].blockFlag = 0;
                }

                if (storyStage == 13) {
                    Player2.currentTrigger = currentMap.npcs[0];
                    messageId = 59;
                    enterLoadingState();
                } else if (storyStage == 39) {
                    messageId = 400;
                    placeSprite(Player2.currentTrigger);
                    actionPending = false;
                    enterLoadingState();
                }

                // nextActionId is reset to -1 after a match, so the action for this foe kind
                // fires only once. pendingMessageId is the page to open.
                if (nextActionId == currentMap.foes[0].kind) {
                    if (pendingMessageId > 0) {
                        messageId = pendingMessageId;
                        enterLoadingState();
                        if (pendingMessageId == 38) {
                            placeSprite(activeLevel.foes[0]);
                            Player2.currentTrigger = activeLevel.foes[0];
                            pendingDialog = true;
                        } else if (pendingMessageId == 114) {
                            Player2.currentTrigger = currentMap.npcs[0];
                        } else if (pendingMessageId == 194) {
                            placeSprite(currentMap.foes[0]);
                            pendingDialog = true;
                        } else if (pendingMessageId == 206) {
                            Player2.currentTrigger = null;
                            actionPending = true;
                        } else if (pendingMessageId == 273) {
                            Player2.currentTrigger = currentMap.npcs[1];
                        } else if (pendingMessageId == 322) {
                            placeSprite(activeLevel.foes[0]);
                            Player2.currentTrigger = null;
                            actionPending = true;
                        } else if (pendingMessageId == 335) {
                            placeSprite(activeLevel.foes[0]);
                            Player2.currentTrigger = activeLevel.foes[0];
                        } else if (pendingMessageId == 366) {
                            placeSprite(activeLevel.foes[0]);
                            Player2.currentTrigger = activeLevel.foes[0];
                        }
                    }

                    nextActionId = -1;
                }
            }
        }

        // A map foe that is still standing goes back to the cell initBattle recorded.
        if (Player2.enemies.size() > 0) {
            BattleUnit unit = (BattleUnit) Player2.enemies.elementAt(0);
            if (unit.alive && unit.state != 7) {
                unit.startStand();
                unit.setGridPos(battleRound, battleTurn);
            }
        }

        // Enemies, turn order, buffs and flags are cleared whatever the outcome.
        Player2.enemies.removeAllElements();
        battleUnits.removeAllElements();
        attackBuff = 0;
        attackBuffTurns = -1;
        defenseBuff = 0;
        defenseBuffTurns = -1;
        speedBuff = 0;
        speedBuffTurns = -1;
        escaped = false;
        busy = false;
        // Step 30 means the busy message ended the fight; events 440 and 411 continue the story
        // from here.
        if (battleStep == 30) {
            if (eventId == 440) {
                message = "\u88ab\u88ab\u674e\u90b5\u866b\u6253\u8d25\u540e\u660f\u8ff7";
                messageId = 168;
                flagged = true;
                this.player.setPosition(13, 5, 1);
                placeSprite(currentMap.npcs[1]);
                gameState = 27;
                actionPending = true;
                Player2.currentTrigger = null;
            } else if (eventId == 411) {
                messageId = 412;
                actionPending = true;
                Player2.currentTrigger = null;
                enterLoadingState();
            }
        }

        if (messageAction == -65) {
            // Actions -65 and -66 both advance messageId by one before loading.
            ++messageId;
            Player2.currentTrigger = activeLevel.npcs[0];
            actionPending = false;
            enterLoadingState();
            currentMap.npcs[0].messageId = messageId;
        } else if (messageAction == -66) {
            ++messageId;
            actionPending = false;
            Player2.currentTrigger = currentMap.npcs[0];
            enterLoadingState();
            placeSprite(currentMap.npcs[1]);
            placeSprite(currentMap.npcs[2]);
        }

        // Map music starts again.
        if (soundOn) {
            playMidi("/map.mid");
            startMusic(-1);
        }

    }

    /**
     * Removes the first unit of battleUnits with the same serial; nothing changes when none
     * matches. updateState also calls it for NPCs.
     */
    public void removeFromPending(Sprite sprite) {
        for (int index = 0; index < battleUnits.size(); ++index) {
            Sprite unit = (Sprite) battleUnits.elementAt(index);
            if (sprite.serial == unit.serial) {
                battleUnits.removeElementAt(index);
                return;
            }
        }
    }

    public void removeSprite(BattleUnit unit) {
        // State 7 with tile serial 0 is the pair leaveBattle treats as a removed unit; placeSprite
        // sets the serial back to 1.
        unit.state = 7;
        // The unit's tile stops blocking.
        currentMap.tiles[unit.tileIndex].blockFlag = 0;
    }

    public void placeSprite(BattleUnit unit) {
        unit.map = activeLevel;
        // Units with kind below 50 stand and take the grid position (battleRound, battleTurn).
        // All others are only reset to state 0.
        if (unit.kind < 50) {
            unit.startStand();
        } else {
            unit.state = 0;
        }

        if (unit.kind < 50) {
            unit.setGridPos(battleRound, battleTurn);
        }

        activeLevel.tiles[unit.tileIndex].blockFlag = 1;
    }

    /**
     * Removes the first enemy with the same serial from Player2.enemies; nothing changes when none
     * matches.
     */
    public void removeFromQueue(Sprite sprite) {
        for (int index = 0; index < Player2.enemies.size(); ++index) {
            Sprite item = (Sprite) Player2.enemies.elementAt(index);
            if (sprite.serial == item.serial) {
                Player2.enemies.removeElementAt(index);
                return;
            }
        }

    }

    /**
     * State 25: the map, a speech bubble, and the current caption page in the bottom panel.
     */
    public void drawDialog() {
        if (buttonImage == null) {
            buttonImage = loadImage("/re.png");
        }

        if (dialogFrame == null) {
            dialogFrame = loadImage("/dialog.png");
        }

        if (buttonPressImage == null) {
            buttonPressImage = loadImage("/nr.png");
        }

        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        renderWorld();
        int dialogX = 0;
        int dialogY = 0;
        // The bubble sits above the speaking unit, or above the player when no unit speaks.
        if (!actionPending) {
            // Player2.currentTrigger must be non-null whenever actionPending is false; in
            // leaveBattle every branch that nulls the trigger sets actionPending. The trigger is
            // in map coordinates, so currentMap.drawX/drawY move it onto the screen, while the
            // player's pixelX/pixelY are used as they are. Centering: a 32-wide trigger under a
            // 96-wide frame gives (32 - 96) >> 1 = -32, so the bubble starts 32 px to its left.
            dialogX = Player2.currentTrigger.x + (Player2.currentTrigger.width - dialogFrame.getWidth() >> 1) + currentMap.drawX;
            dialogY = Player2.currentTrigger.y - dialogFrame.getHeight() + currentMap.drawY;
        } else {
            dialogX = this.player.pixelX + (this.player.width - dialogFrame.getWidth() >> 1);
            dialogY = this.player.pixelY - dialogFrame.getHeight();
        }

        graphics.drawImage(dialogFrame, dialogX, dialogY, 0);
        // The text panel sits on the bottom edge and the name plate just above it, with the
        // speaker name centred at x 27.
        int panelY = screenHeight - buttonImage.getHeight();
        graphics.drawImage(buttonPressImage, 0, panelY - buttonPressImage.getHeight(), 0);
        graphics.setColor(colorWhite);
        graphics.drawString(speakerName, 27, panelY - buttonPressImage.getHeight() + 14, Graphics.HCENTER | Graphics.BASELINE);
        drawTextBox(caption, 0, panelY);
    }

    /**
     * Draws the panel image, then up to three lines of text inset 6 px, starting at pageStart.
     */
    public void drawTextBox(String text, int x, int y) {
        graphics.drawImage(buttonImage, x, y, 0);
        if (text != null) {
            drawText(x + 6, y + 5, buttonImage.getWidth() - 8, 3, colorWhite, text);
        }
    }

    /**
     * State 23, the equipment shop menu; openInventory handles the choice.
     */
    public void drawOptionsMenu() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        renderWorld();
        drawMenuBox(graphics, equipMenuLabels, menuIndex, 0, 0, screenWidth, screenHeight, font, colorWhite, colorBlack, colorBlack, colorRed, true);
    }

    /**
     * State 30: a yes/no menu when hasSubway is set, otherwise a message for 9 paints before state
     * 1.
     */
    public void showSubwayPrompt() {
        renderWorld();
        if (hasSubway) {
            graphics.setColor(colorWhite);
            graphics.drawString("是否要乘做地铁？", screenWidth >> 1, (screenHeight >> 1) - 36, Graphics.HCENTER | Graphics.BASELINE);
            drawMenuBox(graphics, menuLabels, menuIndex, 0, 0, screenWidth, screenHeight, font, colorWhite, colorBlack, colorBlack, colorRed, true);
        } else {
            drawMessageBox("地铁还没有开通!", 120, 40);
            ++frame;
            if (frame > 8) {
                frame = 0;
                gameState = 1;
            }
        }

    }

    /**
     * State 21, the item shop menu; openShop handles the choice.
     */
    public void drawStartMenu() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        renderWorld();
        drawMenuBox(graphics, buyMenuLabels, menuIndex, 0, 0, screenWidth, screenHeight, font, colorWhite, colorBlack, colorBlack, colorRed, true);
    }

    public void openShop() {
        switch (menuIndex) {
            case 0:
            case 1:
                gameState = 20;
                scrollOffset = 0;
                selectedIndex = 0;
                // Entry 0 is selected. Buying (0) lists buyList and selling (1) lists
                // Player2.bag, which may be empty; both share state 20.
                Vector list = menuIndex == 1 ? Player2.bag : buyList;
                if (list.size() > 0) {
                    wrapDescription(screenWidth - 16, (Item) list.elementAt(selectedIndex));
                }
                descriptionY = 160;
                break;
            case 2:
                gameState = 14;
                menuIndex = 0;
                break;
            default:
                break;
        }

    }

    /**
     * Inn choice: entry 0 rests in state 34, and any other entry returns to state 14.
     */
    public void closeMenu() {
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

                // Copies weapons, then armours, onto the end of ownedEquipment; entries
                // already in it are kept. The return ends the method, so cases 0 and 1 never fall
                // into case 2.
                while (true) {
                    if (index >= Player2.weapons.size()) {
                        for (index = 0; index < Player2.armours.size(); ++index) {
                            Item armour = (Item) Player2.armours.elementAt(index);
                            ownedEquipment.addElement(armour);
                        }

                        return;
                    }

                    Item weapon = (Item) Player2.weapons.elementAt(index);
                    ownedEquipment.addElement(weapon);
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

    /**
     * Copies a width by height region from (srcX, srcY) to (x, y) through the clip. Mode 1 draws
     * one column at a time with the source shifted, so destination column s shows source column
     * srcX + width - s, a horizontal mirror. Mode 2 does the same with rows. Mode 3 shows source
     * column srcX + width in every column. A null image draws nothing.
     */
    public void drawTiledImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int mode) {
        int step;
        if (image != null) {
            if (mode == 0) {
                g.setClip(x, y, width, height);
                g.drawImage(image, x - srcX, y - srcY, 0);
            } else if (mode == 1) {
                for (step = 0; step < width; ++step) {
                    g.setClip(x + step, y, 1, height);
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
                    g.drawImage(image, x - srcX - width + 1 * step, y - srcY, 0);
                }
            }

            // The clip goes back to the whole canvas.
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * States 88 and 77: the hero cards and the seven offer rows. Each row is cut from its own 13
     * px band of the row image, and the rows are 18 px apart.
     */
    public void drawTreasureBox() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Vector goods = this.allGoods;
        drawColoredFrame(4 + cellWidth, 1 + cellHeight, 165, 42, colorWhite);

        int heroIndex;
        for (heroIndex = 0; heroIndex < heroes.length; ++heroIndex) {
            heroes[heroIndex].drawCard(15 + heroIndex * 55 + cellWidth, 5 + cellHeight);
        }

        graphics.setColor(colorWhite);

        for (byte row = 0; row < 7; ++row) {
            // Row saveSlot uses overlayImage and the other rows use normalButton.
            if (row == saveSlot) {
                drawTiledImage(graphics, overlayImage, 10 + cellWidth, 59 + cellHeight + row * 18, 0, 0 + row * 13, 128, 13, 0);
            } else {
                drawTiledImage(graphics, normalButton, 10 + cellWidth, 59 + cellHeight + row * 18, 0, 0 + row * 13, 128, 13, 0);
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

            byte stat = item.attackBonus;
            String statLabel = "攻击力: +";
            if (item.rarity == 101) {
                stat = item.defenseBonus;
                statLabel = "防御力: +";
            }

            if (selectedIndex > 13) {
            }
        }

        // Offers above index 13 are equipment, so the card of the hero whose index equals the
        // item's heroType is highlighted.
        if (selectedIndex > 13 && menuIndex == 0) {
            drawGreenFrame(15 + ((Item) goods.elementAt(selectedIndex)).heroType * 55 + cellWidth, 5 + cellHeight, 36, 36);
        }

    }

    /**
     * State 20: two entries at a time, 42 px apart, with price, count and money, plus the
     * description scrolling in its band.
     */
    public void drawBuyPanel() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int price = 0;
        Vector list = buyList;
        String priceLabel = "买入价:  ";
        if (menuIndex == 1) {
            priceLabel = "卖出价:  ";
            // Selling lists Player2.bag instead of buyList.
            list = Player2.bag;
        }

        if (list.size() > 0) {
            drawWrappedText();
        }

        graphics.setColor(colorBlack);
        // These black bands are painted after drawWrappedText, so only its output between 157
        // and 203 px below cellHeight stays visible.
        graphics.fillRect(0 + cellWidth, 0 + cellHeight, screenWidth, 157);
        graphics.fillRect(0 + cellWidth, 203 + cellHeight, screenWidth, 8);
        drawColoredFrame(4 + cellWidth, 1 + cellHeight, 165, 42, colorWhite);
        drawColoredFrame(4 + cellWidth, 61 + cellHeight, 165, 90, colorWhite);
        drawColoredFrame(4 + cellWidth, 154 + cellHeight, 165, 50, colorWhite);

        int index;
        for (index = 0; index < heroes.length; ++index) {
            heroes[index].drawCard(15 + index * 55 + cellWidth, 5 + cellHeight);
        }
        int row = 0;
        graphics.setFont(font);
        graphics.setColor(colorWhite);
        if (list.size() > 0) {
            // Two rows fit the list frame.
            int end = scrollOffset + 2;
            if (end > list.size()) {
                end = list.size();
            }

            Item item;
            for (index = scrollOffset; index < end; ++index) {
                item = (Item) list.elementAt(index);
                item.draw(14 + cellWidth, 68 + row * 42 + cellHeight);
                price = item.price;
                if (menuIndex == 1) {
                    price = item.sellPrice;
                }

                graphics.drawString(priceLabel + price, 55 + cellWidth, 69 + row * 42 + cellHeight, 0);
                graphics.drawString("数   量:  " + item.count + "/" + maxStack, 55 + cellWidth, 89 + row * 42 + cellHeight, 0);
                ++row;
            }

            graphics.drawString("金钱:  " + Player2.money, screenWidth >> 1, 59 + cellHeight, Graphics.HCENTER | Graphics.BASELINE);
            // The highlight follows selectedIndex relative to the first row shown.
            drawGreenFrame(14 + cellWidth, 68 + (selectedIndex - scrollOffset) * 42 + cellHeight, 30, 35);
        }

    }

    /**
     * State 22: equipment to buy or to sell, with the selected entry's bonus and price.
     */
    public void drawStatusPanel() {
        graphics.setColor(colorBlack);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawColoredFrame(4 + cellWidth, 1 + cellHeight, 165, 42, colorWhite);
        drawColoredFrame(4 + cellWidth, 61 + cellHeight, 165, 90, colorWhite);
        drawColoredFrame(4 + cellWidth, 154 + cellHeight, 165, 50, colorWhite);
        graphics.drawString("金钱:  " + Player2.money, screenWidth >> 1, 59 + cellHeight, Graphics.HCENTER | Graphics.BASELINE);

        int index;
        for (index = 0; index < heroes.length; ++index) {
            heroes[index].drawCard(15 + index * 55 + cellWidth, 5 + cellHeight);
        }

        graphics.setColor(colorWhite);
        Vector list = this.equipmentStock;
        // menuIndex 0 lists equipmentStock and 1 lists ownedEquipment. Four rows, 20 px apart, are
        // shown from scrollOffset.
        if (menuIndex == 1) {
            list = ownedEquipment;
        }

        if (list.size() > 0) {
            int end = scrollOffset + 4;
            if (end > list.size()) {
                end = list.size();
            }

            int row = 0;

            for (index = scrollOffset; index < end; ++index) {
                Item item = (Item) list.elementAt(index);
                graphics.drawString(item.name, 20 + cellWidth, 70 + row * 20 + cellHeight, 0);
                graphics.drawString(item.count + "/" + maxStack, 130 + cellWidth, 70 + row * 20 + cellHeight, 0);
                ++row;
            }

            drawGreenFrame(13 + cellWidth, 67 + (selectedIndex - scrollOffset) * 20 + cellHeight, 150, 17);
            Item selected = (Item) list.elementAt(selectedIndex);
            short price = selected.price;
            String priceLabel = "买入价: ";
            if (menuIndex == 1) {
                price = selected.sellPrice;
                priceLabel = "卖出价: ";
            }

            byte stat = selected.attackBonus;
            String statLabel = "攻击力: +";
            if (selected.rarity == 101) {
                stat = selected.defenseBonus;
                statLabel = "防御力: +";
            }

            graphics.drawString(statLabel + stat, 10 + cellWidth, 163 + cellHeight, 0);
            graphics.drawString(priceLabel + price, 10 + cellWidth, 185 + cellHeight, 0);
        }

        if (menuIndex == 0) {
            // The selected entry is read without a size check, so the list must not be empty when
            // menuIndex is 0. Its heroType indexes heroes and places the highlight on the matching
            // card.
            Item selected = (Item) list.elementAt(selectedIndex);
            drawGreenFrame(15 + selected.heroType * 55 + cellWidth, 5 + cellHeight, 36, 36);
            drawColoredFrame(4 + cellWidth, 154 + cellHeight, 86, 50, colorWhite);
            graphics.drawString("攻击力: +" + heroes[selected.heroType].weapon.attackBonus, 96 + cellWidth, 163 + cellHeight, 0);
            graphics.drawString("防御力: +" + heroes[selected.heroType].armour.defenseBonus, 96 + cellWidth, 185 + cellHeight, 0);
        }

    }

    /**
     * Buys from buyList (menuIndex 0) or sells from Player2.bag (menuIndex 1), using
     * Player2.money as the currency. An empty list or any other menuIndex does nothing.
     */
    public void buyOrSellItem() {
        int n = 0;
        Vector vector = this.buyList;
        if (this.menuIndex == 1) {
            vector = Player2.bag;
        }
        if (vector.size() > 0) {
            Item item = (Item)vector.elementAt(this.selectedIndex);
            if (this.menuIndex == 0) {
                // Buying needs money at least equal to the price. Example: 100 money and a price
                // of 30 leave 70.
                if (Player2.money < item.price) {
                    return;
                }
                n = 0;
                // An item already in the bag only gains count, because goods entries are shared
                // objects.
                while (n < Player2.bag.size()) {
                    if (((Item)Player2.bag.elementAt(n)).index == item.index) {
                        // The count stops at the cap maxStack, but the price is still taken once
                        // the cap is reached.
                        if (item.count < this.maxStack) {
                            ++item.count;
                        }
                        Player2.money -= item.price;
                        return;
                    }
                    ++n;
                }
                Player2.bag.addElement(item);
                Player2.money -= item.price;
                if (item.count < this.maxStack) {
                    ++item.count;
                }
            } else if (this.menuIndex == 1) {
                // Selling adds sellPrice and takes one from the stack. An empty stack leaves the
                // bag, and the selection and window move up one.
                if (item.count > 0) {
                    Player2.money+=item.sellPrice;
                    --item.count;
                    if (item.count <= 0) {
                        vector.removeElement(item);
                        if (vector.size() > 0) {
                            if (this.selectedIndex > 0 && item.count <= 0) {
                                --this.selectedIndex;
                            }
                            if (this.scrollOffset > 0 && item.count <= 0) {
                                --this.scrollOffset;
                            }
                            this.wrapDescription(GameCanvas.screenWidth - 16, (Item)vector.elementAt(this.selectedIndex));
                            this.descriptionY = 160;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Grants a goods entry. Entries above index 13 go to the rarity-chosen list; the first 14 go
     * to Player2.bag. Nothing here subtracts money.
     */
    public void buySpecialItem() {
        Item item;
        int n;
        Vector vector = this.allGoods;
        if (vector.size() > 0) {
            // selectedIndex comes from boxOffers, so it is one of 0, 18, 21, 23, 27, 31 or 35.
            item = (Item)vector.elementAt(this.selectedIndex);
            if (this.menuIndex == 0) {
                // The first 14 entries are kept in the bag. Of the rest, rarity 100 selects
                // weapons and every other rarity selects armours.
                Vector vector2 = item.rarity == 100 ? Player2.weapons : Player2.armours;
                if (this.selectedIndex <= 13) {
                    vector2 = Player2.bag;
                }
                if (Player2.money < item.price) {
                }
                for (n = 0; n < vector2.size(); ++n) {
                    if (((Item)vector2.elementAt(n)).index != item.index) continue;
                    // Entry 0 adds 10000 to money. The listed entries raise the stack count;
                    // all others add no count.
                    switch (this.selectedIndex + 1) {
                        case 1: {
                            Player2.money += 10000;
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
                    // A count above the cap maxStack is reset to 99.
                    if (item.count > this.maxStack) {
                        item.count = 99;
                    }
                    return;
                }
                if (this.selectedIndex > 13) {
                    vector2.addElement(item);
                } else {
                    Player2.bag.addElement(item);
                }
                // Cases 19, 22, 24, 28, 32 and 36 are boxOffers 18 to 35 plus one, and case 1 is
                // offer 0.
                switch (this.selectedIndex + 1) {
                    case 1: {
                        Player2.money += 10000;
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
                if (item.count > this.maxStack) {
                    item.count = 99;
                }
            }
        }
    }
    
    /**
     * Buys equipment from equipmentStock (menuIndex 0) or sells it from ownedEquipment (menuIndex
     * 1). Rarity 100 items are tracked in weapons and all others in armours.
     */
    public void buyOrSellEquipment() {
        Item item;
        Vector vector = this.equipmentStock;
        if (this.menuIndex == 1) {
            vector = this.ownedEquipment;
        }
        if (vector.size() > 0) {
            item = (Item)vector.elementAt(this.selectedIndex);
            if (this.menuIndex == 0) {
                Vector vector2 = item.rarity == 100 ? Player2.weapons : Player2.armours;
                if (Player2.money < item.price) {
                    return;
                }
                for (int i = 0; i < vector2.size(); ++i) {
                    // Matched by index; an existing entry only gains count, capped at maxStack,
                    // and the price is always deducted.
                    if (((Item)vector2.elementAt(i)).index != item.index) continue;
                    if (item.count < this.maxStack) {
                        ++item.count;
                    }
                    Player2.money -= item.price;
                    return;
                }
                vector2.addElement(item);
                Player2.money -= item.price;
                if (item.count < this.maxStack) {
                    ++item.count;
                }
            } else if (this.menuIndex == 1) {
                // Once the count reaches 0, the item leaves ownedEquipment and also weapons or
                // armours, matched by index.
                if (item.count > 0) {
                    Player2.money+=item.sellPrice;
                    --item.count;
                    if (item.count <= 0) {
                        vector.removeElement(item);
                        Vector vector3 = item.rarity == 100 ? Player2.weapons : Player2.armours;
                        for (int i = 0; i < vector3.size(); ++i) {
                            if (((Item)vector3.elementAt(i)).index != item.index) continue;
                            vector3.removeElementAt(i);
                            break;
                        }
                    }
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
     * State 17: the member column, the selected member's stats drawn as digit tiles, its skills,
     * and the member picker while attackPhase is 1.
     */
    public void drawPartyPanel() {
        int n;
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawColoredFrame(2 + this.cellWidth, 2 + this.cellHeight, 50, 148, colorWhite);
        for (int i = 0; i < this.party.size(); ++i) {
            ((Player2)this.party.elementAt(i)).drawCard(10 + this.cellWidth, 11 + this.cellHeight + i * 46);
        }
        Player2 player2 = (Player2)this.party.elementAt(this.selectedMember);
        this.drawGreenFrame(10 + this.cellWidth, 11 + this.cellHeight + this.selectedMember * 46, 36, 36);
        this.drawColoredFrame(58 + this.cellWidth, 2 + this.cellHeight, 113, 148, colorWhite);
        for (n = 0; n < 7; ++n) {
            // Seven stat labels from expImage, 18 px apart, matching the rows of numbers below.
            this.drawFrame(GameCanvas.expImage, n, 72 + this.cellWidth, 10 + this.cellHeight + n * 18, GameCanvas.panelRects);
        }
        
        // Number rows, top to bottom: experience, symbol tile 10 and experienceNeeded; attack,
        // symbol tile 11 and weapon bonus; defense, symbol tile 11 and armour bonus; then score,
        // mp, hp and money.
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 113 + this.cellWidth, 12 + this.cellHeight, player2.experience, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 138 + this.cellWidth, 12 + this.cellHeight, 10, 5, 8, false);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 145 + this.cellWidth, 12 + this.cellHeight, player2.experienceNeeded, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 113 + this.cellWidth, 30 + this.cellHeight, player2.attack, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 128 + this.cellWidth, 30 + this.cellHeight, 11, 5, 8, false);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 135 + this.cellWidth, 30 + this.cellHeight, player2.weapon.attackBonus, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 113 + this.cellWidth, 48 + this.cellHeight, player2.defense, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 128 + this.cellWidth, 48 + this.cellHeight, 11, 5, 8, false);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 135 + this.cellWidth, 48 + this.cellHeight, player2.armour.defenseBonus, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 113 + this.cellWidth, 66 + this.cellHeight, player2.score, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 113 + this.cellWidth, 84 + this.cellHeight, player2.mp, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 113 + this.cellWidth, 102 + this.cellHeight, player2.hp, 5, 8, true);
        GameCanvas.drawNumber(GameCanvas.bigNumImage, 113 + this.cellWidth, 120 + this.cellHeight, Player2.money, 5, 8, true);
        this.drawColoredFrame(2 + this.cellWidth, 156 + this.cellHeight, 170, 44, colorWhite);
        this.drawFrame(GameCanvas.spriteSheet, 0, 6 + this.cellWidth, 175 + this.cellHeight, GameCanvas.iconOffsets);
        this.drawFrame(GameCanvas.spriteSheet, 1, 165 + this.cellWidth, 175 + this.cellHeight, GameCanvas.iconOffsets);
        Vector vector = player2.skills;
        // Four skills are shown from scrollOffset, 38 px apart. The selected one is read below, so
        // the member needs at least one skill.
        n = this.scrollOffset + 4;
        if (n > vector.size()) {
            n = vector.size();
        }
        int n2 = 0;
        for (int i = this.scrollOffset; i < n; ++i) {
            ((Skill)vector.elementAt(i)).draw(18 + this.cellWidth + n2 * 38, 161 + this.cellHeight);
            ++n2;
        }
        this.drawGreenFrame(18 + (this.selectedIndex - this.scrollOffset) * 38 + this.cellWidth, 161 + this.cellHeight, 30, 35);
        Skill skill = (Skill)vector.elementAt(this.selectedIndex);
        this.drawLabel(62 + this.cellWidth, 138 + this.cellHeight, skill.name);
        if (this.attackPhase == 1) {
            int n3 = this.party.size();
            int n4 = n3 * 50;
            // The picker box is centred at 50 px per member and shifted by cellWidth.
            int n5 = (GameCanvas.screenWidth >> 1) - n3 * 50 / 2 + this.cellWidth;
            GameCanvas.graphics.setColor(colorBlack);
            GameCanvas.graphics.fillRect(n5, 64 + this.cellHeight, n4, 45);
            this.drawColoredFrame(n5, 64 + this.cellHeight, n4, 45, colorBlue);
            for (int i = 0; i < n3; ++i) {
                ((Player2)this.party.elementAt(i)).drawCard(n5 + 8 + i * 48, 69 + this.cellHeight);
            }
            if (skill.iconIndex == 0) {
                if (this.animFrame < 3) {
                    this.drawGreenFrame(n5 + 8 + this.activeIndex * 48, 69 + this.cellHeight, 36, 36);
                }
            } else if (this.animFrame < 3) {
                for (int i = 0; i < n3; ++i) {
                    this.drawGreenFrame(n5 + 8 + i * 48, 69 + this.cellHeight, 36, 36);
                }
            }
            this.animFrame = ++this.animFrame % 6;
        }
    }
    
    /**
     * Draws text in a box with a red border. The box is as wide as the text length times the width
     * of one wide glyph plus 4, and charSpacing + 2 tall; for example, 4 characters of 12 px give
     * a 52 px box.
     */
    public void drawLabel(int n, int n2, String string) {
        int charWidth = GameCanvas.font.charWidth('\u56fd');
        GameCanvas.graphics.setFont(GameCanvas.font);
        int length = string.length() * charWidth + 4;
        int n3 = this.charSpacing + 2;
        GameCanvas.graphics.setColor(159);
        GameCanvas.graphics.fillRect(n, n2, length, n3);
        GameCanvas.graphics.setColor(colorRed);
        GameCanvas.graphics.drawRect(n, n2, length, n3);
        GameCanvas.graphics.setColor(colorWhite);
        GameCanvas.graphics.drawString(string, n + 2, n2 + 2, 0);
    }
    
    /**
     * State 18. The list box and the current-equipment box overlap: in modes 0 and 1 the list is
     * drawn first and covered, and in mode 2 it is drawn last and lies on top.
     */
    public void drawEquipPanel() {
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawColoredFrame(4, 6, 165, 42, colorWhite);
        this.drawColoredFrame(4, 159, 167, 43, colorWhite);
        Player2 player2 = (Player2)this.party.elementAt(this.selectedMember);
        if (this.detailMode < 2) {
            this.drawMemberList(player2);
        }
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(4, 53, 120, 101);
        this.drawColoredFrame(4, 53, 120, 101, colorWhite);
        GameCanvas.graphics.setColor(colorWhite);
        GameCanvas.graphics.setFont(GameCanvas.font);
        GameCanvas.graphics.drawString("\u5f53\u524d\u4f7f\u7528\u6b66\u5668\uff1a", 10, 62, 0);
        GameCanvas.graphics.drawString(player2.weapon.name, 45, 85, 0);
        GameCanvas.graphics.drawString("\u5f53\u524d\u4f7f\u7528\u9632\u5177\uff1a", 10, 109, 0);
        GameCanvas.graphics.drawString(player2.armour.name, 45, 131, 0);
        if (this.detailMode >= 2) {
            this.drawMemberList(player2);
        }
        int n = this.party.size();
        // Cards are placed as in battle: 55 px apart and centred at 27 px per member.
        int n2 = (GameCanvas.screenWidth >> 1) - n * 27;
        for (int i = 0; i < n; ++i) {
            ((Player2)this.party.elementAt(i)).drawCard(n2 + 15 + i * 55, 10);
        }
        this.drawGreenFrame(n2 + 15 + 55 * this.selectedMember, 10, 36, 36);
        // Bottom panel: stats in mode 0, the selected slot's item in mode 1, and in mode 2 the
        // current item on the left and the list entry on the right.
        switch (this.detailMode) {
            case 0: {
                GameCanvas.graphics.drawString(new StringBuffer().append("\u7b49   \u7ea7\uff1a").append(player2.level).toString(), 10, 162, 0);
                GameCanvas.graphics.drawString(new StringBuffer().append("\u653b\u51fb\u529b\uff1a").append(player2.attack).append("+").append(player2.weapon.attackBonus).toString(), 10, 174, 0);
                GameCanvas.graphics.drawString(new StringBuffer().append("\u9632\u5fa1\u529b\uff1a").append(player2.defense).append("+").append(player2.armour.defenseBonus).toString(), 10, 187, 0);
                break;
            }
            case 1: {
                if (this.equipTab == 0) {
                    this.drawItemInfo(10, 162, player2.weapon, false);
                    this.drawGreenFrame(8, 60, 82, 16);
                    break;
                }
                this.drawItemInfo(10, 162, player2.armour, true);
                this.drawGreenFrame(8, 107, 82, 16);
                break;
            }
            case 2: {
                if (this.equipTab == 0) {
                    if (Player2.weapons.size() <= 0) break;
                    this.drawColoredFrame(4, 159, 86, 43, colorWhite);
                    this.drawItemInfo(98, 162, (Item)Player2.weapons.elementAt(this.selectedIndex), false);
                    this.drawItemInfo(10, 162, player2.weapon, false);
                    break;
                }
                if (Player2.armours.size() <= 0) break;
                this.drawColoredFrame(4, 159, 86, 43, colorWhite);
                this.drawItemInfo(98, 162, (Item)Player2.armours.elementAt(this.selectedIndex), true);
                this.drawItemInfo(10, 162, player2.armour, true);
            }
        }
    }
    
    /**
     * bl selects which stat is shown: defenseBonus when true, attackBonus when false.
     */
    public void drawItemInfo(int n, int n2, Item item, boolean bl) {
        String string = new StringBuffer().append("\u653b\u51fb\u529b:+").append(item.attackBonus).toString();
        if (bl) {
            string = new StringBuffer().append("\u9632\u5fa1\u529b\uff1a+").append(item.defenseBonus).toString();
        }
        GameCanvas.graphics.drawString(string, n, n2 + 4, 0);
        GameCanvas.graphics.drawString(new StringBuffer().append("\u5356\u51fa\u4ef7:").append(item.sellPrice).toString(), n, n2 + 22, 0);
    }
    
    /**
     * Draws visibleRows entries of weapons or armours from scrollOffset, 20 px apart, each with
     * its count.
     */
    public void drawMemberList(Player2 player2) {
        if (this.equipTab == 0) {
            this.drawGreenFrame(8, 60, 82, 16);
        } else {
            this.drawGreenFrame(8, 107, 82, 16);
        }
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(74, 53, 97, 101);
        this.drawColoredFrame(74, 53, 97, 101, colorWhite);
        GameCanvas.graphics.setFont(GameCanvas.font);
        Vector vector = Player2.weapons;
        if (this.equipTab == 1) {
            vector = Player2.armours;
        }
        int n = this.scrollOffset + this.visibleRows;
        if (n > vector.size()) {
            n = vector.size();
        }
        int n2 = 0;
        for (int i = this.scrollOffset; i < n; ++i) {
            Item item = (Item)vector.elementAt(i);
            // Items whose heroType matches the member's kind (hero type) are drawn white; the rest
            // are drawn red.
            if (item.heroType == player2.kind) {
                GameCanvas.graphics.setColor(colorWhite);
            } else {
                GameCanvas.graphics.setColor(colorRed);
            }
            GameCanvas.graphics.drawString(item.name, 122, 70 + n2 * 20, Graphics.HCENTER | Graphics.BASELINE);
            GameCanvas.graphics.drawString(new StringBuffer().append(item.count).append("").toString(), 162, 59 + n2 * 20, 0);
            ++n2;
        }
        if (this.detailMode == 2) {
            this.drawGreenFrame(79, 57 + (this.selectedIndex - this.scrollOffset) * 20, 89, 15);
        }
    }
    
    /**
     * State 16: the bag grid, the description, the hero cards and, depending on hoverIndex, the
     * member picker or the refusal message.
     */
    public void drawBagScreen() {
        int n;
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawWrappedText();
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(0 + this.cellWidth, 0 + this.cellHeight, GameCanvas.screenWidth, 157);
        GameCanvas.graphics.fillRect(0 + this.cellWidth, 203 + this.cellHeight, GameCanvas.screenWidth, 8);
        this.drawColoredFrame(2 + this.cellWidth, 2 + this.cellHeight, 115, 140, colorWhite);
        this.drawColoredFrame(125 + this.cellWidth, 2 + this.cellHeight, 45, 140, colorWhite);
        this.drawColoredFrame(4 + this.cellWidth, 154 + this.cellHeight, 165, 49, colorWhite);
        int n2 = 0;
        int n3 = 0;
        // The grid holds columns × bagRows cells, 36 px wide and 44 px tall.
        n = this.scrollOffset + this.columns * this.bagRows;
        if (n > Player2.bag.size()) {
            n = Player2.bag.size();
        }
        for (int i = this.scrollOffset; i < n; ++i) {
            ((Item)Player2.bag.elementAt(i)).draw(10 + 36 * n2 + this.cellWidth, 10 + n3 * 44 + this.cellHeight);
            ++n2;
            if (n2 < this.columns) continue;
            ++n3;
            n2 = 0;
        }
        if (Player2.bag.size() > 0) {
            // The column comes from selectedIndex % columns and the row from the offset into the
            // window. scrollOffset only moves in steps of columns from 0, so both agree. Example:
            // columns 3, selectedIndex 7 and scrollOffset 3 give column 1, row 1.
            this.drawGreenFrame(10 + 36 * (this.selectedIndex % this.columns) + this.cellWidth, 10 + 44 * ((this.selectedIndex - this.scrollOffset) / this.columns) + this.cellHeight, 29, 34);
        }
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].drawCard(130 + this.cellWidth, 10 + i * 45 + this.cellHeight);
        }
        if (this.hoverIndex == 1) {
            n = this.party.size();
            int n4 = n * 50;
            n2 = (GameCanvas.screenWidth >> 1) - n * 50 / 2;
            GameCanvas.graphics.setColor(colorBlack);
            GameCanvas.graphics.fillRect(n2 + this.cellWidth, 64 + this.cellHeight, n4, 45);
            this.drawColoredFrame(n2 + this.cellWidth, 64 + this.cellHeight, n4, 45, colorBlue);
            for (int i = 0; i < n; ++i) {
                ((Player2)this.party.elementAt(i)).drawCard(n2 + 8 + i * 48 + this.cellWidth, 69 + this.cellHeight);
            }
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
            // This message box is 160 by 80, because cellWidth and cellHeight are added to its
            // size.
            this.drawMessageBox("\u6b64\u7269\u54c1\u4e0d\u80fd\u5728\u6b64\u4f7f\u7528!", 120 + this.cellWidth, 40 + this.cellHeight);
            ++this.frame;
            // The message stays for 9 paints.
            if (this.frame > 8) {
                this.frame = 0;
                this.hoverIndex = 0;
            }
        }
    }
    
    /**
     * State 27: message is shown for 21 paints, then a dialog follows when flagged is set, or
     * plain play otherwise.
     */
    public void drawLoadingScreen() {
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        if (this.message != null) {
            GameCanvas.graphics.setColor(colorWhite);
            GameCanvas.graphics.drawString(this.message, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
        ++this.frame;
        if (this.frame > 20) {
            this.frame = 0;
            if (this.flagged) {
                GameCanvas.gameState = 25;
                // enterLoadingState sets state 25 itself, the same value as the assignment above.
                this.enterLoadingState();
                if (this.storyStage == 10 ||this.messageId == 124) {
                    this.actionPending = true;
                }
            } else {
                GameCanvas.gameState = 1;
            }
        }
    }
    
    /**
     * Two rectangles 1 px apart make a 2 px border.
     */
    public void drawColoredFrame(int n, int n2, int n3, int n4, int n5) {
        GameCanvas.graphics.setColor(n5);
        GameCanvas.graphics.drawRect(n, n2, n3, n4);
        GameCanvas.graphics.drawRect(n + 1, n2 + 1, n3, n4);
    }
    
    public void drawGreenFrame(int n, int n2, int n3, int n4) {
        // 0xFF00 is pure green.
        GameCanvas.graphics.setColor(0xFF00);
        GameCanvas.graphics.drawRect(n, n2, n3, n4);
    }
    
    public void wrapDescription(int n, Item item) {
        String string = item.description;
        int length = string.length();
        int n2 = GameCanvas.font.charWidth('\u56fd');
        if (n2 == 0) {
            n2 = 16;
        }
        // Lines are 176 px wide, measured in wide glyphs.
        int n3 = 176;
        // Example: 12 px glyphs give 14 chars per line. 29 chars are 2 lines remainder 1, so 3
        // lines plus the name. An empty description yields only the name.
        int n4 = n3 / n2;
        int n5 = length;
        int n6 = n5 / n4;
        if (n5 % n4 != 0) {
            ++n6;
        }
        this.descriptionLines = new String[n6 + 1];
        int n7 = 0;
        int n8 = n4;
        for (int i = 1; i < this.descriptionLines.length; ++i) {
            if (n8 < length) {
                this.descriptionLines[i] = string.substring(n7, n8);
                n7 = n8;
                n8 += n4;
                continue;
            }
            this.descriptionLines[i] = string.substring(n7, length);
        }
        this.descriptionLines[0] = item.name;
    }
    
    public void drawWrappedText() {
        if (this.descriptionLines == null) {
            return;
        }
        GameCanvas.graphics.setColor(colorWhite);
        GameCanvas.graphics.setFont(GameCanvas.font);
        for (int i = 0; i < this.descriptionLines.length; ++i) {
            // descriptionY is the y of the first line, so changing it moves the whole block.
            GameCanvas.graphics.drawString(this.descriptionLines[i], this.descriptionX + this.cellWidth, this.descriptionY + i * this.charSpacing + this.cellHeight, 0);
        }
        // long descriptions scroll upwards and restart from the bottom
        if (this.descriptionLines.length > 3) {
            this.descriptionY -= 2;
            if (this.descriptionY + this.descriptionLines.length * this.charSpacing < 156) {
                this.descriptionY =  GameCanvas.screenHeight;
            }
        }
    }
    
    /**
     * State 14, walking on map -1: player and scene update, the world is drawn, and a menu label
     * sits at the bottom left.
     */
    public void drawMenuScreen() {
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.player.updateMovement();
        this.currentMap.updateMovement();
        this.renderWorld();
        GameCanvas.graphics.setColor(colorBlue);
        GameCanvas.graphics.drawString("\u83dc\u5355", 0, GameCanvas.screenHeight - this.charSpacing, 0);
    }

    public void drawBlank(){
    }
    
    /**
     * State 13. lost.mid plays once on frame 0 when sound is on, and after 31 paints the title
     * returns.
     */
    public void drawGameOver() {
        if (this.frame == 0 && this.soundOn) {
            this.playMidi("/lost.mid");
            this.startMusic(1);
        }
        GameCanvas.graphics.setColor(colorBlack);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(colorWhite);
        GameCanvas.graphics.drawString("\u6e38\u620f\u7ed3\u675f!", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
        ++this.frame;
        if (this.frame > 30) {
            this.frame = 0;
            this.returnToMenu();
        }
    }

    /**
     * Draws cachedText from line topLine onward, with a scrollbar whose thumb sits at y =
     * thumbY. When cachedText is null, frame is reset so the loading sequence runs again.
     */
    public void drawScrollableList() {

        if (this.cachedText == null) {
            this.frame = 0;
        } else {
            this.graphics.setColor(colorWhite);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            int i = 1;
            this.graphics.setColor(colorBlack);
            // Stops at the last line even when fewer than visibleLines lines remain.
            for (int j = 0; j < this.visibleLines && j + this.topLine < this.lineCount; ++j) {
                this.graphics.drawString(this.cachedText[j + this.topLine], 4, i, Graphics.TOP | Graphics.LEFT);
                i += this.lineHeight;
            }

            this.graphics.setColor(214, 211, 206);
            this.graphics.fillRect(screenWidth - 10, 0, 10, screenHeight - 20);
            this.graphics.setColor(68, 171, 222);
            this.graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
            this.graphics.setColor(colorBlue);
            this.graphics.drawString("返回", screenWidth - 34, screenHeight - 20, 0);
            // The thumb shows only when the text is longer than one screen, that is, when
            // thumbHeight is below the 300 px track.
            if (this.thumbHeight < screenHeight - 20) {
                this.graphics.setColor(132, 130, 132);
                this.graphics.fillRect(screenWidth - 9, this.thumbY, 9, this.thumbHeight);
            }

            if (this.keyDown) {
                if (this.action == Canvas.UP) {
                    if (this.topLine > 0) {
                        --this.topLine;
                    }

                    if (this.thumbY > 0) {
                        // thumbY moves thumbStep per line, in step with topLine.
                        this.thumbY -= this.thumbStep;
                    }
                }

                if (this.action == Canvas.DOWN) {
                    // The top line stops at lineCount - visibleLines, so the last screen is still
                    // full of text.
                    if (this.topLine < this.lineCount - this.visibleLines) {
                        ++this.topLine;
                    }

                    if (this.thumbY + this.thumbHeight < screenHeight - 20) {
                        this.thumbY += this.thumbStep;
                        if (this.thumbY + this.thumbHeight > screenHeight - 20) {
                            this.thumbY = screenHeight - 20 - this.thumbHeight;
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
        this.graphics.setColor(colorBlack);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        renderWorld();

        drawMenuBox(graphics, activeMenu, menuIndex, 0, 0, screenWidth, screenHeight,
                font, colorWhite, colorBlack, colorBlack, colorRed, true);
    }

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
            g.drawString(options[i], menuX + (maxItemWidth >> 1), menuY + i * maxItemHeight + (maxItemHeight - 2), Graphics.HCENTER | Graphics.BASELINE);
        }

        // Draw the highlight rectangle for the selected option
        g.setColor(highlightColor);
        g.fillRect(menuX + 1, menuY + selectedIndex * maxItemHeight + 1, maxItemWidth - 1, maxItemHeight - 1);

        // Draw the highlighted option text
        g.setColor(highlightTextColor);
        g.drawString(options[selectedIndex], menuX + (maxItemWidth >> 1), menuY + selectedIndex * maxItemHeight + (maxItemHeight - 2), Graphics.HCENTER | Graphics.BASELINE);
    }

    public void drawMainMenu() {
        this.graphics.setColor(colorBlack);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.renderWorld();

        // gameMenuIndex serves as the selected index into gameMenuItems.
        drawMenuBox(graphics, gameMenuItems, gameMenuIndex, 0, 0, screenWidth, screenHeight,
                font, colorWhite, colorBlack, colorBlack, colorRed, true);

    }

    /**
     * State 10, the paint side of map or battle loading. Frame 0 shows a message and stops the
     * music, run builds the scene while frame is 1, and the next paint moves frame to 2. The paint
     * after that finishes the entry here. Because run calls serviceRepaints after every tick, the
     * build runs exactly once.
     */
    public void updateState() {
        if (this.frame != 0) {
            if (this.frame > 1) {
                this.mapNameTimer = 0;
                this.loadingSave = false;
                // The first entry after a new game only opens the opening message.
                if (!this.firstRun) {
                    // A mapId of -1 leads to state 14 instead of play.
                    if (this.mapId != -1) {
                        this.gameState = 1;
                        if (this.flagged) {
                            if (this.storyStage == 16 && this.mapId == 6) {
                                player.currentTrigger = this.currentMap.npcs[0];
                                this.messageId = 71;
                            }
                            enterLoadingState();
                            if (this.storyStage == 13) {
                                this.actionPending = true;
                            }
                        } else if (this.storyStage == 16 && this.mapId == 6) {
                            removeFromPending(this.currentMap.npcs[0]);
                        }

                        if (this.storyMapId == this.mapId) {
                            this.messageId = this.storyMessageId;
                            enterLoadingState();
                            if (this.currentMap.npcs != null) {
                                player.currentTrigger = this.currentMap.npcs[0];
                            }

                            if (this.storyStage == 21 && this.storyMapId == 15) {
                                this.actionPending = true;
                                removeFromPending(this.currentMap.npcs[1]);
                            }

                            if (this.storyMapId == 11) {
                                removeFromPending(this.currentMap.npcs[2]);
                            }

                            if (this.mapId == 8 && this.storyStage == 26) {
                                this.actionPending = true;
                            }

                            this.storyMapId = 100;
                        }

                        // From stage 26 on, tile 36 of map 6 leads to map 16.
                        if (this.mapId == 6 && this.storyStage >= 26) {
                            this.currentMap.tiles[36].targetMap = 16;
                        }

                        if (this.storyStage == 42 && this.mapId == 34) {
                            removeFromPending(this.currentMap.npcs[1]);
                            removeFromPending(this.currentMap.npcs[2]);
                        }

                        if (this.nextActionId == 22 && this.mapId == 22) {
                            removeFromPending(this.currentMap.npcs[0]);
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
                // Map music starts, and entry 4 of gameMenuItems follows soundOn.
                if (this.soundOn) {
                    this.playMidi("/map.mid");
                    this.startMusic(-1);
                    gameMenuItems[4] = "声音 开";
                } else {
                    gameMenuItems[4] = "声音 关";
                }

                return;
            }

            ++this.frame;
        } else {

            this.graphics.setColor(colorBlack);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.setColor(colorWhite);
            this.graphics.drawString("载入中....", screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.BASELINE);

            stopMusic();

            ++this.frame;
        }

    }

    public void onTick() {

    }

    /**
     * Draws cachedText with a scrollbar exactly as drawScrollableList does, including the key
     * scrolling.
     */
    public void drawItemList() {

        if (this.cachedText == null) {
            this.frame = 0;
        } else {
            this.graphics.setColor(colorWhite);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            int i = 1;
            this.graphics.setColor(colorBlack);
            for (int j = 0; j < this.visibleLines && j + this.topLine < this.lineCount; ++j) {
                this.graphics.drawString(this.cachedText[j + this.topLine], 4, i, Graphics.TOP | Graphics.LEFT);
                i += this.lineHeight;
            }

            this.graphics.setColor(214, 211, 206);
            this.graphics.fillRect(screenWidth - 10, 0, 10, screenHeight - 20);
            this.graphics.setColor(68, 171, 222);
            this.graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
            this.graphics.setColor(colorBlue);
            this.graphics.drawString("返回", screenWidth - 34, screenHeight - 20, 0);
            if (this.thumbHeight < screenHeight - 20) {
                this.graphics.setColor(132, 130, 132);
                this.graphics.fillRect(screenWidth - 9, this.thumbY, 9, this.thumbHeight);
            }

            if (this.keyDown) {
                if (this.action == Canvas.UP) {
                    if (this.topLine > 0) {
                        --this.topLine;
                    }

                    if (this.thumbY > 0) {
                        this.thumbY -= this.thumbStep;
                    }
                }

                if (this.action == Canvas.DOWN) {
                    if (this.topLine < this.lineCount - this.visibleLines) {
                        ++this.topLine;
                    }

                    if (this.thumbY + this.thumbHeight < screenHeight - 20) {
                        this.thumbY += this.thumbStep;
                        if (this.thumbY + this.thumbHeight > screenHeight - 20) {
                            this.thumbY = screenHeight - 20 - this.thumbHeight;
                        }
                    }
                }
            }

        }
    }

    /**
     * State 41: a message on frame 0 with the scroll reset, then run loads /help.txt while frame
     * is 1, and frame 2 opens the help view, state 4.
     */
    public void showLoadingForState4() {
        if (this.frame == 0) {
            this.graphics.setColor(colorBlack);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.setColor(colorWhite);
            this.graphics.drawString("载入中.....", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            this.topLine = 0;
            this.thumbY = 0;
        } else if (this.frame > 1) {
            this.frame = 0;
            this.gameState = 4;
            return;
        }

        ++this.frame;
    }

    /**
     * State 71: the same sequence for /about.txt, ending in the about view, state 7.
     */
    public void showLoadingForState7() {
        if (this.frame == 0) {
            this.graphics.setColor(colorBlack);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.setColor(colorWhite);
            this.graphics.drawString("载入中.....", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            this.topLine = 0;
            this.thumbY = 0;
        } else if (this.frame > 1) {
            this.frame = 0;
            this.gameState = 7;
            return;
        }

        ++this.frame;
    }

    /**
     * Reads a UTF-16 resource and wraps it into screen lines. It sets the scroll fields used by
     * drawScrollableList and drawItemList: textWidth, lineHeight, visibleLines, lineCount,
     * thumbStep and thumbHeight.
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
                // Each character is stored low byte first; for example, bytes 0x4E then 0x00 give
                // 'N'.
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

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.textWidth = screenWidth - 10;
        // Row height is the width of a wide CJK glyph plus 2 px, so mixed text fits each row. With
        // a 12 px glyph, lineHeight is 14.
        lineHeight = font.charWidth('国') + 2;
        // The bottom 20 px hold the soft key bar. With screenHeight 320 and lineHeight 14 this
        // gives 300 / 14 = 21 visible rows.
        this.visibleLines = (screenHeight - 20) / lineHeight;
        int length = text.length();
        int position = 0;
        int lineStart = 0;
        int lineWidth = 0;
        Vector lineStarts = new Vector();
        Vector lineLengths = new Vector();

        // position is a character index; lineWidth is the current line's width in pixels.
        while (position < length) {
            lineStarts.addElement(new Integer(lineStart));
            while (true) {
                if (position < length && (text.charAt(position) == '\n' || text.charAt(position) == '\r')) {
                    lineLengths.addElement(new Integer(position - lineStart));
                    if (position + 1 < length && (text.charAt(position + 1) == '\n' || text.charAt(position + 1) == '\r')) {
                        position += 2;
                    } else {
                        ++position;
                    }

                    lineStart = position;
                    // A forced break opens the next line right away, and the character after the
                    // break is checked for another break. A break that ends the text leaves an
                    // empty last line.
                    lineStarts.addElement(new Integer(lineStart));
                    lineWidth = 0;
                    continue;
                }
                if (position < length) {
                    lineWidth += font.charWidth(text.charAt(position));
                    ++position;
                }
                // A line breaks once it is one row height short of the text width, which leaves a
                // margin of about one glyph. With textWidth 230 and lineHeight 14: at 216 px.
                if (lineWidth >= this.textWidth - lineHeight || position >= length) {
                    lineWidth = 0;
                    lineLengths.addElement(new Integer(position - lineStart));
                    lineStart = position;
                    break;
                }
            }
        }

        int[] starts = new int[lineStarts.size()];
        int[] lengths = new int[lineLengths.size()];
        String[] result = new String[lineStarts.size()];
        // The scroll code keeps the top line at or below lineCount - visibleLines.
        this.lineCount = lineStarts.size();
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

        // thumbStep is the track height per line, at least 1. Example: 60 lines give 300 / 60 = 5
        // and a thumbHeight of 5 * 21 = 105. 10 lines give 30 and 630, so the thumb is hidden.
        this.thumbStep = (screenHeight - 20) / result.length;
        if (this.thumbStep <= 0) {
            this.thumbStep = 1;
        }

        this.thumbHeight = this.thumbStep * this.visibleLines;
        return result;
    }

    /**
     * State 1: updates player and scene, then draws the world, the treasure box label, the ticker
     * and the menu label.
     */
    public void renderGameFrame() {
        this.player.updateMovement();
        this.currentMap.updateMovement();
        // The maps listed here are drawn without clearing the screen first.
        if (mapId != 1 && mapId != 5 && mapId != 6 && mapId != 10
                && mapId != 19 && mapId != 26 && mapId != 18 && mapId != 25
                && mapId != 32 && mapId != 9) {
            this.graphics.setColor(colorBlack);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        this.renderWorld();
        drawStrokedText(this.graphics, "百宝箱", colorRed, colorWhite, screenWidth - 2, 5, Graphics.RIGHT | Graphics.TOP);
        this.graphics.setColor(65280);
        this.tipIndex++;
        this.drawScrollingText(this.graphics);
        this.graphics.setColor(colorBlue);
        this.graphics.drawString("菜单", 0, screenHeight - this.charSpacing, 0);
    }

    /**
     * The ticker starts at screenWidth - 50 and moves left 1 px per frame, restarting after
     * tipLength * 24 px; 20 characters restart after 480 frames.
     */
    public void drawScrollingText(Graphics g) {
        if (this.tipIndex > this.tipLength * 24) {
            this.tipIndex = 0;
        }
        // The clip keeps the ticker in a strip 25 px tall that ends 53 px from the right edge,
        // clear of the label.
        g.setClip(1, 0, screenWidth - 54, 25);
        g.drawString(this.tipText, screenWidth - 50 - this.tipIndex, 5, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws text four times, 1 px up, down, left and right, in outlineColor, then once on top in
     * textColor.
     */
    public void drawStrokedText(
            Graphics g, String text, int outlineColor, int textColor, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the scene, then its on-screen sprites, NPCs and foes together with the player in depth
     * order. Then it masks the edges, frames the view and shows the map name.
     */
    public void renderWorld() {
        this.currentMap.draw();

        // Queue the visible sprites of the level scene
        for (int i = 0; i < this.currentMap.sprites.length; ++i) {
            if (this.currentMap.sprites[i].isOnScreen()) {
                this.addObject(this.currentMap.sprites[i]);
            }
        }

        // In state 26, NPCs and foes are not queued.
        if (this.gameState != 26) {
            if (this.currentMap.npcs != null) {
                for (int i = 0; i < this.currentMap.npcs.length; ++i) {
                    if (this.currentMap.npcs[i].isOnScreen()) {
                        this.addObject(this.currentMap.npcs[i]);
                    }
                }
            }
            if (this.currentMap.foes != null) {
                for (int i = 0; i < this.currentMap.foes.length; ++i) {
                    // Portals in state 7 (dead) are never drawn.
                    if (this.currentMap.foes[i].state != 7 && this.currentMap.foes[i].isOnScreen()) {
                        this.addObject(this.currentMap.foes[i]);
                    }
                }
            }

        }

        //insert the player to a depth sorted object list
        this.addObject(this.player);
        // The cursor moves on before rendering, so each entry is read once.
        for (drawQueue.rewind(), drawQueue.next(); drawQueue.getCursor() != null; ) {
            Sprite s = (Sprite) drawQueue.current();
            drawQueue.next();
            // Entries with kind below 10 are drawn through player.render(), and are not drawn at
            // all in state 26.
            if (s.kind < 10) {
                if (this.gameState != 26) {
                    this.player.render();
                }
                continue;
            } else {
                s.render();
            }
        }
        // All queued sprites are drawn; empty the list for the next frame
        drawQueue.clear();
        // Mask the area outside the view
        this.graphics.setColor(colorBlack);
        // The view spans x 15 to 225 and y 85 to 295; these bands cover everything else.
        this.graphics.fillRect(0, 0, 15, 320);
        this.graphics.fillRect(225, 0, 15, 320);
        this.graphics.fillRect(0, 0, 240, 85);
        this.graphics.fillRect(0, 295, 240, 25);
        this.graphics.setColor(14365696);
        this.graphics.fillRect(0, 0, 240, 23);
        this.graphics.fillRect(0, 0, 5, 320);
        this.graphics.fillRect(235, 0, 5, 320);
        this.graphics.fillRect(0, 305, 240, 15);
        // Frame around the view
        this.graphics.setColor(16179357);
        this.graphics.fillRect(14, 84, 213, 3);
        this.graphics.fillRect(14, 84, 3, 214);
        this.graphics.fillRect(224, 84, 3, 214);
        this.graphics.fillRect(14, 295, 213, 3);

        // Show the map name for the first 60 frames
        if (this.mapNameTimer < 60) {
            if (this.currentMap.mapName != null) {
                this.drawLabel(0, 0, this.currentMap.mapName);
            }

            this.mapNameTimer++;
        }

    }

    /**
     * State 3: the title picture with the previous, current and next menu entries, wrapping at
     * both ends. Example: menuIndex 0 of 6 shows entries 5, 0 and 1.
     */
    public void drawTitleScreen() {
        if (this.faceImage == null) {
            this.faceImage = loadImage("/face2.png");
        }
        graphics.drawImage(this.faceImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        int offsetX = 30;
        int offsetY = 70;
        String character = menuLabels2[(menuIndex - 1 + menuLabels2.length) % menuLabels2.length];
        drawShadowText(offsetX + 136, offsetY + 143,
                character, colorBlack, colorWhite);
        character = menuLabels2[menuIndex];
        drawShadowText(offsetX + 136, offsetY + 163,
                character, colorBlue, colorWhite);
        character = menuLabels2[(menuIndex + 1) % menuLabels2.length];
        drawShadowText(offsetX + 136, offsetY + 183,
                character, colorBlack, colorWhite);
        this.drawFrame(spriteSheet, 3, offsetX + 130, offsetY + 190, iconOffsets);
        this.drawFrame(spriteSheet, 4, offsetX + 130, offsetY + 118, iconOffsets);
    }

    /**
     * Draws text with a 1 px outline in shadowColor and then in color on top. It leaves the bold
     * font set on graphics.
     */
    public void drawShadowText(int x, int y, String character, int color, int shadowColor) {
        this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        this.graphics.setColor(shadowColor);
        this.graphics.drawString(character, x - 1, y, Graphics.HCENTER | Graphics.BASELINE);
        this.graphics.drawString(character, x + 1, y, Graphics.HCENTER | Graphics.BASELINE);
        this.graphics.drawString(character, x, y - 1, Graphics.HCENTER | Graphics.BASELINE);
        this.graphics.drawString(character, x, y + 1, Graphics.HCENTER | Graphics.BASELINE);
        this.graphics.setColor(color);
        this.graphics.drawString(character, x, y, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Uses faceImage, so drawTitleScreen must have loaded it. The splash shows for frames 0 to 29.
     * After that the bar grows 20 px per frame and fills the 100 px outline at frame 35, when
     * state 3 begins.
     */
    public void drawLoadingBar() {

        if (this.frame < 30) {
            this.graphics.setColor(colorWhite);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.faceImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            this.graphics.setColor(colorBlack);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.setColor(colorRed);
            this.graphics.fillRect(screenWidth - 100 >> 1, screenHeight - 10 >> 1, (this.frame - 30) * 20, 10);
            this.graphics.setColor(colorWhite);
            this.graphics.drawRect(screenWidth - 100 >> 1, screenHeight - 10 >> 1, 100, 10);
            if (this.frame >= 35) {

                this.frame = 0;

                this.gameState = 3;
                // Starts the menu music prepared on loadStep frame 32, looping.
                this.startMusic(-1);

                return;
            }
        }
    }

    // Inserts the sprite into the draw list, ordered by compareDepth
    public void addObject(Sprite curObject) {
        if (!this.drawQueue.isEmpty()) {
            // The new sprite goes before the first queued sprite it sorts ahead of. pos counts the
            // sprites passed, so a sprite that sorts after all of them lands at the end.
            int pos = 0;
            for (this.drawQueue.rewind(), this.drawQueue.next(); this.drawQueue.getCursor() != null; ) {
                Sprite curr = (Sprite) drawQueue.current();
                drawQueue.next();
                if (compareDepth(curObject, curr)) {
                    break;
                }
                pos++;
            }
            drawQueue.insertAt(pos, curObject);
        } else {
            drawQueue.add(curObject);
        }
    }

    /**
     * The game loop. Each tick does the work for gameState, then repaint and serviceRepaints wait
     * for paint, then the thread sleeps out the rest of 60 ms. One-time work is tied to frame ==
     * 1, which each loading screen's paint leaves in place for exactly one tick.
     */
    @Override
    public void run() {
        while (!exitRequested) {
            frameStartMillis = System.currentTimeMillis();
            switch (gameState) {
            case 0:
                
                loadStep();
                break;

            case 41:
                if (frame == 1) {
                    // Help text is loaded once, while state 41 sits at frame 1.
                    cachedText = loadWrappedText("/help.txt");
                }
                break;

            case 55:
                if (frame == 1) {
                    cachedText = loadWrappedText("/backdrop.txt");
                }
                break;

            case 10:
                switch (frame) {
                case 1:
                    //jieru   进入剧情地图
                    if (stateAfterLoading != 26) {
                        // This snapshots the map position so that previousMapId -1 can restore it.
                        // It is skipped while loadingSave is set, so loading a save does not
                        // overwrite the loaded snapshot.
                        if (currentMap != null && previousMapId > 0 && !loadingSave) {
                            returnDx = (byte) player.dx;
                            returnDy = (byte) player.dy;
                            returnGridX = (byte) currentMap.gridX;
                            returnGridY = (byte) currentMap.gridY;
                            returnDirection = (byte) player.direction;
                            returnPixelX = player.pixelX;
                            returnPixelY = player.pixelY;
                        }
                        int i;
                        // Non-negative ids are story maps, and -1 is the bonus level.
                        if (mapId >= 0) {
                            //qingchumigu
                            if (activeLevel != null && activeLevel.npcs != null) {
                                // Clears the tile value under every NPC of the outgoing level
                                // before it is swapped.
                                for (i = 0; i < activeLevel.npcs.length; i++) {
                                    activeLevel.tiles[activeLevel.npcs[i].tileIndex].blockFlag = 0;
                                }
                            }
                            // A normal entry drops the old level and builds the new one.
                            if (previousMapId != -1) {
                                if (activeLevel != null) {
                                    
                                    activeLevel.tileImages = null;
                                    activeLevel.sprites = null;
                                    activeLevel = null;
                                    currentMap = null;
                                    player.currentMap = null;
                                    System.gc();
                                }
                                //shuaxin
                                activeLevel = createLevel();
                            } else {
                                
                                // previousMapId -1 returns to the previous map. The bonus level is
                                // released, and activeLevel is reused when it still exists.
                                currentMap = null;
                                player.currentMap = null;
                                if (bonusLevel != null) {
                                    
                                    bonusLevel.tileImages = null;
                                    bonusLevel = null;
                                }
                                if (activeLevel == null) {
                                    
                                    activeLevel = createLevel();
                                }
                                System.gc();
                                if (mapId >= 0) {
                                    // Adds objects for each entry in row storyStage of tileLinks
                                    // that equals mapId. A row may match more than once.
                                    for (i = 0; i < GameConfig.tileLinks[storyStage].length; i++) {
                                        if (mapId == GameConfig.tileLinks[storyStage][i]) {
                                            if (GameConfig.npcRecords[storyStage][i] != null) {
                                                activeLevel.createObjects(GameConfig.npcRecords[storyStage][i], GameConfig.npcImages[storyStage][i], null);
                                            }
                                        }
                                    }
                                }
                            }
                            if (activeLevel != null) {                            	
                                if (previousMapId != -1) {
                                    // A normal entry places the player on the spawn of tile
                                    // arrivalTile. A return restores the snapshot from the return
                                    // fields (grid position, direction and view).
                                    player.x = activeLevel.tiles[arrivalTile].dx;
                                    player.y = activeLevel.tiles[arrivalTile].dy;
                                    player.direction = arrivalDirection;
                                    activeLevel.setPosition(arrivalGridX, arrivalGridY);
                                } else {
                                    player.x = returnDx;
                                    player.y = returnDy;
                                    player.direction = returnDirection;
                                    activeLevel.setPosition(returnGridX, returnGridY);                                                                  
                                }
                            }
                            currentMap = activeLevel;
                            player.currentMap = activeLevel;                            
                        } else {
                            if (mapId == -1) {
                                //zhungbeitiaozhua
                                bonusLevel = new MapScene(this, -1, GameConfig.defaultRecord);
                                bonusLevel.createObjects(GameConfig.bonusNpcRecords, GameConfig.bonusNpcImages, null);
                                // Only these storyStage values change the status of NPC 3 on the
                                // bonus level.
                                switch (storyStage) {
                                case 6:
                                    setSpriteStatus(31);
                                    break;
                                case 9:
                                    setSpriteStatus(40);
                                    break;
                                case 17:
                                    setSpriteStatus(98);
                                    break;
                                case 31:
                                    setSpriteStatus(305);
                                    break;
                                }
                                // The bonus level's start cell and facing come from bytes 0, 1 and
                                // 4 of GameConfig.miscBytes.
                                player.x = GameConfig.miscBytes[0];
                                player.y = GameConfig.miscBytes[1];
                                player.direction = GameConfig.miscBytes[4];
                                currentMap = bonusLevel;
                                player.currentMap = bonusLevel;                              
                            }
                        }
                        
                        // Facing is converted before setPosition: values other than 6 and -1
                        // become -d - 5, while 6 and -1 become -d + 5. So 2 gives -7, 6 gives -1
                        // and -1 gives 6.
                        player.setPosition(player.x, player.y, player.direction != 6 && player.direction != -1 ?  -player.direction - 5 : -player.direction + 5);
                        if (previousMapId == -1) {
                            player.pixelX = returnPixelX;
                            player.pixelY = returnPixelY;
                        }
                        player.moving = false;
                    } else {
                        // For a fight, the backdrop is rebuilt only when the map's battle id
                        // differs from the one last built.
                        if (getBattleMapId() != battleMapId) {
                            battleMapId = getBattleMapId();
                            battleScene = null;
                            System.gc();
                            battleScene = new MapScene(this, battleMapId, null);
                        }
                        if (battleScene == null) {
                            battleScene = new MapScene(this, battleMapId, null);
                        }
                        initBattle();
                    }
                } //上边是10
                break;

            case 71:
                //guanyu
                if (frame == 1) {
                    cachedText = loadWrappedText("/about.txt");
                }
                break;

            case 45:
                if (frame == 1) {
                    RecordStore store = null;
                    try {
                        // Opens the store "yy", creating it if needed; an empty store means there
                        // is no save yet.
                        store = RecordStore.openRecordStore("yy", true);
                        if (store.getNumRecords() <= 0) {
                            // Without a save, a new game is set up and saved at once, and firstRun
                            // stays true.
                            resetState();
                            saveRecord();
                            firstRun = true;
                            break;
                        }
                        firstRun = false;
                        byte[] buf = store.getRecord(1);
                        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                        DataInputStream dis = new DataInputStream(bais);
                        mapId = dis.readByte();
                        previousMapId = dis.readByte();
                        storyStage = dis.readByte();
                        
                        // The two bytes after storyStage are the gameState and stateAfterLoading
                        // that saveRecord writes; they are read and dropped.
                        dis.readByte();
                        dis.readByte();
                        storyMapId = dis.readByte();
                        storyMessageId = dis.readInt();
                        nextActionId = dis.readByte();
                        pendingMessageId = dis.readInt();
                        arrivalGridX = dis.readByte();
                        arrivalGridY = dis.readByte();
                        arrivalDirection = dis.readByte();         
                        arrivalTile = dis.readInt();            
                        returnDx = dis.readByte();               
                        returnDy = dis.readByte();                 
                        returnDirection = dis.readByte();              
                        returnGridX = dis.readByte();               
                        returnGridY = dis.readByte();              
                        returnPixelX = dis.readShort();              
                        returnPixelY = dis.readShort();              
                        Player2.money = dis.readInt();
                        int i;
                        // Each list is a count byte followed by pairs of index and count bytes,
                        // and the count is written into the shared goods entry.
                        int c = dis.readByte();
                        Player2.bag.removeAllElements();
                        for (i = 0; i < c; ++i) {                        	
                            byte itemIndex = dis.readByte();
                            byte amount = dis.readByte();
                            Player2.bag.addElement(goods[itemIndex]);
                            goods[itemIndex].count = amount;
                        }
                        c = dis.readByte();
                        Player2.weapons.removeAllElements();
                        for (i = 0; i < c; ++i) {                        	
                            byte itemIndex = dis.readByte();
                            byte amount = dis.readByte();
                            Player2.weapons.addElement(goods[itemIndex]);
                            goods[itemIndex].count = amount;
                        }
                        //上边两个局部变量:物品编号,物品数量
                        c = dis.readByte();
                        Player2.armours.removeAllElements();
                        for (i = 0; i < c; ++i) {
                            byte itemIndex = dis.readByte();
                            byte amount = dis.readByte();
                            Player2.armours.addElement(goods[itemIndex]);
                            goods[itemIndex].count = amount;
                        }
                        // Weapons with rarity 101 move to armours. The index steps back
                        // after each removal because the following elements shift down.
                        for (i = 0; i < Player2.weapons.size(); ++i) {
                            Item item = (Item) Player2.weapons.elementAt(i);
                            if (item.rarity == 101) {
                                Player2.armours.addElement(item);
                                Player2.weapons.removeElementAt(i);
                                i--;
                            }
                        }
                        // The party goes back to the first hero alone. A count of 1 then adds hero
                        // 1 and a count of 2 adds hero 2. A count of 3 or more adds both, and zero
                        // or less adds none.
                        party.setSize(1);
                        c = dis.readByte();                      
                        if (c > 0) {
                            if (c == 1) {
                                party.addElement(heroes[1]);
                            } else if (c == 2) {
                                party.addElement(heroes[2]);
                            } else {
                                party.addElement(heroes[1]);
                                party.addElement(heroes[2]);
                            }
                        }
                        
                        for (i = 0; i < heroes.length; ++i) {
                            heroes[i].level = dis.readByte();
                            // The level is at least 1, and at least 5 when the hero's kind is
                            // above 0.
                            if (heroes[i].level <= 0) {
                                heroes[i].level = 1;
                            }
                            if (heroes[i].kind > 0 && heroes[i].level < 5) {
                                heroes[i].level = 5;
                            }
                            // Stats are derived from the level first. The saved experience, hp
                            // and mp read next overwrite the derived values.
                            heroes[i].loadLevelStats(heroes[i].level, heroes[i].kind);
                            heroes[i].experience = dis.readInt();
                            heroes[i].hp = dis.readInt();
                            heroes[i].mp = dis.readInt();
                            heroes[i].weapon = goods[dis.readByte()];
                            heroes[i].armour = goods[dis.readByte()];
                            byte pcc = dis.readByte();                            
                            heroes[i].skills.removeAllElements();
                            for (c = 0; c < pcc; ++c) {
                                byte index = dis.readByte();
                                byte lv = dis.readByte();
                                byte hits = dis.readByte();
                                heroes[i].skills.addElement(skillTemplates[index]);
                                skillTemplates[index].level = lv;
                                skillTemplates[index].levelUp();
                                skillTemplates[index].hits = hits;
                            }
                        }
                        
                        // loadStep shaped defeatedFoes from GameConfig, so the same shape reads
                        // back as many bytes as saveRecord wrote.
                        for (i = 0; i < defeatedFoes.length; ++i) {
                            for (int page = 0; page < defeatedFoes[i].length; ++page) {
                                for (int k = 0; k < defeatedFoes[i][page].length; ++k) {
                                    defeatedFoes[i][page][k] = dis.readByte();
                                }
                            }
                        }
                        
                        // Read errors are ignored and keep whatever fields were read so far; the
                        // store is closed in finally.
                        dis.close();
                    } catch (RecordStoreException e) {
                    } catch (IOException e) {
                    } finally {
                        if (store != null) {
                            try {
                                store.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                        }
                    }
                }
                break;
                //保存游戏
            case 46:
                if (frame == 1) {
                    // Copies the grid position, direction and tile index into the fields that
                    // saveRecord writes. Entering a map with previousMapId other than -1 uses these
                    // fields to place the player.
                    arrivalGridX = currentMap.gridX;
                    arrivalGridY = currentMap.gridY;
                    arrivalDirection = player.direction;
                    arrivalTile = player.tileIndex;
                    saveRecord();
                }
                break;
            }
            // serviceRepaints waits for paint, so each tick's work and its drawing alternate.
            repaint();
            serviceRepaints();
            try {
                frameElapsed = System.currentTimeMillis() - frameStartMillis;
                // The sleep fills the tick to 60 ms, so 20 ms of work sleeps 40 ms. A measured 0
                // ms, or 60 ms or more, sleeps the full 60 ms.
                if (frameElapsed > 0L && frameElapsed < 60L) {
                    Thread thread = gameThread;
                    Thread.sleep(frameDelayMs - frameElapsed);                   
                } else {
                    Thread thread = gameThread;
                    Thread.sleep(frameDelayMs);
                }
            } catch (InterruptedException e) {
            }
        }
        stopMusic();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void setSpriteStatus(int status) {
        // Requires a bonusLevel with at least four NPCs.
        bonusLevel.npcs[3].messageId = status;
    }

    public int getEnemyKind() {
        // Maps mapId to the enemy kind used in battle. For example, 0 to 5 gives 10, 10 to 18
        // gives 23, and 26 or more gives 25.
        if (mapId < 6) {
            return 10;
        }
        if (mapId < 10) {
            return 19;
        }
        if (mapId < 19) {
            return 23;
        }
        if (mapId < 26) {
            return 24;
        }
        return 25;
    }

    /**
     * Prepares a fight in battleScene. It snapshots the map position, places the party, adds
     * enemies, sorts every unit into battleUnits by score, and enters state 26 at step -1.
     */
    public void initBattle() {
        if (currentMap != null) {
            returnDx = (byte) player.dx;
            returnDy = (byte) player.dy;
            returnGridX = (byte) currentMap.gridX;
            returnGridY = (byte) currentMap.gridY;
            returnDirection = (byte) player.direction;
            returnPixelX = player.pixelX;
            returnPixelY = player.pixelY;
        }
        int i;
        for (i = 0; i < party.size(); ++i) {
            Player2 hero = (Player2) party.elementAt(i);
            hero.currentMap = battleScene;
            // Member i takes cell pair i of heroSpawnPositions, facing 6.
            hero.setPosition(heroSpawnPositions[i << 1], heroSpawnPositions[(i << 1) + 1], 6);
            hero.startAttack();
            if (hero.hp <= 0) {
                // State 3 marks a hero with no hp left. The revive items check for this state.
                hero.state = 3;
            }
        }
        currentMap = battleScene;        
        // With no map foe queued, random enemies appear: 1 for a party of one, 1 or 2 for two, and
        // 1 to 3 for three.
        if (Player2.enemies.size() <= 0) {
            int count = party.size();
            int numUnits;                     
            if (count == 1) {
                numUnits = 1;
            } else if (count == 2) {
                numUnits = 1 + randomInt(2);               
            } else {
                numUnits = 1 + randomInt(3);                
            }
            for (int i5 = 0; i5 < numUnits; ++i5) {
            	BattleUnit unit = new BattleUnit(this, battleScene);
            	Player2.enemies.addElement(unit);
            	unit.setKind(getEnemyKind());
            	unit.startIdle();
            	unit.setGridPos(enemySpawnPositions[i5 << 1], enemySpawnPositions[(i5 << 1) + 1]);                               
            }
        } else {
        	// Otherwise the first queued enemy is a map foe. Its map cell is kept in battleRound
        	// and battleTurn before it moves to the first battle cell.
        	BattleUnit unit = (BattleUnit) Player2.enemies.elementAt(0);
            unit.map = battleScene;
            unit.startIdle();
            battleRound = unit.dx;
            battleTurn = unit.dy;
            unit.setGridPos(enemySpawnPositions[0], enemySpawnPositions[1]);
        }
        Sprite[] units = new Sprite[party.size() + Player2.enemies.size()];
        for (i = 0; i < party.size(); ++i) {
            units[i] = (Player2) party.elementAt(i);
        }
        int cnt = 0;
        for (i = party.size(); i < party.size() + Player2.enemies.size(); ++i,++cnt) {
            units[i]= (BattleUnit) Player2.enemies.elementAt(cnt);
        }
        // Bubble sort with the highest score first, which gives the turn order. Example: scores
        // 12, 30 and 20 become 30, 20 and 12, and equal scores keep their order.
        for (i = 0; i < units.length; ++i) {
            for (int c = 0; c < units.length - i - 1; ++c) {
                if (units[c].score < units[c+1].score) {
                    Sprite tmp = units[c];
                    units[c] = units[c + 1];
                    units[c + 1] = tmp;                   
                }
            }
        }
        // leaveBattle and returnToMenu empty battleUnits, so the sorted units fill it afresh.
        if (battleUnits == null) {
            battleUnits = new Vector();
        }
        for (i = 0; i < units.length; ++i) {
            battleUnits.addElement(units[i]);
        }
        gameState = 26;
        battleStep = -1;
        cursorPos = 0;
        selectedIndex = 0;
        scrollOffset = 0;
        commandRow = 0;
        if (soundOn) {
            playMidi("/vs.mid");
            startMusic(-1);
        }
    }

    /**
     * Moves spr within battleUnits to the place its score plus offset earns: before the first unit
     * whose score is not above that value, or at the end. Example: with the others at 30, 20 and
     * 10, a hero of score 15 with offset 10 gives 25 and goes to index 1.
     */
    public void updateDrawOrder(Sprite spr, int offset) {        
        int score = spr.score + offset;
        int i;
        for (i = 0; i < battleUnits.size(); ++i) {
            if (((Sprite) battleUnits.elementAt(i)).serial == spr.serial) {
                battleUnits.removeElementAt(i);
            }
        }
        boolean inserted = false;
        for (i = 0; i < battleUnits.size(); ++i) {
            if (score >= ((Sprite) battleUnits.elementAt(i)).score) {
                battleUnits.insertElementAt(spr, i);
                inserted = true;
                break;
            }
        }       
        if (!inserted) {
            battleUnits.addElement(spr);
        }
        speedBuffPending = false;        
    }

    /**
     * Runs at the end of each round. A buff set to 5 turns is cleared at the sixth round end: it
     * counts 4, 3, 2, 1 and 0, and the step to -1 clears it.
     */
    public void updateTimers() {
    	// 更新定时器
            if (attackBuffTurns >= 0) {
                attackBuffTurns--;
                if (attackBuffTurns < 0) {
                    attackBuff = 0;
                }
            }
            if (defenseBuffTurns >= 0) {
                defenseBuffTurns--;
                if (defenseBuffTurns < 0) {
                    defenseBuff = 0;
                }
            }
            if (speedBuffTurns >= 0) {
                speedBuffTurns--;
                if (speedBuffTurns < 0) {
                    speedBuff = 0;
                    // When speedBuffTurns runs out, the hero is re-sorted without the bonus offset.
                    updateDrawOrder((Player2) party.elementAt(selectedHeroIndex), 0);
                }
            }
            // The speed hero is re-sorted once with the bonus; updateDrawOrder clears the flag.
            if (speedBuffPending) {
                updateDrawOrder((Player2) party.elementAt(selectedHeroIndex), speedBuff);
            }
            if (busy) {
                // 更新消息文本
                messageText = readMessage(eventId);
                battleStep = 30;
            }
     
    }

    /**
     * Opens the dialog, state 25, for messageId at its first page. With a trigger sprite set, the
     * bubble goes over that trigger.
     */
    public void enterLoadingState() {
        gameState = 25; // 设置游戏状态为25
        if (Player2.currentTrigger != null) {
            actionPending = false;
        }
        loadTitleText(); // 加载标题文本
        pageEnd = 0;
        pageStart = 0;
    }

    /**
     * Reads line messageId of /msg.txt. readMessage also sets speakerName and messageAction, and
     * can set stateAfterLoading.
     */
    public void loadTitleText() {
        caption = null; // 清空
        System.gc(); // 手动回收
        caption = readMessage(messageId);
    }

    /**
     * Strict test, so points on an edge count as outside. For the rectangle 0, 291, 50, 30, x must
     * be 1 to 49 and y 292 to 320.
     */
    public boolean isInsideRect( int x,  int y,  int l,  int t,  int w,  int h) {
        return x > l && x < l + w && y > t && y < t + h;
    }

    /**
     * Returns the index of the first rectangle of buttonRects that holds the point, or -1.
     */
    public int findButtonAt( int x,  int y) {
         int buttonIndex = -1;
        for (int loop = 0; loop < buttonRects.length; ++loop) {
            if (isInsideRect(x, y, buttonRects[loop][0], buttonRects[loop][1], buttonRects[loop][2], buttonRects[loop][3])) {
                buttonIndex = loop;
                break;
            }
        }
        return buttonIndex;
    }

    /**
     * Sends the release of the soft key for touch areas 0 and 1; area 2 sends no release.
     */
    public void pointerReleased( int x,  int y) {
         int buttonIndex = this.findButtonAt(x, y);
         int keyCode;
            switch (buttonIndex) {
            case 0:
                keyCode = -6;
                break;
            case 1:
                keyCode = -7;
                break;
            default:
                return;
            }
            this.keyReleased(keyCode);
    }

    /**
     * Touch areas act as the left soft key (-6), the right soft key (-7) and key 0.
     */
    public void pointerPressed( int x,  int y) {
         int buttonIndex = this.findButtonAt(x, y);
         int keyCode;
            switch (buttonIndex) {
            case 0:
                keyCode = -6;
                break;
            case 1:
                keyCode = -7;
                break;
            case 2:
                keyCode = Canvas.KEY_NUM0;
                break;
            default:
                return;
            }
            this.keyPressed(keyCode);
    }

    /**
     * The key is mapped first, so both the player and handleKeyAction see the new action.
     */
    public void keyPressed( int keyCode) {
        keyDown = true;
        mapKeyToAction(keyCode);
        if (gameState == 1 || gameState == 14) { // 如果游戏状态为1或14
            player.onKeyEvent(action, true); // 触发玩家键盘事件
        }
        handleKeyAction(); // 处理按键操作
    }

    /**
     * Uses the action of the last press; the released key code itself is not mapped.
     */
    public void keyReleased( int keyCode) {
        keyDown = false;
        if (gameState == 1 || gameState == 14) { // 如果游戏状态为1或14
            player.onKeyEvent(action, false); // 触发玩家键盘事件
        }
    }

    /**
     * Key handling for every screen that is not the walking player's: one branch per gameState.
     * action holds the value mapKeyToAction gave the key: a game action, fire 16773126 too, left
     * soft key 16773120, right soft key (back) 16773121, key 0 KEY_NUM0.
     */
    public void handleKeyAction() {
        boolean fire = action == 16773126 || action == Canvas.FIRE;
        boolean back = action == 16773121;
        switch (gameState) {
        // Title: UP and DOWN move through menuLabels2, and fire chooses.
        case 3:
            menuIndex = moveIndex(menuIndex, menuLabels2.length);
            if (fire) {
                selectTitleMenuItem();
            }
            break;
        case 55:
            // Skipping does what drawLoading does once the text has scrolled out.
            if (back) {
                stateAfterLoading = 1;
                gameState = 10;
                frame = 0;
                cachedText = null;
            }
            break;
        // Help goes back to the state it was opened from through currentScene; about always goes
        // back to the title.
        case 4:
            if (back) {
                gameState = currentScene;
            }
            break;
        case 7:
            if (back) {
                gameState = 3;
            }
            break;
        case 1:
        case 14:
            // On the map, fire talks when triggerAhead is set and otherwise uses the subway sign.
            // The left soft key opens the game menu, and key 0 opens the treasure box from state 1
            // only.
            if (fire && triggerAhead) {
                enterLoadingState();
            } else if (fire && facingSign) {
                gameState = 30;
            } else if (action == 16773120) {
                currentScene = gameState;
                gameMenuIndex = 0;
                gameState = 9;
            } else if (action == Canvas.KEY_NUM0 && gameState == 1) {
                menuIndex = 0;
                saveSlot = 0;
                selectedIndex = 0;
                gameState = 88;
            }
            break;
        case 25:
            // Fire turns the page while caption goes on. At the end, a trigger that is an enemy
            // starts a fight, and any other message closes.
            if (fire) {
                if (pageEnd < caption.length()) {
                    // The caption goes on past this page.
                    pageStart = pageEnd;
                } else if (Player2.enemies.contains(Player2.currentTrigger)) {
                    stateAfterLoading = 26;
                    gameState = 10;
                } else if (messageId >= 450 && messageId <= 452) {
                    // The shop, equipment and inn counters of map -1.
                    gameState = messageId == 450 ? 21 : messageId == 451 ? 23 : 33;
                    menuIndex = 0;
                } else {
                    gameState = mapId == -1 ? 14 : 1;
                }
            }
            break;
        case 9:
            gameMenuIndex = moveIndex(gameMenuIndex, gameMenuItems.length);
            if (fire) {
                selectGameMenuItem();
            } else if (back) {
                gameState = currentScene;
            }
            break;
        case 19:
            menuIndex = moveIndex(menuIndex, systemMenuItems.length);
            if (fire) {
                selectSystemMenuItem();
            } else if (back) {
                gameState = 9;
            }
            break;
        case 17:
            handlePartyKeys(fire, back);
            break;
        case 16:
            handleBagKeys(fire, back);
            break;
        case 18:
            // Canvas.UP is 1, LEFT 2, RIGHT 5 and DOWN 6. LEFT and RIGHT choose the member in mode
            // 0, and UP and DOWN choose the slot in mode 1 and the list entry in mode 2.
            if (detailMode == 0) {
                selectedMember = stepIndex(selectedMember, party.size(), 2, 5, 1);
            } else if (detailMode == 1) {
                equipTab = stepIndex(equipTab, 2, 1, 6, 1);
            } else {
                selectListRow(equipTab == 0 ? Player2.weapons.size() : Player2.armours.size(), visibleRows, 1, 6);
            }
            if (fire) {
                selectEquipment();
            } else if (back) {
                if (detailMode > 0) {
                    detailMode--;
                } else {
                    gameState = 9;
                }
            }
            break;
        case 21:
        case 23:
        case 33:
            menuIndex = moveIndex(menuIndex, gameState == 33 ? innMenuLabels.length : buyMenuLabels.length);
            if (fire) {
                if (gameState == 21) {
                    openShop();
                } else if (gameState == 23) {
                    openInventory();
                } else {
                    closeMenu();
                }
            } else if (back) {
                gameState = 14;
            }
            break;
        case 20:
            Vector goodsList = menuIndex == 1 ? Player2.bag : buyList;
            int oldIndex = selectedIndex;
            // UP and DOWN move the selection, and the description is rebuilt only when the
            // selection changes.
            selectListRow(goodsList.size(), 2, 1, 6);
            if (selectedIndex != oldIndex) {
                wrapDescription(screenWidth - 16, (Item) goodsList.elementAt(selectedIndex));
            }
            if (fire) {
                buyOrSellItem();
            } else if (back) {
                gameState = 21;
            }
            break;
        case 22:
            selectListRow(menuIndex == 1 ? ownedEquipment.size() : equipmentStock.size(), 4, 1, 6);
            if (fire) {
                buyOrSellEquipment();
            } else if (back) {
                // openInventory appends to ownedEquipment on every entry.
                ownedEquipment.removeAllElements();
                gameState = 23;
            }
            break;
        case 88:
            // Each of the seven rows offers one allGoods entry that buySpecialItem handles.
            saveSlot = (byte) stepIndex(saveSlot, 7, 1, 6, 1);
            selectedIndex = boxOffers[saveSlot];
            // Fire activates host and opens the dialog, state 77; Back returns to walking.
            if (fire) {
                host.setActive(true);
                gameState = 77;
            } else if (back) {
                gameState = 1;
            }
            break;
        case 66:
        case 77:
            // The dialog ends by itself only once the purchase is paid; Back cancels it.
            if (back) {
                host.setPurchased(false);
                if (gameState == 66) {
                    player.setSuppressKeys(false);
                    gameState = 1;
                } else {
                    gameState = 88;
                }
            }
            break;
        case 26:
            handleBattleKeys(fire, back);
            break;
        }
    }

    /**
     * UP and DOWN move a menu index that wraps around a menu of size entries.
     */
    public int moveIndex(int index, int size) {
        if (action == Canvas.UP) {
            // Example: index 0 of 6 goes to 5 on UP.
            return (index - 1 + size) % size;
        }
        if (action == Canvas.DOWN) {
            return (index + 1) % size;
        }
        return index;
    }

    /**
     * The key less moves a list index down by step and the key more moves it up, keeping it inside
     * a list of size entries.
     */
    public int stepIndex(int index, int size, int less, int more, int step) {
        if (action == less) {
            index -= step;
        } else if (action == more) {
            index += step;
        }
        // Example: size 3, index 2 and the key more give 3, clamped to 2. Size 0 gives -1, clamped
        // to 0.
        if (index > size - 1) {
            index = size - 1;
        }
        return index < 0 ? 0 : index;
    }

    /**
     * The keys less and more move selectedIndex in a list of size entries, and scrollOffset follows
     * it so that it stays among the window entries the screen shows.
     */
    public void selectListRow(int size, int window, int less, int more) {
        selectedIndex = stepIndex(selectedIndex, size, less, more, 1);
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + window) {
            scrollOffset = selectedIndex - window + 1;
        }
    }

    /**
     * Party screen: the member, its skills, and the member picker of a healing skill.
     */
    public void handlePartyKeys(boolean fire, boolean back) {
        Player2 member = (Player2) party.elementAt(selectedMember);
        // In the picker, LEFT and RIGHT choose the member, and fire uses the skill only when mp
        // covers its cost, range.
        if (attackPhase == 1) {
            activeIndex = stepIndex(activeIndex, party.size(), 2, 5, 1);
            Skill skill = (Skill) member.skills.elementAt(selectedIndex);
            if (fire && member.mp >= skill.range) {
                healWithSkill(member, skill, skill.iconIndex == 1);
                attackPhase = 0;
            } else if (back) {
                attackPhase = 0;
            }
            return;
        }
        int oldMember = selectedMember;
        // UP and DOWN change the member and reset the skill list; otherwise LEFT and RIGHT move
        // through the skills.
        selectedMember = stepIndex(selectedMember, party.size(), 1, 6, 1);
        if (selectedMember != oldMember) {
            selectedIndex = 0;
            scrollOffset = 0;
            return;
        }
        selectListRow(member.skills.size(), 4, 2, 5);
        Skill skill = (Skill) member.skills.elementAt(selectedIndex);
        // Only skills with iconIndex 0 (one member) or 1 (all members) can be used outside a
        // fight.
        if (fire && (skill.iconIndex == 0 || skill.iconIndex == 1)) {
            activeIndex = 0;
            attackPhase = 1;
        } else if (back) {
            gameState = 9;
        }
    }

    /**
     * A healing skill adds its extraValue to hp, up to maxHp, for the member at
     * activeIndex or for every member, and takes its cost from the user's mp.
     */
    public void healWithSkill(Player2 user, Skill skill, boolean everyMember) {
        // Example: extraValue 30 on a member at 90 of 100 hp gives 100.
        healAmount = skill.extraValue;
        for (int i = 0; i < party.size(); i++) {
            if (everyMember || i == activeIndex) {
                Player2 member = (Player2) party.elementAt(i);
                member.hp += healAmount;
                if (member.hp > member.maxHp) {
                    member.hp = member.maxHp;
                }
            }
        }
        // mp is not clamped here; both callers check mp >= range first.
        user.mp -= skill.range;
        skill.hits++;
        skill.levelUp();
    }

    /**
     * Bag screen: a grid of columns x bagRows items, and the member picker of a restoring item.
     */
    public void handleBagKeys(boolean fire, boolean back) {
        Vector bag = Player2.bag;
        if (hoverIndex == 1) {
            activeIndex = stepIndex(activeIndex, party.size(), 2, 5, 1);
            if (fire) {
                Item item = (Item) bag.elementAt(selectedIndex);
                applyItemEffect(item);
                Player2.useItem(item);
                hoverIndex = 0;
                // Using the last of a stack can shrink the bag, so the selection and the window
                // move back into range.
                if (selectedIndex >= bag.size() && selectedIndex > 0) {
                    selectedIndex--;
                }
                if (selectedIndex < scrollOffset) {
                    scrollOffset -= columns;
                }
            } else if (back) {
                hoverIndex = 0;
            }
            return;
        }
        if (back) {
            gameState = 9;
        }
        if (bag.size() <= 0) {
            return;
        }
        int oldIndex = selectedIndex;
        // LEFT and RIGHT move by one; when they change nothing, UP and DOWN move by a whole row of
        // columns.
        selectedIndex = stepIndex(selectedIndex, bag.size(), 2, 5, 1);
        if (selectedIndex == oldIndex) {
            selectedIndex = stepIndex(selectedIndex, bag.size(), 1, 6, columns);
        }
        // The window scrolls one row of columns at a time.
        if (selectedIndex < scrollOffset) {
            scrollOffset -= columns;
        } else if (selectedIndex >= scrollOffset + columns * bagRows) {
            scrollOffset += columns;
        }
        Item item = (Item) bag.elementAt(selectedIndex);
        if (selectedIndex != oldIndex) {
            wrapDescription(screenWidth - 16, item);
        }
        if (fire) {
            actionType = item.index + 1;
            // Only the restoring items 9 to 14 can be used outside a fight.
            if (actionType >= 9 && actionType <= 14) {
                activeIndex = 0;
                hoverIndex = 1;
            } else {
                hoverIndex = 2;
            }
        }
    }

    /**
     * Fight: the hero's command (skills, items, escape), then the enemy or member it aims at.
     */
    public void handleBattleKeys(boolean fire, boolean back) {
        Player2 hero = (Player2) party.elementAt(selectedMember);
        switch (battleStep) {
        case 0:
            int oldRow = commandRow;
            // UP and DOWN choose the command row.
            commandRow = stepIndex(commandRow, 3, 1, 6, 1);
            if (commandRow == 1 && Player2.bag.size() <= 0) {
                // An empty bag has no item row: UP and DOWN pass over it.
                commandRow = stepIndex(commandRow, 3, 1, 6, 1);
            }
            if (commandRow != oldRow) {
                selectedIndex = 0;
                scrollOffset = 0;
                return;
            }
            Vector list = commandRow == 0 ? hero.skills : Player2.bag;
            if (commandRow < 2) {
                selectListRow(list.size(), 4, 2, 5);
            }
            if (!fire) {
                return;
            }
            frame = 0;
            if (commandRow == 0) {
                // A skill that costs more mp than the hero has leads to the refusal in step 20.
                Skill skill = (Skill) list.elementAt(selectedIndex);
                if (hero.mp < skill.range) {
                    battleFlag = 0;
                    battleStep = 20;
                    return;
                }
                targetMode = skill.iconIndex;
                targetIndex = 0;
                activeIndex = 0;
                // Enemy-targeting skills, modes 2 and 3, go to step 1; healing skills, modes 0 and
                // 1, go to the member picker in step 3.
                battleStep = targetMode >= 2 ? 1 : 3;
            } else if (commandRow == 1) {
                if (list.size() <= 0) {
                    return;
                }
                Item item = (Item) list.elementAt(selectedIndex);
                // Item 8 ends the fight at once, 37 and 38 target one enemy, 3 to 14 target
                // members, and any other item is refused.
                actionType = item.index + 1;
                if (actionType == 8) {
                    // 迪迪威: every escape succeeds.
                    Player2.useItem(item);
                    escaped = true;
                    leaveBattle();
                } else if (actionType == 37 || actionType == 38) {
                    targetMode = 3;
                    targetIndex = 0;
                    battleStep = 1;
                } else if (actionType >= 3 && actionType <= 14) {
                    activeIndex = 0;
                    battleStep = 5;
                } else {
                    battleFlag = 1;
                    battleStep = 20;
                }
            } else {
                // Each escape roll has even odds.
                escapeAttempts++;
                if (randomInt(2) == 0) {
                    escaped = true;
                    leaveBattle();
                } else {
                    animFrame = 0;
                    battleStep = 6;
                }
            }
            break;
        case 1:
            // LEFT and RIGHT choose an enemy. For a skill, fire starts step 10; for a
            // title-breaking item, the enemy's title is checked.
            targetIndex = stepIndex(targetIndex, Player2.enemies.size(), 2, 5, 1);
            if (fire) {
                frame = 0;
                if (commandRow == 0) {
                    hero.startWait();
                    battleStep = 10;
                    return;
                }
                // 紧箍咒 breaks 神打 and 三十六 breaks 护罩.
                BattleUnit target = (BattleUnit) Player2.enemies.elementAt(targetIndex);
                if ((actionType == 37 ? "\u795e\u6253" : "\u62a4\u7f69").equals(target.title)) {
                    target.priority = 0;
                    endTurn = true;
                    useBattleItem((Item) Player2.bag.elementAt(selectedIndex));
                } else {
                    battleFlag = 1;
                }
                battleStep = 20;
            } else if (back) {
                battleStep = 0;
            }
            break;
        case 3:
            // The heal is applied here, and step 4 shows it.
            activeIndex = stepIndex(activeIndex, party.size(), 2, 5, 1);
            if (fire) {
                healWithSkill(hero, (Skill) hero.skills.elementAt(selectedIndex), targetMode == 1);
                frame = 0;
                battleStep = 4;
            } else if (back) {
                battleStep = 0;
            }
            break;
        case 5:
            activeIndex = stepIndex(activeIndex, party.size(), 2, 5, 1);
            if (fire) {
                // The item takes effect here, and step 40 shows the gain.
                Item item = (Item) Player2.bag.elementAt(selectedIndex);
                applyItemEffect(item);
                useBattleItem(item);
                frame = 0;
                battleStep = 40;
            } else if (back) {
                battleStep = 0;
            }
            break;
        }
    }

    /**
     * Takes item from the bag in a fight. The item row's selection stays inside the bag, and once
     * the bag is empty the command row goes back to the skills.
     */
    public void useBattleItem(Item item) {
        Player2.useItem(item);
        if (Player2.bag.size() <= 0) {
            commandRow = 0;
            selectedIndex = 0;
            scrollOffset = 0;
        } else {
            selectListRow(Player2.bag.size(), 4, 2, 5);
        }
    }

    /**
     * Title choice: 0 starts a new game with the intro, 1 loads the save, 2 opens help, 3 toggles
     * sound, 4 opens about, 5 quits.
     */
    public void selectTitleMenuItem() {
        switch (menuIndex) {
        case 0:
            resetState();
            gameState = 55;
            System.gc();
            break;
        case 1:
            gameState = 45;
            break;
        case 2:
            // currentScene 3 makes Back in help return to the title.
            currentScene = gameState;
            gameState = 41;
            break;
        case 3:        	
            soundOn = !soundOn;
            if (soundOn) {
                playMidi("/menu.mid");
                startMusic(-1);                
                menuLabels2[3] = "\u58f0\u97f3 \u5f00";
            } else {                
                stopMusic();
                menuLabels2[3] = "\u58f0\u97f3 \u5173";
            }
            break;
        case 4:
            gameState = 71; 
            break;
        case 5:
            stopMusic();
            exitRequested = true;
            break;
            
            default:
        }
    }

    /**
     * System menu choice: 0 saves (state 46), 1 reloads the save, 2 opens help, 3 returns to the
     * title, 4 resumes play, 5 quits. menuIndex is reset afterwards for the next menu.
     */
    public void selectSystemMenuItem() {
        switch (menuIndex) {
        case 0:
            gameState = 46;
            break;
        case 1:
            // Reset the position so a fresh load enters cleanly. loadingSave stops the next map
            // entry from overwriting the loaded snapshot.
            mapId = 0;
            previousMapId = 0;
            storyMapId = 100;
            loadingSave = true;
            gameState = 45;
            break;
        case 2:
            currentScene = gameState;
            gameState = 41;
            break;
        case 3:
            returnToMenu();
            break;
        case 4:
            gameState = 1;
            break;
        case 5:
            exitRequested = true;
            break;
            
            default:
        }
        menuIndex = 0;
    }

    public void applyItemEffect( Item item) {
    	// Items act on the member chosen in the picker, activeIndex.
    	Player2 activeHero = (Player2) party.elementAt(activeIndex);
        Player2 selectedHero = (Player2) party.elementAt(selectedMember);
        switch (actionType) {
        case 3:
            // Revives a hero in state 3, with hp 1 in this case or full hp in case 4.
            if (activeHero.state == 3) {
                activeHero.startAttack();
                activeHero.hp = 1;
                updateDrawOrder(activeHero, 0);
            }
            break;
        case 4:
            if (activeHero.state == 3) {
                activeHero.startAttack();
                activeHero.hp = activeHero.maxHp;
                updateDrawOrder(activeHero, 0);
            }
            break;
        case 5:
            // Buffs 5 to 7 only work in a fight and last 5 turns.
            if (gameState == 26) {
                activeHero.attackBuff = item.attackBonus;
                attackBuff = item.attackBonus;
                attackBuffTurns = 5;
                attackBuffHero = activeHero.kind;
            }
            break;
        case 6:
            if (gameState == 26) {
                activeHero.defenseBuff = item.defenseBonus;
                defenseBuff = item.defenseBonus;
                defenseBuffTurns = 5;
                defenseBuffHero = activeHero.kind;
            }
            break;
        case 7:
            if (gameState == 26) {
                activeHero.speedBuff = item.speedBonus;
                speedBuff = item.speedBonus;
                speedBuffTurns = 5;
                selectedHeroIndex = activeIndex;
                speedBuffPending = true;
            }
            break;
        case 9:
            // Restores half of maxHp, capped at the maximum. With a max of 100 and 70 current,
            // the result is 100 rather than 120.
            activeHero.hp += activeHero.maxHp >> 1;
            if (activeHero.hp > activeHero.maxHp) {
                activeHero.hp = activeHero.maxHp;
            }
            // Records which effect ran. 1 to 3 are hp effects and 4 to 6 are mp effects.
            itemEffectKind = 1;
            break;
        case 10:
            activeHero.hp = activeHero.maxHp;
            itemEffectKind = 2;
            break;
        case 11:
        	int index;
            for (index = 0; index < party.size(); ++index) {
            	Player2 other = (Player2) party.elementAt(index);
                other.hp += other.maxHp >> 1;
                if (other.hp > other.maxHp) {
                    other.hp = other.maxHp;
                }
            }
            itemEffectKind = 3;
            break;
        // Cases 12 to 14 are the mp versions of 9 to 11.
        case 12:
            activeHero.mp += activeHero.maxMp >> 1;
            if (activeHero.mp > activeHero.maxMp) {
                activeHero.mp = activeHero.maxMp;
            }
            itemEffectKind = 4;
            break;
        case 13:
            activeHero.mp = activeHero.maxMp;
            itemEffectKind = 5;
            break;
        case 14:
            for (index = 0; index < party.size(); ++index) {
            	Player2 other = (Player2) party.elementAt(index);
            	other.mp += other.maxMp >> 1;
                if (other.mp > other.maxMp) {
                	other.mp = other.maxMp;
                }
            }
            itemEffectKind = 6;
            break;
            default:
        }
    }

	/**
	 * Game menu choice: 0 resumes currentScene, 1 opens the party screen (17), 2 the bag (16) with
	 * the first item's description, 3 equipment (18), 4 toggles sound, 5 opens the system menu
	 * (19).
	 */
	public void selectGameMenuItem() {
		switch (gameMenuIndex) {
		case 0:
			gameState = currentScene;
			break;
		case 1:
			selectedMember = 0;
			selectedIndex = 0;
			scrollOffset = 0;
			gameState = 17;
			break;
		case 2:
			selectedIndex = 0;
			scrollOffset = 0;
			selectedMember = 0;
			if (Player2.bag.size() > 0) {
				wrapDescription(screenWidth - 16,
						(Item) Player2.bag.elementAt(0));
			}
			gameState = 16;
			break;
		case 3:
			selectedIndex = 0;
			scrollOffset = 0;
			selectedMember = 0;
			gameState = 18;
			break;
		case 4:
			soundOn = !soundOn;
			if (soundOn) {
				playMidi("/map.mid");
				startMusic(-1);
				gameMenuItems[4] = "声音 开";
			} else {
				stopMusic();
				gameMenuItems[4] = "声音 关";
			}
			break;
		case 5:
			gameState = 19;
		default:
			break;
		}
	}

	/**
	 * Fire on the equipment screen makes detailMode deeper. In mode 2 it swaps in the chosen item
	 * when the item's heroType equals the member's kind.
	 */
	public void selectEquipment() {
		switch (detailMode) {
		case 0:
			detailMode = 1;
			equipTab = 0;
			break;
		case 1:
			detailMode = 2;
			selectedIndex = 0;
			scrollOffset = 0;
			break;
		case 2:
			Player2 character = (Player2) party.elementAt(selectedMember);
			Vector vector = Player2.weapons;
			Item item = character.weapon;
			if (equipTab == 1) {
				vector = Player2.armours;
				item = character.armour;
			}
			if (vector.size() > 0) {
				Item item1 = (Item) vector.elementAt(selectedIndex);
				if (item1.heroType == character.kind) {
					// One is taken from the chosen stack and an empty stack is removed. The old
					// equipment goes back into the list at the same index through addItem.
					item1.count--;
					if (item1.count <= 0) {
						item1.count = 0;
						vector.removeElementAt(selectedIndex);
					}
					addItem(vector, item, selectedIndex);
					if (equipTab == 0) {
						character.weapon = item1;
					} else {
						character.armour = item1;
					}
					detailMode = 1;
				}
			}
			break;
		}
	}

	/**
	 * Sets action from a key code. Each direction is reachable from both a negative key code and a
	 * digit key.
	 */
	public void mapKeyToAction(int keyCode) {
		switch (keyCode) {
		case -4:
		case Canvas.KEY_NUM6:
			action = Canvas.RIGHT;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			action = Canvas.LEFT;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			action = Canvas.DOWN;
			break;
		case -1:
		case Canvas.KEY_NUM2:
			action = Canvas.UP;
			break;
		default:
			// Unknown keys get -61695, which matches no branch of handleKeyAction.
			action = -61695;
			break;
		case Canvas.KEY_NUM0:
			action = Canvas.KEY_NUM0;
			break;
		case Canvas.KEY_NUM1:
			action = 16773122;
			break;
		case Canvas.KEY_NUM3:
			action = 16773124;
			break;
		case Canvas.KEY_NUM5:
			action = Canvas.FIRE;
			break;
		case Canvas.KEY_NUM7:
			action = 16773123;
			break;
		case Canvas.KEY_NUM9:
			action = 16773125;
			break;
		case -7:
			action = 16773121;
			break;
		case -6:
			action = 16773120;
			break;
		case -5:
			action = 16773126;
			break;
		}
	}

	/**
	 * Merges by item index: an existing entry gains one, an unseen item is inserted with its own
	 * count raised by one. Either way the count never goes past maxStack.
	 */
	public void addItem(Vector items, Item newItem, int insertIndex) {
		int i;
		for (i = 0; i < items.size(); i++) {
			Item entry = (Item) items.elementAt(i);
			if (entry.index == newItem.index) {
				if (entry.count < maxStack) {
					entry.count++;
				}
				return;
			}
		}
		// An unseen item that is already at maxStack is not inserted.
		if (newItem.count < maxStack) {
			newItem.count++;
			items.insertElementAt(newItem, insertIndex);
		}
	}

	/**
	 * Returns true when s1 sorts before s2. Single-cell sprites are compared along the axis where
	 * they lie farther apart. Larger sprites are compared by their startDx..endDx and
	 * startDy..endDy spans. Overlapping spans fall back to true.
	 */
	public boolean compareDepth(Sprite s1, Sprite s2) {
		int startDx1 = s1.startDx;
		int startDy1 = s1.startDy;
		int endDx1 = s1.endDx;
		int endDy1 = s1.endDy;
		int startDx2 = s2.startDx;
		int startDy2 = s2.startDy;
		int endDx2 = s2.endDx;
		int endDy2 = s2.endDy;
		if (s1.cols <= 1 && s1.rows <= 1 && s2.cols <= 1
				&& s2.rows <= 1) {
			// Example: cells (2, 5) and (4, 5) give xDiff 2, which is more than yDiff 0, and 2 <
			// 4, so s1 comes first.
			int xDiff = Math.abs(startDx1 - startDx2);
			int yDiff = Math.abs(startDy1 - startDy2);
			if (startDx1 < startDx2) {
				if (xDiff > yDiff) {
					return true;
				} else if (xDiff <= yDiff) {
					return startDy1 < startDy2;
				}
			} else {
				if (xDiff > yDiff) {
					return false;
				} else if (xDiff <= yDiff) {
					return startDy1 < startDy2;
				}
			}
		} else {
			if (endDx1 < startDx2) {
				return true;
			}
			if (startDx1 > endDx2) {
				return false;
			}
			if (endDy1 < startDy2) {
				return true;
			} else if (startDy1 > endDy2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 加载文本消息的行偏移量索引
	 */
	public void loadLineOffsets(String filePath) {
		// Makes two passes over the UTF-16 file. The first counts line feeds (0x0A, 0x00) to size
		// lineOffsets, and the second records the byte offset after each one; entry 0 is 2, past
		// the mark. Example: 'a', LF, 'b', LF gives a count of 2 and offsets 2 and 6, and the
		// start after the final line feed is not kept.
		try {
			int lineCount = 0;
			InputStream is = getClass().getResourceAsStream(filePath);
			is.read();
			is.read(); // skip first 2 bytes
			int ch = 0;
			int next = 0;

			while ((ch = is.read()) >= 0) {
				next = is.read();
				if (ch == 10 && next == 0) {
					lineCount++;
				}
			}
			is.close();
			is = null;
			lineOffsets = new int[lineCount];
			is = getClass().getResourceAsStream(filePath);
			is.read();
			is.read(); // skip first 2 bytes
			int byteCount = 0, index = 0;
			lineOffsets[index++] = (short) (byteCount += 2); // skip first 2
			// bytes

			ch = 0;
			while ((ch = is.read()) != -1) {
				next = is.read();
				byteCount += 2;
				if (ch == 10 && next == 0) {
					if (index < lineCount) {
						lineOffsets[index++] = byteCount;
					}
				}

			}
			is.close();
			is = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从文件读取指定行的消息文本
	 */
	public String readMessage(int lineIndex) {
		// Jumps to the line and reads UTF-16 pairs up to CR or LF. Text before ':' becomes
		// speakerName, and the first '=' ends the returned title. The number after it sets
		// messageAction, and a number after a second '=' sets stateAfterLoading. Example:
		// Guide:Hello=-65=26 gives speaker Guide, title Hello, messageAction -65 and
		// stateAfterLoading 26. A line with no '=' returns null, and one with no ':' keeps the
		// earlier speakerName.
		try {
			InputStream is = getClass().getResourceAsStream("/msg.txt");
			is.skip(lineOffsets[lineIndex]);

			int ch=0;
			int nextCh=0;
			String title = null;
			StringBuffer buffer = new StringBuffer();
			char[] chars = new char[1];
			int sectionCount = 0;

			while ((ch = is.read()) >= 0) {
				nextCh = is.read();
				if (ch == 10 && nextCh == 0 || ch == 13 && nextCh == 0) {
					if (sectionCount == 2) {
						stateAfterLoading = Integer.parseInt(buffer.toString());
					} else if (sectionCount == 1) {
						messageAction = Integer.parseInt(buffer.toString());
					}
					break;
				}
				chars[0] = (char) ((nextCh << 8) | ch);
				if (chars[0] == '=') {
					sectionCount++;
					if (sectionCount == 1) {
						title = buffer.toString();
					} else if (sectionCount == 2) {
						messageAction = Integer.parseInt(buffer.toString());
					}
					buffer = new StringBuffer();
				} else if (chars[0] == ':') {
					speakerName = buffer.toString();
					buffer = new StringBuffer();
				} else {
					buffer.append(chars);
				}
			}
			is.close();
			is = null;
			return title;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts at character pageStart and stores in pageEnd the index of the first character not
	 * drawn, so the next page can resume there. '/' forces a line break without being drawn. Every
	 * glyph advances by charSpacing - 1 pixels.
	 */
	public void drawText(int x, int y, int width, int maxLines, int color,
			String text) {
		char currentChar = '\0';
		int charWidth = 0;
		int offset = 0;
		int drawX = x;
		int lineNum = 0;
		int i = pageStart;
		graphics.setColor(color);
		while (lineNum < maxLines) {
			if (currentChar != '/') {
				drawX += charWidth;
				offset += charWidth;
			}
			if (i >= text.length()) {
				pageEnd = i;
				break;
			}
			currentChar = text.charAt(i);
			charWidth = charSpacing - 1;

			i++;
			// Example: width 100 and charSpacing 14 give 13 px per glyph, so 7 glyphs fit on a
			// line (7 × 13 = 91) and the eighth wraps.
			if (offset + charWidth <= width && currentChar != '/') {
				graphics.drawChar(currentChar, drawX, y, 0);
			} else {
				offset = 0;
				y += charSpacing;
				drawX = x;
				if (++lineNum < maxLines) {
					if (currentChar == '/') {
						if (lineNum >= maxLines) {
							pageEnd = i;
							break;
						} else {
							continue;
						}
					} else {
						graphics.drawChar(currentChar, drawX, y, 0);
					}
				} else {
					// When the page is full, the character that did not fit starts the next page.
					pageEnd = currentChar == '/' ? i : i - 1;
					break;
				}
			}
		}
	}

	/**
	 * Called once per frame: "saving" shows on frame 0, "saved" (or "failed" when saveFailed) on
	 * frame 2, and control returns to state 1 after frame 10.
	 */
	public void saveProgress() {
		if (frame == 0) {
			graphics.setColor(colorBlack);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			renderWorld();
			drawMessageBox("保存中....", 120, 40);
		} else if (frame == 2) {
			graphics.setColor(colorBlack);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			renderWorld();
			drawMessageBox(saveFailed ? "保存失败!" : "保存成功!", 120, 40);
		} else if (frame > 10) {
			gameState = 1;
			frame = 0;
			return;
		}

		frame++;
	}

	/**
	 * The field order and widths here form the save layout, and reading a save depends on them
	 * exactly. List counts and item indices take one byte each. A save that fails sets saveFailed.
	 */
	public void saveRecord() {
		int oldCount;
		RecordStore recordStore = null;
		saveFailed = false;
		try {
			int key;
			int rowIndex;
			int columnIndex;
			int depthIndex;
			Skill skillEntry;
			Item itemEntry;
			recordStore = RecordStore.openRecordStore("yy", true);
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

			DataOutputStream dataOut = new DataOutputStream(outBuffer);
			dataOut.writeByte(this.mapId);
			dataOut.writeByte(this.previousMapId);
			dataOut.writeByte(storyStage);
			dataOut.writeByte(gameState);
			dataOut.writeByte(this.stateAfterLoading);
			dataOut.writeByte(this.storyMapId);

			dataOut.writeInt(this.storyMessageId);
			dataOut.writeByte(this.nextActionId);
			dataOut.writeInt(this.pendingMessageId);
			dataOut.writeByte(this.arrivalGridX);
			dataOut.writeByte(arrivalGridY);
			dataOut.writeByte(arrivalDirection);
			dataOut.writeInt(this.arrivalTile);
			dataOut.writeByte(returnDx);
			dataOut.writeByte(returnDy);
			dataOut.writeByte(returnDirection);
			dataOut.writeByte(this.returnGridX);
			dataOut.writeByte(this.returnGridY);
			dataOut.writeShort(this.returnPixelX);
			dataOut.writeShort(this.returnPixelY);
			dataOut.writeInt(Player2.money);

			// Counts are written as single bytes and read back signed, so each list must stay
			// under 128 entries; item counts stop at 99.
			dataOut.writeByte(Player2.bag.size());
			for (key = 0; key < Player2.bag.size(); key++) {
				itemEntry = (Item) Player2.bag.elementAt(key);
				dataOut.writeByte(itemEntry.index);
				dataOut.writeByte(itemEntry.count);
			}

			dataOut.writeByte(Player2.weapons.size());
			for (key = 0; key < Player2.weapons.size(); key++) {
				itemEntry = (Item) Player2.weapons.elementAt(key);
				dataOut.writeByte(itemEntry.index);
				dataOut.writeByte(itemEntry.count);
			}

			dataOut.writeByte(Player2.armours.size());
			for (key = 0; key < Player2.armours.size(); key++) {
				itemEntry = (Item) Player2.armours.elementAt(key);
				dataOut.writeByte(itemEntry.index);
				dataOut.writeByte(itemEntry.count);
			}

			// 3 for a full party, the second member's kind (hero type) for two members, 0 otherwise.
			int partyId = 0;
			if (party.size() == 3) {
				partyId = 3;
			} else if (party.size() == 2) {
				partyId = ((Player2) party.elementAt(1)).kind;
			}

			dataOut.writeByte(partyId);
			for (key = 0; key < heroes.length; key++) {
				dataOut.writeByte(heroes[key].level);
				dataOut.writeInt(heroes[key].experience);
				dataOut.writeInt(heroes[key].hp);
				dataOut.writeInt(heroes[key].mp);
				dataOut.writeByte(heroes[key].weapon.index);
				dataOut.writeByte(heroes[key].armour.index);
				dataOut.writeByte(heroes[key].skills.size());
				for (depthIndex = 0; depthIndex < heroes[key].skills.size(); depthIndex++) {
					skillEntry = (Skill) heroes[key].skills.elementAt(depthIndex);
					dataOut.writeByte(skillEntry.index);
					dataOut.writeByte(skillEntry.level);
					dataOut.writeByte(skillEntry.hits);
				}
			}

			for (key = 0; key < defeatedFoes.length; key++) {
				for (rowIndex = 0; rowIndex < defeatedFoes[key].length; rowIndex++) {
					for (columnIndex = 0; columnIndex < defeatedFoes[key][rowIndex].length; columnIndex++) {
						dataOut.writeByte(defeatedFoes[key][rowIndex][columnIndex]);
					}
				}
			}

			dataOut.flush();

			// The first save adds record 1, and later saves overwrite it.
			oldCount = recordStore.getNumRecords();
			byte[] buffer = outBuffer.toByteArray();
			if (oldCount <= 0) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}

			dataOut.close();

		} catch (RecordStoreException eRec) {
			saveFailed = true;
		} catch (IOException eIO) {
			saveFailed = true;
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * State 45, the paint side of loading a save. A message shows on frame 0 and run reads the
	 * record while frame is 1. After three paints, loading goes on in state 10, or in the intro
	 * when firstRun is set.
	 */
	public void showLoading() {
		if (frame == 0) {
			graphics.setColor(colorBlack);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(colorWhite);
			graphics.drawString("载入中....", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
		}
		frame++;
		if (frame > 2) {
			gameState = 10;
			stateAfterLoading = 1;
			player.moveTimer = 0;
			frame = 0;
			// previousMapId 0 makes the entry build the level afresh without taking a return
			// snapshot.
			if (mapId != -1) {
				previousMapId = 0;
			}

			if (firstRun) {
				gameState = 55;
			}
		}
	}

	/**
	 * Replaces the current Player with one for the MIDI resource and takes it to the prefetched
	 * state, ready for startMusic. If createPlayer fails, music stays null.
	 */
	public void playMidi(String resourcePath) {
		int state;
		if (this.music != null) {
			stopMusic();
			this.music = null;
		}
		try {
			this.music = Manager.createPlayer(getClass().getResourceAsStream(resourcePath),
					"audio/midi");
			// 100 is the UNREALIZED state and 200 the REALIZED state of a Player.
			if (this.music.getState() == 100) {
				this.music.realize();
			}
			state = this.music.getState();
			if (state == 200) {
				this.music.prefetch();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * A loop count of -1 loops forever. Failures, including a null or closed music, are ignored.
	 */
	public void startMusic(int loopCount) {
		try {
			this.music.setLoopCount(loopCount);
			this.music.start();

		} catch (MediaException eMedia) {
		} catch (Exception egeneral) {
		}
	}

	/**
	 * close releases the Player. Later startMusic calls fail silently until playMidi creates a new
	 * one.
	 */
	public void stopMusic() {
		try {
			this.music.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Gives a value below max; max must be positive, or the remainder throws.
	 */
	public static int randomInt(int max) {
		return Math.abs(random.nextInt()) % max;
	}

	public static void drawFrame(Image image, int frameIndex, int x, int y,
			short[] parameters) {
		// Example: iconOffsets frame 2 starts at index 8, giving source (12, 0) and size 7 by 9.
		int base = frameIndex << 2;
		// Frames that start right of or below the screen are skipped; other positions are clipped.
		if (x >= screenWidth || y >= screenHeight) {
			return;
		}
		graphics.setClip(x, y, parameters[base + 2], parameters[base + 3]);
		graphics.drawImage(image, x - parameters[base], y - parameters[base + 1],
				0);
		resetClip();
	}

	/**
	 * Draws cell (column, row) of a sheet made of width by height cells. Example: column 3 of 5 by
	 * 8 digit cells takes source x 15.
	 */
	public static void drawTile(Image image, int column, int row, int x, int y,
			int width, int height) {
		if (x >= screenWidth || y >= screenHeight) {
			return;
		}
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - column * width, y - row * height, 0);
		resetClip();
	}

	public static void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Returns null when the resource cannot be read.
	 */
	public static Image loadImage(String resourcePath) {
		try {
			return Image.createImage(resourcePath);
		} catch (IOException e) {
		}
		return null;
	}
}

/*
 * Defines a party member that walks an isometric tile map, animates its poses and carries the RPG
 * stats for one of three character types. Stats come from per-type tables at each level, and the
 * bag, weapon and armour lists, money and enemies are static, so every instance shares them. On a
 * key press, onKeyEvent either fires the event on the current tile or sets a direction and starts
 * a move. After that, updateMovement runs once per tick and moves the sprite stepsPerTile times
 * per tile, or hands scrolling to the map. At each tile boundary, refreshTile recomputes tileIndex
 * and checks NPC and foe triggers, and checkEncounter may switch the game state. render draws
 * poseFrame from frameTable. The battle methods startAttack and startDefend change poseFrame and
 * resize the sprite to match.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Player2 extends Sprite
{

    /**
     * Row index into frameTable. Each row is four shorts, so row n starts at element n*4.
     */
    public int poseFrame;
    /**
     * Set to 0 by setIdle, 1 by beginMove, 2 by startAttack, 5 by startDefend, 6 by startWalkBack
     * and 7 by startWait. render skips drawing in state 3.
     */
    public int state;
    /**
     * One of 1, -1, 6 or -6, taken from pendingDir. Its sign picks the kind 0 image, and its
     * absolute value picks the first walking frame.
     */
    public int direction;
    /**
     * Number of frames in the walking cycle. beginMove sets it to 4, and advanceAnimation wraps
     * animStep at this value.
     */
    public int cycleLength;
    public int animStep;
    /**
     * Absolute value of direction when the move began, so it is 1 or 6.
     */
    public int walkStart;
    /**
     * Direction of the key pressed last, or 0 if that key has no direction. updateMovement keeps
     * walking past a tile only while this still equals direction.
     */
    public int pendingDir;
    /**
     * Set by computeOffsets from width and height, and added to the projected tile position in
     * updatePixelPosition.
     */
    public int offsetX;
    public int offsetY;
    /**
     * True between a key press and its release. checkEncounter also clears it so the walk ends on
     * the encounter tile.
     */
    public boolean keyHeld;
    /**
     * Used only when kind is 0. updateImage picks imageLeft for a positive direction and
     * imageRight otherwise.
     */
    public Image imageLeft;
    public Image imageRight;
    public static Image headImage;
    /**
     * Flattened rows of x, y, width and height. Kind 0 uses playerFrames, and the other kinds
     * share otherFrames.
     */
    public short[] frameTable;
    /**
     * Movement, collision and triggers read this map. onKeyEvent reads tiles from game.currentMap
     * instead.
     */
    public MapScene currentMap;
    public GameCanvas game;
    /**
     * A tile is 20 px wide and 10 px high on screen, so 5 ticks of stepX = 4 and stepY = 2 cover
     * one tile exactly.
     */
    public int stepsPerTile;
    public int stepY;
    public int stepX;
    /**
     * Counts ticks within the current tile step from 0 up to stepsPerTile - 1. At 0,
     * updateMovement runs its blocking and scrolling checks, and for kind 0 setIdle only takes
     * effect at 0.
     */
    public int moveTimer;
    /**
     * Set when the sprite itself moves on that axis this tile rather than the map scrolling.
     * refreshTile clears both flags at every tile boundary.
     */
    public boolean movingVertical;
    public boolean movingHorizontal;
    /**
     * Set by onKeyEvent and cleared when a walk stops. updateMovement does nothing while it is
     * false.
     */
    public boolean moving;
    /**
     * Sprite centre in screen pixels, computed in refreshTile. The canScroll methods compare it
     * with half the screen size.
     */
    public int centerX;
    public int centerY;
    public int pixelX;
    public int pixelY;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int level;
    public byte attackBuff;
    public byte defenseBuff;
    public byte speedBuff;
    public static Vector bag;
    public static Vector weapons;
    public static Vector armours;
    /**
     * Shared by all instances. reset sets it to 500.
     */
    public static int money;
    public Vector skills;
    public Item weapon;
    public Item armour;
    public int attack;
    public int defense;
    public int experience;
    public int experienceNeeded;
    /**
     * Pairs of (hp, experience value) per level row. Type 0 rows start at level 1, and the other
     * types start at level 5.
     */
    public short[] statTable;
    /**
     * Four bytes per level row, read by loadLevelStats.
     */
    public byte[] growthTable;
    public byte[] skillTable;
    /**
     * The NPC or foe that checkTriggers matched last. lastTrigger is set to the same object at the
     * same time.
     */
    public static BattleUnit currentTrigger;
    public static BattleUnit lastTrigger;
    /**
     * Filled by checkTriggers with the single foe that matched. checkEncounter empties it before
     * switching state.
     */
    public static Vector enemies;
    public static Image companionImage;
    /**
     * Once set, onKeyEvent skips the map switch and the change to gameState 10 on event tiles.
     */
    private boolean suppressKeys = false;
    /**
     * The branch that enters gameState 66 runs only while this is 0.
     */
    public int actionCooldown = 0;
    /**
     * 14 rows. Rows 0 and 5 are the idle frames for the two direction groups, rows 1 to 4 and 6 to
     * 9 are walking, and rows 10 to 13 are the battle poses.
     */
    public static final short[] playerFrames;
    /**
     * 10 rows. Rows 0 to 3 belong to kind 1 and rows 4 to 7 to kind 2, in the order base, +1
     * defend, +2 attack, +3 alternate. Rows 8 and 9 are used by alternateWalkFrame.
     */
    public static final short[] otherFrames;
    /**
     * Three rows, one for each kind, so drawCard can index it directly by kind.
     */
    public static final short[] headFrames;
    /**
     * 15 rows cover levels 1 to 15 for type 0. Types 1 and 2 have 11 rows each, covering levels 5
     * to 15.
     */
    public static final short[] statTableA;
    public static final byte[] growthTableA;
    public static final short[] statTableB;
    public static final byte[] growthTableB;
    public static final short[] statTableC;
    public static final byte[] growthTableC;
    /**
     * Pairs of (level, skill template). Type 0 gains template 2 at level 4, template 4 at level 8
     * and template 6 at level 12.
     */
    public static final byte[] skillTableA;
    public static final byte[] skillTableB;
    public static final byte[] skillTableC;

    /**
     * Runs once when the class loads, so GameCanvas.loadImage must already work before the first
     * Player2 is touched.
     */
    static
    {
        bag = new Vector();
        weapons = new Vector();
        armours = new Vector();
        enemies = new Vector();
        headImage = GameCanvas.loadImage("/head.png");
        companionImage = GameCanvas.loadImage("/jgrh.png");
        playerFrames = (new short[]
        {
            0, 0, 16, 27, 16, 0, 16, 27, 32, 0, 
            16, 27, 48, 0, 16, 27, 64, 0, 16, 27, 
            80, 0, 16, 27, 96, 0, 16, 27, 112, 0, 
            16, 27, 128, 0, 16, 27, 144, 0, 15, 27, 
            159, 2, 16, 25, 175, 2, 16, 25, 191, 2, 
            19, 25, 210, 3, 16, 24
        });
        otherFrames = (new short[]
        {
            153, 0, 12, 28, 0, 0, 22, 28, 47, 0, 
            21, 28, 68, 0, 21, 28, 135, 0, 18, 27, 
            22, 0, 25, 25, 89, 0, 23, 26, 112, 0, 
            23, 26, 165, 0, 21, 28, 186, 2, 23, 26
        });
        headFrames = (new short[]
        {
            0, 0, 23, 11, 0, 11, 23, 11, 0, 22, 
            23, 11
        });
        statTableA = (new short[]
        {
            100, 0, 120, 5, 150, 20, 180, 100, 200, 300, 
            220, 500, 250, 800, 280, 1200, 300, 1500, 320, 1800, 
            360, 2200, 400, 2600, 450, 3000, 500, 3500, 550, 4000
        });
        growthTableA = (new byte[]
        {
            10, 12, 8, 5, 15, 15, 10, 6, 20, 18, 
            13, 8, 25, 20, 15, 10, 30, 23, 18, 12, 
            35, 25, 20, 13, 40, 28, 22, 15, 45, 30, 
            25, 18, 50, 33, 28, 20, 55, 36, 30, 22, 
            60, 42, 32, 25, 65, 48, 35, 28, 70, 55, 
            37, 30, 75, 60, 40, 32, 80, 65, 42, 35
        });
        statTableB = (new short[]
        {
            165, 0, 180, 150, 200, 300, 220, 700, 235, 1000, 
            250, 1200, 265, 1500, 280, 1800, 300, 2200, 320, 2600, 
            350, 3000
        });
        growthTableB = (new byte[]
        {
            50, 18, 12, 18, 55, 20, 15, 20, 60, 22, 
            18, 23, 66, 23, 20, 25, 72, 25, 21, 28, 
            80, 26, 22, 32, 88, 28, 23, 35, 98, 30, 
            25, 38, 108, 32, 28, 40, 118, 35, 30, 42, 
            127, 38, 22, 45
        });
        statTableC = (new short[]
        {
            220, 0, 250, 200, 280, 500, 320, 800, 350, 1200, 
            370, 1500, 420, 1800, 480, 2100, 530, 2500, 580, 3000, 
            650, 3500
        });
        growthTableC = (new byte[]
        {
            10, 20, 22, 10, 12, 22, 25, 11, 15, 25, 
            28, 12, 20, 28, 30, 13, 25, 30, 33, 15, 
            28, 32, 35, 17, 30, 36, 38, 19, 32, 40, 
            40, 22, 35, 45, 42, 25, 38, 50, 45, 28, 
            40, 55, 50, 30
        });
        skillTableA = (new byte[]
        {
            4, 2, 8, 4, 12, 6
        });
        skillTableB = (new byte[]
        {
            6, 9, 7, 10, 8, 11, 11, 12, 12, 13
        });
        skillTableC = (new byte[]
        {
            8, 16, 13, 17
        });
    }

    public Player2(GameCanvas game, MapScene map, int playerType)
    {
        // width and height match playerFrames row 0 (16 by 27), and computeOffsets needs them
        // before any position is computed.
        super(map);
        this.currentMap = map;
        this.game = game;
        kind = playerType;
        width = 16;
        height = 27;
        computeOffsets();
        // Kind 0 flips between two images by facing. Companions use one shared image and never
        // flip, because updateImage returns early for them.
        if (playerType == 0)
        {
            imageLeft = GameCanvas.loadImage("/xmql.png");
            imageRight = GameCanvas.loadImage("/xmqr.png");
            frameTable = playerFrames;
        }
        else
        {
            image = companionImage;
            frameTable = otherFrames;
        }
        stepsPerTile = 5;
        // stepX = 20 / 5 = 4 and stepY = 10 / 5 = 2.
        stepX = 20 / stepsPerTile;
        stepY = 10 / stepsPerTile;
        skills = new Vector();
        // Picks the per-type tables. reset at the end reads them, so it must come after this
        // selection.
        if (playerType == 0)
        {
            statTable = statTableA;
            growthTable = growthTableA;
            skillTable = skillTableA;
        }
        else if (playerType == 1)
        {
            statTable = statTableB;
            growthTable = growthTableB;
            skillTable = skillTableB;
        }
        else if (playerType == 2)
        {
            statTable = statTableC;
            growthTable = growthTableC;
            skillTable = skillTableC;
        }
        reset();
    }

    /**
     * Brings the character back to its starting level, stats and kit. Companions start at level 5,
     * which is their first stat row, since loadLevelStats subtracts 4 from their level.
     */
    public void reset()
    {
        level = 1;
        if (kind > 0)
        {
            level = 5;
        }
        loadLevelStats(level, kind);
        // For kind 0 this only takes effect when the map has no pendingAction and moveTimer is 0.
        setIdle();
        experience = 0;
        money = 500;
        // bag, weapons and armours are static, so resetting any Player2 clears the items shared
        // by all instances.
        skills.removeAllElements();
        bag.removeAllElements();
        weapons.removeAllElements();
        armours.removeAllElements();
        // Runs after the clear, because initSkillsAndEquipment adds to skills without emptying it
        // first.
        initSkillsAndEquipment();
    }

    /**
     * Gives each type its first skill or skills and its starting weapon and armour from
     * GameCanvas.goods. For any other kind it returns without changing weapon or armour.
     */
    public void initSkillsAndEquipment()
    {
        switch (kind)
        {
        case 0:
            skills.addElement(game.skillTemplates[0]);
            weapon = GameCanvas.goods[14];
            armour = GameCanvas.goods[19];
            break;

        case 1:
            skills.addElement(game.skillTemplates[7]);
            weapon = GameCanvas.goods[22];
            armour = GameCanvas.goods[25];
            break;

        // Type 2 starts with two skill templates.
        case 2:
            skills.addElement(game.skillTemplates[14]);
            skills.addElement(game.skillTemplates[15]);
            weapon = GameCanvas.goods[28];
            armour = GameCanvas.goods[32];
            break;

        default:
            return;
        }
    }

    /**
     * Static, so it fills the shared bag. The count is stored on the shared Item object, not on
     * the bag entry.
     */
    public static void addStartingItems()
    {
       // Each starting item gets a count of 5; useItem removes it once that count runs out.
       bag.addElement(GameCanvas.goods[8]);
        GameCanvas.goods[8].count = 5;
       bag.addElement(GameCanvas.goods[11]);
       GameCanvas.goods[11].count = 5;
    }

    /**
     * Precedence makes this (40 - width) >> 1. A width of 16 gives offsetX 12, and a height of 27
     * gives offsetY -(27 - 13) = -14.
     */
    public void computeOffsets()
    {
        offsetX = 40 - width >> 1;
        offsetY = -(height - 10 - 3);
    }

    /**
     * The count is decremented even when the item is not in the bag.
     */
    public static void useItem(Item item)
    {
        // Items are matched by index, not identity. Only the first bag entry with that index is
        // removed, and only once count drops to zero or below.
        item.count--;
        if (item.count <= 0)
        {
            for (int i = 0; i < bag.size(); i++)
            {
                if (((Item)bag.elementAt(i)).index == item.index)
                {
                    bag.removeElementAt(i);
                    return;
                }
            }
        }
    }


    /**
     * dx and dy are the tile coordinates. Offsets must come before updatePixelPosition, and the
     * pixel position before refreshTile, because refreshTile derives centerX and centerY from
     * pixelX and pixelY.
     */
    public void setPosition(int col, int row, int dir)
    {
        dx = col;
        dy = row;
        computeOffsets();
        updatePixelPosition();
        refreshTile();
        setDirection(dir);
        setIdle();
    }

    /**
     * Restores the walking size after startAttack or startDefend have resized the sprite through
     * loadFrameSize.
     */
    public void resetSize()
    {
        width = 16;
        height = 27;
        computeOffsets();
    }


    /**
     * frameType receives kind. For a companion at level 5, index is 1 and statIndex is 0.
     */
    public void loadLevelStats(int levelNumber, int frameType)
    {
        int index = levelNumber;
        if (frameType > 0)
        {
            index = levelNumber - 4;
        }
        // Each stat row is two shorts. hp comes from this row, but experienceNeeded comes from
        // the second short of the following row. Type 0 at level 1 reads hp 100 and
        // experienceNeeded 5. The last row, level 15, has no following row and reads its own.
        int statIndex = index - 1 << 1;
        hp = maxHp = statTable[statIndex];
        experienceNeeded = statTable[Math.min(statIndex + 3, statTable.length - 1)];
        // Each growth row is four bytes: mp, attack, defense, score. The values are bytes, so
        // none may exceed 127.
        int growthIndex = index - 1 << 2;
        mp = maxMp = growthTable[growthIndex];
        attack = growthTable[growthIndex + 1];
        defense = growthTable[growthIndex + 2];
        score = growthTable[growthIndex + 3];
    }

    /**
     * Spends experience one level at a time and calls itself again, so a large gain can raise
     * several levels at once. It returns true if at least one level was gained. Worked example:
     * type 0 at level 1 with 25 experience spends 5 and reaches level 2, where the next threshold
     * is 20. It then spends 20 and reaches level 3, where the next threshold is 100, and stops
     * there with 0 experience.
     */
    public boolean checkLevelUp()
    {
        if (experience >= experienceNeeded && level < 15)
        {
            experience -= experienceNeeded;
            level++;
            // Overwrites hp and mp with the new level's maximums, so levelling up also fully
            // restores them.
            loadLevelStats(level, kind);
            // skillTable holds (level, skill template index) pairs. Reaching a listed level adds
            // that template to the hero's skills, at most one per level.
            for (int i = 0; i < skillTable.length; i += 2)
            {
                if (level == skillTable[i])
                {
                    skills.addElement(game.skillTemplates[skillTable[i + 1]]);
                    break;
                }
            }

            checkLevelUp();
            return true;
        }

        return false;
    }

    /**
     * Isometric projection. Each +1 in dx moves the sprite 20 px right and 10 px down, and each +1
     * in dy moves it 20 px left and 10 px down. With dx 3, dy 1, offsetX 12 and baseX 0, pixelX is
     * 2*20 + 12 - 20 = 32.
     */
    public void updatePixelPosition()
    {
        pixelX = (dx - dy) * 20 + offsetX - currentMap.baseX - 20;
        pixelY = (dx + dy) * 10 + offsetY - currentMap.baseY - 10;
    }

    public void updateImage()
    {
        if (kind > 0)
        {
            return;
        }
        if (direction > 0)
        {
            image = imageLeft;
        }
        else
        {
            image = imageRight;
        }
    }

    /**
     * Draws a 36 by 36 status card at x, y with the head frame for this kind and the level, hp and
     * mp values.
     */
    public void drawCard(int x, int y)
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(x, y, 36, 36);
        GameCanvas.drawFrame(headImage, kind, x + 9, y + 9, headFrames);
        GameCanvas.drawFrame(GameCanvas.levelImage, 0, x + 11, y + 4, GameCanvas.frameHeights);
        // Values are left-padded with zeros to three 4-pixel columns. An hp of 7 draws 0 at
        // x+5, 0 at x+9 and 7 at x+13.
        if (hp > 99)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 5, y + 22, hp, 4, 5, true);
        }
        else if (hp > 9)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 5, y + 22, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 9, y + 22, hp, 4, 5, true);
        }
        else
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 5, y + 22, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 9, y + 22, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 13, y + 22, hp, 4, 5, true);
        }
        if (maxHp > 99)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 21, y + 22, maxHp, 4, 5, true);
        }
        else if (maxHp > 9)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 21, y + 22, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 25, y + 22, maxHp, 4, 5, true);
        }
        else
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 21, y + 22, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 25, y + 22, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 29, y + 22, maxHp, 4, 5, true);
        }
        if (mp > 99)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 5, y + 28, mp, 4, 5, true);
        }
        else if (mp > 9)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 5, y + 28, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 9, y + 28, mp, 4, 5, true);
        }
        else
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 5, y + 28, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 9, y + 28, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 13, y + 28, mp, 4, 5, true);
        }
        if (maxMp > 99)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 21, y + 28, maxMp, 4, 5, true);
        }
        else if (maxMp > 9)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 21, y + 28, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 25, y + 28, maxMp, 4, 5, true);
        }
        else
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 21, y + 28, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 25, y + 28, 0, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 29, y + 28, maxMp, 4, 5, true);
        }
        GameCanvas.drawNumber(GameCanvas.numImage, x + 17, y + 22, 10, 4, 5, false);
        GameCanvas.drawNumber(GameCanvas.numImage, x + 17, y + 28, 10, 4, 5, false);
        // Level uses two digit columns, and a one-digit level gets a leading 0 drawn at x+25.
        if (level > 9)
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 25, y + 3, level, 4, 5, true);
        }
        else
        {
            GameCanvas.drawNumber(GameCanvas.numImage, x + 29, y + 3, level, 4, 5, true);
            GameCanvas.drawNumber(GameCanvas.numImage, x + 25, y + 3, 0, 4, 5, true);
        }
    }

    /**
     * Called from onKeyEvent and again from updateMovement whenever a new tile starts while state
     * is not 1. animStep restarts at 0 each time.
     */
    public void beginMove()
    {
        state = 1;
        cycleLength = 4;
        animStep = 0;
        walkStart = Math.abs(direction);
    }

    /**
     * Called once per movement tick. poseFrame takes walkStart plus animStep before the increment,
     * so four ticks show four consecutive frames and then the cycle repeats.
     */
    public void advanceAnimation()
    {
        if (animStep == 0)
        {
            // walkStart is the absolute direction, so walking cycles frames 1 to 4 or 6 to 9 of
            // playerFrames.
            poseFrame = walkStart;
        }
        else if (animStep == 1)
        {
            poseFrame = walkStart + 1;
        }
        else if (animStep == 2)
        {
            poseFrame = walkStart + 2;
        }
        else if (animStep == 3)
        {
            poseFrame = walkStart + 3;
        }
        animStep++;
        if (animStep >= cycleLength)
        {
            animStep = 0;
        }
    }

    /**
     * For kind 0, a key release in the middle of a tile leaves the walking pose in place.
     * updateMovement calls setIdle again once the tile step finishes. The idle frame is
     * |direction| - 1, which is 0 or 5.
     */
    public void setIdle()
    {
        if (kind == 0)
        {
            if (currentMap != null && currentMap.pendingAction == 0 && moveTimer == 0)
            {
                state = 0;
                poseFrame = Math.abs(direction) - 1;
                animStep = 0;
            }
        }
        else
        {
            state = 0;
            animStep = 0;
            // Companion base row: 0 for kind 1 and 4 for kind 2.
            poseFrame = kind - 1 << 2;
        }
    }

    /**
     * The order matters: loadFrameSize sets width and height, computeOffsets uses them, and
     * updatePixelPosition uses the offsets. Kind 0 frame 10 is 16 by 25, which gives offsetY -12.
     */
    public void startAttack()
    {
        state = 2;
        animStep = 0;
        if (kind > 0)
        {
            poseFrame = (kind - 1 << 2) + 2;
        }
        else
        {
            poseFrame = 10;
        }
        loadFrameSize();
        computeOffsets();
        updatePixelPosition();
    }

    /**
     * Kind 0 frame 12 is 19 px wide, so offsetX becomes (40 - 19) >> 1 = 10.
     */
    public void startDefend()
    {
        state = 5;
        animStep = 0;
        if (kind > 0)
        {
            poseFrame = (kind - 1 << 2) + 1;
        }
        else
        {
            poseFrame = 12;
        }
        loadFrameSize();
        computeOffsets();
        updatePixelPosition();
    }

    /**
     * Moves one step in dx and updates only the pixel position. tileIndex, centerX and centerY
     * stay as they were until refreshTile runs.
     */
    public void decrementRow()
    {
        dx--;
        updatePixelPosition();
    }

    public void startWalkBack()
    {
        state = 6;
        animStep = 0;
    }

    /**
     * render calls this each frame in state 6. animStep toggles between 0 and 1, so the pose swaps
     * on every render (10 and 11 for kind 0). The frame size is not reloaded here.
     */
    public void alternateFrame()
    {
        if (animStep < 1)
        {
            if (kind > 0)
            {
                poseFrame = (kind - 1 << 2) + 2;
            }
            else
            {
                poseFrame = 10;
            }
        }
        else if (kind > 0)
        {
            poseFrame = (kind - 1 << 2) + 3;
        }
        else
        {
            poseFrame = 11;
        }
        animStep = ++animStep % 2;
    }

    public void startWait()
    {
        state = 7;
        animStep = 0;
    }

    /**
     * render calls this each frame in state 7. It alternates the attack frame with a per-kind
     * frame: row 8 or 9 of otherFrames for companions, or row 13 for kind 0.
     */
    public void alternateWalkFrame()
    {
        if (animStep < 1)
        {
            if (kind > 0)
            {
                poseFrame = (kind - 1 << 2) + 2;
            }
            else
            {
                poseFrame = 10;
            }
        }
        else if (kind == 1)
        {
            poseFrame = 8;
        }
        else if (kind == 2)
        {
            poseFrame = 9;
        }
        else
        {
            poseFrame = 13;
        }
        animStep = ++animStep % 2;
    }

    /**
     * A direction of 0 is ignored, so a key with no direction keeps the current facing.
     */
    public void setDirection(int newDirection)
    {
        if (newDirection != 0)
        {
            direction = newDirection;
            updateImage();
        }
    }

    /**
     * Each direction has two accepted key codes. Opposite directions differ only in sign, which
     * updateImage and beginMove rely on.
     */
    public void mapKeyToDirection(int keyCode)
    {
        switch (keyCode)
        {
        case 1:
        case 16773122:
            pendingDir = 6;
            break;

        case 2:
        case 16773123:
            pendingDir = 1;
            break;

        case 5:
        case 16773124:
            pendingDir = -6;
            break;

        case 6:
        case 16773125:
            pendingDir = -1;
            break;

        default:
            pendingDir = 0;
            break;
        }
    }


    public void setSuppressKeys(boolean suppressKeys) {
        this.suppressKeys = suppressKeys;
    }


    /**
     * On press, a move is started only from state 0 or when the tile event is not taken. On
     * release, setIdle runs but moving stays true, so updateMovement finishes the current tile and
     * stops there because keyHeld is now false.
     */
    public void onKeyEvent(int keyCode, boolean pressed)
    {
        keyHeld = pressed;
        if (pressed)
        {
            mapKeyToDirection(keyCode);
            if (state == 0)
            {
               // Fire on an event tile starts that tile's event
               boolean isEventKey = game.currentMap.tiles[tileIndex].eventId != 0 && (16773126 == keyCode||8 == keyCode);
               if (isEventKey&& game.currentMap.tiles[tileIndex].blockFlag != 10)
                {
                setIdle();

                // While mapId is not -1, the tile's target map and arrival data are copied into
                // game. A mapId of -1 instead goes back to previousMapId. With actionCooldown at
                // 0, suppressKeys becomes true first, so the copy and the switch to gameState 10
                // below are both skipped.
                if (game.mapId != -1) {
                    if (actionCooldown == 0) {
                        setSuppressKeys(true);
                        game.host.setActive(true);
                        GameCanvas.gameState = 66;
                    }
                    if (!suppressKeys) {
                        game.previousMapId = game.mapId;
                        game.mapId = game.currentMap.tiles[tileIndex].targetMap;
                        game.arrivalTile = game.currentMap.tiles[tileIndex].arrivalTile;
                        game.arrivalDirection = game.currentMap.tiles[tileIndex].arrivalDirection;
                        game.arrivalGridX = game.currentMap.tiles[tileIndex].arrivalGridX;
                        game.arrivalGridY = game.currentMap.tiles[tileIndex].arrivalGridY;
                    }
                 } else {
                    game.mapId = game.previousMapId;
                    game.previousMapId = -1;
                }
                    if(!suppressKeys) {
                        GameCanvas.currentScene = GameCanvas.gameState;
                        GameCanvas.gameState = 10;
                    }
                // Returning here means an event key never also starts a walk.
                return;
                }
            }
            if(pendingDir != 0)
            {
                setDirection(pendingDir);
                beginMove();
                moving = true;
                // Checks triggers straight away with the new facing, so an NPC can be matched
                // before any step is taken.
                checkTriggers();
                if(game.currentMap.tiles[tileIndex].besideSign && direction == -6)
                    game.facingSign = true;
                else
                    game.facingSign = false;
            }
        } else
        {
            setIdle();
        }
    }

    /**
     * Frames for states 6 and 7 advance inside render, so their speed follows the render rate
     * rather than updateMovement.
     */
    public void render()
    {
        if (state == 3)
        {
            return;
        }
        if (state == 6)
        {
            alternateFrame();
        }
        else if (state == 7)
        {
            alternateWalkFrame();
        }
        GameCanvas.drawFrame(image, poseFrame, pixelX + 15, pixelY + 65, frameTable);
    }

    /**
     * Uses the same tile index formula as refreshTile: dx*w + dy*(w-1) + w. With w 10, dx 2 and dy
     * 3, the index is 20 + 27 + 10 = 57. Only a blockFlag of exactly 1 blocks. This target is dx -
     * 1, the step taken for direction 6.
     */
    public boolean canMoveUp()
    {
        return currentMap.tiles[(dx - 1) * currentMap.width + dy * (currentMap.width - 1) + currentMap.width].blockFlag != 1;
    }

    public boolean canMoveRight()
    {
        return currentMap.tiles[dx * currentMap.width + (dy + 1) * (currentMap.width - 1) + currentMap.width].blockFlag != 1;
    }

    public boolean canMoveLeft()
    {
        return currentMap.tiles[dx * currentMap.width + (dy - 1) * (currentMap.width - 1) + currentMap.width].blockFlag != 1;
    }

    /**
     * The target is dx + 1, the step taken for direction -1. canMoveRight checks dy + 1 for
     * direction 1, and canMoveLeft checks dy - 1 for direction -6.
     */
    public boolean canMoveDown()
    {
        return currentMap.tiles[(dx + 1) * currentMap.width + dy * (currentMap.width - 1) + currentMap.width].blockFlag != 1;
    }

    /**
     * True means the sprite should move on screen along that axis, either because it is past the
     * screen middle on that side or because the map's matching canMove check is false.
     * updateMovement sends the map an action for each axis where this is false.
     */
    public boolean canScrollLeft()
    {
        return centerX > GameCanvas.screenWidth >> 1 || !currentMap.canMoveUp();
    }

    public boolean canScrollRight()
    {
        return centerX < GameCanvas.screenWidth >> 1 || !currentMap.canMoveRight();
    }

    public boolean canScrollUp()
    {
        return centerY > GameCanvas.screenHeight >> 1 || !currentMap.canMoveDown();
    }

    public boolean canScrollDown()
    {
        return centerY < GameCanvas.screenHeight >> 1 || !currentMap.canMoveLeft();
    }

    /**
     * Runs once per tick. At moveTimer 0, each case checks for blocking and decides, axis by axis,
     * whether the sprite moves or the map gets an action, with a 200-range action when neither
     * axis moves the sprite. Every tick then shifts the pixels by one step. After stepsPerTile
     * ticks, dx or dy changes by one, and 5 * 4 = 20 px and 5 * 2 = 10 px match one projected
     * tile.
     */
    public void updateMovement()
    {
        if (!moving)
        {
            return;
        }
        switch (direction)
        {
        // Direction -1 increases dx, so on screen the sprite moves right and down, and both pixel
        // coordinates grow.
        case -1:
            if (moveTimer == 0)
            {
                if (!canMoveDown())
                {
                    moving = false;
                    setIdle();
                    return;
                }
                boolean scrollRight = canScrollRight();
                boolean scrollDown = canScrollDown();
                if (!scrollRight && !scrollDown)
                {
                    currentMap.setAction(202);
                }
                else
                {
                    if (scrollRight)
                    {
                        movingHorizontal = true;
                    }
                    else
                    {
                        currentMap.setAction(-100);
                    }
                    if (scrollDown)
                    {
                        movingVertical = true;
                    }
                    else
                    {
                        currentMap.setAction(-300);
                    }
                }
                if (state != 1)
                {
                    beginMove();
                }
            }
            if (movingVertical)
            {
                pixelY += stepY;
            }
            if (movingHorizontal)
            {
                pixelX += stepX;
            }
            moveTimer++;
            if (moveTimer >= stepsPerTile)
            {
                moveTimer = 0;
                dx++;
                refreshTile();
                // Runs before the continue test, so an encounter that clears keyHeld ends the walk on
                // this tile.
                checkEncounter();
                // Walking continues into the next tile only while the same direction key is still
                // held.
                if (!keyHeld || pendingDir != direction || pendingDir == 0)
                {
                    moving = false;
                    setIdle();
                }
            }
            break;

        // Direction 6 decreases dx, so the sprite moves left and up.
        case 6:
            if (moveTimer == 0)
            {
                if (!canMoveUp())
                {
                    moving = false;
                    setIdle();
                    return;
                }
                boolean scrollLeft = canScrollLeft();
                boolean scrollUp = canScrollUp();
                if (!scrollLeft && !scrollUp)
                {
                    currentMap.setAction(201);
                }
                else
                {
                    if (scrollLeft)
                    {
                        movingHorizontal = true;
                    }
                    else
                    {
                        currentMap.setAction(100);
                    }
                    if (scrollUp)
                    {
                        movingVertical = true;
                    }
                    else
                    {
                        currentMap.setAction(300);
                    }
                }
                if (state != 1)
                {
                    beginMove();
                }
            }
            if (movingVertical)
            {
                pixelY -= stepY;
            }
            if (movingHorizontal)
            {
                pixelX -= stepX;
            }
            moveTimer++;
            if (moveTimer >= stepsPerTile)
            {
                moveTimer = 0;
                dx--;
                refreshTile();
                checkEncounter();
                if (!keyHeld || pendingDir != direction || pendingDir == 0)
                {
                    moving = false;
                    setIdle();
                }
            }
            break;

        // Direction 1 increases dy, so the sprite moves left and down.
        case 1:
            if (moveTimer == 0)
            {
                if (!canMoveRight())
                {
                    moving = false;
                    setIdle();
                    return;
                }
                boolean scrollLeft = canScrollLeft();
                boolean scrollDown = canScrollDown();
                if (!scrollLeft && !scrollDown)
                {
                    currentMap.setAction(200);
                }
                else
                {
                    if (scrollLeft)
                    {
                        movingHorizontal = true;
                    }
                    else
                    {
                        currentMap.setAction(100);
                    }
                    if (scrollDown)
                    {
                        movingVertical = true;
                    }
                    else
                    {
                        currentMap.setAction(-300);
                    }
                }
                if (state != 1)
                {
                    beginMove();
                }
            }
            if (movingVertical)
            {
                pixelY += stepY;
            }
            if (movingHorizontal)
            {
                pixelX -= stepX;
            }
            moveTimer++;
            if (moveTimer >= stepsPerTile)
            {
                moveTimer = 0;
                dy++;
                refreshTile();
                checkEncounter();
                if (!keyHeld || pendingDir != direction || pendingDir == 0)
                {
                    moving = false;
                    setIdle();
                }
            }
            break;

        // Direction -6 decreases dy, so the sprite moves right and up.
        case -6:
            if (moveTimer == 0)
            {
                if (!canMoveLeft())
                {
                    moving = false;
                    setIdle();
                    return;
                }
                boolean scrollRight = canScrollRight();
                boolean scrollUp = canScrollUp();
                if (!scrollRight && !scrollUp)
                {
                    currentMap.setAction(203);
                }
                else
                {
                    if (scrollRight)
                    {
                        movingHorizontal = true;
                    }
                    else
                    {
                        currentMap.setAction(-100);
                    }
                    if (scrollUp)
                    {
                        movingVertical = true;
                    }
                    else
                    {
                        currentMap.setAction(300);
                    }
                }
                if (state != 1)
                {
                    beginMove();
                }
            }
            if (movingVertical)
            {
                pixelY -= stepY;
            }
            if (movingHorizontal)
            {
                pixelX += stepX;
            }
            moveTimer++;
            if (moveTimer >= stepsPerTile)
            {
                moveTimer = 0;
                dy--;
                refreshTile();
                checkEncounter();
                if (!keyHeld || pendingDir != direction || pendingDir == 0)
                {
                    moving = false;
                    setIdle();
                }
            }
            break;
        }
        // Runs after the tile step, so a walk that stopped on this tick has already reset state
        // through setIdle and does not advance.
        if (state == 1)
        {
            advanceAnimation();
        }
    }

    /**
     * Clearing both axis flags makes the next tile redo its own scroll decision in updateMovement.
     * startDx, startDy, endDx and endDy are all set to the new tile.
     */
    public void refreshTile()
    {
        movingHorizontal = false;
        movingVertical = false;
        centerX = pixelX + (width >> 1);
        centerY = pixelY + (height >> 1);
        tileIndex = dx * currentMap.width + dy * (currentMap.width - 1) + currentMap.width;
        endDx = startDx = dx;
        endDy = startDy = dy;
        checkTriggers();
        if (currentMap != null)
        {
            // Facing -6 on a special tile turns facingSign on; any other case turns it off.
            if(currentMap.tiles[tileIndex].besideSign && direction == -6)
                game.facingSign = true;
            else
                game.facingSign = false;
        }
    }

    /**
     * Called only at a tile boundary, so each new tile gets at most one roll.
     */
    public void checkEncounter()
    {
        // A tile whose imageIndex matches currentMap.encounterImageIndex acts only when
        // GameCanvas.randomInt(5) returns 0.
        if(currentMap.tiles[tileIndex].imageIndex == currentMap.encounterImageIndex)
            if(GameCanvas.randomInt(5) == 0)
            {
                // Sets gameState 10 with stateAfterLoading 26, and clears keyHeld so
                // updateMovement stops on this tile.
                keyHeld = false;
                game.stateAfterLoading = 26;
                GameCanvas.gameState = 10;
                enemies.removeAllElements();
            }
    }

    /**
     * NPCs are checked before foes, and an NPC in state 7 is skipped. Example with w 10: an NPC on
     * tile 57 with approachDirection 6 matches when the player stands on tile 67 facing 6. If the
     * npcs array is empty, triggerAhead keeps its earlier value.
     */
    public void checkTriggers()
    {
        if(currentMap.npcs != null)
        {
            for(int i = 0; i < currentMap.npcs.length; i++)
            {
                // An NPC fires only when the player faces its approachDirection and the NPC's tile
                // is the next one ahead. The first match returns, so foes are not checked on that
                // call.
                if(currentMap.npcs[i].approachDirection == direction && currentMap.npcs[i].state != 7 && neighborIndex(currentMap.npcs[i].tileIndex, currentMap.npcs[i].approachDirection) == tileIndex)
                {
                    game.triggerAhead = true;
                    currentTrigger = currentMap.npcs[i];
                    lastTrigger = currentTrigger;
                    game.messageId = currentTrigger.messageId;
                    return;
                }
                // Reset on every NPC that does not match, so triggerAhead ends false when nothing
                // matched.
                game.triggerAhead = false;
            }

        }
        if(currentMap.foes != null)
        {
            for(int i = 0; i < currentMap.foes.length; i++)
            {
                if(currentMap.foes[i].state != 7 && currentMap.foes[i].approachDirection == direction && neighborIndex(currentMap.foes[i].tileIndex, currentMap.foes[i].approachDirection) == tileIndex)
                {
                    game.triggerAhead = true;
                    // Replaces any earlier entry, so enemies holds only the foe found
                    // here.
                    enemies.removeAllElements();
                    enemies.addElement(currentMap.foes[i]);
                    currentTrigger = currentMap.foes[i];
                    lastTrigger = currentTrigger;
                    game.messageId = currentTrigger.messageId;
                    return;
                }
                game.triggerAhead = false;
            }

        }
    }

    /**
     * Returns the tile from which one step in dir lands on index, and -1 for any other dir. For
     * dir 1 the result is index - (w - 1), because a step in direction 1 adds w - 1 to the index.
     */
    public int neighborIndex(int index, int dir)
    {
        int result = -1;
        switch(dir)
        {
        case 1:
            result = index - currentMap.width + 1;
            break;

        case 6:
            result = index + currentMap.width;
            break;

        default:
            break;

        case -1:
            result = index - currentMap.width;
            break;

        case -6:
            result = (index + currentMap.width) - 1;
            break;
        }
        return result;
    }

    public void loadFrameSize()
    {
        // frameTable rows are four shorts (x, y, width, height), so the sprite's size follows the
        // frame in poseFrame.
        width = frameTable[(poseFrame << 2) + 2];
        height = frameTable[(poseFrame << 2) + 3];
    }

}

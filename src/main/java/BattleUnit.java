/**
 * 战棋场景单位 - 继承Sprite
 */
public class BattleUnit extends Sprite {

    /**
     * Stored for this unit's use; rendering itself goes through GameCanvas statics.
     */
    public GameCanvas game;

    public int messageId, originY;
    /**
     * Copied from initUnit; nothing in this class reads it.
     */
    public int approachDirection;  // 玩家须面朝的方向
    public String spriteName;  // 精灵资源名
    public String displayName;  // 角色显示名

    // 动画状态
    public int state;        // 状态: 0=站立, 2=待机, 5=攻击, 6=技能, 7=死亡
    /**
     * Selects a 4-short record in frameData. It must stay below the record count: 4 for most
     * sheets, 5 for frameDataSj.
     */
    public int poseFrame;       // 当前帧在帧数据中的索引
    public int frameToggle; // 状态帧计数器(用于技能动画)
    /**
     * Shared static array that loadSpriteData picks by kind; never write into it, or every unit
     * of that kind changes.
     */
    public short[] frameData; // 当前帧数据

    // 战斗属性
    public int attackPower;  // 攻击力
    public int hp;           // HP
    public int speed;        // 速度
    public int defense;      // 防御力
    /**
     * experience and gold, the rewards for beating the unit, are loaded from levelStats columns 6
     * and 7.
     */
    public int experience;
    public int gold;
    public boolean alive;
    /**
     * -1 means unset. loadLevelStats only sets it for kinds 15, 17, 21 and 22.
     */
    public byte priority;
    public byte actionIndex;

    // 技能名与攻击力
    public String title;
    public int attack;

    // ========== 静态等级数据 ==========
    // 每行 8 项: attackPower, HP, 速度, 攻击力, 防御力, 分值, 经验, 金钱; 行号为 kind - 10
    public static final short[] levelStats = {
        2, 30, 0, 30, 5, 4, 2, 20,
        3, 50, 0, 35, 7, 7, 5, 50,
        4, 200, 50, 45, 10, 17, 15, 100,
        4, 200, 200, 55, 12, 11, 200, 1000,
        5, 300, 100, 60, 15, 14, 400, 2000,
        8, 1200, 200, 100, 25, 17, 1200, 8000,
        10, 1800, 100, 120, 25, 16, 2000, 12000,
        11, 2500, 150, 150, 30, 26, 2200, 13000,
        12, 1200, 300, 180, 35, 30, 2500, 13000,
        3, 50, 0, 35, 7, 7, 5, 50,
        6, 300, 120, 70, 15, 14, 700, 3000,
        7, 600, 150, 80, 20, 19, 1000, 5000,
        9, 1500, 180, 120, 25, 19, 1500, 10000,
        4, 100, 0, 45, 10, 11, 10, 150,
        6, 200, 0, 60, 12, 12, 15, 150,
        8, 300, 0, 70, 15, 20, 20, 180,
        14, 5000, 500, 250, 50, 34, 3000, 15000,
        7, 250, 0, 60, 15, 16, 50, 150,
        11, 500, 100, 80, 20, 30, 30, 250,
        1, 1, 0, 30, 5, 4, 2, 20
    };

    // 帧数据
    // 格式: 每帧 x, y, 宽, 高

    // xhh 精灵帧
    public static final short[] frameDataXhh = {
        0, 0, 17, 27,    // 帧0
        17, 0, 21, 23,   // 帧1
        38, 0, 17, 27,   // 帧2
        55, 0, 17, 27    // 帧3
    };

    // qfjd 精灵帧
    public static final  short[] frameDataQfjd = {
        0, 69, 20, 28,   // 帧0
        0, 0, 32, 23,    // 帧1
        0, 23, 32, 23,   // 帧2
        0, 46, 32, 23    // 帧3
    };

    // tmmk 精灵帧
    public static final  short[] frameDataTmmk = {
        68, 0, 14, 29,   // 帧0
        0, 0, 26, 24,    // 帧1
        26, 0, 21, 29,   // 帧2
        47, 0, 21, 29    // 帧3
    };

    // killer 精灵帧
    public static final  short[] frameDataKiller = {
        0, 0, 31, 28,    // 帧0
        0, 84, 32, 25,   // 帧1
        0, 28, 31, 28,   // 帧2
        0, 56, 31, 28    // 帧3
    };

    // lsc 精灵帧
    public static final  short[] frameDataLsc = {
        20, 0, 17, 31,   // 帧0
        0, 0, 20, 29,    // 帧1
        37, 0, 17, 31,   // 帧2
        54, 0, 17, 31    // 帧3
    };

    // sj 精灵帧
    public static final  short[] frameDataSj = {
        134, 0, 14, 28,  // 帧0
        0, 0, 42, 35,    // 帧1
        42, 0, 32, 34,   // 帧2
        74, 0, 32, 34,   // 帧3
        106, 0, 28, 27   // 帧4
    };

    // zbj 精灵帧
    public static final  short[] frameDataZbj = {
        100, 0, 20, 28,  // 帧0
        68, 0, 32, 30,   // 帧1
        0, 0, 34, 33,    // 帧2
        34, 0, 34, 33    // 帧3
    };

    // wc 精灵帧
    public static final  short[] frameDataWc = {
        27, 0, 23, 31,   // 帧0
        0, 0, 27, 28,    // 帧1
        50, 0, 23, 31,   // 帧2
        73, 0, 23, 31    // 帧3
    };

    // ll 精灵帧
    public static final  short[] frameDataLl = {
        58, 0, 16, 29,   // 帧0
        0, 0, 22, 26,    // 帧1
        22, 0, 18, 29,   // 帧2
        40, 0, 18, 29    // 帧3
    };

    // ws 精灵帧
    public static final  short[] frameDataWs = {
        0, 0, 21, 30,    // 帧0
        21, 0, 21, 30,   // 帧1
        42, 0, 21, 30,   // 帧2
        63, 0, 21, 30    // 帧3
    };

    /**
     * priority and actionIndex start at -1 so that kinds without a special skill keep the unset
     * marker.
     */
    public BattleUnit(GameCanvas game, MapScene map) {
        super(map);
        this.game = game;
        this.priority = -1;
        this.actionIndex = -1;
    }

    /**
     * messageId is the message the unit's words start at; approachDirection is the way the player
     * faces it to talk or fight.
     */
    public void initUnit(int kind, int dx, int dy, int messageId, int approachDirection, String spriteName, int originY) {
        this.kind = kind;
        this.dx = dx;
        this.dy = dy;
        this.messageId = messageId;
        this.originY = originY;
        this.approachDirection = approachDirection;
        this.spriteName = spriteName;

        // 计算 tileIndex
        this.tileIndex = dx * map.width + dy * (map.width - 1) + map.width;

        // Must run before the image load. For kinds it knows, it replaces the passed spriteName,
        // which picks the file. Other kinds keep the caller's name.
        loadSpriteData();

        // An image is loaded only once per unit; later sprite changes do not reload it.
        if (image == null) {
            image = GameCanvas.loadImage("/" + this.spriteName + ".png");
        }

        // Whole-image size at first. For every kind except 50, startStand then narrows it to the
        // size of frame 0.
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }

        // Kind 50 is drawn as a plain image with no animation and no stats. levelStats covers
        // only kinds 10 to 29, so 50 must skip it.
        if (kind != 50) {
            startStand();
            loadLevelStats();
        }
        // Marks the start tile occupied. Nothing in this class clears it when the unit moves.
        map.tiles[tileIndex].blockFlag = 1;  // 初始化时标记瓦片为占用
        // Must come after width and height are final, because x and y are derived from them.
        updateScreenPos();
    }

    /**
     * 加载当前等级属性
     */
    public void loadLevelStats() {
        // Row start in levelStats: 8 shorts per row, row = kind - 10. Kind 13 gives offset 24.
        // Frames outside 10 to 29 throw ArrayIndexOutOfBoundsException.
        int offset = (kind - 10) << 3;
        // These overrides are applied on top of defaults only. Values set by an earlier kind are
        // not reset here.
        if (kind == 21 || kind == 15) {
            this.priority = 5;
            this.actionIndex = 5;
            this.title = "神打";
        } else if (kind == 22) {
            this.priority = 15;
            this.title = "神打";
        } else if (kind == 17) {
            this.priority = 16;
            this.title = "护罩";
        }
        // 读取等级数据
        attackPower = levelStats[offset];
        hp = levelStats[offset + 1];
        speed = levelStats[offset + 2];
        attack = levelStats[offset + 3];
        defense = levelStats[offset + 4];
        // score is a field of Sprite, filled from column 5.
        score = levelStats[offset + 5];
        experience = levelStats[offset + 6];
        gold = levelStats[offset + 7];
    }

    /**
     * 根据等级索引设置帧数据和属性
     */
    public void setKind(int kind) {
        // width and height are not refreshed here; they stay at the old kind's size until the
        // next startStand, startIdle or startAttack call.
        this.kind = kind;
        loadSpriteData();
        loadLevelStats();

        // 图片未加载时加载
        if (image == null) {
            // Skipped when an image already exists, so switching level keeps the old picture even
            // if spriteName changed.
            image = GameCanvas.loadImage("/" + spriteName + ".png");
        }
    }

    /**
     * 更新屏幕位置
     */
    public void updateScreenPos() {
        startDx = dx;
        startDy = dy;
        // Isometric tile 40 wide, 20 high, with the sprite centred horizontally. For dx=2, dy=1,
        // width 17: x = 20 + 11 = 31.
        x = (dx - dy) * 20 + ((40 - width) >> 1);
        // Aligns the sprite's bottom with the tile. For dx=2, dy=1, height 27: y = 30 - 14 = 16.
        y = (dx + dy) * 10 - (height - 10 - 3);
        endDx = startDx;
        endDy = startDy;
    }

    /**
     * 设置网格位置
     */
    public void setGridPos(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
        updateScreenPos();
    }

    /**
     * 开始待机动画
     */
    public void startIdle() {
        // Idle uses record 2. The size is updated before the position, because position depends on
        // it.
        state = 2;
        poseFrame = 2;
        updateFrameSize();
        updateScreenPos();
    }

    /**
     * 开始攻击动画
     */
    public void startAttack() {
        state = 5;
        frameToggle = 0;
        // The attack pose is record 1; its size must be loaded before updateScreenPos.
        poseFrame = 1;
        updateFrameSize();
        // The attack steps the unit one tile along dx and does not step it back. Tile occupancy is
        // not updated.
        dx++;
        updateScreenPos();
    }

    /**
     * 开始技能动画
     */
    public void startSkill() {
        // Neither poseFrame nor the size changes here; render drives the pose through advanceFrame.
        state = 6;
        frameToggle = 0;
    }

    /**
     * 技能动画帧切换
     */
    public void advanceFrame() {
        // Called once per render, so the skill pose alternates between records 2 and 3 at frame
        // rate. Width and height are not updated for these poses.
        if (frameToggle < 1) {
            poseFrame = 2;
        } else {
            poseFrame = 3;
        }
        frameToggle = (frameToggle + 1) % 2;
    }

    /**
     * 开始站立状态
     */
    public void startStand() {
        state = 0;
        poseFrame = 0;
        updateFrameSize();
    }

    /**
     * 开始死亡动画
     */
    public void startDie() {
        // State 7 makes render draw nothing; no death frames are shown.
        state = 7;
        frameToggle = 0;
    }

    /**
     * 渲染
     */
    public void render() {
        // A dead unit is not drawn at all.
        if (state == 7) {
            return;
        }
        // Kind 50 has no frameData, so it is drawn as the whole image.
        if (kind == 50) {
            GameCanvas.graphics.drawImage(image, x + map.drawX, y + map.drawY, 0);
        } else {
            if (state == 6) {
                // Advancing inside render ties the skill animation speed to the draw rate.
                advanceFrame();
            }
            GameCanvas.drawFrame(image, poseFrame, x + map.drawX, y + map.drawY, frameData);
        }
    }

    /**
     * 加载对应kind的精灵资源和帧数据
     */
    public void loadSpriteData() {
        // Kinds not listed leave frameData, spriteName and displayName unchanged. Kind 50 relies
        // on this.
        switch (kind) {
            case 10: case 19: case 23: case 24: case 25:
                frameData = frameDataXhh;
                spriteName = "xhh";
                displayName = "街道小混混";
                break;
            case 11:
                frameData = frameDataQfjd;
                spriteName = "qfjd";
                displayName = "裘府家丁";
                break;
            case 12:
                frameData = frameDataKiller;
                spriteName = "killer";
                displayName = "杀手";
                break;
            case 13:
                frameData = frameDataTmmk;
                spriteName = "tmmk";
                displayName = "囤门窟魔";
                break;
            case 14: case 20: case 21: case 22:
                frameData = frameDataLsc;
                spriteName = "lsc";
                displayName = "李邵虫";
                break;
            case 15: case 26:
                frameData = frameDataSj;
                spriteName = "sj";
                displayName = "宋江";
                break;
            case 16:
                frameData = frameDataZbj;
                spriteName = "zbj";
                displayName = "猪八戒";
                break;
            case 17:
                frameData = frameDataWc;
                spriteName = "wc";
                displayName = "旺财";
                break;
            case 18:
                frameData = frameDataLl;
                spriteName = "ll";
                displayName = "雷洛";
                break;
            case 27:
                frameData = frameDataQfjd;
                spriteName = "qfjd";
                displayName = "朱八戒府第家丁";
                break;
            case 28:
                frameData = frameDataKiller;
                spriteName = "killer";
                displayName = "兰桂坊不夜城杀手";
                break;
            case 29:
                frameData = frameDataWs;
                spriteName = "ws";
                displayName = "武松";
                break;
        }
    }

    /**
     * 更新帧尺寸
     */
    public void updateFrameSize() {
        // Each record is x, y, w, h; poseFrame << 2 is the record start, and +2 and +3 pick w and
        // h. poseFrame = 2 reads indices 10 and 11.
        width = frameData[(poseFrame << 2) + 2];
        height = frameData[(poseFrame << 2) + 3];
    }

}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
    public Host host2 = null;
    public final int screenWidth;
    public JpmMIDlet midlet;          
    public Thread gameThread;          
    public MapScene level;           
    public int currentId;           
    public int cursorCol;           
    public int energy;              
    public int flag;                
    public int menuRows;                
    public int mapId;           
    public MapScene bonusLevel;       
    public MapScene activeLevel;         
    public MapScene infoPanel;        
    public Player2 player;
    public Player2 [] heroes;           
    public boolean exitRequested;          
    public boolean paused;          
    public int action;              
    public static int counter;
    public static int gameState;    
    public static int currentScene;
    public static Item [] goods;          
    public Skill [] actionTemplates;
    public int frame;               
    public int actionType;             
    public boolean actionPending;             
    public byte difficulty;
    public byte buyTab;                
    public byte armorType;            
    public byte bootsType;            
    public byte facing;                
    public int comboCount;               
    public int turn;                
    /**
     * Saved and loaded byte by byte in nested order.
     */
    public byte [][][] cellBuffers;
    public Vector party;  //队伍信息          
    public boolean soundOn;             
    public int actionType2;           
    public int battleStep;             
    public int cursorPos;
    public int menuIndex;
    public int activeIndex;
    public int selectedMember;
    public int scrollOffset;
    public int selectedIndex;             
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public int menuLineHeight;
    public boolean firstRun;
    public int cameraX;
    public int cameraY;
    public int menuScroll;
    public String[] cachedText;
    public int textLine;
    public String[] menuLabels2;
    public long frameStartMillis;
    public long frameElapsed;
    /**
     * Target length of one loop pass in milliseconds.
     */
    public byte frameDelayMs;
    public Vector battleUnits;
    public boolean busy;
    public int battleRound;
    public int battleTurn;
    public String messageText;
    public int eventId;
    /**
     * Each row is left, top, width and height of a touch button, in the order isInsideRect
     * expects.
     */
    private static final int[][] buttonRects;
    public boolean isPaused;
    public int bonusDamage;
    public int heroFlashTimerA;
    public int bonusDefense;
    public int heroFlashTimerB;
    public int heroFlashC;
    public int heroFlashTimerC;
    public int bonusType;
    public int bonusDefType;
    public int selectedHeroIndex;
    public boolean hasSave;
    public byte itemEffectKind;
    public int fadeValue;
    public int experience;
    public int nextActionId;
    public int bonusGold;
    public String caption;
    public int creditSpeed;
    public int creditPage;
    public int creditLines;
    public int creditEnd;
    // x/y pairs of the hero positions in battle
    public static final byte[] heroSpawnPositions;
    // x/y pairs of the enemy positions in battle
    public static final byte[] enemySpawnPositions;

    @Override
    public void run() {
        while (!exitRequested) {
            frameStartMillis = System.currentTimeMillis();
            // Each pass handles the work for the current state. States not listed here do nothing
            // in this loop and only repaint.
            switch (gameState) {
            case 0:
                
                loadStep();
                break;

            case 41:
                if (frame == 1) {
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
                    if (creditSpeed != 26) {
                        // This snapshots the map position so a later mapId of -1 can restore it.
                        // It is skipped while isPaused is set, so loading a save does not
                        // overwrite the loaded snapshot.
                        if (level != null && mapId > 0 && !isPaused) {
                            difficulty = (byte) player.x;
                            buyTab = (byte) player.y;
                            armorType = (byte) level.gridX;
                            bootsType = (byte) level.gridY;
                            facing = (byte) player.direction;
                            cameraX = player.pixelX;
                            cameraY = player.pixelY;
                        }
                        int i;
                        if (currentId >= 0) {
                            //qingchumigu
                            if (activeLevel != null && activeLevel.labels != null) {
                                // Clears the tile value under every label of the outgoing level
                                // before it is swapped.
                                for (i = 0; i < activeLevel.labels.length; i++) {
                                    activeLevel.tiles[activeLevel.labels[i].tileIndex].value = 0;
                                }
                            }
                            if (mapId != -1) {
                                if (activeLevel != null) {
                                    
                                    activeLevel.tileImages = null;
                                    activeLevel.sprites = null;
                                    activeLevel = null;
                                    level = null;
                                    player.map2 = null;
                                    System.gc();
                                }
                                //shuaxin
                                activeLevel = createMenuDialog();
                            } else {
                                
                                // mapId -1 returns to the previous map. The bonus level is
                                // released, and activeLevel is reused when it still exists.
                                level = null;
                                player.map2 = null;
                                if (bonusLevel != null) {
                                    
                                    bonusLevel.tileImages = null;
                                    bonusLevel = null;
                                }
                                if (activeLevel == null) {
                                    
                                    activeLevel = createMenuDialog();
                                }
                                System.gc();
                                if (currentId >= 0) {
                                    // Adds objects for each entry in row comboCount of tileLinks
                                    // that equals currentId. A row may match more than once.
                                    for (i = 0; i < GameConfig.tileLinks[comboCount].length; i++) {
                                        if (currentId == GameConfig.tileLinks[comboCount][i]) {
                                            if (GameConfig.branchTable[comboCount][i] != null) {
                                                activeLevel.createObjects(GameConfig.branchTable[comboCount][i], GameConfig.labelTable[comboCount][i], null);
                                            }
                                        }
                                    }
                                }
                            }
                            if (activeLevel != null) {                            	
                                if (mapId != -1) {
                                    // A normal entry places the player on the spawn of tile
                                    // cursorCol. A return restores the snapshot from difficulty,
                                    // buyTab, facing, armorType and bootsType.
                                    player.x = activeLevel.tiles[cursorCol].spawnX;
                                    player.y = activeLevel.tiles[cursorCol].spawnY;
                                    player.direction = energy;
                                    activeLevel.setPosition(flag, menuRows);
                                } else {
                                    player.x = difficulty;
                                    player.y = buyTab;
                                    player.direction = facing;
                                    activeLevel.setPosition(armorType, bootsType);                                                                  
                                }
                            }
                            level = activeLevel;
                            player.map2 = activeLevel;                            
                        } else {
                            if (currentId == -1) {
                                //zhungbeitiaozhua
                                bonusLevel = new MapScene(this, -1, GameConfig.defaultRecord);
                                bonusLevel.createObjects(GameConfig.extraShorts, GameConfig.keyNames, null);
                                // Only these comboCount values change the status of label 3 on the
                                // bonus level.
                                switch (comboCount) {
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
                                player.x = GameConfig.miscBytes[0];
                                player.y = GameConfig.miscBytes[1];
                                player.direction = GameConfig.miscBytes[4];
                                level = bonusLevel;
                                player.map2 = bonusLevel;                              
                            }
                        }
                        
                        // Directions 6 and -1 map to -direction + 5, which gives -1 and 6. Every
                        // other direction maps to -direction - 5, so 2 gives -7.
                        player.setPosition(player.x, player.y, player.direction != 6 && player.direction != -1 ?  -player.direction - 5 : -player.direction + 5);
                        if (mapId == -1) {
                            // These are assigned after setPosition, so the snapshot pixel
                            // coordinates are what remain on a return.
                            player.pixelX = cameraX;
                            player.pixelY = cameraY;
                        }
                        player.moving = false;
                    } else {
                        // The battle scene is rebuilt only when the menu code changes. The old one
                        // is nulled first so gc can free it before the new one is allocated.
                        if (getMenuCode() != turn) {
                            turn = getMenuCode();
                            infoPanel = null;
                            System.gc();
                            infoPanel = new MapScene(this, turn, null);
                        }
                        if (infoPanel == null) {
                            infoPanel = new MapScene(this, turn, null);
                        }
                        initLevel();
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
                    try {
                        // Only record 1 is read. The field order below must match what saveRecord
                        // writes.
                        RecordStore store = RecordStore.openRecordStore("yy", true);
                        // On an empty store a default state is written at once and flagged as a
                        // first run. The loading below is then skipped.
                        if (store.getNumRecords() <= 0) {
                            resetState();
                            saveRecord();
                            firstRun = true;
                            break;
                        }
                        firstRun = false;
                        byte[] buf = store.getRecord(1);
                        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                        DataInputStream dis = new DataInputStream(bais);
                        currentId = dis.readByte();
                        mapId = dis.readByte();
                        comboCount = dis.readByte();
                        
                        // These two bytes are read and discarded to keep the layout aligned.
                        dis.readByte();
                        dis.readByte();
                        fadeValue = dis.readByte();
                        experience = dis.readInt();
                        nextActionId = dis.readByte();
                        bonusGold = dis.readInt();
                        flag = dis.readByte();
                        menuRows = dis.readByte();
                        energy = dis.readByte();         
                        cursorCol = dis.readInt();            
                        difficulty = dis.readByte();               
                        buyTab = dis.readByte();                 
                        facing = dis.readByte();              
                        armorType = dis.readByte();               
                        bootsType = dis.readByte();              
                        cameraX = dis.readShort();              
                        cameraY = dis.readShort();              
                        Player2.timeLeft = dis.readInt();
                        int i;
                        // Each list is a count byte followed by index/amount pairs. The amount is
                        // written to the shared goods entry, so a goods index that appears twice
                        // keeps the last amount.
                        int c = dis.readByte();
                        Player2.placedUnits.removeAllElements();
                        for (i = 0; i < c; ++i) {                        	
                            byte itemIndex = dis.readByte();
                            byte amount = dis.readByte();
                            Player2.placedUnits.addElement(goods[itemIndex]);
                            goods[itemIndex].count = amount;
                        }
                        c = dis.readByte();
                        Player2.reserveUnits.removeAllElements();
                        for (i = 0; i < c; ++i) {                        	
                            byte itemIndex = dis.readByte();
                            byte amount = dis.readByte();
                            Player2.reserveUnits.addElement(goods[itemIndex]);
                            goods[itemIndex].count = amount;
                        }
                        //上边两个局部变量:物品编号,物品数量
                        c = dis.readByte();
                        Player2.pendingUnits.removeAllElements();
                        for (i = 0; i < c; ++i) {
                            byte itemIndex = dis.readByte();
                            byte amount = dis.readByte();
                            Player2.pendingUnits.addElement(goods[itemIndex]);
                            goods[itemIndex].count = amount;
                        }
                        // Reserve items with rarity 101 move to pendingUnits. The index steps back
                        // after each removal because the following elements shift down.
                        for (i = 0; i < Player2.reserveUnits.size(); ++i) {
                            Item item = (Item) Player2.reserveUnits.elementAt(i);
                            if (item.rarity == 101) {
                                Player2.pendingUnits.addElement(item);
                                Player2.reserveUnits.removeElementAt(i);
                                i--;
                            }
                        }
                        // A count of 1 adds hero 1 and a count of 2 adds hero 2. A count of 3 or
                        // more adds both, and zero or less adds none.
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
                            // The level is at least 1, and at least 5 when the hero's frame is
                            // above 0.
                            if (heroes[i].level <= 0) {
                                heroes[i].level = 1;
                            }
                            if (heroes[i].frame > 0 && heroes[i].level < 5) {
                                heroes[i].level = 5;
                            }
                            // Stats are derived from the level first. The saved experience, attack
                            // and defense read next overwrite the derived values.
                            heroes[i].loadLevelStats(heroes[i].level, heroes[i].frame);
                            heroes[i].experience = dis.readInt();
                            heroes[i].attack = dis.readInt();
                            heroes[i].defense = dis.readInt();
                            heroes[i].primaryUnit = goods[dis.readByte()];
                            heroes[i].secondaryUnit = goods[dis.readByte()];
                            byte pcc = dis.readByte();                            
                            heroes[i].party.removeAllElements();
                            // Skills are stored as triples of template index, level and hits.
                            // levelUp runs after the level is set, and the saved hits are applied
                            // after levelUp so they take precedence.
                            for (c = 0; c < pcc; ++c) {
                                byte index = dis.readByte();
                                byte lv = dis.readByte();
                                byte hits = dis.readByte();
                                heroes[i].party.addElement(actionTemplates[index]);
                                actionTemplates[index].level = lv;
                                actionTemplates[index].levelUp();
                                actionTemplates[index].hits = hits;
                            }
                        }
                        
                        // Every cell byte is read in nested order, so the array dimensions must
                        // match those used when the record was written.
                        for (i = 0; i < cellBuffers.length; ++i) {
                            for (int page = 0; page < cellBuffers[i].length; ++page) {
                                for (int k = 0; k < cellBuffers[i][page].length; ++k) {
                                    cellBuffers[i][page][k] = dis.readByte();
                                }
                            }
                        }
                        
                        dis.close();
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                    } catch (IOException e) {
                    }
                }
                break;
                //保存游戏
            case 46:
                if (frame == 1) {
                    // Copies the grid position, direction and tile index into the fields that
                    // saveRecord writes. Entering a map with mapId other than -1 uses these fields
                    // to place the player.
                    flag = level.gridX;
                    menuRows = level.gridY;
                    energy = player.direction;
                    cursorCol = player.tileIndex;
                    saveRecord();
                }
                break;
            }
            repaint();
            serviceRepaints();
            try {
                frameElapsed = System.currentTimeMillis() - frameStartMillis;
                // This subtracts the time spent on work so a loop lasts about frameDelayMs. For
                // example, a delay of 80 with 30 ms of work sleeps 50. An elapsed time of 0, or of
                // 60 or more, sleeps the full delay.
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
        // Music stops and the MIDlet is destroyed only after exitRequested ends the loop.
        stopMusic();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void setSpriteStatus(int status) {
        // Requires a bonusLevel with at least four labels.
        bonusLevel.labels[3].frame3 = status;
    }

    public int getStageBand() {
        // Maps currentId to the enemy level used in battle. For example, 0 to 5 gives 10, 10 to 18
        // gives 23, and 26 or more gives 25.
        if (currentId < 6) {
            return 10;
        }
        if (currentId < 10) {
            return 19;
        }
        if (currentId < 19) {
            return 23;
        }
        if (currentId < 26) {
            return 24;
        }
        return 25;
    }

    public void initLevel() {
        // Same snapshot as when entering a map, so the position can be restored after the battle.
        if (level != null) {
            difficulty = (byte) player.x;
            buyTab = (byte) player.y;
            armorType = (byte) level.gridX;
            bootsType = (byte) level.gridY;
            facing = (byte) player.direction;
            cameraX = player.pixelX;
            cameraY = player.pixelY;
        }
        int i;
        for (i = 0; i < party.size(); ++i) {
            Player2 hero = (Player2) party.elementAt(i);
            hero.map2 = infoPanel;
            // Hero i uses bytes 2i and 2i+1, so the party must not outnumber the position pairs.
            hero.setPosition(heroSpawnPositions[i << 1], heroSpawnPositions[(i << 1) + 1], 6);
            hero.startAttack();
            if (hero.attack <= 0) {
                // State 3 marks a hero with no attack left. The revive items check for this state.
                hero.state = 3;
            }
        }
        level = infoPanel;        
        // With no encounter waiting, enemies are generated. A solo party always faces exactly one.
        if (Player2.touchingItems.size() <= 0) {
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
            	BattleUnit unit = new BattleUnit(this, infoPanel);
            	Player2.touchingItems.addElement(unit);
            	unit.setLevel(getStageBand());
            	unit.startIdle();
            	unit.setGridPos(enemySpawnPositions[i5 << 1], enemySpawnPositions[(i5 << 1) + 1]);                               
            }
        } else {
        	// An existing encounter reuses only its first unit. Its map coordinates are kept in
        	// battleRound and battleTurn before it is moved to the battle spot.
        	BattleUnit unit = (BattleUnit) Player2.touchingItems.elementAt(0);
            unit.map = infoPanel;
            unit.startIdle();
            battleRound = unit.x;
            battleTurn = unit.y;
            unit.setGridPos(enemySpawnPositions[0], enemySpawnPositions[1]);
        }
        Sprite[] units = new Sprite[party.size() + Player2.touchingItems.size()];
        for (i = 0; i < party.size(); ++i) {
            units[i] = (Player2) party.elementAt(i);
        }
        int cnt = 0;
        for (i = party.size(); i < party.size() + Player2.touchingItems.size(); ++i,++cnt) {
            units[i]= (BattleUnit) Player2.touchingItems.elementAt(cnt);
        }
        // Bubble sort by descending score. It swaps only on a strict less-than, so at equal scores
        // heroes stay ahead of enemies.
        for (i = 0; i < units.length; ++i) {
            for (int c = 0; c < units.length - i - 1; ++c) {
                if (units[c].score < units[c+1].score) {
                    Sprite tmp = units[c];
                    units[c] = units[c + 1];
                    units[c + 1] = tmp;                   
                }
            }
        }
        if (battleUnits == null) {
            battleUnits = new Vector();
        }
        for (i = 0; i < units.length; ++i) {
            battleUnits.addElement(units[i]);
        }
        // These fields reset the battle menu and step for state 26.
        gameState = 26;
        battleStep = -1;
        cursorPos = 0;
        selectedIndex = 0;
        scrollOffset = 0;
        actionType2 = 0;
        if (soundOn) {
            playMidi("/vs.mid");
            startMusic(-1);
        }
    }

    public void updateDrawOrder(Sprite spr, int offset) {        
        // The offset changes only the sort key here; spr.score itself is left unchanged.
        int score = spr.score + offset;
        int i;
        for (i = 0; i < battleUnits.size(); ++i) {
            if (((Sprite) battleUnits.elementAt(i)).serial == spr.serial) {
                battleUnits.removeElementAt(i);
            }
        }
        boolean inserted = false;
        for (i = 0; i < battleUnits.size(); ++i) {
            // Inserting before the first entry with a score no higher keeps the list in descending
            // order. A tie goes ahead of the existing equal entry.
            if (score >= ((Sprite) battleUnits.elementAt(i)).score) {
                battleUnits.insertElementAt(spr, i);
                inserted = true;
                break;
            }
        }       
        if (!inserted) {
            battleUnits.addElement(spr);
        }
        // Clearing the flag makes a pending reorder from updateTimers run once.
        hasSave = false;        
    }

    public void updateTimers() {
    	// 更新定时器
            if (heroFlashTimerA >= 0) {
                heroFlashTimerA--;
                if (heroFlashTimerA < 0) {
                    bonusDamage = 0;
                }
            }
            if (heroFlashTimerB >= 0) {
                heroFlashTimerB--;
                if (heroFlashTimerB < 0) {
                    bonusDefense = 0;
                }
            }
            if (heroFlashTimerC >= 0) {
                heroFlashTimerC--;
                if (heroFlashTimerC < 0) {
                    heroFlashC = 0;
                    // When timer C ends, the hero is re-sorted without the bonus offset.
                    updateDrawOrder((Player2) party.elementAt(selectedHeroIndex), 0);
                }
            }
            // Set by item effect 7. This re-sorts the hero with the bonus added, once.
            if (hasSave) {
                updateDrawOrder((Player2) party.elementAt(selectedHeroIndex), heroFlashC);
            }
            if (busy) {
                // 更新消息文本
                messageText = readMessage(eventId);
                battleStep = 30;
            }
     
    }

    public void enterLoadingState() {
        gameState = 25; // 设置游戏状态为25
        if (Player2.currentTrigger != null) {
            // actionPending is cleared only when a trigger is active.
            actionPending = false;
        }
        loadTitleText(); // 加载标题文本
        creditLines = 0;
        creditEnd = 0;
    }

    public void loadTitleText() {
        caption = null; // 清空
        System.gc(); // 手动回收
        caption = readMessage(creditPage);
    }

    public boolean isInsideRect( int x,  int y,  int l,  int t,  int w,  int h) {
        // Comparisons are strict, so edges are outside. With l 10 and w 20, x from 11 to 29
        // matches.
        return x > l && x < l + w && y > t && y < t + h;
    }

    public int findButtonAt( int x,  int y) {
         int buttonIndex = -1;
        // The first matching rectangle wins. The result is -1 when none contains the point.
        for (int loop = 0; loop < buttonRects.length; ++loop) {
            if (isInsideRect(x, y, buttonRects[loop][0], buttonRects[loop][1], buttonRects[loop][2], buttonRects[loop][3])) {
                buttonIndex = loop;
                break;
            }
        }
        return buttonIndex;
    }

    public void pointerReleased( int x,  int y) {
         // Only buttons 0 and 1 send a release. Button 2 sends a press only.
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
                // 48 is Canvas.KEY_NUM0.
                keyCode = 48;
                break;
            default:
                return;
            }
            this.keyPressed(keyCode);
    }

    public void keyPressed( int keyCode) {
        paused = true;
        // This runs before action is passed to the player.
        setPaletteByKey(keyCode);
        if (gameState == 1 || gameState == 14) { // 如果游戏状态为1或14
            player.onKeyEvent(action, true); // 触发玩家键盘事件
        }
        handleKeyAction(); // 处理按键操作
    }

    public void keyReleased( int keyCode) {
        paused = false;
        if (gameState == 1 || gameState == 14) { // 如果游戏状态为1或14
            player.onKeyEvent(action, false); // 触发玩家键盘事件
        }
    }

    public void performAction() {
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
            // The current state is kept so the help screen can return to it.
            currentScene = gameState;
            gameState = 41;
            break;
        case 3:        	
            soundOn = !soundOn;
            if (soundOn) {
                playMidi("/menu.mid");
                startMusic(-1);                
                // Label 3 is replaced so the menu reflects the toggled setting.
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

    public void confirmAction() {
        switch (menuIndex) {
        case 0:
            gameState = 46;
            break;
        case 1:
            // Reset the position so a fresh load enters cleanly. isPaused stops the next map entry
            // from overwriting the loaded snapshot.
            currentId = 0;
            mapId = 0;
            fadeValue = 100;
            isPaused = true;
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
        // Every choice resets the menu cursor to the first row.
        menuIndex = 0;
    }

    public void applyItemEffect( Item item) {
    	Player2 activeHero = (Player2) party.elementAt(activeIndex);
        Player2 selectedHero = (Player2) party.elementAt(selectedMember);
        switch (actionType) {
        case 3:
            // Revives a hero in state 3, with attack 1 in this case or full attack in case 4.
            if (activeHero.state == 3) {
                activeHero.startAttack();
                activeHero.attack = 1;
                updateDrawOrder(activeHero, 0);
            }
            break;
        case 4:
            if (activeHero.state == 3) {
                activeHero.startAttack();
                activeHero.attack = activeHero.maxAttack;
                updateDrawOrder(activeHero, 0);
            }
            break;
        case 5:
            // Effects 5 to 7 apply only in battle state 26 and last for the timer counted down in
            // updateTimers.
            if (gameState == 26) {
                activeHero.spriteOffsetX = item.kind;
                bonusDamage = item.kind;
                heroFlashTimerA = 5;
                bonusType = activeHero.frame;
            }
            break;
        case 6:
            if (gameState == 26) {
                activeHero.spriteOffsetY = item.buffType;
                bonusDefense = item.buffType;
                heroFlashTimerB = 5;
                bonusDefType = activeHero.frame;
            }
            break;
        case 7:
            if (gameState == 26) {
                activeHero.spriteWidth = item.buffAmount;
                heroFlashC = item.buffAmount;
                heroFlashTimerC = 5;
                selectedHeroIndex = activeIndex;
                hasSave = true;
            }
            break;
        case 9:
            // Restores half of maxAttack, capped at the maximum. With a max of 100 and 70 current,
            // the result is 100 rather than 120.
            activeHero.attack += activeHero.maxAttack >> 1;
            if (activeHero.attack > activeHero.maxAttack) {
                activeHero.attack = activeHero.maxAttack;
            }
            // Records which effect ran. 1 to 3 are attack effects and 4 to 6 are defense effects.
            itemEffectKind = 1;
            break;
        case 10:
            activeHero.attack = activeHero.maxAttack;
            itemEffectKind = 2;
            break;
        case 11:
        	int index;
            for (index = 0; index < party.size(); ++index) {
            	Player2 other = (Player2) party.elementAt(index);
                other.attack += other.maxAttack >> 1;
                if (other.attack > other.maxAttack) {
                    other.attack = other.maxAttack;
                }
            }
            itemEffectKind = 3;
            break;
        case 12:
            activeHero.defense += activeHero.maxDefense >> 1;
            if (activeHero.defense > activeHero.maxDefense) {
                activeHero.defense = activeHero.maxDefense;
            }
            itemEffectKind = 4;
            break;
        case 13:
            activeHero.defense = activeHero.maxDefense;
            itemEffectKind = 5;
            break;
        case 14:
            for (index = 0; index < party.size(); ++index) {
            	Player2 other = (Player2) party.elementAt(index);
            	other.defense += other.maxDefense >> 1;
                if (other.defense > other.maxDefense) {
                	other.defense = other.maxDefense;
                }
            }
            itemEffectKind = 6;
            break;
            default:
        }
    }
}

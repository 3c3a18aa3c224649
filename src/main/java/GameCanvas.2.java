import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose draw methods each render one frame and advance counters such as frame and
 * animFrame, so every delay below is counted in calls, not in time.
 */
public class GameCanvas extends Canvas implements Runnable
{
  public SmsPurchaseDialog host=null;
  public final int baseId;
  public JpmMIDlet midlet;
  public Thread gameThread;
  public MapScene level;
  public int areaW,areaH,mapId,sceneId;
  public MapScene activeLevel;
  public Player2 player;
  public Player2[] heroes;
  /**
   * Shared by every draw method; it must be set before any of them is called.
   */
  public static Graphics graphics;
  public static Random rnd;
  public boolean paused;
  public int turn;
  public static int screenWidth,screenHeight,gameState;
  public static int currentScene;
  public static Image attackIcon,levelImage=loadImage("/lv.png"),spriteSheet;
  public int comboCount;
  public Vector buyList;
  
  public int frame,
  promptX,
  actionType,
  cursor,
  cursorCol;
  
  public Vector party;
  public byte levelUpIndex;
  public int cameraX2;
  public boolean gameOver;
  public int row,baseX,eventIndex;
  public static final String[] menuNames;
  public byte alreadyHereFlag;
  public Image bgImage,actionBarImage;
  
  public int actionType2,
  battleStep,
  targetIndex,
  cursorPos,
  actorIndex,
  damage,
  dialogWidth,
  effectY,
  bagSize,
  escapeAttempts;
  
  public boolean endTurn,gameOver2;
  public Image btnImage,btnPressImage;
  public static final String[] xuan_items;
  public int menuIndex;
  public final String[] innMenuLabels;
  
  public int baseY,
  animFrame,
  activeIndex,
  selectedMember,
  scrollOffset,
  selectedIndex,
  frameCount;
  
  public Vector battleUnits;
  public boolean damageBlocked;
  public String messageText;
  public int bonusDamage,bonusDefense,bonusType,bonusDefType;
  public byte itemEffectKind,battleFlag;
  public String aboutText;
  
  public static final Font font;
  public static final short[] iconOffsets,cursorRects;
  
  //主菜单
  public void drawMenu()
  {
    graphics.setColor(0);
    graphics.fillRect(0,0,screenWidth,screenHeight);
    
    renderWorld();
    
    drawMenuBox(graphics,innMenuLabels,menuIndex, 0, 0, screenWidth, screenHeight, font, 0xFFFFFF, 0, 0, 0xFF0000, true);
  }
  
  //获得物品
  public void drawItemObtained()
  {
    graphics.setColor(0);
    graphics.fillRect(0,0,screenWidth,screenHeight);
    
    graphics.setColor(0xFFFFFF);    
    
    // Frame 0 adds the item exactly once; later frames only show its name. Resetting frame before
    // leaving lets the next visit add a new item.
    if(frame==0)
    {
      // The +2 keeps buyList entries 0 and 1 out of the draw, so buyList must hold at least two
      // more entries than the largest value randomInt(12) returns.
      eventIndex=randomInt(12)+2;
      
      Item item1=(Item)buyList.elementAt(eventIndex);
      
      final Player2 hero=player;
      
      addCard(hero.placedUnits,item1,0);
    }
    else
    {
      final Item item=(Item)buyList.elementAt(eventIndex);
      // Anchor 65 is Graphics.HCENTER|Graphics.BASELINE, so the text is centred on x with its
      // baseline at y.
      graphics.drawString("得到"+item.name,screenWidth>>1,screenHeight>>1,65);      
      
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
    renderWorld();
    
    graphics.setColor(0xFFFFFF);
    graphics.drawString("选择要去的站点：", screenWidth>>1, (screenHeight>>1)-46,65);
    
    drawMenuBox(graphics,menuNames,menuIndex,0,0,screenWidth, screenHeight,font,0xFFFFFF,0,0,0xFF0000,true);
    
    // The notice stays up for 11 frames (frame 0 to 10), then the flag clears.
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
  
  public void drawMessageBox(String str, int boxWidth, int boxHeight)
  {
    graphics.setColor(0);
    // Centres the box, e.g. a 240-wide screen and 120-wide box give x=60.
    graphics.fillRect((screenWidth-boxWidth)>>1, (screenHeight-boxHeight)>>1, boxWidth, boxHeight);
    graphics.setColor(0xFFFFFF);
    graphics.drawRect((screenWidth-boxWidth)>>1, (screenHeight-boxHeight)>>1, boxWidth, boxHeight);
    graphics.drawString(str, screenWidth>>1,(screenHeight>>1)+6,65);
  }
  
  //绘制战斗画面
  public void drawBattle()
  {
    // Images are loaded on first use and kept for later frames.
    if(bgImage==null) bgImage=loadImage("/gwt.png");
    if(actionBarImage==null) actionBarImage=loadImage("/actbar.png");
    
    graphics.setColor(0);
    graphics.fillRect(0,0,screenWidth,screenHeight);
    
    renderWorld();
    
    for(int i=0;i<party.size();i++)
    {
      ((Player2)party.elementAt(i)).render();
    }
    
    for(int i=0;i<Player2.touchingItems.size();i++)
    {
      ((BattleUnit)Player2.touchingItems.elementAt(i)).render();
    }
    
    graphics.drawImage(actionBarImage,(screenWidth-actionBarImage.getWidth())>>1,screenHeight-actionBarImage.getHeight(),0);    
    
    // Highlights the chosen action-bar row; each row is 13 pixels below the previous one.
    drawFrame(bgImage,actionType2,((screenWidth-actionBarImage.getWidth())>>1)+1,screenHeight-actionBarImage.getHeight()+3+actionType2*13,cursorRects);
    
    int buttonY=294,buttonSpacing=25,containerShiftY=20;
    
    // ====== 攻击 / 其他 按钮背景 ======
    drawFrame(spriteSheet, 0, 32 + buttonSpacing, buttonY,  iconOffsets);
    drawFrame(spriteSheet, 1, 169 + buttonSpacing, buttonY,  iconOffsets);
    
    final int partySize = party.size();
    // Centres the cards at 55 px apart; e.g. a 240-wide screen and 3 members give startX=39 and
    // cards at x=54, 109, 164.
    final int startX = (screenWidth >> 1)-partySize*27;
    for (int i = 0; i < partySize; i++)
    {
      Player2 player = (Player2)party.elementAt(i);
      player.drawCard(startX  + 15+ i * 55, 0 + containerShiftY);
    }
    
    // ====== 选中的角色高亮框 ======
    drawGreenFrame(startX  + 15+ 55 * selectedMember,0 + containerShiftY, 36, 36);
    
    // Attack shows the selected member's own list; the other action switches to the shared
    // Player2.placedUnits list.
    Vector list=((Player2)party.elementAt(selectedMember)).party;
    
    int listY=280,listX=25,labelY=100,textOffset=60;
    
    // 菜单显示：攻击显示技能，其他显示物品
    if(actionType2==1) list=Player2.placedUnits;
    
    // At most 4 entries are visible, starting at scrollOffset. selectedIndex must index an
    // existing entry, because its name is read even when the list is shorter.
    int y2=0,i2,endIndex=scrollOffset+4;
    if(endIndex>list.size()) endIndex=list.size();
    
    if(actionType2==0)
    {
      for(i2=scrollOffset;i2<endIndex;i2++)
      {
        final Skill skill=(Skill) list.elementAt(i2);
        
        skill.draw(42 + listX + y2 * 31, listY);
        y2++;
      }
      
      // The highlight is placed relative to the window, 31 px per slot, so selectedIndex must lie
      // within scrollOffset..scrollOffset+3.
      drawGreenFrame(42 + listX + (selectedIndex-scrollOffset)*31,listY, 30, 35);
      
      drawLabel(0, 147 + labelY, ((Skill)list.elementAt(selectedIndex)).name);
    }
    else if(actionType2==1)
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
    // After a 4-frame pause, the unit at cursorPos acts. Units with frame below 4 are treated as
    // heroes and open the player menu; the rest are enemies that attack a random party member.
    case -1://等待攻击状态
      if(frame<4) frame++;
      else
      {
        final Sprite sprite=(Sprite)battleUnits.elementAt(cursorPos);
        
        if(sprite.frame<4)
        {
          final Player2 hero=(Player2) sprite;
          hero.decrementRow();
          
          for(int i = 0; i < party.size(); i++)
          {
            if(((Player2)party.elementAt(i)).serial==hero.serial)
            {
              selectedMember=i;
              
              break;
            }
          }
          
          selectedIndex=0;
          scrollOffset=0;
          battleStep=0;
        }
        else
        {
          final BattleUnit enemy=(BattleUnit) sprite;
          enemy.startAttack();
          battleStep = 11;
          
          actorIndex=randomInt(party.size());
          
          Player2 hero=(Player2)party.elementAt(actorIndex);
          // A dead target (state 3) is swapped for another index. With fewer than three members
          // the neighbour is used, which needs at least two members.
          if(hero.state==3)//死亡转为有生命目标
          {
            if(party.size()<3)
            {
              if(actorIndex==0) actorIndex++;
              else actorIndex--;
              
              hero=(Player2)party.elementAt(actorIndex);
            }
            else
            {
              if(actorIndex==0) actorIndex=randomInt(party.size())+1;
              else if(actorIndex==1)
              {
                if(randomInt(2)==0) actorIndex=0;
                else actorIndex=2;
              }
              else randomInt(party.size()-1);
              
              hero=(Player2)party.elementAt(actorIndex);
            }
          }
          
          hero.startWalkBack();
        }
        
        frame=0;
      }
      break;
    // promptX 3 marks one enemy at targetIndex; promptX 2 marks every enemy.
    case 1://选择攻击范围
      if(promptX==3)
      {
        final BattleUnit unit=(BattleUnit)Player2.touchingItems.elementAt(targetIndex);
        drawFrame(spriteSheet, 2, unit.x + level.drawX+3, unit.y + level.drawY-9, iconOffsets);
      }
      else if(promptX==2)
      {
        BattleUnit unit=null;
        
        for(int i=0;i<Player2.touchingItems.size();i++)
        {
          unit=(BattleUnit)Player2.touchingItems.elementAt(i);
          drawFrame(spriteSheet, 2, unit.x + level.drawX+3, unit.y + level.drawY-9, iconOffsets);
        }
      }
      break;
    case 3://选择攻击目标
      final int playerCount=party.size(),w2=playerCount * 50;
      final int x3 = (screenWidth >> 1)-playerCount*25, y3 = 64;
      graphics.setColor(0);
      graphics.fillRect(x3, y3, w2, 45);
      
      drawColoredFrame(x3, y3, w2, 45, 0xFF);
      
      for (i2 = 0; i2 < playerCount; i2++)
      {
        Player2 p = (Player2)party.elementAt(i2);
        p.drawCard(x3+8 + (i2 * 48), y3 + 5);
      }
      
      if(promptX==0)
      {
        if(animFrame<3) drawGreenFrame(x3+8 + activeIndex*48, y3 + 5, 36, 36);
      }
      else if(promptX==1)
      {
        if(animFrame<3) for(i2=0;i2<playerCount;i2++) drawGreenFrame(x3+8 + i2*48, y3 + 5, 36, 36);
      }
      
      // Cycles 0..5 and draws the highlight on 0..2 only, so it blinks at half duty.
      animFrame = (++animFrame) % 6;
      break;
    case 4:
      if(promptX==0)
      {
        final Player2 hero=((Player2)party.elementAt(activeIndex));
        
        graphics.drawString("hp+"+bagSize,hero.pixelX+(hero.width>>1),hero.pixelY-frame,65);
      }
      else if(promptX==1)
      {
        for(i2=0;i2<party.size();i2++)
        {
          final Player2 hero=((Player2)party.elementAt(i2));
          graphics.drawString("hp+"+bagSize,hero.pixelX+(hero.width>>1),hero.pixelY-frame,65);
        } 
      }
      
      frame++;
      
      // After 5 frames the turn passes on; running past the last unit wraps to 0 and calls
      // updateTimers, which marks the end of a round.
      if(frame>4)
      {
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
      final int playerCount2=party.size(),w3 = playerCount2 * 50;
      final int x5 = (screenWidth >> 1)-playerCount2*25, y5 = 64;
      graphics.setColor(0);
      graphics.fillRect(x5, y5, w3, 45);
      
      drawColoredFrame(x5, y5, w3, 45, 0xFF);
      
      for (i2 = 0; i2 < playerCount2; i2++)
      {
        Player2 p = (Player2)party.elementAt(i2);
        p.drawCard(x5+8 + (i2 * 48), y5 + 5);
      }
      
      // Action types 14 and 11 target the whole party, so every card blinks.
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
    case 6:
      // More than 5 failed escapes ends the battle; the return skips the rest of this frame.
      if(escapeAttempts>5)
      {
        gameOver2=true;
        loadLevel();
        
        return;
      }
      
      graphics.setColor(0xFFFFFF);
      graphics.drawString("逃跑失败！",screenWidth>>1,(screenHeight>>1)-animFrame,65);            
      animFrame++;
      
      if(animFrame>8)
      {
        // The acting unit must be a hero here, since it is cast to Player2.
        final Player2 hero=(Player2)(Sprite)battleUnits.elementAt(cursorPos);
        
        hero.dx++;
        hero.endAction();
        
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
      ++frame;
      // Damage is applied once, on frame 5. Frames 6 to 8 show the numbers, and frame 9 finishes
      // the action.
      if(frame==5)
      {
        final Sprite sprite=(Sprite)battleUnits.elementAt(cursorPos);
        final BattleUnit enemy=(BattleUnit) Player2.touchingItems.elementAt(targetIndex);
        
        dialogWidth=enemy.x+level.drawX+(enemy.width>>1);
        effectY=enemy.y+level.drawY;
        
        final Player2 hero=(Player2)sprite;
        final Skill skill=(Skill) hero.party.elementAt(selectedIndex);
        
        // The skill cost is taken from hero.defense and clamped at 0.
        hero.defense-=skill.range;
        if(hero.defense<0) hero.defense=0;
        
        skill.hits++;
        
        skill.levelUp();
        
        // Worked example: bonusA+kind=10, baseValue=15, critChance=4 gives 10*15/10-4=11. If
        // skill.index matches actionIndex, cx becomes 60 and damage is 86. Multiplying before
        // dividing keeps precision in integer maths.
        int cx=hero.bonusA+hero.primaryUnit.kind;
        if(hero.frame==bonusType) cx+=bonusDamage;
        
        if(skill.index==enemy.actionIndex) cx+=5*cx;
        // A blocked hit, or an enemy with priority, still subtracts critChance but is clamped to 0
        // below.
        if(damageBlocked || enemy.priority>0) cx=0;
        
        damage = cx*skill.baseValue/10-enemy.critChance;
        
        if(damage < 0) damage = 0;     
        
        // promptX 3 hits only targetIndex; promptX 2 deals the same damage to every enemy.
        if(promptX==3)
        {
          enemy.defense-=damage;
          
          if(enemy.defense<=0)
          {
            // Each kill adds time, adds its range to every member's experience, and sums that
            // range into cameraX2 for the "exp +" text. Here gameOver only means something died
            // this action.
            Player2.timeLeft+=enemy.cooldown;
            
            cameraX2+=enemy.range;
            
            gameOver=true;
            
            for(int i=0;i<party.size();i++)
            {
              final Player2 player=(Player2)party.elementAt(i);
              player.experience+=enemy.range;
              
              if(player.checkLevelUp())//人物升级
              {
                // This keeps the highest member index that levelled, plus one. The display loop
                // then labels members 0 up to that index.
                levelUpIndex = (byte)(i+1);
              }
            }
          }
        }
        else if(promptX==2)
        {
          for(int i = 0; i < Player2.touchingItems.size(); i++)
          {
            final BattleUnit e = (BattleUnit)Player2.touchingItems.elementAt(i);
            
            e.defense-=damage;
            
            if(e.defense<=0)
            {
              Player2.timeLeft+=e.cooldown;
              
              cameraX2+=e.range;
              
              gameOver=true;
              
              for(int j=0;j<party.size();j++)
              {
                final Player2 player=(Player2)party.elementAt(j);
                player.experience+=e.range;
                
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
        graphics.setColor(0xFFFFFF);
        
        if(promptX==3)
        {
          graphics.drawString("-"+damage,dialogWidth,effectY,65);
          effectY--;
        }
        else if(promptX==2)
        {
          for(int i = 0; i < Player2.touchingItems.size(); i++)
          {
            final BattleUnit e = (BattleUnit)Player2.touchingItems.elementAt(i);
            
            graphics.drawString("-"+damage,e.x+level.drawX+(e.width>>1)+textOffset/2,e.y+level.drawY-(frame-10)+textOffset,65);
          }
        }
        
        if(levelUpIndex>0)//等级提升特效
        {
          for(int i=0;i<levelUpIndex;i++)
          {
            final Player2 hero=(Player2)party.elementAt(i);
            
            graphics.drawString("level:"+hero.level,hero.pixelX+(hero.width>>1)+textOffset/2,hero.pixelY-(frame-6)+textOffset,65);
          }          
        }
        
        if(gameOver)
        {
          for(int i=0;i<party.size();i++)
          {
            final Player2 hero=(Player2)party.elementAt(i);
            
            graphics.drawString("exp +"+cameraX2,hero.pixelX+(hero.width>>1)+textOffset/2,hero.pixelY-(frame-6)-12+textOffset,65);
          }
        }
        
        if(frame>8)
        {
          final Player2 hero=(Player2)(Sprite)battleUnits.elementAt(cursorPos);
          
          hero.dx++;
          hero.endAction();
          
          frame=0;
          battleStep=-1;
          
          // These per-action display values are cleared so the next attack starts from zero.
          levelUpIndex=0;
          
          cameraX2=0;
          gameOver=false;
          
          if(promptX==3) ((BattleUnit) Player2.touchingItems.elementAt(targetIndex)).startIdle();
          
          int z=0;
          
          for(int i = 0; i < Player2.touchingItems.size(); i++)
          {
            final BattleUnit e = (BattleUnit) Player2.touchingItems.elementAt(i);
            
            if(promptX==2) e.startIdle();
            
            // Only enemies at 0 defence or below are removed.
            if(e.defense>0) continue;
            
            e.startDie();
            
            // z counts killed enemies found before cursorPos in battleUnits.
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
            // relies on e having already left touchingItems.
            i--;
          }
          
          // With no such kill the cursor moves on by one. With z kills before it, it moves back
          // z-1 places, e.g. z=1 leaves it unchanged and z=2 moves it back one.
          if(z==0) cursorPos++;
          else cursorPos-=z-1;
          
          if(cursorPos >= battleUnits.size())
          {
            cursorPos = 0;
            updateTimers();           
          }
          
          // With no enemies left the battle ends.
          if(Player2.touchingItems.size()<=0) loadLevel();
        }
        
      }
      break;
    case 11:
      ++frame;
      if(frame==5)
      {
        final BattleUnit enemy=(BattleUnit) ((Sprite)battleUnits.elementAt(cursorPos));
        final Player2 hero=(Player2)party.elementAt(actorIndex);
        
        // Worked example: mana 20, bonusB 5, range 3 gives 12. A matching bonusDefType takes off
        // bonusDefense as well, e.g. 4 more gives 8. The result is clamped at 0.
        final int cx=hero.secondaryUnit.range;
        
        damage = enemy.mana - hero.bonusB-cx;
        if(bonusDefType==hero.frame) damage-=bonusDefense;
        
        if(damage < 0) damage = 0;
        // Enemy damage is taken from hero.attack, and 0 counts as death below.
        hero.attack -= damage;
        
        if(hero.attack < 0) hero.attack = 0;
        
        dialogWidth=hero.pixelX+(hero.width>>1);
        effectY=hero.pixelY;
      }
      else if(frame>5)
      {
        graphics.setColor(0xFFFFFF);
        graphics.drawString("-" + damage,dialogWidth+textOffset/2,effectY+textOffset,65);
        effectY--;
        
        if(frame > 8)
        {
          final BattleUnit enemy=(BattleUnit) ((Sprite)battleUnits.elementAt(cursorPos));
          final Player2 hero=(Player2)party.elementAt(actorIndex);
          
          hero.endAction();
          
          enemy.dx--;
          enemy.startIdle();
          
          frame=0;
          battleStep=-1;
          cursorPos++;
          
          // A dead hero is marked state 3 and leaves the turn order. When every member is dead,
          // gameState switches to 13.
          if(hero.attack==0)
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
    case 20:
      // endTurn means a break succeeded, and the step goes on to 40. Otherwise a failure notice
      // returns to the menu at step 0.
      if(!endTurn)
      {
        if(battleFlag==0) drawMessageBox("技能值不够!",120,40);
        else drawMessageBox("不能使用该物品!",120,40);
      }
      else
      {
        final BattleUnit unit=(BattleUnit)Player2.touchingItems.elementAt(targetIndex);
        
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
    case 30:
      final int btnPressY = screenHeight - btnImage.getHeight();
      graphics.drawImage(btnPressImage, 0, btnPressY - btnPressImage.getHeight(), 0);
      graphics.setColor(0xFFFFFF);
      graphics.drawString(aboutText, 27,btnPressY - btnPressImage.getHeight()+14 , 65);        
      drawTextBox(messageText, 0,btnPressY);
      frame++;
      // The result message shows for 13 frames before the level reloads.
      if(frame > 12)
      {
        frame = 0;
        loadLevel();
      }
      break;
    case 40://回复数值显示
      frame++;
      
      // Kinds above 3 restore mp. Kinds 1, 2, 4 and 5 affect only activeIndex: half hp, full hp,
      // half mp, full mp. Other kinds show half hp for each member, or half mp when the kind is 6.
      // The >>1 rounds down, so maxHp 101 shows 50.
      if(itemEffectKind>0)
      {
        String s="hp";
        if(itemEffectKind>3) s="mp";
        
        if(itemEffectKind!=1 && itemEffectKind!=2 && itemEffectKind!=4 && itemEffectKind!=5)
        {
          for(int i=0;i<party.size();i++)
          {
            final Player2 hero=(Player2)party.elementAt(i);
            
            int amount=hero.maxHp>>1;
            if(itemEffectKind==6) amount=hero.maxMp>>1;
            
            graphics.drawString(s+"+"+amount,hero.pixelX+(hero.width>>1),hero.pixelY-frame,65);
          }
        }
        else
        {
          final Player2 hero=(Player2)party.elementAt(activeIndex);
          
          int amount=hero.maxHp>>1;
          if(itemEffectKind==2) amount=hero.maxHp;
          else if(itemEffectKind==4) amount=hero.maxMp>>1;
          else if(itemEffectKind==5) amount=hero.maxMp;
          
          graphics.drawString(s+"+"+amount,hero.pixelX+(hero.width>>1),hero.pixelY-frame,65);
        }
      }
      
      if(frame>6)
      {
        final Player2 hero=(Player2)(Sprite)battleUnits.elementAt(cursorPos);
        
        hero.dx++;
        hero.endAction();
        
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
}

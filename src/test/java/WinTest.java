import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest extends GameTest {
    @Test
    public void theLastBlowGivesExpAndMoneyAndTheMapComesBack() {
        int fightTile = startRandomFight();
        Player2 hero = game.heroes[0];
        BattleUnit enemy = enemy();
        // One point short of the next level, so the win's exp raises level 1 to 2 and leaves
        // enemy.experience - 1.
        hero.experience = hero.experienceNeeded - 1;
        int bag = bagCount();
        while (GameCanvas.gameState == 26) {
            hero.hp = hero.maxHp;
            press(FIRE, FIRE);
            waitUntil("the hero's turn or the end", () -> GameCanvas.gameState != 26 || game.battleStep == 0);
        }
        waitUntil("the map", () -> GameCanvas.gameState == 1 || GameCanvas.gameState == 32);
        // The test counts state 32 as a found item, one more in the bag.
        boolean found = GameCanvas.gameState == 32;
        waitForState(1);
        assertEquals(2, hero.level);
        assertEquals(enemy.experience - 1, hero.experience);
        assertEquals(500 + enemy.gold, Player2.money);
        assertEquals(fightTile, game.player.tileIndex);
        assertEquals("烂尾楼", game.currentMap.mapName);
        assertEquals(bag + (found ? 1 : 0), bagCount());

        // Level 15, the last, has no stat row after its own.
        hero.loadLevelStats(14, 0);
        hero.level = 14;
        hero.experience = hero.experienceNeeded;
        assertTrue(hero.checkLevelUp());
        assertEquals(15, hero.level);
    }

    static int bagCount() {
        int count = 0;
        for (int i = 0; i < Player2.bag.size(); i++) {
            count += ((Item) Player2.bag.elementAt(i)).count;
        }
        return count;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitFightTest extends GameTest {
    @Test
    public void aUnitThatFightsIsFoughtAfterItsWordsAndStaysGoneOnceBeaten() {
        startNewGame();
        // The story step whose map 1 holds three killers (GameConfig row 13).
        game.storyStage = 13;
        walkToMapOne();
        walk(UP, RIGHT, RIGHT, RIGHT);
        // foes[1] is the unit ahead of the hero and the current trigger.
        BattleUnit killer = game.currentMap.foes[1];
        assertTrue(game.triggerAhead);
        assertSame(killer, Player2.currentTrigger);
        press(FIRE);
        waitUntil("its words", () -> GameCanvas.gameState == 25 && game.pageEnd > 0);
        assertEquals(58, game.messageId);
        press(FIRE);

        heroTurn();
        assertSame(killer, enemy());
        // 迪迪威 escapes: the unit goes back to its own cell, and speaks and fights again.
        Player2.bag.addElement(GameCanvas.goods[7]);
        GameCanvas.goods[7].count = 1;
        press(DOWN, RIGHT, RIGHT, FIRE);
        waitUntil("the map", () -> GameCanvas.gameState == 1);
        assertEquals(16, killer.dx);
        assertEquals(-7, killer.dy);
        assertEquals(171, game.player.tileIndex);
        // LEFT then RIGHT faces the unit again from the same tile.
        walk(LEFT, RIGHT);
        press(FIRE);
        waitUntil("its words", () -> GameCanvas.gameState == 25 && game.pageEnd > 0);
        press(FIRE);

        heroTurn();
        press(UP);
        // One HP so the hero's blow beats it.
        killer.hp = 1;
        press(FIRE, FIRE);
        waitUntil("the map", () -> GameCanvas.gameState == 1);
        assertEquals(7, killer.state);
        // The beaten mark is kept under story step 13 for foe 1.
        assertEquals(1, game.defeatedFoes[13][0][1]);
        // Entering map 1 again builds it without the beaten unit.
        assertEquals(7, game.createLevel().foes[1].state);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HealSkillTest extends GameTest {
    @Test
    public void aHealRestoresTheMemberUpToItsMaximumAndPassesTheTurn() {
        startRandomFight();
        Player2 hero = game.heroes[0];
        Skill heal = game.skillTemplates[9];
        hero.skills.addElement(heal);
        hero.hp = 10;
        press(RIGHT, FIRE);
        // Step 3 waits for the member to heal; FIRE picks the hero.
        assertEquals(3, game.battleStep);
        press(FIRE);
        assertEquals(10 + heal.extraValue, hero.hp);
        waitUntil("the turn to pass", () -> game.battleStep != 4);
        // The hero is back on its own cell.
        assertEquals(GameCanvas.heroSpawnPositions[0], hero.dx);

        heroTurn();
        // Only 5 below maximum: the heal stops at maxHp instead of adding extraValue in full.
        hero.hp = hero.maxHp - 5;
        // Full MP so the cost cannot refuse the second heal.
        hero.mp = hero.maxMp;
        press(RIGHT, FIRE, FIRE);
        assertEquals(hero.maxHp, hero.hp);
    }
}

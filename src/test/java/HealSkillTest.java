import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HealSkillTest extends GameTest {
    @Test
    public void aHealRestoresTheMemberUpToItsMaximumAndPassesTheTurn() {
        startRandomFight();
        Player2 hero = game.heroes[0];
        Skill heal = game.actionTemplates[9];
        hero.party.addElement(heal);
        hero.attack = 10;
        press(RIGHT, FIRE);
        assertEquals(3, game.battleStep);
        press(FIRE);
        assertEquals(10 + heal.extraValue, hero.attack);
        waitUntil("the turn to pass", () -> game.battleStep != 4);
        // The hero is back on its own cell.
        assertEquals(GameCanvas.heroSpawnPositions[0], hero.dx);

        heroTurn();
        hero.attack = hero.maxAttack - 5;
        hero.defense = hero.maxDefense;
        press(RIGHT, FIRE, FIRE);
        assertEquals(hero.maxAttack, hero.attack);
    }
}

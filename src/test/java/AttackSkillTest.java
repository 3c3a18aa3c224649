import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttackSkillTest extends GameTest {
    @Test
    public void aSkillCostsMpAndHurtsTheEnemyUnlessTheHeroCannotPay() {
        startRandomFight();
        Player2 hero = game.heroes[0];
        Skill skill = game.skillTemplates[1];
        hero.skills.addElement(skill);
        // One MP below skill.range, the cost the skill charges, so the command is refused with
        // flag 0.
        hero.mp = skill.range - 1;
        press(RIGHT, FIRE);
        assertEquals(20, game.battleStep);
        assertEquals(0, game.battleFlag);
        heroTurn();

        hero.mp = skill.range + 2;
        BattleUnit enemy = enemy();
        int hp = enemy.hp;
        press(FIRE);
        assertEquals(1, game.battleStep);
        press(FIRE);
        waitUntil("the blow", () -> game.battleStep != 10);
        assertEquals(2, hero.mp);
        // Integer division truncates: attack 10, bonus 5 and baseValue 12 give 15 * 12 / 10 = 18,
        // less defense.
        int damage = (hero.attack + hero.weapon.attackBonus) * skill.baseValue / 10 - enemy.defense;
        assertEquals(hp - damage, enemy.hp);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BattleItemsTest extends GameTest {
    @Test
    public void itemsRestoreBreakAShieldOrEndTheFight() {
        startRandomFight();
        Player2 hero = game.heroes[0];
        Item capsule = GameCanvas.goods[8];
        Item spell = GameCanvas.goods[36];
        Item flight = GameCanvas.goods[7];
        // The bag is changed on the event thread so the change lands between key events, never
        // inside one.
        onEventThread(() -> {
            Player2.bag.removeAllElements();
            Player2.bag.addElement(capsule);
            capsule.count = 1;
        });

        hero.hp = 1;
        press(DOWN, FIRE);
        assertEquals(5, game.battleStep);
        press(FIRE);
        // Half of maxHp, rounded down by the shift, is added: maxHp 41 at 1 HP gives 1 + 20 = 21.
        assertEquals(1 + (hero.maxHp >> 1), hero.hp);
        // The last item used, the fight goes on, and the empty bag's item row is passed over.
        heroTurn();
        assertEquals(0, Player2.bag.size());
        press(DOWN);
        assertEquals(2, game.commandRow);
        press(UP);
        assertEquals(0, game.commandRow);

        onEventThread(() -> {
            Player2.bag.addElement(flight);
            flight.count = 1;
            Player2.bag.addElement(spell);
            spell.count = 1;
        });
        // Full HP keeps the hero alive through the enemy turns that follow.
        hero.hp = hero.maxHp;
        press(DOWN, RIGHT, FIRE, FIRE);
        // 紧箍咒 does nothing to an enemy without 神打.
        assertEquals(20, game.battleStep);
        assertEquals(1, game.battleFlag);
        assertEquals(1, spell.count);
        heroTurn();
        BattleUnit enemy = enemy();
        enemy.setKind(21);
        // The last entry of the bag used up, the selection stays inside the bag.
        press(FIRE, FIRE);
        assertEquals(0, enemy.priority);
        assertEquals(0, spell.count);
        assertEquals(0, game.selectedIndex);
        // Any of these steps shows the hero's command is over, however the enemy's turn goes.
        waitUntil("the turn to pass", () -> game.battleStep == 40 || game.battleStep < 0 || game.battleStep == 11);

        heroTurn();
        hero.hp = hero.maxHp;
        // An entry whose count reaches 0 leaves the bag; the flight then ends the fight and play
        // comes back.
        assertFalse(Player2.bag.contains(spell));
        press(FIRE);
        waitForState(1);
        assertEquals(0, flight.count);
    }
}

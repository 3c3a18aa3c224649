import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest extends GameTest {
    @Test
    public void aHealSkillInThePartyScreenRestoresHpForItsCost() {
        inPlay();
        Player2 healer = game.heroes[1];
        game.party.addElement(healer);
        // Template 9 heals: its range is the MP it costs and extraValue the HP it restores.
        healer.skills.addElement(game.skillTemplates[9]);
        game.heroes[0].hp = 10;
        int mp = healer.mp;
        openGameMenu(1);
        waitForState(17);
        press(DOWN, RIGHT, FIRE);
        assertEquals(1, game.attackPhase);
        press(FIRE);
        assertEquals(10 + game.skillTemplates[9].extraValue, game.heroes[0].hp);
        assertEquals(mp - game.skillTemplates[9].range, healer.mp);
        assertEquals(0, game.attackPhase);
        press(BACK, BACK);
        waitForState(1);
        // The party is shared by later tests in this JVM, so the healer is taken out again.
        game.party.removeElement(healer);
    }

    @Test
    public void aCapsuleFromTheBagRestoresHalfHpAndOtherItemsShowTheNotice() {
        inPlay();
        Player2 hero = game.heroes[0];
        hero.hp = 1;
        Player2.bag.addElement(GameCanvas.goods[7]);
        GameCanvas.goods[7].count = 1;
        openGameMenu(2);
        waitForState(16);
        assertEquals("精华胶囊颗粒", ((Item) Player2.bag.elementAt(0)).name);
        press(FIRE);
        assertEquals(1, game.hoverIndex);
        press(FIRE);
        // Half of maxHp, rounded down, is added: 1 HP with maxHp 41 becomes 21.
        assertEquals(1 + (hero.maxHp >> 1), hero.hp);
        // The five capsules of a new game drop to four.
        assertEquals(4, GameCanvas.goods[8].count);
        // 迪迪威 works only in a fight.
        press(RIGHT, RIGHT, FIRE);
        assertEquals(2, game.hoverIndex);
        waitUntil("the notice to close", () -> game.hoverIndex == 0);
        press(BACK, BACK);
        waitForState(1);
    }

    @Test
    public void equipmentSwapsAWeaponFromReserveOntoItsMember() {
        inPlay();
        Item gloves = GameCanvas.goods[15];
        Item old = game.heroes[0].weapon;
        // Equipping swaps the gloves from the reserve with the member's weapon, which goes back
        // there.
        Player2.weapons.addElement(gloves);
        gloves.count = 1;
        openGameMenu(3);
        waitForState(18);
        press(FIRE, FIRE, FIRE);
        assertSame(gloves, game.heroes[0].weapon);
        assertTrue(Player2.weapons.contains(old));
        assertTrue(!Player2.weapons.contains(gloves));
        press(BACK, BACK);
        waitForState(9);
        press(BACK);
        waitForState(1);
    }

    @Test
    public void soundTogglesAndTheSystemMenuOpens() {
        inPlay();
        openGameMenu(4);
        // Sound starts off; FIRE on its row flips the label.
        assertEquals("声音 关", GameCanvas.gameMenuItems[4]);
        press(FIRE);
        assertEquals("声音 开", GameCanvas.gameMenuItems[4]);
        press(DOWN, FIRE);
        waitForState(19);
        press(BACK);
        // BACK from the system screen returns to the game menu, a second BACK to play.
        waitForState(9);
        press(BACK);
        waitForState(1);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest extends GameTest {
    /** Faces the counter above, talks to it and waits for its menu. */
    static void talkToCounter(int page, int menuState) {
        // messageId shows which counter is faced; it must be the expected one before FIRE.
        assertEquals(page, game.messageId);
        press(FIRE);
        waitUntil("the counter's words", () -> GameCanvas.gameState == 25 && game.pageEnd > 0);
        press(FIRE);
        waitForState(menuState);
    }

    @Test
    public void theCountersBuySellAndRestAndTheExitLeadsBack() {
        goToMapOne();
        // From the arrival tile 228 on map 1 to the shop door.
        walk(DOWN, DOWN, DOWN, DOWN, DOWN, LEFT, DOWN, LEFT, DOWN, LEFT, LEFT, LEFT, LEFT);
        // Map 1's tile 417 is the shop's door.
        assertEquals(417, game.player.tileIndex);
        press(FIRE);
        // mapId -1 goes with the shop's interior.
        waitUntil("the shop", () -> GameCanvas.gameState == 14 && game.mapId == -1);
        assertEquals("七十二便利店", game.currentMap.mapName);
        // Enough money for every purchase below to succeed.
        Player2.money = 10000;

        walk(UP, UP, UP, UP, UP);
        talkToCounter(451, 23);
        press(FIRE);
        waitForState(22);
        // The first stock entry is the one FIRE buys, so it is read before the purchase.
        Item gloves = (Item) game.equipmentStock.elementAt(0);
        press(FIRE);
        assertEquals(10000 - gloves.price, Player2.money);
        assertEquals(1, gloves.count);
        assertTrue(Player2.weapons.contains(gloves));
        press(BACK);
        waitForState(23);
        press(DOWN, FIRE);
        waitForState(22);
        press(FIRE);
        // Selling refunds sellPrice, not price.
        assertEquals(10000 - gloves.price + gloves.sellPrice, Player2.money);
        assertEquals(0, gloves.count);
        press(BACK);
        waitForState(23);
        press(BACK);
        waitForState(14);

        walk(RIGHT, UP);
        talkToCounter(450, 21);
        press(FIRE);
        waitForState(20);
        Item pill = (Item) game.buyList.elementAt(0);
        int money = Player2.money;
        press(FIRE);
        assertEquals(money - pill.price, Player2.money);
        assertEquals(1, pill.count);
        assertTrue(Player2.bag.contains(pill));
        press(BACK);
        waitForState(21);
        press(DOWN, FIRE);
        waitForState(20);
        assertEquals(((Item) Player2.bag.elementAt(0)).name, game.descriptionLines[0]);
        // The pill need not be first in the bag, so DOWN moves to its index before selling.
        int index = Player2.bag.indexOf(pill);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(money - pill.price + pill.sellPrice, Player2.money);
        assertEquals(0, pill.count);
        press(BACK);
        waitForState(21);
        press(BACK);
        waitForState(14);

        walk(LEFT, LEFT, UP);
        // HP 1 and MP 0 so the rest visibly refills both.
        game.heroes[0].hp = 1;
        game.heroes[0].mp = 0;
        talkToCounter(452, 33);
        press(FIRE);
        waitForState(34);
        // State 34 returns to the shop by itself.
        waitForState(14);
        assertEquals(game.heroes[0].maxHp, game.heroes[0].hp);
        assertEquals(game.heroes[0].maxMp, game.heroes[0].mp);

        walk(DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT);
        // Tile 102 is the shop's exit; it leads back to the door tile 417 on map 1.
        assertEquals(102, game.player.tileIndex);
        press(FIRE);
        waitUntil("map 1", () -> GameCanvas.gameState == 1 && game.mapId == 1);
        assertEquals(417, game.player.tileIndex);
    }

    @Test
    public void aLongDescriptionWrapsWhole() {
        // 176 characters take more lines than 176 px hold glyphs whenever a glyph's width does
        // not divide 176.
        Item item = new Item(game, 0);
        // 176 copies of one wide character.
        item.description = new String(new char[176]).replace('\0', '\u56fd');
        game.wrapDescription(GameCanvas.screenWidth - 16, item);
        StringBuffer text = new StringBuffer();
        for (int i = 1; i < game.descriptionLines.length; i++) {
            text.append(game.descriptionLines[i]);
        }
        assertEquals(item.description, text.toString());
    }
}

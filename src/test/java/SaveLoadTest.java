import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest extends GameTest {
    @Test
    public void loadingPutsThePlayerMoneyAndItemsBackAsSaved() {
        startNewGame();
        // A second member is added before the save; the load must bring both back.
        game.party.addElement(game.heroes[1]);
        openGameMenu(5);
        waitForState(19);
        press(FIRE);
        waitUntil("the save", () -> GameCanvas.gameState == 1 && game.frame == 0);
        walk(DOWN);
        walk(DOWN);
        // Changes made after the save must be undone by the load: money back to 500 and capsules
        // to 5.
        Player2.money = 7;
        GameCanvas.goods[8].count = 1;

        openGameMenu(5);
        waitForState(19);
        press(DOWN, FIRE);
        waitUntil("the loaded map", () -> GameCanvas.gameState == 1 && game.frame == 0);
        // 87 is the tile at the save, before the two steps.
        assertEquals(87, game.player.tileIndex);
        assertEquals(500, Player2.money);
        assertEquals(5, GameCanvas.goods[8].count);
        assertEquals(2, game.party.size());
    }
}

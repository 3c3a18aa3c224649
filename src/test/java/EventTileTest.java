import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventTileTest extends GameTest {
    @Test
    public void theExitAsksForThePurchaseAndLeadsToMapOneOncePaid() throws Exception {
        startNewGame();
        walk(DOWN);
        walk(DOWN);
        walk(DOWN);
        walk(DOWN);
        assertEquals(115, game.player.tileIndex);
        press(FIRE);
        waitForState(66);
        Thread.sleep(300);
        assertEquals(66, GameCanvas.gameState);
        press(BACK);
        waitForState(1);
        assertEquals(0, game.currentId);

        game.host.markPaid();
        press(FIRE);
        waitUntil("map 1", () -> GameCanvas.gameState == 1 && game.currentId == 1);
        assertEquals("新界元朗街道", game.currentMap.mapName);
        assertEquals(228, game.player.tileIndex);
        SmsPurchaseDialog saved = new SmsPurchaseDialog();
        saved.loadPurchaseData();
        assertEquals(1, saved.getPurchaseData()[0]);
    }
}

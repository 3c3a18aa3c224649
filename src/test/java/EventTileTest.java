import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventTileTest extends GameTest {
    @Test
    public void theExitAsksForThePurchaseAndLeadsToMapOneOncePaid() {
        startNewGame();
        walk(DOWN, DOWN, DOWN, DOWN);
        assertEquals(115, game.player.tileIndex);
        purchaseStaysOpenUntilBack(66, 1);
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

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventTileTest extends GameTest {
    @Test
    public void theExitAsksForThePurchaseAndLeadsToMapOneOncePaidWhereTheSignShowsTheSubwayNotice() {
        startNewGame();
        walk(DOWN, DOWN, DOWN, DOWN);
        assertEquals(115, game.player.tileIndex);
        // Unpaid, dialog 66 stays open, and BACK returns to play still on map 0.
        purchaseStaysOpenUntilBack(66, 1);
        assertEquals(0, game.mapId);

        game.host.markPaid();
        press(FIRE);
        waitUntil("map 1", () -> GameCanvas.gameState == 1 && game.mapId == 1);
        assertEquals("新界元朗街道", game.currentMap.mapName);
        assertEquals(228, game.player.tileIndex);
        // A new dialog reads the store again, so the paid byte must have been saved, not only
        // held.
        SmsPurchaseDialog saved = new SmsPurchaseDialog();
        saved.loadPurchaseData();
        assertEquals(1, saved.getPurchaseData()[0]);

        // Map 1's a35 sign enables the tile beside it: facing right there, FIRE shows the subway
        // notice.
        walk(DOWN, RIGHT);
        assertEquals(229, game.player.tileIndex);
        press(FIRE);
        waitForState(30);
        waitForState(1);
    }
}

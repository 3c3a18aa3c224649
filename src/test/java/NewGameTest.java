import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameTest {
    @Test
    public void openingTextIsSkippedAndMapZeroShowsTheFirstConversation() {
        chooseOnTitle(0);
        waitUntil("the opening text", () -> GameCanvas.gameState == 55 && game.cachedText != null);
        // BACK skips the opening text straight to map 0's first conversation.
        press(BACK);
        waitUntil("the first conversation", () -> GameCanvas.gameState == 25 && game.caption != null);
        assertEquals("烂尾楼", game.currentMap.mapName);
        assertEquals(0, game.messageId);
        assertEquals("我", game.speakerName);
        assertEquals(game.readMessage(0), game.caption);
    }
}

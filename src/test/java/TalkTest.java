import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest extends GameTest {
    @Test
    public void fireFacingAUnitOpensItsConversationAndPagesThroughIt() {
        startNewGame();
        walk(RIGHT);
        walk(UP);
        // At (7, 3), facing up to the unit at (6, 3) that speaks line 1.
        assertTrue(game.hasMoved);
        press(FIRE);
        waitUntil("the conversation", () -> GameCanvas.gameState == 25 && game.creditLines > 0);
        assertEquals(game.readMessage(1), game.caption);
        int firstPage = game.creditLines;
        assertTrue(firstPage < game.caption.length());
        press(FIRE);
        assertEquals(firstPage, game.creditEnd);
        waitUntil("the last page", () -> game.creditLines >= game.caption.length());
        press(FIRE);
        waitForState(1);
    }
}

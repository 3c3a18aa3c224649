import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TalkTest extends GameTest {
    @Test
    public void fireFacingAUnitOpensItsConversationAndPagesThroughIt() {
        startNewGame();
        walk(RIGHT);
        walk(UP);
        // At (7, 3), facing up to the unit at (6, 3) that speaks line 1.
        assertTrue(game.triggerAhead);
        press(FIRE);
        waitUntil("the conversation", () -> GameCanvas.gameState == 25 && game.pageEnd > 0);
        assertEquals(game.readMessage(1), game.caption);
        // The text is longer than one page, so the first FIRE turns the page instead of closing.
        int firstPage = game.pageEnd;
        assertTrue(firstPage < game.caption.length());
        press(FIRE);
        // The next page starts where the first one ended.
        assertEquals(firstPage, game.pageStart);
        waitUntil("the last page", () -> game.pageEnd >= game.caption.length());
        press(FIRE);
        waitForState(1);
    }

    @Test
    public void theLastCharacterOfATextIsDrawnToo() {
        Image image = Image.createImage(20, 20);
        onEventThread(() -> {
            // The screen graphics are swapped for the image's and put back, both on the event
            // thread.
            Graphics screen = GameCanvas.graphics;
            GameCanvas.graphics = image.getGraphics();
            game.pageStart = 0;
            game.drawText(0, 0, 20, 1, 0, "A");
            GameCanvas.graphics = screen;
        });
        int[] pixels = new int[20 * 20];
        image.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        boolean drawn = false;
        for (int pixel : pixels) {
            // A new mutable image is all white, so any other pixel shows the character was drawn.
            drawn |= (pixel & 0xFFFFFF) != 0xFFFFFF;
        }
        assertTrue(drawn);
        // pageEnd 1 shows the single character was counted as drawn.
        assertEquals(1, game.pageEnd);
    }
}

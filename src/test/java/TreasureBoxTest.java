import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TreasureBoxTest extends GameTest {
    @Test
    public void keyZeroOpensTheBoxWhoseRowsAreGrantedOncePaid() throws Exception {
        startNewGame();
        press(KEY0);
        waitForState(88);
        press(FIRE);
        waitForState(77);
        Thread.sleep(300);
        assertEquals(77, GameCanvas.gameState);
        press(BACK);
        waitForState(88);
        assertEquals(500, Player2.timeLeft);

        game.host.markPaid();
        press(FIRE);
        waitForState(88);
        assertEquals(10500, Player2.timeLeft);
        press(BACK);
        waitForState(1);
    }
}

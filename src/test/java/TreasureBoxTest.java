import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TreasureBoxTest extends GameTest {
    @Test
    public void keyZeroOpensTheBoxWhoseRowsAreGrantedOncePaid() {
        startNewGame();
        press(KEY0);
        waitForState(88);
        // Unpaid, dialog 77 stays open, and BACK returns to the box with the money unchanged.
        purchaseStaysOpenUntilBack(77, 88);
        assertEquals(500, Player2.money);

        // Each paid row adds 10000: 500 becomes 10500, then 20500.
        game.host.markPaid();
        press(FIRE);
        waitForState(88);
        assertEquals(10500, Player2.money);
        // The row granted again adds to the entry already in the bag.
        game.host.markPaid();
        press(FIRE);
        waitForState(88);
        assertEquals(20500, Player2.money);
        Item money = GameCanvas.goods[0];
        assertEquals(Player2.bag.indexOf(money), Player2.bag.lastIndexOf(money));
        press(BACK);
        waitForState(1);
    }
}

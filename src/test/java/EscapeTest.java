import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscapeTest extends GameTest {
    @Test
    public void escapeEndsTheFightOrFailsAndPassesTheTurn() {
        startRandomFight();
        // Two DOWNs reach the escape row; each FIRE below is one try.
        press(DOWN, DOWN);
        while (GameCanvas.gameState == 26) {
            // Full HP on each try keeps the enemy's turns from ending the fight in a loss.
            game.heroes[0].hp = game.heroes[0].maxHp;
            int attempts = game.escapeAttempts;
            press(FIRE);
            assertEquals(attempts + 1, game.escapeAttempts);
            if (GameCanvas.gameState == 26) {
                // Step 6 is a failed try; the enemy acts before the next command.
                assertEquals(6, game.battleStep);
                waitUntil("the enemy's turn", () -> game.battleStep == 11 || GameCanvas.gameState != 26);
                waitUntil("the next command", () -> game.battleStep == 0 || GameCanvas.gameState != 26);
            }
        }
        waitForState(1);
    }
}

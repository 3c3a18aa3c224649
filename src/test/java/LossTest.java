import org.junit.Test;

public class LossTest extends GameTest {
    @Test
    public void whenEveryMemberFallsTheGameEndsAndTheTitleComesBack() {
        startRandomFight();
        // At 1 HP the only member falls to the enemy's next blow.
        game.heroes[0].hp = 1;
        press(FIRE, FIRE);
        waitForState(13);
        waitForState(3);
    }
}

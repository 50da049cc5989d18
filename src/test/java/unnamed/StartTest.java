package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start: PowerGrasp runs in MicroEmulator and shows its main menu.
 */
public class StartTest {

    @Test
    public void startShowsMainMenu() throws Exception {
        TestPhone.startMidlet();
        assertTrue(TestPhone.waitFor(MainMenu.class) instanceof MainMenu);
    }
}

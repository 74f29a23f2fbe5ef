/*
 * Runs the game twice on a file-backed record store to check what survives a restart: the chosen
 * language, vibration off, the typed name and a game left in progress. exit leaves through the
 * Exit question and the More games list and waits for the game thread to end. The second run also
 * leaves, by choosing a More games entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {

    // Exit -> yes -> the More games list -> back: the program saves and ends
    private static void exit(GameScreen screen) {
        // With Play selected, the right soft key jumps to Exit and FIRE opens its question.
        GameScreen.showScreen(GameScreen.mainMenu, null, 1);
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertSame(GameScreen.exitLevel, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        // Screen mode 102 is the More games list shown on the way out; back from it ends the
        // program.
        assertEquals(102, GameScreen.screenMode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !screen.gameThread.isAlive());
    }

    @Test
    public void settingsNameAndGameSurviveARestartAndMoreGamesLeaves() throws Exception {
        // A new temporary home directory keeps records from earlier runs out of this run's file
        // store.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        GameScreen screen = Phone.boot("file");
        // Second language, then the sound screen, then the main menu.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        GameScreen.showScreen(GameScreen.optionsMenu, GameScreen.mainMenu, 0);
        while (GameScreen.currentScreen.selectedItem() != GameScreen.vibrationToggle) {
            Phone.press(Phone.DOWN);
        }
        // Vibration off, then DOWN to the name item, where '3' types D and LEFT_SOFT confirms it.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, '3', Phone.LEFT_SOFT);
        GameScreen.showScreen(GameScreen.mainMenu, null, 1);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(1, GameScreen.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        exit(screen);

        // This boot skips the language menu, which the stored language answers, and starts at the
        // sound question.
        screen = Phone.boot("file");
        assertSame(GameScreen.soundLevel, GameScreen.currentScreen);
        assertEquals(1, TextResources.currentLanguage);
        assertFalse(GameLogic.vibrationOn);
        assertEquals("D", screen.textBox.text.toString());
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.resumeButton.enabled);
        // With a game saved, FIRE on the main menu resumes it straight into play.
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.screenState);
        assertTrue(screen.gameLogic.hasSavedGame);
        Phone.press(Phone.RIGHT_SOFT);

        // More games -> the second entry -> select: the program leaves for its address
        GameScreen.showScreen(GameScreen.mainMenu, null, 6);
        // FIRE opens the list, RIGHT moves to entry 1, and FIRE chooses it, after which the game
        // thread ends.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertTrue(screen.moreGamesChosen);
        assertEquals(1, screen.moreGamesIndex);
        GameScreen last = screen;
        Phone.waitFor(() -> !last.gameThread.isAlive());
    }
}

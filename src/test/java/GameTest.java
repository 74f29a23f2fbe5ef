/*
 * Plays whole games through the key handlers of one GameScreen booted for the class. Before each
 * test the screen is put back on the main menu. newGame walks the menus into play, seen reads
 * private GameLogic fields by reflection, and shootBandit finds a live bandit, steers the sight
 * onto it with held arrows and fires. Each test then checks what the game keeps after a new game,
 * a pause, a finished stage or a lost game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    /**
     * Static, so every test works on the same booted screen and its GameLogic.
     */
    private static GameScreen screen;
    private static GameLogic game;

    @BeforeClass
    public static void start() {
        screen = Phone.bootToMainMenu();
        game = screen.gameLogic;
    }

    @Before
    public void mainMenu() {
        // A test that ended in play (screenState 1) first gets the right soft key, which in play
        // opens the pause menu, before the main menu is forced over it.
        if (GameScreen.screenState == 1) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        // The last argument is the item to select; 1 is Play, so the FIRE presses that follow
        // begin there.
        GameScreen.showScreen(GameScreen.mainMenu, null, 1);
        Phone.sleep(300);
    }

    // Play -> New game -> Normal or Hard, past the controls and stage cards
    private static void newGame(boolean hard) {
        // Play, then New game; the difficulty menu and the newGameLevel question follow only in
        // some states, so each is handled only when it is the current screen.
        Phone.press(Phone.FIRE, Phone.FIRE);
        if (GameScreen.currentScreen == GameScreen.difficultyMenu) {
            while (GameScreen.difficultyMenu.selectedItem() != (hard ? GameScreen.hardItem : GameScreen.normalItem)) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
        }
        // newGameLevel is the question shown when a game is already saved, as the first test
        // checks; FIRE accepts it.
        if (GameScreen.currentScreen == GameScreen.newGameLevel) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, GameScreen.screenState);
        if (game.phase == 2) {
            Phone.press(Phone.FIRE);
        }
        // Waits, at most Phone's 15 seconds, for the cutscene to wait for a key, then presses
        // FIRE.
        Phone.waitFor(() -> game.cutsceneWaiting);
        Phone.press(Phone.FIRE);
    }

    // The game's own state that a player sees on the screen
    private static Object seen(String name) {
        try {
            // getDeclaredField finds only fields declared in GameLogic itself, private ones
            // included, and setAccessible lets them be read.
            Field field = GameLogic.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // Holds an arrow until the sight is within reach of the bandit, as a player does
    private static void aim(int i, String sight, String bandit, int offset, int reach, int less, int more) {
        // Signed gap from sight to target. For X, a bandit at 100 and a sight at 80 give 20,
        // beyond reach 14, so the more key (RIGHT) is held. For Y, a bandit at 60 with offset -8
        // and a sight at 100 give -48, beyond 30, so the less key (UP) is held.
        int distance = ((int[]) seen(bandit))[i] + offset - (Integer) seen(sight);
        if (Math.abs(distance) > reach) {
            int key = distance < 0 ? less : more;
            // keyPressed alone, unlike Phone.press, keeps the arrow down so the sight keeps moving
            // until released.
            screen.keyPressed(key);
            // The gap is recomputed on every poll because the bandit can move while the key is
            // held.
            Phone.waitFor(() -> Math.abs(((int[]) seen(bandit))[i] + offset - (Integer) seen(sight)) <= reach);
            screen.keyReleased(key);
            Phone.sleep(100);
        }
    }

    private static void shootBandit() {
        int i = -1;
        // Polls every 50 ms until some bandit has banditTime above 0; when both are live, the loop
        // keeps the last one, index 1.
        while (i < 0) {
            Phone.sleep(50);
            for (int j = 0; j < 2; j++) {
                i = ((int[]) seen("banditTime"))[j] > 0 ? j : i;
            }
        }
        aim(i, "sightX", "banditX", 0, 14, Phone.LEFT, Phone.RIGHT);
        // Vertical aim comes after horizontal, with the target 8 above the bandit's Y and a looser
        // reach of 30.
        aim(i, "sightY", "banditY", -8, 30, Phone.UP, Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void newGameStartsAndAsksBeforeReplacingTheSavedOne() {
        newGame(false);
        assertTrue(game.hasSavedGame);
        assertEquals(3, game.lives);
        assertEquals(0, game.stage);
        assertTrue(game.tutorialDone);
        // Set by hand so the final check shows that replacing the saved game resets the stage to
        // 0.
        game.stage = 2;
        Phone.press(Phone.RIGHT_SOFT);
        GameScreen.showScreen(GameScreen.mainMenu, null, 1);
        // Play, New game, then the difficulty item; with a game saved this ends on newGameLevel
        // instead of in play.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertSame(GameScreen.newGameLevel, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.screenState);
        assertEquals(0, game.stage);
    }

    @Test
    public void pauseMenuContinuesAndMainMenuKeepsTheGameForResume() {
        newGame(false);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(game.paused);
        assertSame(GameScreen.pauseMenu, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertFalse(game.paused);
        assertEquals(1, GameScreen.screenState);
        // Hiding the canvas must pause the game by itself, without the pause key.
        screen.hideNotify();
        assertTrue(game.paused);
        screen.showNotify();
        // The fourth pause item leads to leaveLevel; confirming it returns to the main menu with
        // the game still saved.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertSame(GameScreen.leaveLevel, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertSame(GameScreen.mainMenu, GameScreen.currentScreen);
        // UP from Play reaches Resume, which is now enabled because the left game was kept.
        Phone.press(Phone.UP);
        assertTrue(GameScreen.resumeButton.enabled);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.screenState);
        assertTrue(game.cutsceneStarting || game.cutscene);
    }

    @Test
    public void banditsScoreTheDuelClosesTheStageAndContinueStartsThere() {
        newGame(false);
        // Shoots bandits while phase stays 0; by the time it changes, the score is 400.
        while (game.phase == 0) {
            shootBandit();
        }
        assertEquals(400, game.score);
        int lives = game.lives;
        // FIRE here costs one life, as the test expects, and the real shot waits for the signal.
        Phone.press(Phone.FIRE);
        assertEquals(lives - 1, game.lives);
        Phone.waitFor(() -> (Boolean) seen("signal"));
        Phone.press(Phone.FIRE);
        // The shot after the signal adds 500, taking 400 to 900, and ends the stage.
        assertEquals(900, game.score);
        assertTrue(game.levelEnding);
        Phone.waitFor(() -> game.cutsceneStarting);
        assertFalse(game.hardMode);
        assertEquals(1, game.stage);
        // The normal-mode record for the first slot becomes stage 1, and the first unlocked flag
        // is set.
        assertEquals(1, game.records[0]);
        assertTrue(game.unlocked[0]);

        // Play -> Continue starts a new game at the furthest stage reached
        Phone.press(Phone.RIGHT_SOFT);
        GameScreen.showScreen(GameScreen.mainMenu, null, 1);
        // Play, then DOWN to Continue, then FIRE: the game begins at stage 1 with the score back
        // to 0.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameScreen.screenState);
        assertEquals(1, game.stage);
        assertEquals(0, game.score);
    }

    @Test
    public void losingAllLivesEndsInTheNameDialogAndTheHardTable() {
        newGame(true);
        shootBandit();
        // In this hard game, play ends after shootBandit with the name dialog open and the saved
        // game dropped.
        Phone.waitFor(() -> GameScreen.nameDialogActive);
        assertFalse(game.hasSavedGame);
        assertEquals(0, GameScreen.screenState);
        // '2' types an A by multi-tap, and LEFT_SOFT confirms it and shows the hard high-score
        // table.
        Phone.press('2', Phone.LEFT_SOFT);
        assertSame(GameScreen.scoreMenu, GameScreen.currentScreen);
        assertEquals(1, screen.scoreDifficulty);
        assertEquals(100, screen.hardScores[0]);
        // endsWith, because the name box may already hold letters from earlier tests ahead of the
        // A.
        assertTrue(screen.hardScoreNames[0].toString().endsWith("A"));
        assertEquals(0, screen.scores[0]);
    }
}

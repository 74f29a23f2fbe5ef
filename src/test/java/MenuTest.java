/*
 * Checks the menus of one booted GameScreen by key presses, putting the main menu back with item 0
 * requested before each test. open steps the main menu's selection down to an index and fires, so
 * tests reach Options, High scores, Help, About and More games by position. Each test asserts the
 * screen reached and the values the keys change: selection wrap, score table, volume, vibration,
 * language, the typed name, help scrolling and the More games index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    private static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Phone.bootToMainMenu();
    }

    @Before
    public void mainMenu() {
        // Asking for item 0, the greyed Resume, leaves Play selected, as the first test checks.
        GameScreen.showScreen(GameScreen.mainMenu, null, 0);
        Phone.sleep(300);
    }

    // Main menu order: Resume, Play, Options, High scores, Help, About, More games, Exit
    private static void open(int index) {
        while (GameScreen.mainMenu.selection != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void mainMenuSkipsGreyedResumeAndBackJumpsToExit() {
        assertSame(GameScreen.playButton, GameScreen.mainMenu.selectedItem());
        // UP from Play wraps past the greyed Resume to Exit, and the two DOWNs that follow go
        // Exit, Play, Options.
        Phone.press(Phone.UP);
        assertSame(GameScreen.exitButton, GameScreen.mainMenu.selectedItem());
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertSame(GameScreen.optionsButton, GameScreen.mainMenu.selectedItem());
        // The right soft key on the main menu does not leave it; it moves the selection to the
        // last item, Exit.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameScreen.mainMenu.items.size() - 1, GameScreen.mainMenu.selection);
    }

    @Test
    public void highScoresSwitchBetweenNormalAndHard() {
        open(3);
        assertSame(GameScreen.scoreMenu, GameScreen.currentScreen);
        assertEquals(0, screen.scoreDifficulty);
        // RIGHT shows the hard table (1), LEFT the normal one (0).
        Phone.press(Phone.RIGHT);
        assertEquals(1, screen.scoreDifficulty);
        Phone.press(Phone.LEFT);
        assertEquals(0, screen.scoreDifficulty);
    }

    @Test
    public void optionsSetVolumeVibrationAndResetScores() {
        // A score that the reset below must clear.
        screen.scores[0] = 500;
        open(2);
        assertSame(GameScreen.optionsMenu, GameScreen.currentScreen);
        // LEFT on the first options item lowers music volume from its start value 3 to 2.
        Phone.press(Phone.LEFT);
        assertEquals(2, GameScreen.musicVolume.value);
        // Three FIREs and a RIGHT end at 5, and the pause menu's volume item holds the same value.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.RIGHT);
        assertEquals(5, GameScreen.musicVolume.value);
        assertEquals(5, GameScreen.pauseMusicVolume.value);
        // Two DOWNs reach the reset item; FIRE on its confirmation screen clears the scores and
        // returns to the options.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertSame(GameScreen.resetScoresLevel, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertSame(GameScreen.optionsMenu, GameScreen.currentScreen);
        assertEquals(0, screen.scores[0]);
        while (GameScreen.currentScreen.selectedItem() != GameScreen.vibrationToggle) {
            Phone.press(Phone.DOWN);
        }
        // FIRE turns vibration off in GameLogic and in the pause menu's copy; RIGHT on the toggle
        // turns it back on.
        Phone.press(Phone.FIRE);
        assertFalse(GameLogic.vibrationOn);
        assertFalse(GameScreen.pauseVibrationToggle.checked);
        Phone.press(Phone.RIGHT);
        assertTrue(GameLogic.vibrationOn);
    }

    @Test
    public void languageFromOptionsChangesEveryMenusWords() {
        // Text 8 is read first so the check below sees it change with the language.
        String play = TextResources.getText(8);
        open(2);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertSame(GameScreen.languageMenu, GameScreen.currentScreen);
        // Moves off the current language, DOWN from the first and UP otherwise, and FIRE picks it.
        Phone.press(TextResources.currentLanguage == 0 ? Phone.DOWN : Phone.UP, Phone.FIRE);
        assertSame(GameScreen.optionsMenu, GameScreen.currentScreen);
        assertNotEquals(play, TextResources.getText(8));
        assertEquals(TextResources.currentLanguage, GameScreen.selectedLanguage);
    }

    @Test
    public void nameIsTypedWithMultiTapAndCleared() {
        open(2);
        while (GameScreen.currentScreen.selectedItem() != GameScreen.nameItem) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.textDialogActive);
        // Ten CLEARs empty a name of up to ten letters.
        Phone.press(Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR,
                Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR);
        // Multi-tap: 4 twice is H, 3 twice is E, 5 three times is L; pressing a different key ends
        // the letter before it.
        Phone.press('4', '4', '3', '3', '5', '5', '5');
        // The pause ends the L, so the next three 5s make a new L instead of cycling the same
        // letter.
        Phone.sleep(1500);
        Phone.press('5', '5', '5', '6', '6', '6');
        assertEquals("HELLO", screen.textBox.text.toString());
        // CLEAR drops the O to leave HELL, LEFT puts the cursor before the last L, and 2 inserts A
        // there, giving HELAL.
        Phone.press(Phone.CLEAR, Phone.LEFT, '2', Phone.LEFT_SOFT);
        assertFalse(GameScreen.textDialogActive);
        assertEquals("HELAL", screen.textBox.text.toString());
    }

    @Test
    public void helpPagesScrollAndAboutShowsItsPage() {
        open(4);
        assertSame(GameScreen.helpMenu, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertSame(GameScreen.helpIntroLevel, GameScreen.currentScreen);
        // DOWN scrolls the page, making scrollY negative; UP brings it back to 0.
        Phone.press(Phone.DOWN);
        assertTrue(GameScreen.helpIntroLevel.scrollY < 0);
        Phone.press(Phone.UP);
        assertEquals(0, GameScreen.helpIntroLevel.scrollY);
        // Back to the help menu, then its second item opens the controls page; two backs reach the
        // main menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertSame(GameScreen.helpControlsLevel, GameScreen.currentScreen);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertSame(GameScreen.mainMenu, GameScreen.currentScreen);
        open(5);
        assertSame(GameScreen.aboutLevel, GameScreen.currentScreen);
    }

    @Test
    public void moreGamesListSwitchesEntriesAndBackReturns() {
        open(6);
        // screenMode 101 is the More games list opened from the menu, here with three entries.
        assertEquals(101, GameScreen.screenMode);
        assertEquals(3, screen.moreGamesCount);
        // LEFT from entry 0 wraps to 2, and the two RIGHTs then go 2, 0, 1.
        Phone.press(Phone.LEFT);
        assertEquals(2, screen.moreGamesIndex);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, screen.moreGamesIndex);
        // Back sets screenMode to 0 and shows the main menu again.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenMode);
        assertSame(GameScreen.mainMenu, GameScreen.currentScreen);
    }
}

/*
 * Boots on an empty in-memory store and checks the first-start path: language menu, sound
 * question, then the main menu with music volume 3 and three music players created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsMainMenuWithMusicLoaded() {
        Phone.boot("memory");
        assertSame(GameScreen.languageMenu, GameScreen.currentScreen);
        // DOWN then FIRE picks language 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, TextResources.currentLanguage);
        assertSame(GameScreen.soundLevel, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertSame(GameScreen.mainMenu, GameScreen.currentScreen);
        assertEquals(3, GameScreen.musicVolume.value);
        for (int track = 0; track < 3; track++) {
            assertNotNull(GameScreen.players[track]);
        }
    }
}

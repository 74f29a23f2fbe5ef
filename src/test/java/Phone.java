import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode, in this JVM, and presses its keys
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    // Boots the suite with the shipped JAD's attributes and waits for the first screen
    static GameScreen boot(String rms) {
        GameScreen previous = GameScreen.instance;
        Headless.main(new String[]{"--rms", rms, "--propertiesjad", "src/main/jad/game.jad",
            "--appclassloader", "system", "CoJGameMIDlet"});
        waitFor(() -> GameScreen.instance != previous && !GameScreen.instance.introActive);
        return GameScreen.instance;
    }

    // Boots with the record store in memory and takes the first language and sound on to the main menu
    static GameScreen bootToMainMenu() {
        GameScreen screen = boot("memory");
        press(FIRE, FIRE);
        return screen;
    }

    // Press and release, a frame for each, as a phone delivers them
    static void press(int... keys) {
        for (int key : keys) {
            GameScreen.instance.keyPressed(key);
            sleep(150);
            GameScreen.instance.keyReleased(key);
            sleep(150);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Sends the best normal and hard scores to a ScoreServer on local port 8765 from the high-score
 * screen and checks which result screen follows. The class setup stores one score per table under
 * the name ANNA. The tests then vary the server: accepting, rejecting a request, or not running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest {

    private static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Phone.bootToMainMenu();
        GameLogic game = screen.gameLogic;
        // Both scores go in under ANNA, 700 in the normal table and 300 in the hard one.
        screen.textBox.text.append("ANNA");
        game.score = 700;
        game.submitScore();
        game.hardMode = true;
        game.score = 300;
        game.submitScore();
    }

    // High scores -> select -> select, then the answer's screen
    private static void send() {
        GameScreen.showScreen(GameScreen.scoreMenu, GameScreen.mainMenu, 0);
        Phone.press(Phone.FIRE);
        assertSame(GameScreen.sendLevel, GameScreen.currentScreen);
        Phone.press(Phone.FIRE);
        // Waits, up to 15 seconds, for either answer screen.
        Phone.waitFor(() -> GameScreen.currentScreen == GameScreen.sentLevel
                || GameScreen.currentScreen == GameScreen.notSentLevel);
    }

    @Test
    public void bothBestScoresAreSentAndTheSentScreenShows() throws Exception {
        ScoreServer server = ScoreServer.start(8765);
        try {
            send();
        } finally {
            server.stop();
        }
        assertSame(GameScreen.sentLevel, GameScreen.currentScreen);
        assertEquals(2, server.received().size());
        // Each line is "game name score"; splitting at the first space drops the game part, and
        // the normal score comes before the hard one.
        assertEquals(Arrays.asList("ANNA 700", "ANNA 300"), Arrays.asList(
                server.received().get(0).split(" ", 2)[1], server.received().get(1).split(" ", 2)[1]));
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(GameScreen.scoreMenu, GameScreen.currentScreen);
    }

    @Test
    public void aRejectedRequestShowsTheFailureScreen() throws Exception {
        // An empty hard name makes ScoreServer answer "ERR/bad request", so only the normal score
        // is stored; the finally block puts ANNA back for the other tests.
        screen.hardScoreNames[0].setLength(0);
        ScoreServer server = ScoreServer.start(8765);
        try {
            send();
        } finally {
            server.stop();
            screen.hardScoreNames[0].append("ANNA");
        }
        assertSame(GameScreen.notSentLevel, GameScreen.currentScreen);
        assertEquals(1, server.received().size());
    }

    @Test
    public void withTheServerDownTheFailureScreenShows() {
        // With nothing listening on the port, the request fails and the failure screen shows.
        send();
        assertSame(GameScreen.notSentLevel, GameScreen.currentScreen);
    }
}

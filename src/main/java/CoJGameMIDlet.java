/*
 * Shows the game screen on construction; on destroy, saves the game and asks the platform to open
 * the chosen link, if any.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CoJGameMIDlet extends MIDlet {

	public Display display;
	public GameScreen game = null;

	/**
	 * startApp and pauseApp are empty, so the screen is set only here, once.
	 */
	public CoJGameMIDlet() {
		display = Display.getDisplay(this);
		game = new GameScreen(this);
		display.setCurrent(game);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		game.saveGame();
		// Open the selected game's link if one is pending
		if(game.moreGamesChosen) {
			try {
				this.platformRequest("http://" +
						game.moreGamesAddresses[game.moreGamesIndex]);
			} catch (Exception e) {
				
			}
		}

	}

}

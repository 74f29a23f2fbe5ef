/*
 * The game's play logic: GameScreen calls afterFrame once a frame, handleKey for each mapped key
 * and draw to paint. A game begins at the controls card (phase 2) until tutorialDone is set,
 * otherwise at a stage card that opens, shows, then waits for a key. The gunfight follows, with
 * bandits spawning into two slots until 4 + stage of them are shot. A duel closes the stage;
 * winning it leads to the next stage's card, or to the game end after the fifth. The single timer
 * is shared by every card, end panel and duel step, and each transition resets it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The game: a gunfight against bandits, then a duel that closes each stage
public class GameLogic {

    // Stages in a game; a stage has 4 + stage bandits to shoot
    private static final int STAGES = 5;
    // Bandits on screen at once
    private static final int SLOTS = 2;
    // Lengths in frames (about 10 a second)
    private static final int CARD_START = 5;
    /**
     * The full card stays until frame CARD_START + CARD_SHOW = 10, then the key prompt appears.
     */
    private static final int CARD_SHOW = 5;
    /**
     * The stage-clear or game-end panel stays this long before afterFrame moves on.
     */
    private static final int END_FRAMES = 20;
    /**
     * A duel miss message stays this long before a new duel starts.
     */
    private static final int MESSAGE_FRAMES = 15;

    // Vibration option
    public static boolean vibrationOn = true;
    // The loop keeps its ~100 ms pace in play
    public boolean frameLimited = true;

    // ── The game in progress (saved by GameScreen) ───────────────────────────
    public int stage;
    /**
     * 100 for each bandit shot, 500 for each duel won.
     */
    public int score;
    public int lives;
    /**
     * Picks index 1 of records and unlocked, shorter patience, a shorter duel window and the hard
     * score table.
     */
    public boolean hardMode;
    /**
     * Set by begin and cleared once the game-end panel has run its frames.
     */
    public boolean hasSavedGame;
    // Furthest stage reached and whether Continue may start there (normal/hard)
    public int[] records = new int[2];
    public boolean[] unlocked = new boolean[2];
    /**
     * While false, every begin shows the controls card first.
     */
    public boolean tutorialDone;

    // ── State read by GameScreen ─────────────────────────────────────────────
    public int phase;  // 0 gunfight, 1 duel, 2 controls card
    /**
     * The card panel is opening; draw makes it timer * 16 high, so it is 80 at frame 5, the height
     * of the full card.
     */
    public boolean cutsceneStarting;
    public boolean cutscene;
    /**
     * The key prompt is shown; any key then dismisses the card and the gunfight starts.
     */
    public boolean cutsceneWaiting;
    public boolean levelEnding;
    public boolean gameEnding;
    public boolean paused;

    private CoJGameMIDlet midlet;
    // Frames in the current card, duel wait or message
    private int timer;
    /**
     * The sight starts near the centre and is clamped below the 20-pixel status bar.
     */
    private int sightX = 160;
    private int sightY = 130;
    // Bandits: position and frames standing (0 = empty slot)
    private int[] banditX = new int[SLOTS];
    private int[] banditY = new int[SLOTS];
    private int[] banditTime = new int[SLOTS];
    // Bandits still to shoot in this stage
    private int banditsLeft;
    /**
     * Gunfight frames until the next spawn attempt.
     */
    private int spawnDelay;
    // Frames the muzzle flash is shown
    private int flash;
    // Duel: frames before the signal, signal given, text shown after a miss (0 = none)
    private int duelWait;
    private boolean signal;
    private int message;

    public GameLogic(CoJGameMIDlet midlet) {
        this.midlet = midlet;
    }

    // New game at stage 0 (mode 0) or at the furthest stage reached (mode 1)
    public void startGame(int mode) {
        // d selects the normal (0) or hard (1) entry of records and unlocked.
        int d = hardMode ? 1 : 0;
        // Continue starts at the furthest stage only once that mode is unlocked, otherwise at
        // stage 0; with records[0] = 3 it starts at stage 3, shown as 4.
        stage = mode == 1 && unlocked[d] ? records[d] : 0;
        score = 0;
        lives = 3;
        begin();
    }

    // Saved stage, score and lives, from the stage's card
    public void resumeGame() {
        // Leaves stage, score and lives unchanged, so they must already be set; the stage restarts
        // from its card with a full bandit count.
        begin();
    }

    private void begin() {
        hasSavedGame = true;
        paused = false;
        levelEnding = false;
        gameEnding = false;
        // Clears any direction held on the previous screen so the sight does not drift.
        releaseKeys();
        if (!tutorialDone) {
            phase = 2;
            // Wraps the controls text to 250 px, inside the 260-wide panel that draw centres.
            TextResources.wrap(7, 250, true);
        } else {
            startCard();
        }
        // Track 1 for cards and gunfight, 2 in a duel.
        playGameMusic();
    }

    // Stage card, then the stage's gunfight
    private void startCard() {
        // Phase is already 0, but the card checks in afterFrame return before the gunfight code
        // runs.
        phase = 0;
        cutsceneStarting = true;
        cutscene = false;
        cutsceneWaiting = false;
        timer = 0;
        // Stage 0 has 4 bandits, stage 4 has 8.
        banditsLeft = 4 + stage;
        // Empties both slots so no bandit carries over from a previous stage or game.
        for (int i = 0; i < SLOTS; i++) {
            banditTime[i] = 0;
        }
        // The first bandit appears on the tenth gunfight frame after the card is dismissed.
        spawnDelay = 10;
        sightX = 160;
        sightY = 130;
    }

    private void startDuel() {
        phase = 1;
        signal = false;
        message = 0;
        timer = 0;
        // Frames before the signal, drawn from randomRange(15, 45).
        duelWait = GameScreen.randomRange(15, 45);
    }

    // Frames a bandit stands before he fires
    private int patience() {
        // Normal patience is 50 frames at stage 0 and 38 at stage 4; hard is 35 down to 23.
        return (hardMode ? 35 : 50) - 3 * stage;
    }

    /**
     * Every lost life comes through here, from a bandit firing or a duel miss.
     */
    private void loseLife() {
        lives--;
        if (vibrationOn) {
            Display.getDisplay(midlet).vibrate(300);
        }
        if (lives <= 0) {
            gameEnding = true;
            // The timer reset gives the game-end panel its full END_FRAMES.
            timer = 0;
        }
    }

    // Duel lost: too early (39) or too slow (40)
    private void duelMiss(int id) {
        // A nonzero message both selects the text draw shows and blocks duel input until
        // afterFrame starts a new duel.
        message = id;
        timer = 0;
        // If this ends the game, afterFrame's gameEnding check runs before the duel code, so no
        // new duel starts.
        loseLife();
    }

    // One frame of play
    public void afterFrame() {
        // Game time runs only on the game screen (state 1) and while not paused.
        if (GameScreen.screenState != 1 || paused) {
            return;
        }
        // The timer counts before any phase check; every phase that reads it resets it when it
        // starts.
        timer++;
        if (flash > 0) {
            flash--;
        }
        int d = hardMode ? 1 : 0;
        if (phase == 2) {
            return;
        }
        // Once the panel's frames pass, the saved game is dropped, music 0 plays and the name
        // dialog opens on screen state 0.
        if (gameEnding) {
            if (timer >= END_FRAMES) {
                gameEnding = false;
                hasSavedGame = false;
                GameScreen.playMusic(0);
                GameScreen.nameDialogActive = true;
                GameScreen.screenState = 0;
            }
            return;
        }
        if (levelEnding) {
            if (timer >= END_FRAMES) {
                levelEnding = false;
                // stage is raised before the record, so the record holds the index of the stage
                // about to start.
                stage++;
                if (stage > records[d]) {
                    records[d] = stage;
                }
                unlocked[d] = true;
                startCard();
                GameScreen.playMusic(1);
            }
            return;
        }
        if (cutsceneStarting) {
            if (timer >= CARD_START) {
                cutsceneStarting = false;
                cutscene = true;
            }
            return;
        }
        if (cutscene) {
            if (timer >= CARD_START + CARD_SHOW) {
                cutsceneWaiting = true;
            }
            return;
        }

        // The duel runs in three steps: a miss message that restarts the duel after
        // MESSAGE_FRAMES; a wait until duelWait, then the signal with the timer reset; then a
        // reaction window. On normal the window ends at frame 11 with a slow miss (40).
        if (phase == 1) {
            if (message != 0) {
                if (timer >= MESSAGE_FRAMES) {
                    startDuel();
                }
            } else if (!signal && timer >= duelWait) {
                signal = true;
                timer = 0;
            } else if (signal && timer > (hardMode ? 6 : 10)) {
                duelMiss(40);
            }
            return;
        }

        // Gunfight: move the sight
        int keys = GameScreen.instance.keyMask;
        if ((keys & 0x01) != 0) {
            sightY -= 12;
        }
        if ((keys & 0x02) != 0) {
            sightY += 12;
        }
        if ((keys & 0x04) != 0) {
            sightX -= 12;
        }
        if ((keys & 0x08) != 0) {
            sightX += 12;
        }
        sightX = sightX < 0 ? 0 : sightX > 319 ? 319 : sightX;
        sightY = sightY < 20 ? 20 : sightY > 239 ? 239 : sightY;

        // Bandits left standing too long fire and leave
        int active = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (banditTime[i] > 0) {
                banditTime[i]++;
                if (banditTime[i] > patience()) {
                    banditTime[i] = 0;
                    loseLife();
                    // Stops here so no bandit spawns after the last life is lost.
                    if (gameEnding) {
                        return;
                    }
                } else {
                    active++;
                }
            }
        }

        // A new bandit at a random place
        spawnDelay--;
        if (spawnDelay <= 0 && active < SLOTS && active < banditsLeft) {
            for (int i = 0; i < SLOTS; i++) {
                if (banditTime[i] == 0) {
                    banditX[i] = GameScreen.randomRange(30, 290);
                    banditY[i] = GameScreen.randomRange(70, 200);
                    banditTime[i] = 1;
                    break;
                }
            }
            // The delay is reset only after a spawn attempt.
            spawnDelay = GameScreen.randomRange(5, 15);
        }
    }

    public void handleKey(int mapped) {
        // Key 305 pauses at any time except on the stage-clear or game-end panel; screen state 0
        // stops afterFrame.
        if (mapped == 305 && !levelEnding && !gameEnding) {
            paused = true;
            GameScreen.currentScreen = GameScreen.pauseMenu;
            GameScreen.currentScreen.refresh();
            GameScreen.screenState = 0;
            return;
        }
        // Any key on the controls card ends it for good.
        if (phase == 2) {
            tutorialDone = true;
            startCard();
            return;
        }
        if (cutsceneWaiting) {
            cutscene = false;
            cutsceneWaiting = false;
            timer = 0;
            return;
        }
        // Only key 299 shoots, and only during live play.
        if (mapped != 299 || cutsceneStarting || cutscene || levelEnding || gameEnding) {
            return;
        }
        if (phase == 0) {
            // The flash lasts two frames even on a miss, and a miss costs nothing.
            flash = 2;
            for (int i = 0; i < SLOTS; i++) {
                // The hit box spans x ± 14 and y - 40 to y + 24, the extent drawn by drawBandit
                // from the hat to the body; only the first bandit hit in slot order is taken.
                if (banditTime[i] > 0 && sightX >= banditX[i] - 14 && sightX <= banditX[i] + 14
                        && sightY >= banditY[i] - 40 && sightY <= banditY[i] + 24) {
                    banditTime[i] = 0;
                    banditsLeft--;
                    score += 100;
                    if (banditsLeft == 0) {
                        startDuel();
                        GameScreen.playMusic(2);
                    }
                    return;
                }
            }
        } else if (message == 0) {
            // Shooting before the signal is the early miss (39).
            if (!signal) {
                duelMiss(39);
                return;
            }
            // Duel won
            score += 500;
            timer = 0;
            // stage + 1 >= STAGES is true only after stage 4, the fifth; draw then shows text 28
            // because lives remain.
            if (stage + 1 >= STAGES) {
                gameEnding = true;
            } else {
                levelEnding = true;
            }
        }
    }

    public void releaseKeys() {
        GameScreen.instance.keyMask = 0;
    }

    public void playGameMusic() {
        GameScreen.playMusic(phase == 1 ? 2 : 1);
    }

    // Puts the score into the table of its difficulty and saves
    public void submitScore() {
        GameScreen screen = GameScreen.instance;
        int[] table = hardMode ? screen.hardScores : screen.scores;
        StringBuffer[] names = hardMode ? screen.hardScoreNames : screen.scoreNames;
        for (int i = 0; i < 10; i++) {
            if (score > table[i]) {
                for (int j = 9; j > i; j--) {
                    table[j] = table[j - 1];
                    names[j] = names[j - 1];
                }
                table[i] = score;
                // The name is copied from the text box into a new buffer.
                names[i] = new StringBuffer(screen.textBox.text.toString());
                break;
            }
        }
        screen.saveGame();
    }

    // A bandit as plain shapes, (x, y) the middle of his body
    private static void drawBandit(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.fillRect(x - 10, y - 16, 20, 40);
        g.setColor(0xE0B080);
        g.fillArc(x - 8, y - 30, 16, 16, 0, 360);
        g.setColor(0x202020);
        g.fillRect(x - 14, y - 32, 28, 4);
        g.fillRect(x - 8, y - 40, 16, 8);
    }

    // Dark panel in the middle for a card's text
    private static void drawPanel(Graphics g, int height) {
        g.setColor(0x201008);
        // 260 px wide from x = 30, centred vertically on y = 120.
        g.fillRect(30, 120 - height / 2, 260, height);
    }

    public void draw(Graphics g) {
        // Resets any translation so every coordinate below is absolute screen pixels.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        GameScreen.drawBackgroundAnim(g, 160, 120);
        g.setClip(0, 0, 320, 240);

        // The panel holds n lines, a blank line and the prompt; with n = 5 and h = 14 it is 118
        // high and the text starts at y = 71.
        if (phase == 2) {
            // Controls card
            int h = TextResources.lineHeight(7);
            int n = TextResources.texts[7].length;
            drawPanel(g, (n + 2) * h + 20);
            int y = 120 - (n + 2) * h / 2;
            for (int i = 0; i < n; i++) {
                TextResources.drawText(7, i, 160, y + i * h, g, 1);
            }
            TextResources.drawText(37, 0, 160, y + (n + 1) * h, g, 1);
            return;
        }

        if (phase == 0) {
            for (int i = 0; i < SLOTS; i++) {
                if (banditTime[i] > 0) {
                    // Red when he is about to fire
                    drawBandit(g, banditX[i], banditY[i], banditTime[i] * 3 > patience() * 2 ? 0xC03020 : 0x704020);
                }
            }
            g.setColor(flash > 0 ? 0xFFFF00 : 0xFFFFFF);
            g.drawArc(sightX - 10, sightY - 10, 20, 20, 0, 360);
            g.drawLine(sightX - 14, sightY, sightX + 14, sightY);
            g.drawLine(sightX, sightY - 14, sightX, sightY + 14);
        } else {
            drawBandit(g, 160, 160, signal ? 0xC03020 : 0x704020);
            // Shows the miss text if there is one, else text 21 after the signal and text 17
            // before it.
            int id = message != 0 ? message : signal ? 21 : 17;
            g.setColor(0x201008);
            g.fillRect(0, 40, 320, TextResources.lineHeight(id) + 4);
            TextResources.drawText(id, 0, 160, 42, g, 1);
        }

        // Score, stage and lives
        g.setColor(0x000000);
        // The status bar shows the score at the left, the 1-based stage in the centre and the
        // lives at x = 236.
        g.fillRect(0, 0, 320, 20);
        TextResources.drawTextWithSuffix(4, 0, " " + score, 4, 2, 0, 0, g, 0);
        TextResources.drawTextWithSuffix(3, 0, " " + (stage + 1), 160, 2, 0, 0, g, 1);
        TextResources.drawTextWithSuffix(6, 0, " " + lives, 236, 2, 0, 0, g, 0);

        // Cards, or a panel behind the pause menu
        int h = TextResources.lineHeight(23);
        if (paused) {
            g.setColor(0x201008);
            // The pause menu's panel runs from 20 px above GameScreen.textY to below the screen's
            // bottom edge.
            g.fillRect(16, GameScreen.textY - 20, 288, 244 - GameScreen.textY);
        } else if (cutsceneStarting) {
            drawPanel(g, timer * 16);
        } else if (cutscene) {
            drawPanel(g, 80);
            TextResources.drawTextWithSuffix(3, 0, " " + (stage + 1), 160, 120 - h - 4, 0, 0, g, 1);
            if (cutsceneWaiting) {
                TextResources.drawText(37, 0, 160, 124, g, 1);
            }
        } else if (levelEnding || gameEnding) {
            drawPanel(g, 80);
            // Text 23 when a stage is cleared, 28 for a game end with lives left (the last duel
            // won), 25 when the lives ran out.
            TextResources.drawText(levelEnding ? 23 : lives > 0 ? 28 : 25, 0, 160, 120 - h / 2, g, 1);
        }
    }
}

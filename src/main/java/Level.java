import javax.microedition.lcdui.Graphics;

// A page of text wrapped to the screen, each line centred across it: up/down scroll, back shows the parent.
// Centred pages (questions) centre the text on y, the others lay it out from y.
public class Level extends Menu {

    public boolean centered;

    private int textId;
    private int spacing;
    private int scrollStep;
    private int width;
    // The text as last wrapped; a new one (other language, longer text) is wrapped again
    private byte[][] wrapped;

    public Level(int textId, Menu parent, int spacing, int scrollStep, int margin, boolean centered) {
        super(GameScreen.menuColor, parent);
        this.textId = textId;
        this.spacing = spacing;
        this.scrollStep = scrollStep;
        this.centered = centered;
        width = 320 - 2 * (GameScreen.instance.menuLeft + margin);
    }

    private byte[][] lines() {
        if (TextResources.texts[textId] != wrapped) {
            TextResources.wrap(textId, width, true);
            wrapped = TextResources.texts[textId];
        }
        return wrapped;
    }

    private int lineHeight() {
        return TextResources.lineHeight(textId) + spacing;
    }

    public void reloadTexts() {
        scrollY = 0;
    }

    public void handleKey(int key) {
        if (key == 305) {
            GameScreen.currentScreen = parent;
            parent.refresh();
        } else {
            super.handleKey(key);
        }
    }

    // Scrolls by scrollStep lines, no further than the text's ends
    protected void move(int direction) {
        scrollY -= direction * scrollStep * lineHeight();
        scrollY = Math.max(Math.min(scrollY, 0), Math.min(0, bottom() - top - lines().length * lineHeight()));
    }

    public void draw(Graphics g, int x, int y) {
        top = y;
        byte[][] lines = lines();
        int height = lines.length * lineHeight();
        int lineY = centered ? y - height / 2 : y + scrollY;
        g.setClip(0, centered ? 0 : y, 320, centered ? 240 : bottom() - y);
        for (int i = 0; i < lines.length; i++) {
            TextResources.drawText(textId, i, 160, lineY, g, 1);
            lineY += lineHeight();
        }
        if (!centered) {
            GameScreen.drawArrows(g, scrollY < 0, lineY > bottom());
        }
        GameScreen.drawSoftKeys(g, centered ? 2 : -100, 3);
    }
}

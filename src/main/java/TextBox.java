import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// One-line text box typed with the phone keypad (multi-tap)
public class TextBox {

    // Characters of keys 0..9, cycled by pressing the same key again
    private static final String[] KEY_CHARS = {
        "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };
    // Frames without a key after which the tapped character is kept
    private static final int MOMENT = 10;
    private static final int X = 60;
    private static final int WIDTH = 200;
    private static final int HEIGHT = 24;

    public StringBuffer text = new StringBuffer();
    public int cursor = 0;   // insert position in text
    public int offset = 0;   // first visible character
    public int y;
    public int maxLength = 10;

    private int tapKey = -1; // key being cycled, -1 = none
    private int tapIndex;
    private int timer;

    public TextBox(int y) {
        this.y = y;
    }

    public void handleKey(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            String chars = KEY_CHARS[key - Canvas.KEY_NUM0];
            if (key == tapKey) {
                tapIndex = (tapIndex + 1) % chars.length();
                text.setCharAt(cursor - 1, chars.charAt(tapIndex));
            } else {
                tapKey = -1;
                if (text.length() < maxLength) {
                    text.insert(cursor, chars.charAt(0));
                    cursor++;
                    // keys with one character never cycle
                    if (chars.length() > 1) {
                        tapKey = key;
                    }
                    tapIndex = 0;
                }
            }
            timer = 0;
        } else if (key == -3) {
            tapKey = -1;
            if (cursor > 0) {
                cursor--;
            }
        } else if (key == -4) {
            advanceCursor();
        } else if (key == -8 || key == -7) {
            tapKey = -1;
            if (cursor > 0) {
                text.deleteCharAt(cursor - 1);
                cursor--;
            }
        }
        refresh();
    }

    // Called each frame with the held key, or -100 when none is held
    public void tick(int key) {
        if (key == -100 && tapKey != -1 && ++timer >= MOMENT) {
            tapKey = -1;
        }
    }

    // The moment is counted from the key's release
    public void releaseKey() {
        timer = 0;
    }

    public void advanceCursor() {
        tapKey = -1;
        if (cursor < text.length()) {
            cursor++;
        }
    }

    // Scrolls the text so that the cursor is visible
    public void refresh() {
        if (offset > cursor) {
            offset = cursor;
        }
        while (TextResources.stringWidth(text.toString().substring(offset, cursor), 0, 0) > WIDTH - 8) {
            offset++;
        }
    }

    public void draw(Graphics g) {
        g.setColor(0x201008);
        g.fillRect(X, y, WIDTH, HEIGHT);
        g.setColor(0xFFE0A0);
        g.drawRect(X, y, WIDTH - 1, HEIGHT - 1);
        String s = text.toString();
        int cx = X + 4 + TextResources.stringWidth(s.substring(offset, cursor), 0, 0);
        g.setClip(X + 2, y + 2, WIDTH - 4, HEIGHT - 4);
        TextResources.drawString(s.substring(offset), X + 4, y + 4, 0, 0, g, 0);
        g.setColor(0xFFE0A0);
        g.drawLine(cx, y + 4, cx, y + HEIGHT - 5);
        g.setClip(0, 0, 320, 240);
    }
}

/*
 * Loads the texts of one language and keeps each text as lines of bytes, every byte an index into
 * a character table, then measures and draws them with small MIDP system fonts. load must run
 * first, because setLanguage needs the language list and wrap and the draw methods need the fonts.
 * setLanguage appends the language names after the file's texts so that index can map ids from
 * 1000 up to them. wrap rewrites a text's entry in place, and every later getText, drawText or
 * textWidth for that id sees the wrapped lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Texts by id, one UTF-8 file per language (/text<N>.txt: one text a line, "|" breaks its lines),
// and the fonts they are drawn in: 0 texts, 1 plain, 2 greyed out
public class TextResources {

    /**
     * A character's position in this table is the byte stored for it; characters not in the table
     * are stored as '?'.
     */
    private static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
            + "abcdefghijklmnopqrstuvwxyz{|}~\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c"
            + "\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b";
    /**
     * Fonts 0 and 1 share one colour; font 2 is grey.
     */
    private static final int[] COLORS = {0xFFE0A0, 0xFFE0A0, 0x808080};

    // texts[id][line]: each byte indexes fontChars[font]
    public static byte[][][] texts;
    /**
     * Every text is encoded with font 0's table, because encodeLines always passes font 0.
     */
    public static char[][] fontChars = {CHARS.toCharArray(), CHARS.toCharArray(), CHARS.toCharArray()};
    public static int currentLanguage = 0;

    private static String[] languageNames;
    private static Font[] fonts;

    // Reads the language list and sets up the fonts
    public static void load(MIDlet midlet, boolean bold, boolean proportional) {
        int face = proportional ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM;
        int style = bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        // Fonts 0 and 2 take the bold option; font 1 is always plain.
        fonts = new Font[]{Font.getFont(face, style, Font.SIZE_SMALL),
            Font.getFont(face, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(face, style, Font.SIZE_SMALL)};
        // trim drops a trailing newline, so no empty name is added at the end; a failed read gives
        // "", which split turns into a single empty name.
        languageNames = split(read(midlet, "/languages.txt").trim(), '\n');
    }

    public static int languageCount() {
        return languageNames.length;
    }

    public static void setLanguage(MIDlet midlet, int language) {
        currentLanguage = language;
        String[] lines = split(read(midlet, "/text" + language + ".txt"), '\n');
        // Room for the file's texts followed by one text for each language name.
        texts = new byte[lines.length + languageNames.length][][];
        for (int id = 0; id < lines.length; id++) {
            texts[id] = encodeLines(split(lines[id], '|'));
        }
        // Ids 1000 + i name the languages, each in its own language
        for (int i = 0; i < languageNames.length; i++) {
            texts[lines.length + i] = encodeLines(new String[]{languageNames[i]});
        }
    }

    // Index of a text: ids 1000 and up are the language names
    private static int index(int id) {
        // With 40 texts and 3 languages, texts.length is 43 and id 1001 maps to 43 - 3 + 1 = 41.
        return id >= 1000 ? texts.length - languageNames.length + id - 1000 : id;
    }

    public static byte[] encode(String s, int font) {
        byte[] encoded = new byte[s.length()];
        String chars = new String(fontChars[font]);
        for (int i = 0; i < s.length(); i++) {
            int c = chars.indexOf(s.charAt(i));
            encoded[i] = (byte) (c >= 0 ? c : chars.indexOf('?'));
        }
        return encoded;
    }

    private static byte[][] encodeLines(String[] lines) {
        byte[][] encoded = new byte[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            encoded[i] = encode(lines[i], 0);
        }
        return encoded;
    }

    private static String decode(byte[] encoded) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < encoded.length; i++) {
            // The mask reads the byte as unsigned before it is used as a table index.
            sb.append(fontChars[0][encoded[i] & 0xFF]);
        }
        return sb.toString();
    }

    public static String getText(int id) {
        byte[][] lines = texts[index(id)];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // getText joins a text's lines with single spaces.
            sb.append(i > 0 ? " " : "").append(decode(lines[i]));
        }
        return sb.toString();
    }

    // Breaks the text's lines at spaces so that none is wider than width; keepLines = false runs them together first
    public static void wrap(int id, int width, boolean keepLines) {
        byte[][] text = texts[index(id)];
        String[] lines = new String[keepLines ? text.length : 1];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = keepLines ? decode(text[i]) : getText(id);
        }
        Vector wrapped = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i];
            // Any line wider than width is cut repeatedly. cut shrinks until the prefix fits, then
            // the line breaks at the last space at or before cut, and that space is dropped.
            // Fitting "ab c" but not "ab cd" gives cut = 4 and the space at 2, so "ab" is emitted
            // and "cd" continues. With no space after index 0 the cut falls at cut itself.
            while (fonts[0].stringWidth(s) > width) {
                int cut = s.length() - 1;
                while (cut > 1 && fonts[0].substringWidth(s, 0, cut) > width) {
                    cut--;
                }
                int space = s.lastIndexOf(' ', cut);
                wrapped.addElement(s.substring(0, space > 0 ? space : cut));
                s = s.substring(space > 0 ? space + 1 : cut);
            }
            wrapped.addElement(s);
        }
        String[] result = new String[wrapped.size()];
        wrapped.copyInto(result);
        // The wrapped lines replace the stored text, so wrapping again starts from the already
        // wrapped lines.
        texts[index(id)] = encodeLines(result);
    }

    public static void drawText(int id, int line, int x, int y, Graphics g, int anchor) {
        drawString(decode(texts[index(id)][line]), x, y, 0, 0, g, anchor);
    }

    public static void drawTextWithSuffix(int id, int line, String suffix, int x, int y, int font, int spacing, Graphics g, int anchor) {
        drawString(decode(texts[index(id)][line]) + suffix, x, y, font, spacing, g, anchor);
    }

    // anchor 0: x is the left edge, 1: centred on x; y is the top
    public static void drawString(String s, int x, int y, int font, int spacing, Graphics g, int anchor) {
        if (anchor == 1) {
            // A 60 px string centred on x = 160 starts at x = 130.
            x -= stringWidth(s, font, spacing) / 2;
        }
        g.setFont(fonts[font]);
        g.setColor(COLORS[font]);
        // Characters are drawn one by one so that spacing can be added after each one.
        for (int i = 0; i < s.length(); i++) {
            g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            x += fonts[font].charWidth(s.charAt(i)) + spacing;
        }
    }

    public static int textWidth(int id, int line) {
        return stringWidth(decode(texts[index(id)][line]), 0, 0);
    }

    public static int stringWidth(String s, int font, int spacing) {
        return fonts[font].stringWidth(s) + spacing * s.length();
    }

    // Every text is set in font 0
    public static int lineHeight(int id) {
        return fonts[0].getHeight();
    }

    private static String read(MIDlet midlet, String name) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                // Carriage returns are dropped so CRLF files split on '\n' just as LF files do.
                if (b != '\r') {
                    out.write(b);
                }
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("TextResources: cannot read " + name);
            return "";
        }
    }

    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Every separator ends a part, so "a|b|" gives "a", "b" and "", and a string with no
        // separator gives itself.
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

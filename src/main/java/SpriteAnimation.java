import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Animations cut from one image of equal cells, cellWidth x cellHeight, numbered row by row.
// Animation file: byte count of animations; per animation a byte count of frames, then a byte cell per frame.
public class SpriteAnimation {

    // frames[anim][frame] = the frame's cell
    public int[][] frames;

    private Image sheet;
    private int cellWidth;
    private int cellHeight;
    private int anchor;

    public SpriteAnimation(MIDlet midlet, String animationFile, String imageFile, Image sheet, boolean centred,
            int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        anchor = centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT;
        try {
            this.sheet = sheet != null ? sheet : Image.createImage(midlet.getClass().getResourceAsStream(imageFile));
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(animationFile));
            frames = new int[in.readByte()][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new int[in.readByte()];
                for (int f = 0; f < frames[a].length; f++) {
                    frames[a][f] = in.readByte();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("SpriteAnimation: cannot load " + animationFile + " / " + imageFile);
        }
    }

    // flags: a drawRegion transform
    public void drawFrame(int anim, int frame, int x, int y, int flags, Graphics g) {
        int cell = frames[anim][frame];
        int columns = sheet.getWidth() / cellWidth;
        g.drawRegion(sheet, (cell % columns) * cellWidth, (cell / columns) * cellHeight, cellWidth, cellHeight,
                flags, x, y, anchor);
    }
}

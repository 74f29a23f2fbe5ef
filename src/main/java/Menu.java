import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A list of items: up/down (300/301) move the selection over enabled items, held keys repeat
public class Menu {

    public Menu parent;
    public Vector items = new Vector();
    public int selection = 0;
    // Pixel offset of the items, 0 or less when the menu is taller than the screen
    public int scrollY = 0;

    protected int color;
    // The y that the menu was last drawn from
    protected int top = 0;
    private int heldKey = 0;
    private int heldFrames = 0;

    public Menu(int color, Menu parent) {
        this.color = color;
        this.parent = parent;
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    public MenuItem selectedItem() {
        return items.isEmpty() ? null : (MenuItem) items.elementAt(selection);
    }

    public boolean isScrollable() {
        return contentHeight() > bottom() - top;
    }

    public void refresh() {
        heldKey = 0;
    }

    // Item heights follow the texts' line heights
    public void reloadTexts() {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            item.height = TextResources.lineHeight(item.textId) + 4;
        }
    }

    public void tick() {
        MenuItem item = selectedItem();
        if (item != null && !item.enabled) {
            move(1);
        }
        if (heldKey != 0 && ++heldFrames > 3) {
            move(heldKey == 300 ? -1 : 1);
        }
    }

    public void handleKey(int key) {
        if (key == 300 || key == 301) {
            heldKey = key;
            heldFrames = 0;
            move(key == 300 ? -1 : 1);
        }
    }

    public void releaseKey() {
        heldKey = 0;
    }

    // Next enabled item up (-1) or down (1), round the ends
    protected void move(int direction) {
        for (int i = 0; i < items.size(); i++) {
            selection = (selection + direction + items.size()) % items.size();
            if (((MenuItem) items.elementAt(selection)).enabled) {
                return;
            }
        }
    }

    // Lowest y that the menu may draw on, above the soft key icons
    protected static int bottom() {
        return 240 - GameScreen.uiImages[3].getHeight() - 2;
    }

    private int contentHeight() {
        int height = 0;
        for (int i = 0; i < items.size(); i++) {
            height += ((MenuItem) items.elementAt(i)).height;
        }
        return height;
    }

    // Items from y down, centred there when they fit, else scrolled to keep the selection in view
    public void draw(Graphics g, int x, int y) {
        top = y;
        int itemY = y + (bottom() - y - contentHeight()) / 2;
        if (isScrollable()) {
            int selectedY = 0;
            for (int i = 0; i < selection; i++) {
                selectedY += ((MenuItem) items.elementAt(i)).height;
            }
            scrollY = Math.max(scrollY, -selectedY);
            scrollY = Math.min(scrollY, bottom() - y - selectedY - selectedItem().height);
            itemY = y + scrollY;
        } else {
            scrollY = 0;
        }
        g.setClip(0, y, 320, bottom() - y);
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (i == selection) {
                g.setColor(color);
                g.fillRect(x, itemY, 320 - 2 * x, item.height);
            }
            String label = TextResources.getText(item.textId);
            if (item.valueTextId < 0) {
                TextResources.drawString(label, 160, itemY + 2, item.enabled ? 0 : 2, 0, g, 1);
            } else {
                label += ": ";
                int line = item.count == 2 ? (item.checked ? 1 : 0) : item.value;
                int labelWidth = TextResources.stringWidth(label, 0, 0);
                int left = 160 - (labelWidth + TextResources.textWidth(item.valueTextId, line)) / 2;
                TextResources.drawString(label, left, itemY + 2, 0, 0, g, 0);
                TextResources.drawText(item.valueTextId, line, left + labelWidth, itemY + 2, g, 0);
            }
            itemY += item.height;
        }
        GameScreen.drawArrows(g, scrollY < 0, itemY > bottom());
        GameScreen.drawSoftKeys(g, 2, parent != null ? 3 : -100);
    }
}

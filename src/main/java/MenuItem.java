// A menu entry: a label that opens a target, or a label with a value (value 0..count-1, or checked when count is 2)
public class MenuItem {

    public boolean enabled = true;
    public int height;
    public int value = 0;
    public boolean checked = false;

    int textId;
    // Text whose lines name the values, -1 for a plain item
    int valueTextId = -1;
    int count = 0;
    private Menu target;

    public MenuItem(int textId, Menu target) {
        this.textId = textId;
        this.target = target;
        height = TextResources.lineHeight(textId) + 4;
    }

    public MenuItem(int textId, int valueTextId, int count) {
        this(textId, null);
        this.valueTextId = valueTextId;
        this.count = count;
    }

    // Shows the target with from as its parent; false when there is none
    public boolean open(Menu from) {
        if (target == null) {
            return false;
        }
        target.parent = from;
        target.selection = 0;
        target.scrollY = 0;
        GameScreen.currentScreen = target;
        target.refresh();
        return true;
    }
}

// A text box at a given y with its own maximum length (nothing opens it yet)
public class OptionsBox extends TextBox {

    public OptionsBox(int y, int maxLength) {
        super(y);
        this.maxLength = maxLength;
    }
}

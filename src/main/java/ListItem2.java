/*
 * Holds the data of one list row: an icon, a label, a subtitle and a type string that starts as
 * "normal", each read and changed through plain accessors. paint is empty, so the item draws
 * nothing itself.
 */
import javax.microedition.lcdui.Image;

public class ListItem2 extends UiComponent {

    private Image icon;
    private String label;
    private String subtitle;
    private String type = "normal";

    public ListItem2(String text) {
        init(null, null, text);
    }

    public ListItem2() {
    }

    public ListItem2(String description, Image image, String text) {
        init(description, image, text);
    }

    /**
     * Shared by the text-taking constructors: it sets description and text through UiComponent and
     * marks the item pressed. The one-argument form passes a null description and icon.
     */
    private void init(String description, Image image, String text) {
        setDescription(description);
        this.icon = image;
        setText(text);
        setPressed(true);
    }

    protected final void paint(GraphicsWrapper graphics) {
    }

    public final Image getIcon() {
        return icon;
    }

    public final void setIcon(Image image) {
        this.icon = image;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }
}

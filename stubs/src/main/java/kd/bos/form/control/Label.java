// Stand-in for the platform's Label control: shows a text.
package kd.bos.form.control;

public class Label extends Control {

    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        show("text", text);
    }

    public String getText() {
        return (String) getShown().get("text");
    }
}

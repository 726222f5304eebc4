// Stand-in for the platform's CodeEdit control: shows a code text.
package kd.bos.form.control;

public class CodeEdit extends Control {

    public CodeEdit() {
    }

    public CodeEdit(String key) {
        super(key);
    }

    public void setText(String text) {
        show("text", text);
    }

    public String getText() {
        return (String) getShown().get("text");
    }
}

// Stand-in for the platform's Button control.
package kd.bos.form.control;

public class Button extends Control {

    public Button() {
    }

    public Button(String key) {
        super(key);
    }

    public void setText(String text) {
        show("text", text);
    }
}

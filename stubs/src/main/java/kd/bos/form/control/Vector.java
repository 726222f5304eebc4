// Stand-in for the platform's Vector (icon) control.
package kd.bos.form.control;

public class Vector extends Control {

    public Vector() {
    }

    public Vector(String key) {
        super(key);
    }
}

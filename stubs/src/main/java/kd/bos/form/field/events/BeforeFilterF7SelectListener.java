// Stand-in for the platform's BeforeFilterF7SelectListener.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}

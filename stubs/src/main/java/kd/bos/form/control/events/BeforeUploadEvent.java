// Stand-in for the platform's BeforeUploadEvent.
package kd.bos.form.control.events;

public class BeforeUploadEvent extends UploadEvent {

    public BeforeUploadEvent(Object source, Object[] urls) {
        super(source, urls);
    }
}

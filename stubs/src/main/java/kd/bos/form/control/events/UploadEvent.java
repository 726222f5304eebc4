// Stand-in for the platform's UploadEvent: files put into an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private final Object[] urls;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

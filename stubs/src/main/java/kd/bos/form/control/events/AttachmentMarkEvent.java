// Stand-in for the platform's AttachmentMarkEvent: an attachment marked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {

    private final Object attachment;

    public AttachmentMarkEvent(Object source, Object attachment) {
        super(source);
        this.attachment = attachment;
    }
}

// Stand-in for the platform's AttachmentMarkListener.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {

    default void mark(AttachmentMarkEvent evt) {
    }
}

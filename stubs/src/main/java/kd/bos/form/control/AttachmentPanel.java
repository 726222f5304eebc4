// Stand-in for the platform's AttachmentPanel: files uploaded to it fire the upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();
    private final List<Object> attachments = new ArrayList<>();

    public AttachmentPanel() {
    }

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    // A person uploads files; returns false when a listener cancels.
    public boolean upload(Object... urls) {
        BeforeUploadEvent before = new BeforeUploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.beforeUpload(before);
        }
        if (before.isCancel()) {
            return false;
        }
        attachments.addAll(Arrays.asList(urls));
        show("attachments", attachments);
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
            l.afterUpload(evt);
        }
        return true;
    }

    public void mark(Object attachment) {
        for (AttachmentMarkListener l : new ArrayList<>(markListeners)) {
            l.mark(new AttachmentMarkEvent(this, attachment));
        }
    }
}

// Stand-in for the platform's UploadListener.
package kd.bos.form.control.events;

public interface UploadListener {

    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}

// Stand-in for the platform: listens to file uploads of a control.
package kd.bos.form.control.events;

public interface UploadListener {
}

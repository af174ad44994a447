// Stand-in for the platform: where a stored file comes from.
package kd.bos.service.attachment;

public enum FileSource {
    EXCEL_EXPORT
}

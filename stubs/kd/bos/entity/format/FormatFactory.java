// Stand-in for the platform: hands out a user's formats.
package kd.bos.entity.format;

public class FormatFactory {
    public static FormatObject getFormat(Long userId) {
        return new FormatObject();
    }
}

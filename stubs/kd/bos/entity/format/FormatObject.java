// Stand-in for the platform: a user's number, date and time formats (the stand-in keeps none; values stay raw).
package kd.bos.entity.format;

public class FormatObject {
}

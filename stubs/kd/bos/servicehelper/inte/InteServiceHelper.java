// Stand-in for the platform: a user's number, date and time formats.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(long userId) {
        return FormatFactory.getFormat(userId);
    }
}

// Stand-in for the platform: starts the observation of a business call.
package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;

public class ObserveReporter {
    public static ObserveRecord startRecord(String cloud, String formId, String bizOpNumber, Date start, Map<String, String> labels) {
        return new ObserveRecord(formId + "/" + bizOpNumber);
    }
}

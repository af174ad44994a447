// Stand-in for the platform: one list row as the list shows it, by field key.
package kd.bos.entity.list;

import java.util.HashMap;

public class FormatRowData extends HashMap<String, FormatFieldData> {
}

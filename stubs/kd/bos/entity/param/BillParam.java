// Stand-in for the platform: a form's bill parameters (the world file's parameters.bill.<form id>).
package kd.bos.entity.param;

import kd.bos.dataentity.entity.DynamicObject;

public class BillParam {
    private final DynamicObject values;

    public BillParam(DynamicObject values) {
        this.values = values;
    }

    /** The overall part: at most how many rows a list returns ("maxreturndata"); null when not set. */
    public OverallParam getOverallParam() {
        return values.containsProperty("maxreturndata") ? new OverallParam(values.getInt("maxreturndata")) : null;
    }

    public static class OverallParam {
        private final int maxReturnData;

        OverallParam(int maxReturnData) {
            this.maxReturnData = maxReturnData;
        }

        public int getMaxReturnData() {
            return maxReturnData;
        }
    }
}

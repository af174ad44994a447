// Stand-in for the platform: the total of one summed list field over the rows of a query.
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {
    private final String fieldName;
    private final NumberPrecision numberPrecision;

    public SummaryResult(String fieldName, NumberPrecision numberPrecision) {
        this.fieldName = fieldName;
        this.numberPrecision = numberPrecision;
    }

    public String getFieldName() {
        return fieldName;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }
}

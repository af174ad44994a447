// Stand-in for the platform: a number with its precision, as the list shows it (grouping, trailing zeros).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberPrecision {
    private BigDecimal result;
    private int precision;
    private boolean groupingUsed = true;
    private boolean stripTrailingZeros;

    public NumberPrecision(BigDecimal result, int precision) {
        this.result = result;
        this.precision = precision;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public void addResult(BigDecimal value) {
        result = result.add(value);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    /** The result rounded to the precision, grouped by thousands when grouping is on, without trailing zeros when asked. */
    @Override
    public String toString() {
        BigDecimal value = result.setScale(Math.max(precision, 0), RoundingMode.HALF_UP);
        if (stripTrailingZeros) {
            value = value.stripTrailingZeros();
            value = value.scale() < 0 ? value.setScale(0) : value;
        }
        DecimalFormat format = new DecimalFormat(groupingUsed ? "#,##0" : "0");
        format.setMinimumFractionDigits(value.scale());
        format.setMaximumFractionDigits(value.scale());
        return format.format(value);
    }
}

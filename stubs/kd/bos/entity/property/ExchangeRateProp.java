// Stand-in for the platform: an exchange rate field between two currency fields.
package kd.bos.entity.property;

public class ExchangeRateProp extends DecimalProp {
    private String originalCurrencyFieldKey;
    private String targetCurrencyFieldKey;

    public String getOriginalCurrencyFieldKey() {
        return originalCurrencyFieldKey;
    }

    public void setOriginalCurrencyFieldKey(String originalCurrencyFieldKey) {
        this.originalCurrencyFieldKey = originalCurrencyFieldKey;
    }

    public String getTargetCurrencyFieldKey() {
        return targetCurrencyFieldKey;
    }

    public void setTargetCurrencyFieldKey(String targetCurrencyFieldKey) {
        this.targetCurrencyFieldKey = targetCurrencyFieldKey;
    }
}

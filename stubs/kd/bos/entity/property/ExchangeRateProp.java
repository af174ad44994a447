// Stand-in for the platform: an exchange rate field between two currency fields (the world format builds none).
package kd.bos.entity.property;

public class ExchangeRateProp extends DecimalProp {
    public String getOriginalCurrencyFieldKey() {
        return null;
    }

    public String getTargetCurrencyFieldKey() {
        return null;
    }
}

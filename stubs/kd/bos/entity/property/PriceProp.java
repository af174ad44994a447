// Stand-in for the platform: a price field (an amount whose precision is the currency's price precision).
package kd.bos.entity.property;

public class PriceProp extends AmountProp {
}

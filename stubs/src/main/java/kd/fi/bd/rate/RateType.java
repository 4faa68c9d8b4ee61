package kd.fi.bd.rate;

/**
 * Stand-in for the maker's RateType: how a rate is quoted. A direct rate gives the local amount
 * per unit of the original currency (local = original x rate); an indirect rate gives the original
 * amount per unit of the local currency (local = original / rate). Stored as "0" / "1".
 */
public enum RateType {
    DIRECT_RATE("0", new DirectRateCalculator()),
    INDIRECT_RATE("1", new IndirectRateCalculator());

    private final String strValue;
    private final IRateCalculator rateCalculator;

    RateType(String strValue, IRateCalculator rateCalculator) {
        this.strValue = strValue;
        this.rateCalculator = rateCalculator;
    }

    public String getStrValue() {
        return strValue;
    }

    public IRateCalculator getRateCalculator() {
        return rateCalculator;
    }

    /** The type stored as this value; an empty or unknown value is a direct rate. */
    public static RateType getRateType(String strValue) {
        return INDIRECT_RATE.strValue.equals(strValue) ? INDIRECT_RATE : DIRECT_RATE;
    }
}

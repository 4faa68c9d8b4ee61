// Stand-in for the maker's RateType: how a rate is quoted.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A direct rate gives the local amount per unit of the original currency (local = original x rate); an
 * indirect rate gives the original amount per unit of the local currency (local = original / rate). Stored as
 * "0" / "1".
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

    /** A direct rate: local = original x rate. */
    private static final class DirectRateCalculator implements IRateCalculator {

        @Override
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision) {
            return oriAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        }

        @Override
        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision) {
            return rate.signum() == 0 ? BigDecimal.ZERO.setScale(precision) : locAmount.divide(rate, precision, RoundingMode.HALF_UP);
        }

        @Override
        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale) {
            return oriAmount.signum() == 0 ? BigDecimal.ZERO : locAmount.divide(oriAmount, scale, RoundingMode.HALF_UP);
        }
    }

    /** An indirect rate: local = original / rate. */
    private static final class IndirectRateCalculator implements IRateCalculator {

        @Override
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision) {
            return rate.signum() == 0 ? BigDecimal.ZERO.setScale(precision) : oriAmount.divide(rate, precision, RoundingMode.HALF_UP);
        }

        @Override
        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision) {
            return locAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        }

        @Override
        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale) {
            return locAmount.signum() == 0 ? BigDecimal.ZERO : oriAmount.divide(locAmount, scale, RoundingMode.HALF_UP);
        }
    }
}

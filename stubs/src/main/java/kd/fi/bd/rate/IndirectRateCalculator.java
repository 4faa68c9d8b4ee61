package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Stand-in for the maker's calculator of an indirect rate: local = original / rate. */
public class IndirectRateCalculator implements IRateCalculator {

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

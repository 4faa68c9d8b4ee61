package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Stand-in for the maker's calculator of a direct rate: local = original x rate. */
public class DirectRateCalculator implements IRateCalculator {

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

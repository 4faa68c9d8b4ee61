// Stand-in for the maker's IRateCalculator: converts amounts by a rate of one quotation.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {

    /** The local amount of an original amount, rounded half-up to the precision. */
    BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision);

    /** The original amount of a local amount, rounded half-up to the precision. */
    BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision);

    /** The rate that turns the original amount into the local amount, to the given scale; 0 when it can't be had. */
    BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale);
}

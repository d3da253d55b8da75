package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * An exact decimal number; equal values are equal whatever their scale, so 1.0 equals 1.00.
 */
public class Decimal implements Comparable<Decimal> {
    public static final Decimal ZERO = new Decimal(0);
    public static final Decimal ONE = new Decimal(1);
    public static final Decimal HUNDRED = new Decimal(100);

    protected final BigDecimal value;

    public Decimal(int value) {
        this(BigDecimal.valueOf(value));
    }

    public Decimal(BigDecimal value) {
        this.value = value;
    }

    /** Wraps a result in the caller's own type, so Price arithmetic gives Price back. */
    protected Decimal make(BigDecimal result) {
        return new Decimal(result);
    }

    public Decimal add(Decimal other) {
        return make(value.add(other.value));
    }

    public Decimal subtract(Decimal other) {
        return make(value.subtract(other.value));
    }

    public Decimal multiply(Decimal other) {
        return make(value.multiply(other.value));
    }

    public Decimal multiply(int factor) {
        return make(value.multiply(BigDecimal.valueOf(factor)));
    }

    /** 34 significant digits, so a quotient such as 1/3 is cut off instead of throwing. */
    public Decimal divide(Decimal other) {
        return make(value.divide(other.value, MathContext.DECIMAL128));
    }

    public Decimal divide(Decimal other, int scale, RoundingMode roundingMode) {
        return make(value.divide(other.value, scale, roundingMode));
    }

    @Override
    public int compareTo(Decimal other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Decimal && compareTo((Decimal) other) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}

/*
 * Money amounts on top of Decimal: the public constructor sets a scale, rounding half up, while
 * arithmetic results go through make and the private constructor with their scale untouched.
 * Precision therefore builds up until round or getCents takes the amount back to two places, and
 * the overrides narrow Decimal's return types so chained arithmetic keeps Price.
 */
package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A money amount; it stays exact through arithmetic until round() takes it to cents, half up.
 */
public class Price extends Decimal {
    public static final Price ZERO = new Price(Decimal.ZERO, 2);

    public Price(Decimal amount, int scale) {
        this(amount.value.setScale(scale, RoundingMode.HALF_UP));
    }

    private Price(BigDecimal value) {
        super(value);
    }

    @Override
    protected Price make(BigDecimal result) {
        return new Price(result);
    }

    @Override
    public Price add(Decimal other) {
        // The cast holds because make, overridden above, builds a Price.
        return (Price) super.add(other);
    }

    @Override
    public Price subtract(Decimal other) {
        return (Price) super.subtract(other);
    }

    @Override
    public Price multiply(Decimal other) {
        return (Price) super.multiply(other);
    }

    @Override
    public Price multiply(int factor) {
        return (Price) super.multiply(factor);
    }

    @Override
    public Price divide(Decimal other) {
        return (Price) super.divide(other);
    }

    public Price round() {
        return new Price(this, 2);
    }

    /**
     * For 12.345, round gives 12.35 and moving the point two places gives 1235; longValueExact
     * throws ArithmeticException rather than cut a value that does not fit a long.
     */
    public long getCents() {
        return round().value.movePointRight(2).longValueExact();
    }

    public boolean isLessThan(Decimal other) {
        return compareTo(other) < 0;
    }

    public boolean isGreaterThan(Decimal other) {
        return compareTo(other) > 0;
    }
}

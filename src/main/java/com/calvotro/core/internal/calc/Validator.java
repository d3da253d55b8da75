/*
 * Wraps one order and a logger and answers each value Calc reads with a fallback: orZero and
 * orNone stand in for null prices and percent lists, while getPrice and getSplitPercent also check
 * ranges and call warn when they substitute. Nothing is cached, so each call reads the order or
 * line again.
 */
package com.calvotro.core.internal.calc;

import java.util.Collection;
import java.util.Collections;

/**
 * Reads the values Calc needs from an order and its lines: a missing one gives its neutral value,
 * and an invalid one is replaced and logged.
 */
final class Validator {
    private final Calc.Order order;
    private final Calc.Logger log;

    Validator(Calc.Order order, Calc.Logger log) {
        this.order = order;
        this.log = log;
    }

    private static Price orZero(Price price) {
        return price == null ? Price.ZERO : price;
    }

    private static Collection<Decimal> orNone(Collection<Decimal> percents) {
        // A non-null collection is handed back as given, not copied.
        return percents == null ? Collections.<Decimal>emptyList() : percents;
    }

    Price getPrice(Calc.LineItem line) {
        Price price = orZero(line.getPrice());
        // Null has already become zero, so only a real negative price on a line that forbids
        // negatives is replaced; -2.00 there gives 0.00 and one warning.
        if (price.isLessThan(Price.ZERO) && !line.allowNegativePrice()) {
            log.warn("Negative price " + price + " is not allowed on this line.  Using 0 instead.");
            return Price.ZERO;
        }
        return price;
    }

    Decimal getUnitQuantity(Calc.LineItem line) {
        // A null quantity counts as one unit.
        return line.getUnitQuantity() == null ? Decimal.ONE : line.getUnitQuantity();
    }

    Decimal getSplitPercent(Calc.LineItem line) {
        Decimal split = line.getSplitPercent();
        if (split == null) {
            return Decimal.HUNDRED;
        }
        // Both bounds are inclusive: 0 and 100 pass unchanged, while -5 or 150 falls back to the
        // full 100.
        if (split.compareTo(Decimal.ZERO) < 0 || split.compareTo(Decimal.HUNDRED) > 0) {
            log.warn("Split percent " + split + " is outside 0-100.  Using 100 instead.");
            return Decimal.HUNDRED;
        }
        return split;
    }

    Price getModification(Calc.LineItem line) {
        return orZero(line.getModification());
    }

    Price getLineAmountDiscount(Calc.LineItem line) {
        return orZero(line.getAmountDiscount());
    }

    Collection<Decimal> getLinePercentDiscounts(Calc.LineItem line) {
        return orNone(line.getPercentDiscounts());
    }

    Price getComboDiscount() {
        return orZero(order.getComboDiscount());
    }

    Price getOrderAmountDiscount() {
        return orZero(order.getAmountDiscount());
    }

    Collection<Decimal> getOrderPercentDiscounts() {
        return orNone(order.getPercentDiscounts());
    }

    Decimal getPercentServiceCharge() {
        // A missing service charge means 0%.
        return order.getPercentServiceCharge() == null ? Decimal.ZERO : order.getPercentServiceCharge();
    }
}

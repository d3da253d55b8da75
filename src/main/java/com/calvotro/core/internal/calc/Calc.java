/*
 * Computes an order's money figures: each line's price, line subtotals, discounted subtotals,
 * per-rate tax summaries, service charge, totals, and how much tax and service charge a partial
 * payment covers. Calc wraps one Order and reads most line and order amounts through a Validator
 * built from the same order and logger. Values build upward: getExtendedPrice feeds getPrice,
 * which feeds the line subtotals; getDiscountMultiplier scales those subtotals by order-level
 * discounts; tax summaries, service charge and totals are then derived from the discounted
 * subtotals. A boolean flag chooses whether refunded lines count, while exchanged lines are always
 * left out. Ratios are taken with divideFixedScale at seven decimal places, rounding half up.
 */
package com.calvotro.core.internal.calc;

import com.calvotro.core.internal.Lists;
import com.calvotro.core.internal.Maps;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public final class Calc {
    /**
     * Turns percentages into factors, for example 21 into 0.21.
     */
    public static final Decimal HUNDRED = new Decimal(100);

    /**
     * Uses a fixed scale of seven places with half-up rounding, so 1 / 3 gives 0.3333333 and 50 /
     * 100 gives 0.5000000. Every split, discount and payment ratio in Calc goes through this
     * method.
     */
    public static Decimal divideFixedScale(Decimal dividend, Decimal divisor) {
        return dividend.divide(divisor, 7, RoundingMode.HALF_UP);
    }

    private final Order order;
    private final Validator validator;
    private final Logger log;

    /**
     * Passes a null logger on; the other constructor replaces it with a NoLog that drops warnings.
     */
    public Calc(Order order) {
        this(order, null);
    }

    public Calc(Order order, Logger log) {
        // Every calculation reads the order, so a missing order fails here rather than later.
        if (order == null) {
            throw new NullPointerException("order cannot be null");
        }
        if (log == null) {
            log = new NoLog();
        }
        this.order = order;
        this.log = log;
        // The validator is built after a null logger has been replaced, so it never gets a null
        // logger.
        this.validator = new Validator(order, log);
    }

    /**
     * Returns the price multiplied by unit quantity and split factor, before modifications and discounts
     */
    public Price getExtendedPrice(final LineItem lineItem) {
        // The split percent is applied here, and getPrice applies it again to fixed modifications
        // and amount discounts. For example, price 10.00, quantity 3 and split 50 give a factor of
        // 0.5000000 and 15.00, rounded once at the end.
        final Price price = validator.getPrice(lineItem);

        final Decimal unitQuantity = validator.getUnitQuantity(lineItem);
        final Decimal splitPercent = validator.getSplitPercent(lineItem);

        Decimal splitFactor = divideFixedScale(splitPercent, HUNDRED);
        return price.multiply(unitQuantity).multiply(splitFactor).round();
    }


    public Price getPriceWithModifications(final LineItem lineItem) {
        return getPrice(lineItem, true, false);
    }

    public Price getPriceWithModificationsAndDiscounts(final LineItem lineItem) {
        return getPrice(lineItem, true, true);
    }
    /**
     * Works in a fixed order: extended price, then the modification scaled by the split, then line
     * discounts. The discounts are measured against the modified price.
     */
    private Price getPrice(final LineItem lineItem, final boolean modifications, final boolean discounts) {
        final Price extendedPrice = getExtendedPrice(lineItem);

        // A negative extended price is returned as it is, with no modification or discount
        // applied.
        if (extendedPrice.isLessThan(Price.ZERO)) {
            return extendedPrice;
        }

        final Decimal splitPercent = validator.getSplitPercent(lineItem);
        final Decimal splitFactor = divideFixedScale(splitPercent, HUNDRED);

        Price price = extendedPrice;
        if (modifications) {
            // Modification is a fixed value, so need to adjust it by the split factor
            final Price modification = validator.getModification(lineItem);

            // For example, a 2.00 modification on a line split at 50 percent adds 1.00.
            price = price.add(modification.multiply(splitFactor).round());
        }

        Price discount = Price.ZERO;
        if (discounts) {
            // Amount discount is a fixed value, so need to adjust it by the split factor
            final Price amountDiscount = validator.getLineAmountDiscount(lineItem);
            discount = discount.add(amountDiscount.multiply(splitFactor).round());

            // Discount.percentage is a percentage, so no need to adjust it by the split factor
            for (Decimal discountPct : validator.getLinePercentDiscounts(lineItem)) {
                // Each percentage is taken from the same modified price, so the discounts add up
                // rather than compound. For example, 20.00 with 10 and 5 percent gives 2.00 + 1.00
                // = 3.00 off, leaving 17.00.
                discount = discount.add(price.multiply(divideFixedScale(discountPct, HUNDRED)).round());
            }
            // Discounts larger than the price clamp the line to zero. Equal amounts also give zero
            // through the subtraction below. This check runs only when discounts are applied.
            if (discount.isGreaterThan(price)) {
                return Price.ZERO;
            }
        }

        return price.subtract(discount);
    }

    /**
     * Counts refunded lines as well; exchanged lines are still left out.
     */
    public Price getLineSubtotalBeforeRefunds() {
        return getLineSubtotal(true);
    }

    public Price getLineSubtotal() {
        return getLineSubtotal(false);
    }

    /**
     * Only the order-wide variants subtract the combo discount, once, after the lines are summed.
     * The overloads that take a collection return the plain sum.
     */
    private Price getLineSubtotal(boolean countRefundedItems) {
        final Collection<? extends LineItem> items = order.getLineItems();
        return getLineSubtotal(items, countRefundedItems)
                .subtract(validator.getComboDiscount());
    }

    public Price getLineSubtotalBeforeRefunds(final Collection<? extends LineItem> items) {
        return getLineSubtotal(items, true);
    }

    public Price getLineSubtotal(final Collection<? extends LineItem> items) {
        return getLineSubtotal(items, false);
    }

    /**
     * A null collection gives zero. Each counted line adds its price after its own modifications
     * and discounts.
     */
    private Price getLineSubtotal(final Collection<? extends LineItem> items, boolean countRefundedItems) {
        if (items == null) {
            return Price.ZERO;
        }
        Price lineItemSubtotal = Price.ZERO;
        for (LineItem line : items) {
            if (isNotRefundedOrExchanged(line, countRefundedItems)) {
                lineItemSubtotal = lineItemSubtotal.add(getPriceWithModificationsAndDiscounts(line));
            }
        }

        return lineItemSubtotal;
    }

    public Price getLineSubtotalWithoutDiscounts(final Collection<? extends LineItem> items) {
        return getLineSubtotalWithoutDiscounts(items, false);
    }
    /**
     * Uses the same line filter as getLineSubtotal but adds prices with modifications only,
     * without line discounts.
     */
    private Price getLineSubtotalWithoutDiscounts(final Collection<? extends LineItem> items, boolean countRefundedItems) {
        if (items == null) {
            return Price.ZERO;
        }
        Price lineItemSubtotal = Price.ZERO;
        for (LineItem line : items) {
            if (isNotRefundedOrExchanged(line, countRefundedItems)) {
                lineItemSubtotal = lineItemSubtotal.add(getPriceWithModifications(line));
            }
        }
        return lineItemSubtotal;
    }


    /**
     * Returns the share of the line subtotal left after order-level discounts, so it can be
     * applied to any subset of lines. It is always computed from the whole order's lines, even
     * when the caller passes fewer. For example, a subtotal of 80.00 with an 8.00 fixed discount
     * and 5 percent off (4.00) gives (80.00 - 12.00) / 80.00 = 0.8500000.
     */
    private Decimal getDiscountMultiplier(boolean countRefundedItems) {
        // Allows the order's total discount to be derived from the line subtotal
        final Price lineItemSubtotal = getLineSubtotal(order.getLineItems(), countRefundedItems);

        // A zero or negative subtotal gives a factor of one. This also keeps the final division
        // from dividing by zero.
        if (lineItemSubtotal.compareTo(Decimal.ZERO) <= 0) {
            // Line item subtotal is 0.00 or negative. No discounting
            return Decimal.ONE;
        }

        // Determine order discounts and coupon discounts
        Price totalDiscount = validator.getOrderAmountDiscount().add(validator.getComboDiscount());
        // Determine the subtotal of all the line items, including refunded ones
        final Price lineItemSubtotalWithoutDiscounts = getLineSubtotalBeforeRefunds(order.getLineItems());
        // Determine how much the refunded items contributed to the order discounts, and remove them
        // from the order discount
        final Price refundedAmount = lineItemSubtotalWithoutDiscounts.subtract(lineItemSubtotal);

        if (refundedAmount.isGreaterThan(Price.ZERO)) {
            // refunds are proportional
            totalDiscount = totalDiscount.subtract(refundedAmount.divide(lineItemSubtotalWithoutDiscounts).multiply(totalDiscount));
        }

        // Add the discount that comes from percentage discounts
        for (Decimal discount : validator.getOrderPercentDiscounts()) {
            // Every percentage discount is taken from the same counted subtotal, not from what
            // remains after the earlier ones.
            totalDiscount = totalDiscount.add(lineItemSubtotal.multiply(divideFixedScale(discount, HUNDRED)).round());
        }

        // When discounts exceed the subtotal the factor is zero, so every discounted subtotal
        // becomes zero.
        if (totalDiscount.isGreaterThan(lineItemSubtotal)) {
            // Discount exceeds the subtotal, nothing remains
            return Decimal.ZERO;
        }

        // How much of the total after discounting remain
        return divideFixedScale(lineItemSubtotal.subtract(totalDiscount),  lineItemSubtotal);
    }

    public Decimal getDiscountMultiplier() {
        return getDiscountMultiplier(false);
    }

    public Price getDiscountedSubtotal() {
        return getDiscountedSubtotal(order.getLineItems());
    }

    public Price getDiscountedSubtotal(final Collection<? extends LineItem> items) {
        return getDiscountedSubtotal(items, false);
    }

    public Price getDiscountedSubtotalBeforeRefunds(final Collection<? extends LineItem> items) {
        return getDiscountedSubtotal(items, true);
    }

    /**
     * Multiplies the subtotal of the given lines by the order-wide factor and rounds. For example,
     * 40.00 × 0.8500000 gives 34.00.
     */
    private Price getDiscountedSubtotal(final Collection<? extends LineItem> items, boolean countRefundedAndExchangedItems) {
        Price subtotal = getLineSubtotal(items, countRefundedAndExchangedItems);
        Decimal mult = getDiscountMultiplier(countRefundedAndExchangedItems);
        return subtotal.multiply(mult).round();
    }

    /**
     * Groups the order's lines by tax rate and calculates the tax for each rate.
     */
    public List<TaxSummary> getTaxSummaries() {
        return getTaxSummaries(order.getLineItems());
    }

    public List<TaxSummary> getTaxSummaries(final Collection<? extends LineItem> items) {
        return getTaxSummaries(items, false);
    }
    /**
     * Returns an empty list for null or empty input, or when the order has tax removed. A VAT
     * order with any counted line carrying more than one rate takes a per-line path; every other
     * order groups lines by rate.
     */
    private List<TaxSummary> getTaxSummaries(final Collection<? extends LineItem> items, boolean countRefundedAndExchangedItems) {
        List<TaxSummary> taxSummaries = Lists.newArrayList();

        if (items == null || items.isEmpty() || order.isTaxRemoved()) {
            return taxSummaries;
        }

        // The grouping is built before the branch but is only read in the else path.
        Map<TaxRate, List<LineItem>> taxRateToLinesMap = groupByTaxRate(items);

        if (isVatWithMultipleRatesPerItem(items, countRefundedAndExchangedItems)) {
            // Special case for VAT when multiple tax rates are associated with each
            // line item.
            taxSummaries = getTaxSummariesMultipleVatRatesPerItem(items, countRefundedAndExchangedItems);
        } else {
            // Calculate the tax summary for each tax rate
            for (Map.Entry<TaxRate, List<LineItem>> entry : taxRateToLinesMap.entrySet()) {
                TaxRate taxRate = entry.getKey();
                // A line with several rates appears in several groups, so its subtotal is taxed
                // once under each rate.
                List<LineItem> linesForRate = entry.getValue();

                // Sums the split ratios of the counted lines so that a flat tax is charged once
                // per line share. For example, lines at 100 and 50 percent give 1.5, and a flat
                // 2.00 tax becomes 3.00.
                Decimal splitMult = Decimal.ZERO;
                for (LineItem item : linesForRate) {
                    if (isNotRefundedOrExchanged(item, countRefundedAndExchangedItems)) {
                        splitMult = splitMult.add(getSplitRatio(item));
                    }
                }

                // Get the discounted subtotal for the line items associated with this tax rate
                Price lineSubtotalWithDiscountsAndRefundsRemoved = getDiscountedSubtotal(linesForRate, countRefundedAndExchangedItems);
                // Construct and add a tax summary based on the line subtotal for the
                // current tax rate
                TaxSummary taxSummary = getTaxSummaryInternal(taxRate, lineSubtotalWithDiscountsAndRefundsRemoved, order.isVat(), splitMult);
                taxSummaries.add(taxSummary);
            }
        }
        return taxSummaries;
    }

    /**
     * Determine the totalPrice without the tax amount
     */
    private static Price getPriceWithoutVat(final LineItem line, final Price totalPrice) {
        // Flat taxes are subtracted first; then the result is divided by one plus the sum of the
        // percentage rates. For example, 123.00 with a flat 2.00 and 21 percent gives 121.00 /
        // 1.21 = 100.00.
        Decimal totalRate = Decimal.ZERO;
        Price result = totalPrice;

        for (TaxRate taxRate : line.getTaxRates()) {
            if (isPercent(taxRate)) {
                totalRate = totalRate.add(taxRate.getRate());
            } else {
                result = result.subtract(calcFlatTax(totalPrice, taxRate, line));
            }
        }
        // With no percentage rate, the division is skipped and only the flat taxes are removed.
        if (!totalRate.equals(Decimal.ZERO)) {
            result = result.divide(HUNDRED.add(totalRate).divide(HUNDRED)).round();
        }
        return result;
    }

    /**
     * Returns true for VAT orders with multiple tax rates per item
     */
    private boolean isVatWithMultipleRatesPerItem(final Iterable<? extends LineItem> items, boolean countRefundedAndExchangedItems) {
        // Applies only to VAT orders, and returns true at the first counted line that has more
        // than one rate.
        if (order.isVat()) {
            for (LineItem item : items) {
                if (isNotRefundedOrExchanged(item, countRefundedAndExchangedItems) && item.getTaxRates().size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Special tax summary calculation for VAT when multiple tax rates are associated with each line item.
     */
    private List<TaxSummary> getTaxSummariesMultipleVatRatesPerItem(final Iterable<? extends LineItem> items, boolean countRefundedAndExchangedItems) {
        // Holds a running summary for each rate across lines. Each update replaces the summary
        // with a new TaxSummary instead of changing it.
        final Map<TaxRate, TaxSummary> rateToTotalMap = new HashMap<>(2);

        for (final LineItem line : items) {
            if (isNotRefundedOrExchanged(line, countRefundedAndExchangedItems)) {
                // Each line is discounted on its own, but with the order-wide discount factor.
                final Price totalPrice = getDiscountedSubtotal(Collections.singleton(line), countRefundedAndExchangedItems);
                // Determine the total price without the tax amount do this once per line item
                final Price totalPriceWithoutVat = getPriceWithoutVat(line, totalPrice);

                for (final TaxRate taxRate : line.getTaxRates()) {
                    TaxSummary taxSummary = rateToTotalMap.get(taxRate);
                    if (taxSummary == null) {
                        taxSummary = new TaxSummary(Price.ZERO, Price.ZERO, Price.ZERO, taxRate);
                    }
                    // Every rate on a line adds the full line amount to its gross and the line's
                    // pre-tax amount to its net. A line with two rates therefore counts in both
                    // summaries.
                    Price net = taxSummary.net.add(totalPriceWithoutVat);
                    Price tax;
                    if (isPercent(taxRate)) {
                        // Percentage tax is recalculated from the running net, so it ends as the
                        // rate applied to that rate's whole net. Flat tax is added per line
                        // instead.
                        tax = calcPercentTax(net, taxRate);
                    } else {
                        tax = taxSummary.tax.add(calcFlatTax(totalPrice, taxRate, line));
                    }

                    rateToTotalMap.put(taxRate, new TaxSummary(taxSummary.gross.add(totalPrice), net, tax, taxRate));
                }
            }
        }

        // The summaries come out in HashMap iteration order, not in line order.
        return new ArrayList<>(rateToTotalMap.values());
    }

    private static boolean isNotRefundedOrExchanged(LineItem lineItem, boolean countRefundedAndExchangedItems) {
        // Exchanged items never count; refunded items count only when requested
        return !lineItem.isExchanged() && (countRefundedAndExchangedItems || !lineItem.isRefunded());
    }

    private static boolean isPercent(final TaxRate taxRate) {
        // A rate counts as a percentage unless its rate is zero and its flat amount is present and
        // nonzero. A zero rate with no flat amount is treated as a percentage and yields zero tax.
        return !Decimal.ZERO.equals(taxRate.getRate()) || taxRate.getFlatTaxAmount() == null || Price.ZERO.equals(taxRate.getFlatTaxAmount());
    }

    private static Price calcPercentTax(final Price total, final TaxRate taxRate) {
        // Multiplies before dividing and rounds once: 50.00 at rate 8 gives 4.00.
        return total.multiply(taxRate.getRate()).divide(HUNDRED).round();
    }

    private static Price calcFlatTax(final Price total, final TaxRate taxRate, final LineItem item) {
        Decimal splitMult = getSplitRatio(item);
        return calcFlatTax(total, taxRate, splitMult);
    }

    private static Decimal getSplitRatio(LineItem item) {
        // A null split percent means the whole line, a ratio of one; 25 becomes 0.2500000.
        return item.getSplitPercent() == null ? Decimal.ONE : divideFixedScale(item.getSplitPercent(), Decimal.HUNDRED);
    }

    private static Price calcFlatTax(final Price total, final TaxRate taxRate, final Decimal splitMult) {
        // The flat amount is scaled by the split and takes the sign of the total, so refunds or
        // negative totals get negative flat tax. For example, flat 1.50, split 0.5 and total
        // -10.00 give -0.75. A zero total counts as positive.
        Decimal totalDecimal = taxRate.getFlatTaxAmount().multiply(splitMult).multiply((total.getCents() < 0) ? -1 : 1);
        return new Price(totalDecimal, 2).round();
    }

    /**
     * For VAT, a percentage tax is pulled out of a gross that already includes it: 121.00 at 21
     * gives 121.00 × 21 / 121 = 21.00 and a net of 100.00. Otherwise tax is added on top: 100.00
     * at 8 gives 8.00, a gross of 108.00 and a net of 100.00. Flat tax in a VAT order is likewise
     * treated as included in the gross.
     */
    private static TaxSummary getTaxSummaryInternal(final TaxRate taxRate, final Price gross, final boolean vat, final Decimal splitMult) {
        Price tax;
        boolean percent = isPercent(taxRate);
        if (vat && percent) {
            tax = gross.multiply(taxRate.getRate()).divide(HUNDRED.add(taxRate.getRate())).round();
        } else if (percent) {
            tax = calcPercentTax(gross, taxRate);
        } else {
            tax = calcFlatTax(gross, taxRate, splitMult);
        }

        Price _gross;
        Price _net;
        if (vat) {
            _gross = gross;
            _net = gross.subtract(tax);
        } else {
            _gross = gross.add(tax);
            _net = gross;
        }
        return new TaxSummary(_gross, _net, tax, taxRate);
    }

    @Deprecated
    public static TaxSummary getTaxSummary(final TaxRate taxRate, final Price gross, final boolean vat) {
        // Uses a split factor of one, so a flat tax is charged once at its full amount.
        return getTaxSummaryInternal(taxRate, gross, vat, Decimal.ONE);
    }

    /**
     * Lines are grouped by TaxRate equality, so that equality decides which lines share a summary.
     * Lines with no rates do not appear. Refunded and exchanged lines are grouped too and filtered
     * out by the callers.
     */
    static Map<TaxRate, List<LineItem>> groupByTaxRate(final Collection<? extends LineItem> items) {
        // Associate line items with their tax rate
        Map<TaxRate, List<LineItem>> taxRateToLineMap = Maps.newHashMap();

        if (items == null) {
            return taxRateToLineMap;
        }

        for (LineItem item : items) {
            // Iterate over a copy of the item's tax rates
            List<TaxRate> taxRates = new ArrayList<>(item.getTaxRates());

            for (TaxRate taxRate : taxRates) {
                List<LineItem> lines = taxRateToLineMap.get(taxRate);
                if (lines == null) {
                    // Create a new entry
                    lines = Lists.newArrayList();
                    taxRateToLineMap.put(taxRate, lines);
                }
                lines.add(item);
            }
        }
        return taxRateToLineMap;
    }

    public Price getServiceCharge() {
        return getServiceCharge(order.getLineItems());
    }

    /**
     * Takes the order's service charge percent of the discounted subtotal: 34.00 at 10 percent
     * gives 3.40.
     */
    private Price getServiceCharge(final Collection<? extends LineItem> items, boolean countRefundedAndExchangedItems) {
        final Decimal serviceChargePercent = validator.getPercentServiceCharge();
        Price amount = getDiscountedSubtotal(items, countRefundedAndExchangedItems);
        return amount.multiply(serviceChargePercent).divide(HUNDRED).round();
    }

    public Price getServiceCharge(final Collection<? extends LineItem> items) {
        return getServiceCharge(items, false);
    }

    public Price getServiceChargeBeforeRefunds() {
        return getServiceCharge(order.getLineItems(), true);
    }

    public Price getTaxBeforeRefunds(final Collection<? extends LineItem> items) {
        return getTax(items, true);
    }

    public Price getTax() {
        return getTax(order.getLineItems());
    }

    public Price getTax(final Collection<? extends LineItem> items) {
        return getTax(items, false);
    }

    /**
     * Sums the tax of every summary, including tax that VAT prices already contain.
     */
    private Price getTax(final Collection<? extends LineItem> items, boolean countRefundedAndExchangedItems) {
        Price tax = Price.ZERO;
        for (TaxSummary taxSummary : getTaxSummaries(items, countRefundedAndExchangedItems)) {
            tax = tax.add(taxSummary.tax);
        }
        return tax;
    }

    /**
     * Get the net total of an order (discounted line subtotal, tax and service charge) without removing refunded line items
     */
    public Price getTotalBeforeRefunds() {
        return getTotal(order.getLineItems(), true);
    }

    public Price getTotalBeforeRefunds(final Collection<? extends LineItem> items) {
        return getTotal(items, true);
    }

    /**
     * Get the net total of an order which includes discounted line subtotal, tax and service charge
     */
    public Price getTotal() {
        return getTotal(order.getLineItems());
    }

    /**
     * Get the net total of a specified collection of line items
     *
     * @param items The line items
     * @return The net total
     */
    public Price getTotal(final Collection<? extends LineItem> items) {
        return getTotal(items, false);
    }

    /**
     * VAT tax is already inside the prices, so it adds zero here. For example, 100.00 discounted,
     * 8.00 tax and a 10 percent service charge give 100.00 + 8.00 + 10.00 = 118.00.
     */
    private Price getTotal(final Collection<? extends LineItem> items, boolean countRefundedAndExchangedItems) {
        Price netResult = getDiscountedSubtotal(items, countRefundedAndExchangedItems);
        Price tax = order.isVat() ? Price.ZERO : getTax(items, countRefundedAndExchangedItems);
        Price serviceCharge = netResult.multiply(validator.getPercentServiceCharge()).divide(HUNDRED).round();
        return netResult.add(tax).add(serviceCharge);
    }


    /**
     * Holds the tax summaries and service charge covered by one payment. The list is wrapped as
     * unmodifiable.
     */
    public static class PaymentDetails {
        public final List<TaxSummary> taxSummaries;
        public final Price serviceCharge;

        private PaymentDetails(final List<TaxSummary> taxSummaries, final Price serviceCharge) {
            this.taxSummaries = Collections.unmodifiableList(taxSummaries);
            this.serviceCharge = serviceCharge;
        }
    }


    public PaymentDetails getPaymentDetails(final Price payment) {
        return getPaymentDetails(payment, order.getLineItems());
    }
    /**
     * A negative payment is treated as zero and an overpayment is capped at the total, each with a
     * warning. Everything is then scaled by payment / total. For example, paying 59.00 of 118.00
     * gives 0.5000000, so a summary of 100.00 gross and 8.00 tax becomes 50.00 and 4.00. A zero
     * total uses a factor of one.
     */
    public PaymentDetails getPaymentDetails(final Price payment, final Collection<? extends LineItem> items) {
        Price _payment = payment;
        if (_payment.isLessThan(Price.ZERO)) {
            log.warn("Attempted to get payment details for negative amount: " + _payment + ".  Using 0 instead.");
            _payment = Price.ZERO;
        }

        final List<TaxSummary> taxSummaries = getTaxSummaries(items);
        final Price serviceCharge = getServiceCharge(items);
        final Price total = getTotal(items);
        if (_payment.isGreaterThan(total)) {
            log.warn("Attempted to overpay.  Calculating payment details based on a payment of " + total + " instead of " + _payment);
            _payment = total;
        }
        final Decimal multiplier = total.equals(Price.ZERO) ? Decimal.ONE : divideFixedScale(_payment, total);

        List<TaxSummary> types = new ArrayList<>();
        for (TaxSummary td : taxSummaries) {
            Price newGross = td.gross.multiply(multiplier).round();
            Price newTax = td.tax.multiply(multiplier).round();
            // Net is derived from the rounded values so that gross always equals net plus tax
            // after rounding.
            Price net = newGross.subtract(newTax);
            types.add(new TaxSummary(newGross, net, newTax, td.taxRate));
        }

        return new PaymentDetails(types, serviceCharge.multiply(multiplier).round());
    }

    /**
     * In VAT orders gross includes the tax and net is gross minus tax; otherwise net is the
     * discounted amount and gross is net plus tax.
     */
    public static class TaxSummary {
        public final Price gross;
        public final Price net;
        public final Price tax;
        public final TaxRate taxRate;

        public TaxSummary(Price gross, Price net, Price tax, TaxRate taxRate) {
            this.gross = gross;
            this.net = net;
            this.tax = tax;
            this.taxRate = taxRate;
        }
    }

    /**
     * Per-line data Calc reads. The split percent is a percentage of the line, such as 50 for
     * half, and a null value means the whole line.
     */
    public interface LineItem {

        Decimal getSplitPercent();

        Price getPrice();

        Price getModification();

        Price getAmountDiscount();

        Collection<Decimal> getPercentDiscounts();

        Decimal getUnitQuantity();

        boolean allowNegativePrice();

        Collection<TaxRate> getTaxRates();

        boolean isRefunded();

        boolean isExchanged();

    }

    /**
     * Order-level data. isTaxRemoved turns off tax summaries, and isVat switches tax to being
     * included in prices.
     */
    public interface Order {
        Price getAmountDiscount();

        Decimal getPercentServiceCharge();

        Price getComboDiscount();

        Collection<Decimal> getPercentDiscounts();

        Collection<? extends LineItem> getLineItems();

        Price getTip();

        boolean isTaxRemoved();

        boolean isVat();

    }

    /**
     * Receives the warnings from getPaymentDetails when a payment is negative or exceeds the
     * total.
     */
    public interface Logger {
        public void warn(String msg);
    }

    private class NoLog implements Logger {
        @Override
        public void warn(String msg) {
        }
    }

    /**
     * Used as a map key, so its equality decides grouping. The rate is a percentage such as 21;
     * the flat amount applies only when the rate is zero.
     */
    public interface TaxRate {
        Decimal getRate();

        Price getFlatTaxAmount();

        String getId();

        String getTaxType();

        String getName();
    }
}

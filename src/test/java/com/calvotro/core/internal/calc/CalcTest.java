/*
 * Checks Calc's arithmetic through small hand-built orders. Rate, Line and Order are mutable test
 * doubles whose unset fields stay null, so each test sets only what it examines and leaves the
 * rest to Validator's neutral values. The tests cover extended price, line discounts, refunded
 * lines under an order discount, percent, flat and VAT taxes, service charge, and payment details
 * scaled to a partial payment.
 */
package com.calvotro.core.internal.calc;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import org.junit.Test;

public class CalcTest {
    static Decimal d(String value) {
        return new Decimal(new BigDecimal(value));
    }

    static Price p(String value) {
        return new Price(d(value), 2);
    }

    static class Rate implements Calc.TaxRate {
        final Decimal rate;
        final Price flat;
        /**
         * A null flat amount stays null, meaning a rate with no flat part.
         */
        Rate(String rate, String flat) { this.rate = d(rate); this.flat = flat == null ? null : p(flat); }
        public Decimal getRate() { return rate; }
        public Price getFlatTaxAmount() { return flat; }
        /**
         * Gives each rate its own id from its rate and flat values, such as 10/null and 5/null.
         */
        public String getId() { return rate + "/" + flat; }
        public String getTaxType() { return null; }
        public String getName() { return getId(); }
    }

    static class Line implements Calc.LineItem {
        Price price, modification, amountDiscount;
        Decimal unitQuantity, splitPercent;
        List<Decimal> percentDiscounts = new ArrayList<>();
        List<Calc.TaxRate> taxRates = new ArrayList<>();
        boolean refunded;
        /**
         * Rates join the tax list in the order given.
         */
        Line(String price, Calc.TaxRate... rates) { this.price = p(price); taxRates.addAll(List.of(rates)); }
        public Decimal getSplitPercent() { return splitPercent; }
        public Price getPrice() { return price; }
        public Price getModification() { return modification; }
        public Price getAmountDiscount() { return amountDiscount; }
        public Collection<Decimal> getPercentDiscounts() { return percentDiscounts; }
        public Decimal getUnitQuantity() { return unitQuantity; }
        public boolean allowNegativePrice() { return false; }
        public Collection<Calc.TaxRate> getTaxRates() { return taxRates; }
        public boolean isRefunded() { return refunded; }
        public boolean isExchanged() { return false; }
    }

    static class Order implements Calc.Order {
        final List<Line> lines = new ArrayList<>();
        Price amountDiscount;
        Decimal serviceCharge;
        boolean vat;
        Order(Line... lines) { this.lines.addAll(List.of(lines)); }
        public Price getAmountDiscount() { return amountDiscount; }
        public Decimal getPercentServiceCharge() { return serviceCharge; }
        public Price getComboDiscount() { return null; }
        public Collection<Decimal> getPercentDiscounts() { return null; }
        public Collection<? extends Calc.LineItem> getLineItems() { return lines; }
        public Price getTip() { return null; }
        public boolean isTaxRemoved() { return false; }
        public boolean isVat() { return vat; }
    }

    @Test
    public void extendedPriceTakesQuantityAndSplitAndRoundsOnce() {
        // 9.99 × 3 = 29.97, and a 50% split gives 14.985, which rounds half up to 14.99 at the
        // end.
        Line line = new Line("9.99");
        line.unitQuantity = d("3");
        line.splitPercent = d("50");
        assertEquals(p("14.99"), new Calc(new Order(line)).getExtendedPrice(line));
    }

    @Test
    public void lineDiscountsRoundEachPercentAndStopAtZero() {
        Line line = new Line("0.15");
        // The expected 0.11 matches each 10% of 0.15, that is 0.015, rounding half up to 0.02 on
        // its own and both coming off the original price: 0.15 − 0.04.
        line.percentDiscounts = List.of(d("10"), d("10"));
        Line overDiscounted = new Line("10.00");
        // A 20.00 discount on a 10.00 line would go negative; the line is expected to stop at 0.00
        // and add nothing to the subtotal.
        overDiscounted.amountDiscount = p("20.00");
        Calc calc = new Calc(new Order(line, overDiscounted));
        assertEquals(p("0.11"), calc.getPriceWithModificationsAndDiscounts(line));
        assertEquals(Price.ZERO, calc.getPriceWithModificationsAndDiscounts(overDiscounted));
        assertEquals(p("0.11"), calc.getLineSubtotal());
    }

    @Test
    public void orderDiscountLeavesOutTheRefundedLinesShare() {
        Line kept = new Line("60.00");
        Line refunded = new Line("40.00");
        refunded.refunded = true;
        Order order = new Order(kept, refunded);
        order.amountDiscount = p("10.00");
        Calc calc = new Calc(order);
        // The multiplier, 1 − 10.00/100.00, is taken over both lines, while the discounted
        // subtotal counts the kept line alone: 60.00 × 0.9 = 54.00, leaving out the refunded 40.00
        // and its 4.00 share of the discount.
        assertEquals(d("0.9"), calc.getDiscountMultiplier());
        assertEquals(p("54.00"), calc.getDiscountedSubtotal());
    }

    @Test
    public void taxSummariesForPercentFlatAndVatRates() {
        Line percent = new Line("10.00", new Rate("8.875", null));
        Calc.TaxSummary summary = new Calc(new Order(percent)).getTaxSummaries().get(0);
        // 8.875% of 10.00 is 0.8875, which rounds half up to 0.89.
        assertEquals(p("0.89"), summary.tax);
        assertEquals(p("10.89"), summary.gross);

        Line flat = new Line("10.00", new Rate("0", "0.50"));
        // A flat 0.50 tax follows the split: half the line pays 0.25.
        flat.splitPercent = d("50");
        assertEquals(p("0.25"), new Calc(new Order(flat)).getTax());

        Order vat = new Order(new Line("110.00", new Rate("10", null)));
        // With VAT the 110.00 price already holds the tax: net 110.00 / 1.10 = 100.00, tax 10.00,
        // and the total stays 110.00.
        vat.vat = true;
        summary = new Calc(vat).getTaxSummaries().get(0);
        assertEquals(p("10.00"), summary.tax);
        assertEquals(p("100.00"), summary.net);
        assertEquals(p("110.00"), new Calc(vat).getTotal());
    }

    @Test
    public void severalVatRatesOnOneLineShareItsNetPrice() {
        // Both VAT rates come out of one net price: 11.50 / 1.15 = 10.00, giving 1.00 at 10% and
        // 0.50 at 5%.
        Order order = new Order(new Line("11.50", new Rate("10", null), new Rate("5", null)));
        order.vat = true;
        List<Calc.TaxSummary> summaries = new ArrayList<>(new Calc(order).getTaxSummaries());
        // Sorting by rate lets the assertions index 5% then 10% whatever order getTaxSummaries
        // returns.
        summaries.sort(Comparator.comparing(s -> s.taxRate.getRate()));
        assertEquals(p("0.50"), summaries.get(0).tax);
        assertEquals(p("1.00"), summaries.get(1).tax);
        assertEquals(p("10.00"), summaries.get(1).net);
    }

    /**
     * 100.00 taxed at 10% with a 5% service charge, shared by the next two tests.
     */
    static Order taxedWithServiceCharge() {
        Order order = new Order(new Line("100.00", new Rate("10", null)));
        order.serviceCharge = d("5");
        return order;
    }

    @Test
    public void totalAddsTaxAndServiceCharge() {
        Calc calc = new Calc(taxedWithServiceCharge());
        // 5% of 100.00 is 5.00, and the total is 100.00 + 10.00 tax + 5.00 = 115.00.
        assertEquals(p("5.00"), calc.getServiceCharge());
        assertEquals(p("10.00"), calc.getTax());
        assertEquals(p("115.00"), calc.getTotal());
    }

    @Test
    public void paymentDetailsScaleToThePaymentWithinZeroAndTheTotal() {
        List<String> warnings = new ArrayList<>();
        // The second argument takes warn messages into the list, so the test can count them.
        Calc calc = new Calc(taxedWithServiceCharge(), warnings::add);

        // 57.50 is half of 115.00, so it carries half the tax, 5.00, and half the service charge,
        // 2.50.
        Calc.PaymentDetails half = calc.getPaymentDetails(p("57.50"));
        assertEquals(p("5.00"), half.taxSummaries.get(0).tax);
        assertEquals(p("2.50"), half.serviceCharge);

        // A payment above the total is held to the total: the full 10.00 tax and 5.00 charge.
        Calc.PaymentDetails over = calc.getPaymentDetails(p("200.00"));
        assertEquals(p("10.00"), over.taxSummaries.get(0).tax);
        assertEquals(p("5.00"), over.serviceCharge);

        // A negative payment is held to zero.
        Calc.PaymentDetails negative = calc.getPaymentDetails(p("-5.00"));
        assertEquals(Price.ZERO, negative.taxSummaries.get(0).gross);
        assertEquals(Price.ZERO, negative.serviceCharge);
        // The order's own values are in range, so the two expected warnings come with the
        // over-total and negative payments.
        assertEquals(2, warnings.size());
    }
}

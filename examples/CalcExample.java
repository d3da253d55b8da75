/*
 * Builds a two-line order by hand and prints the discounted subtotal, tax and total that Calc
 * works out for it. An anonymous TaxRate, a record of line items and an anonymous Order answer the
 * interfaces, giving null or false wherever the example has nothing to add, and main reads the
 * three amounts from the Calc built around that order.
 */
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

/** An order of two lines, with a 10% discount on the first and 8.875% tax, totalled by Calc. */
public class CalcExample {
    /**
     * Parses from a string, so 24.99 stays exact instead of passing through a double, then sets
     * scale 2, rounding half up.
     */
    static Price price(String amount) {
        return new Price(new Decimal(new BigDecimal(amount)), 2);
    }

    /**
     * The rate is a percent figure, as in CalcTest where 8.875 on 10.00 gives 0.89 of tax; no flat
     * amount and no type.
     */
    static final Calc.TaxRate SALES_TAX = new Calc.TaxRate() {
        public Decimal getRate() { return new Decimal(new BigDecimal("8.875")); }
        public Price getFlatTaxAmount() { return null; }
        public String getId() { return "sales"; }
        public String getTaxType() { return null; }
        public String getName() { return "Sales tax"; }
    };

    /**
     * A record's accessors take the component names, so components called getPrice,
     * getUnitQuantity and getPercentDiscounts become the getters Calc.LineItem asks for.
     */
    record Line(Price getPrice, Decimal getUnitQuantity, Collection<Decimal> getPercentDiscounts) implements Calc.LineItem {
        public Decimal getSplitPercent() { return null; }
        public Price getModification() { return null; }
        public Price getAmountDiscount() { return null; }
        public boolean allowNegativePrice() { return false; }
        public Collection<Calc.TaxRate> getTaxRates() { return List.of(SALES_TAX); }
        public boolean isRefunded() { return false; }
        public boolean isExchanged() { return false; }
    }

    public static void main(String[] args) {
        // Two units of 24.99 with one 10% discount, then one unit of 5.50 with an empty discount
        // list.
        List<Line> lines = List.of(new Line(price("24.99"), new Decimal(2), List.of(new Decimal(10))),
                new Line(price("5.50"), new Decimal(1), List.of()));
        Calc calc = new Calc(new Calc.Order() {
            public Price getAmountDiscount() { return null; }
            public Decimal getPercentServiceCharge() { return null; }
            public Price getComboDiscount() { return null; }
            public Collection<Decimal> getPercentDiscounts() { return null; }
            public Collection<? extends Calc.LineItem> getLineItems() { return lines; }
            public Price getTip() { return null; }
            public boolean isTaxRemoved() { return false; }
            public boolean isVat() { return false; }
        });
        // Each amount prints through Decimal.toString, as a plain number with no exponent.
        System.out.println("Subtotal: " + calc.getDiscountedSubtotal());
        System.out.println("Tax:      " + calc.getTax());
        System.out.println("Total:    " + calc.getTotal());
    }
}

/*
 * Pins the text forms that FormatUtil, DetailItem and DateUtil produce, and how
 * PlacementEditDialog reads shown amounts back into numbers. Counts shorten to K, M and B above
 * 1000. Fees arrive in micros and carry the currency held in TMReference. Each calendar index maps
 * to a start and end date. The dialog parses strings such as "$1.5K per week" into hints and
 * returns them with two decimals and an interval code.
 */
package com.obritor.obritor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.obritor.obritor.bean.DetailItem;
import com.obritor.obritor.util.DateUtil;
import com.obritor.obritor.util.FormatUtil;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.widget.PlacementEditDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The number, fee, percent and date forms the screens show, and the edit dialog's reading of them.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Test
    public void countsShortenToThousandsMillionsAndBillions() {
        // 1000 stays as plain digits, and shortening starts above it. Two decimals are kept (1500
        // → 1.50K) unless both are zero (2000 → 2K).
        assertEquals("0", FormatUtil.formatValue(0));
        assertEquals("1000", FormatUtil.formatValue(1000));
        assertEquals("1.50K", FormatUtil.formatValue(1500));
        assertEquals("2K", FormatUtil.formatValue(2000));
        assertEquals("3.25M", FormatUtil.formatValue(3250000));
        assertEquals("2.50B", FormatUtil.formatValue(2500000000L));
        // getFormatNumber only groups digits with commas; it does not shorten.
        assertEquals("1,234", FormatUtil.getFormatNumber("1234", 1234));
        assertEquals("12,345,678", FormatUtil.getFormatNumber("12345678", 12345678));
    }

    @Test
    public void feesAreMicrosShownInTheCurrencyInForce() {
        // Fee inputs are micros: 5,000,000 → $5, and 1,234,567,890 → 1234.56789 → $1,234.57. The
        // header form also shortens, so 2,500,000,000 micros is 2500 → $2.50K.
        assertEquals("$0", FormatUtil.formatFeeValue(0));
        assertEquals("$5", FormatUtil.formatFeeValue(5000000));
        assertEquals("$1,234.57", FormatUtil.formatFeeValue(1234567890L));
        assertEquals("$83.10", FormatUtil.formatHeaderFeeValue(83100000));
        assertEquals("$2.50K", FormatUtil.formatHeaderFeeValue(2500000000L));
        // updateCurrency changes the symbol in use (€ on the next line), and resetCurrency goes
        // back to the one saved with saveCurrency, £.
        TMReference.instance().saveCurrency("£");
        TMReference.instance().updateCurrency("€");
        assertEquals("€0.25", FormatUtil.formatFeeDoubleValue(250000.0));
        TMReference.instance().resetCurrency();
        assertEquals("£1.25", FormatUtil.formatHeaderDoubleFeeValue(1250000.0));
    }

    @Test
    public void goalAndBudgetAmountsKeepOrDropTheirDecimals() {
        // These take whole amounts, not micros: 500000 drops its zero decimals to 500K, while 1234
        // becomes 1.23K.
        assertEquals("500K", FormatUtil.formatDoubleFeeValue(500000));
        assertEquals("1.23K", FormatUtil.formatDoubleFeeValue(1234));
        assertEquals("1.50K", FormatUtil.formatDoubleFeeKeepValue(1500));
        assertEquals("40K", FormatUtil.formatHeaderLongFeeValue(40000));
        // Trailing zeros after a decimal point are trimmed ("2.50" → "2.5"), and a string without
        // one is left as it is.
        assertEquals("2.5", FormatUtil.formatEndZeroString("2.50"));
        assertEquals("25K", FormatUtil.formatEndZeroString("25K"));
    }

    @Test
    public void percentsDropZeroDecimalsAndGainALeadingZero() {
        // Zero decimals are dropped (3.0 → "3"); otherwise two decimals stay with a leading zero
        // (0.5 → "0.50"). The detail form also groups thousands.
        assertEquals("0", FormatUtil.formatPercentValue(0));
        assertEquals("3", FormatUtil.formatPercentValue(3.0));
        assertEquals("0.50", FormatUtil.formatPercentValue(0.5));
        assertEquals("12.50", FormatUtil.formatPercentValue(12.5));
        assertEquals("1,234.50", FormatUtil.formatDetailPercentValue(1234.5));
    }

    @Test
    public void detailSlotsMapTagsToTheirFigures() {
        // Each slot tag picks one figure: tag 0 shortens clicks, tag 1 passes the percent string
        // through, tags 4 and 10 format micros (2,500,000 → $2.50), and tag 9 shows a plain count.
        // Tag 42 also yields the fee text.
        DetailItem item = new DetailItem();
        item.total_click_throughs = 1500;
        item.pct_completions100 = "75%";
        item.total_fees = 83100000;
        item.conversions = 7;
        item.cpm = 2500000;
        item.vcpm = 0;
        assertEquals("1.50K", item.valueForKey(0));
        assertEquals("75%", item.valueForKey(1));
        assertEquals("$83.10", item.valueForKey(4));
        assertEquals("0%", item.valueForKey(5));
        assertEquals("7", item.valueForKey(9));
        assertEquals("$2.50", item.valueForKey(10));
        assertEquals("0", item.valueForKey(15));
        assertEquals("$83.10", item.valueForKey(42));
    }

    /**
     * Returns today shifted by amount in the given Calendar field, as yyyy-MM-dd in the default
     * time zone, the form DateUtil returns.
     */
    private static String day(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    @Test
    public void eachCalendarIndexGivesItsRange() {
        String today = day(Calendar.DAY_OF_MONTH, 0);
        // Index 0 is today, 1 yesterday, 2 the last 7 days, 3 the last 30 days and 4 the year to
        // date from 1 January; ranges 2 to 4 end today.
        String[][] ranges = {
                {today, today},
                {day(Calendar.DAY_OF_MONTH, -1), day(Calendar.DAY_OF_MONTH, -1)},
                {day(Calendar.DAY_OF_MONTH, -7), today},
                {day(Calendar.DAY_OF_MONTH, -30), today},
                {today.substring(0, 4) + "-01-01", today}};
        for (int index = 0; index < ranges.length; index++) {
            TMReference.instance().saveCalendarIndex(index);
            assertEquals("start " + index, ranges[index][0], DateUtil.startDate());
            assertEquals("end " + index, ranges[index][1], DateUtil.endDate());
        }
    }

    @Test
    public void theEditDialogReadsTheShownBudgetAndMaxBid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The array lets the listener lambdas record what confirm passes, since they cannot assign
        // local variables.
        String[] confirmed = new String[3];
        // "$1.5K per week" gives the hint 1500.0 with Per week, and "$3.50 CPM" gives 3.50.
        // Confirming with empty fields sends the hints with two decimals and interval type 1.
        PlacementEditDialog dialog = new PlacementEditDialog(activity, true, "$1.5K per week", "$3.50 CPM",
                (budget, maxbid, type) -> {
                    confirmed[0] = budget;
                    confirmed[1] = maxbid;
                    confirmed[2] = String.valueOf(type);
                });
        dialog.show();
        assertEquals("1500.0", ((TextView) dialog.findViewById(R.id.editBudgetET)).getHint().toString());
        assertEquals("3.50", ((TextView) dialog.findViewById(R.id.editMaxbidET)).getHint().toString());
        assertEquals("Per week", ((TextView) dialog.findViewById(R.id.editPerTV)).getText().toString());
        assertEquals(activity.getString(R.string.header_budgetcap),
                ((TextView) dialog.findViewById(R.id.editBudgetTitleTV)).getText().toString());
        dialog.findViewById(R.id.confirmTV).performClick();
        assertEquals("1500.00", confirmed[0]);
        assertEquals("3.50", confirmed[1]);
        assertEquals("1", confirmed[2]);

        // With the flag false and "$2M all time", the hint is 2000000.0, the interval shows All
        // time, and confirm reports type 3.
        dialog = new PlacementEditDialog(activity, false, "$2M all time", "$0.5 CPM", (budget, maxbid, type) -> {
            confirmed[0] = budget;
            confirmed[2] = String.valueOf(type);
        });
        dialog.show();
        assertEquals("2000000.0", ((TextView) dialog.findViewById(R.id.editBudgetET)).getHint().toString());
        assertEquals("All time", ((TextView) dialog.findViewById(R.id.editPerTV)).getText().toString());
        dialog.findViewById(R.id.confirmTV).performClick();
        assertEquals("2000000.00", confirmed[0]);
        assertEquals("3", confirmed[2]);
    }
}

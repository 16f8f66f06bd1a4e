/*
 * Turns counts, percentages and fee amounts into short display strings. Most methods follow one
 * recipe: return "0" early for zero, optionally divide by 1,000,000, scale by a thousand, million
 * or billion with a K, M or B suffix, format with the ".00" pattern, add a missing leading zero,
 * and drop a ".00" tail. The fee variants prefix TMReference's currency string, and the
 * full-amount ones insert thousands separators instead of scaling, either inline or through
 * getFormatNumber.
 */
package com.obritor.obritor.util;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class FormatUtil {

    /**
     * The K branch needs more than 1000, so 1000 itself prints as "1000", while 1500 gives "1.50K"
     * and 2000000 gives "2M" once ".00" is removed. Negative inputs skip every branch and print
     * unscaled.
     */
    public static String formatValue(long value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        String tail = "";
        float retValue = 0;
        // The ".00" pattern requires no integer digit, so values below 1 format as ".50" with no
        // leading zero.
        DecimalFormat format = new DecimalFormat(".00");

        if (value >= 1000000000) {
            retValue = value * 1.0f / 1000000000;
            tail = "B";
        } else if (value >= 1000000) {
            retValue = value * 1.0f / 1000000;
            tail = "M";
        } else if (value > 1000) {
            retValue = value * 1.0f / 1000;
            tail = "K";
        } else {
            retValue = value;
        }
        result = format.format(retValue);
        result = String.format("%s%s", result, tail);
        // The pattern prints one '.' followed by exactly two digits, so ".00" can only match the
        // fractional part, as in "2.00M".
        if (result.contains(".00")) {
            result = result.replace(".00", "");
        }

        return result;
    }
    /**
     * Keeps two decimals unless both are zero: 12.0 gives "12", 0.5 gives ".50" and then "0.50",
     * and 0.001 rounds to ".00", whose length of 3 maps it to "0".
     */
    public static String formatPercentValue(double value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        double retValue = value;
        DecimalFormat format = new DecimalFormat(".00");
        result = format.format(retValue);
        if(result.contains(".00")){
            int len = result.length();
            if(len<=3){
                result = "0";
            }else{
                result = result.substring(0,len-3);
            }
        }
        String value1 = result.substring(0,1);
        if(value1.equals("."))
        {
            result = "0"+result;
        }
        return result;
    }

    /**
     * Same trimming as formatPercentValue, followed by thousands separators, so 1234.5 becomes
     * "1,234.50".
     */
    public static String formatDetailPercentValue(double value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        double retValue = value;
        DecimalFormat format = new DecimalFormat(".00");
        result = format.format(retValue);
        if(result.contains(".00")){
            int len = result.length();
            if(len<=3){
                result = "0";
            }else{
                result = result.substring(0,len-3);
            }
        }
        String value1 = result.substring(0,1);
        if (value1.equals(".")) {
            result = "0" + result;
        }
        result = getFormatNumber(result, retValue);
        return result;
    }

    // Inserts thousands separators into the integer part of the formatted number.
    public static String getFormatNumber(String result, double retValue) {
        // Commas go three digits left of the '.' (or of the end when there is none): 1234567 gives
        // endIndex 7, splits at 4 and 1, and yields "1,234,567". The numeric retValue, not the
        // string length, decides between one comma and two, and at most two are inserted.
        int len = result.length();
        if (retValue > 999999) {
            int endIndex = len;
            if (result.contains(".")) {
                endIndex = result.indexOf(".");
            }
            int startIndex = endIndex - 3;

            int prevIndex = startIndex - 3;
            String endStr = result.substring(startIndex,len);
            String startString = result.substring(prevIndex, startIndex);
            String preString = result.substring(0, prevIndex);
            result = String.format("%s,%s,%s",preString, startString, endStr);

        } else if (retValue > 999) {
            int endIndex = len;
            if (result.contains(".")) {
                endIndex = result.indexOf(".");
            }
            int startIndex = endIndex - 3;
            String endStr = result.substring(startIndex,len);
            String startString = result.substring(0, startIndex);
            result = String.format("%s,%s",startString, endStr);
        }
        return result;
    }


    /**
     * Takes an amount in millionths and shows the full value with separators: 1234500000 becomes
     * 1234.5, then "1234.50", then "1,234.50", then gets the currency prefix. The separator steps
     * repeat getFormatNumber's arithmetic inline.
     */
    public static String formatFeeValue(long value) {
        String result = "";
        if (0 == value) {
            result = String.format("%s0", TMReference.instance().getCurrency());
            return result;
        }
        String tail = "";
        double retValue = value;
        retValue /= 1000000.0;
        DecimalFormat format = new DecimalFormat(".00");
        result = format.format(retValue);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        int len = result.length();

        if (retValue > 999999) {
            int endIndex = len;
            if (result.contains(".")) {
                endIndex = result.indexOf(".");
            }
            int startIndex = endIndex - 3;

            int prevIndex = startIndex - 3;
            String endStr = result.substring(startIndex, len);
            String startString = result.substring(prevIndex, startIndex);
            String preString = result.substring(0, prevIndex);
            result = String.format("%s,%s,%s", preString, startString, endStr);

        } else if (retValue > 999) {
            int endIndex = len;
            if (result.contains(".")) {
                endIndex = result.indexOf(".");
            }
            int startIndex = endIndex - 3;
            String endStr = result.substring(startIndex,len);
            String startString = result.substring(0, startIndex);
            result = String.format("%s,%s",startString, endStr);
        }

        // Checked after the leading zero is added, so amounts that round to zero, such as 4000
        // (0.004), show as the currency plus "0". Otherwise the replace drops an exact ".00" tail,
        // leaving the currency plus "5" for 5000000.
        if (result.equals("0.00")) {
            result = String.format("%s0", TMReference.instance().getCurrency());
        } else {
            result = String.format("%s%s%s",
                    TMReference.instance().getCurrency(), result, tail);
            if (result.contains(".00")) {
                result = result.replace(".00", "");
            }
        }

        return result;
    }

    /**
     * Same output as formatFeeValue for a double amount in millionths; the float literal
     * 1000000.0f is exactly one million, so the division gives the same result.
     */
    public static String formatFeeDoubleValue(double value) {
        String result = "";
        if (0 == value) {
            result = String.format("%s0", TMReference.instance().getCurrency());
            return result;
        }
        String tail = "";
        double retValue = value;
        retValue /= 1000000.0f;
        DecimalFormat format = new DecimalFormat(".00");
        result = format.format(retValue);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        int len = result.length();

        if (retValue > 999999) {
            int endIndex = len;
            if (result.contains(".")) {
                endIndex = result.indexOf(".");
            }
            int startIndex = endIndex - 3;

            int prevIndex = startIndex - 3;
            String endStr = result.substring(startIndex, len);
            String startString = result.substring(prevIndex, startIndex);
            String preString = result.substring(0, prevIndex);
            result = String.format("%s,%s,%s", preString, startString, endStr);

        } else if (retValue > 999) {
            int endIndex = len;
            if (result.contains(".")) {
                endIndex = result.indexOf(".");
            }
            int startIndex = endIndex - 3;
            String endStr = result.substring(startIndex,len);
            String startString = result.substring(0, startIndex);
            result = String.format("%s,%s",startString, endStr);
        }

        if (result.equals("0.00")) {
            result = String.format("%s0", TMReference.instance().getCurrency());
        } else {
            result = String.format("%s%s%s",
                    TMReference.instance().getCurrency(), result, tail);
            if (result.contains(".00")) {
                result = result.replace(".00", "");
            }
        }
        return result;
    }

    /**
     * Compact header form for millionths, computed in float: 2500000000 becomes 2500, then 2.5
     * with suffix K, giving the currency plus "2.50K". Unlike formatFeeValue it keeps a ".00"
     * tail. Zero returns "0" with no currency, while a sub-cent amount returns the currency plus
     * "0".
     */
    public static String formatHeaderFeeValue(long value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        String tail = "";
        float retValue = value;
        retValue /= 1000000.0f;
        DecimalFormat format = new DecimalFormat(".00");
        if (retValue > 1000000000) {
            retValue = retValue * 1.0f / 1000000000;
            tail = "B";
        } else if (retValue > 1000000) {
            retValue = retValue * 1.0f / 1000000;
            tail = "M";
        } else if (retValue > 1000) {
            retValue = retValue * 1.0f / 1000;
            tail = "K";
        }

        result = format.format(retValue);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        if (result.equals("0.00")) {
            result = "0";
        }
        result = String.format("%s%s%s",
                TMReference.instance().getCurrency(), result, tail);
        return result;
    }

    /**
     * No division and no currency, with inclusive thresholds: 1000 gives "1K" and 1500000 gives
     * "1.50M".
     */
    public static String formatHeaderLongFeeValue(long value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        String tail = "";
        double retValue = value;
        DecimalFormat format = new DecimalFormat(".00");
        if (retValue >= 1000000000) {
            retValue = 1.0 * retValue / 1000000000;
            tail = "B";
        } else if (retValue >= 1000000) {
            retValue = 1.0 * retValue / 1000000;
            tail = "M";
        } else if (retValue >= 1000) {
            retValue = 1.0 * retValue / 1000;
            tail = "K";
        }

        result = format.format(retValue);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        if (result.contains(".00")) {
            result = result.replace(".00", "");
        }

        result = String.format("%s%s", result, tail);
        return result;
    }
    /**
     * Like formatHeaderFeeValue but in double and with the ".00" tail removed: 3000000000
     * millionths is 3000, giving the currency plus "3K".
     */
    public static String formatHeaderDoubleFeeValue(double value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        String tail = "";
        double retValue = value;
        retValue /= 1000000.0;
        DecimalFormat format = new DecimalFormat(".00");
        if (retValue > 1000000000) {
            retValue = 1.0 * retValue / 1000000000;
            tail = "B";
        } else if (retValue > 1000000) {
            retValue = 1.0 * retValue / 1000000;
            tail = "M";
        } else if (retValue > 1000) {
            retValue = 1.0 * retValue / 1000;
            tail = "K";
        }

        result = format.format(retValue);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        if (result.contains(".00")) {
            result = result.replace(".00", "");
        }
        result = String.format("%s%s%s",
                TMReference.instance().getCurrency(), result, tail);
        return result;
    }
    /**
     * Plain value with no division or currency. HALF_UP rounding makes 1.125 print as "1.13",
     * where the default HALF_EVEN would give "1.12". Whole results lose their ".00", so 2000
     * becomes "2K".
     */
    public static String formatDoubleFeeValue(double value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        String tail = "";
        double retValue = value;
        DecimalFormat format = new DecimalFormat(".00");
        if (retValue > 1000000000) {
            retValue = 1.0 * retValue / 1000000000;
            tail = "B";
        } else if (retValue > 1000000) {
            retValue = 1.0 * retValue / 1000000;
            tail = "M";
        } else if (retValue > 1000) {
            retValue = 1.0 * retValue / 1000;
            tail = "K";
        }

        format.setRoundingMode(RoundingMode.HALF_UP);
        result = format.format(retValue);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        if (result.equals("0.00")) {
            result = "0";
        }
        if (result.endsWith(".00")) {
            result = result.replace(".00", "");
        }
        if (result.endsWith(".0")) {
            result = result.replace(".0", "");
        }
        result = String.format("%s%s", result, tail);
        return result;
    }

    /**
     * Same scaling and rounding as formatDoubleFeeValue but keeps both decimals, so 2000 becomes
     * "2.00K"; only an all-zero result collapses to "0".
     */
    public static String formatDoubleFeeKeepValue(double value) {
        String result = "";
        if (0 == value) {
            result = "0";
            return result;
        }
        String tail = "";
        double retValue = value;
        DecimalFormat format = new DecimalFormat(".00");
        if (retValue > 1000000000) {
            retValue = 1.0 * retValue / 1000000000;
            tail = "B";
        } else if (retValue > 1000000) {
            retValue = 1.0 * retValue / 1000000;
            tail = "M";
        } else if (retValue > 1000) {
            retValue = 1.0 * retValue / 1000;
            tail = "K";
        }

        format.setRoundingMode(RoundingMode.HALF_UP);
        result = format.format(retValue);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        if (result.equals("0.00")) {
            result = "0";
        }
        result = String.format("%s%s", result, tail);
        return result;
    }

    /**
     * Removes one trailing zero, and only when a '.' is present: "1.50" gives "1.5", "2.00" gives
     * "2.0", and "100" is unchanged.
     */
    public static String formatEndZeroString(String value){
        String result = value;
        if(value.contains("."))
        {
            if(value.endsWith("0"))
            {
                result=value.substring(0, value.length()-1);
            }
        }
        return result;
    }

    /**
     * Form-encodes with UTF-8, so '@' becomes "%40" and a space becomes '+'. On
     * UnsupportedEncodingException the stack trace is printed and the input is returned unchanged.
     */
    public static String urlencode(String keyWord) {
        try {
            keyWord = URLEncoder.encode(keyWord,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return keyWord;
    }


}

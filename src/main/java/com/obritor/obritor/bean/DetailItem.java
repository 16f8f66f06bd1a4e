/*
 * Holds one row of delivery statistics and turns a numeric metric tag into display text.
 * valueForKey maps tags 0 to 15 onto fields. It formats counts with FormatUtil.formatValue and
 * total fees and the per-unit costs with FormatUtil's fee formatters, and it returns the three
 * rate strings as stored.
 */
package com.obritor.obritor.bean;

import com.obritor.obritor.util.FormatUtil;

public class DetailItem{
	public double cpv;
	public long total_fees;
	public double cpcv;
	public long total_click_throughs;
	public long views;
	public String pid;
	public long completions100;
	public long impressions;
	public double vcpm;
	public long viewable_impressions;
	public double cpc;
	public double cpa;
	public double cpm;
	public int conversions;
	public String name;
	public boolean hasValue = false;
	/**
	 * Rates are kept as preformatted strings, defaulting to "0%" so that an unset row still shows
	 * a value.
	 */
	public String pct_completions100 = "0%";
	public String ctr = "0%";
    public String viewable_impression_rate = "0%";
    
	
	/**
	 * Any tag outside 0 to 15, negatives included, falls to default and shows total fees, the same
	 * as tag 4. conversions is printed with String.valueOf instead of formatValue.
	 */
	public String valueForKey(int tag) {
		String retValue;
		switch (tag) {
		case 0:
			retValue = FormatUtil.formatValue(total_click_throughs);
			break;
		case 1:
			retValue = pct_completions100;
			break;
		case 2:
			retValue = FormatUtil.formatValue(completions100);
			break;
		case 3:
			retValue = FormatUtil.formatValue(impressions);
			break;
		case 4:
			retValue = FormatUtil.formatHeaderFeeValue(total_fees);
			break;
		case 5:
			retValue = ctr;
			break;
		case 6:
			retValue = viewable_impression_rate;
			break;
		case 7:
			retValue = FormatUtil.formatValue(viewable_impressions);
			break;
		case 8:
			retValue = FormatUtil.formatValue(views);
			break;
		case 9:
			retValue = String.valueOf(conversions);
			break;
		case 10:
			retValue = FormatUtil.formatHeaderDoubleFeeValue(cpm);
			break;
		case 11:
			retValue = FormatUtil.formatHeaderDoubleFeeValue(cpa);
			break;
		case 12:
			retValue = FormatUtil.formatHeaderDoubleFeeValue(cpc);
			break;
		case 13:
			retValue = FormatUtil.formatHeaderDoubleFeeValue(cpcv);
			break;
		case 14:
			retValue = FormatUtil.formatHeaderDoubleFeeValue(cpv);
			break;
		case 15:
			retValue = FormatUtil.formatHeaderDoubleFeeValue(vcpm);
			break;
		default:
			retValue = FormatUtil.formatHeaderFeeValue(total_fees);
			break;
		}
		return retValue;
	}
}

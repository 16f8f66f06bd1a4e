/*
 * Edits a placement's budget and max bid, starting from the previous values given as display
 * strings. onCreate strips the currency prefix and the interval text from those strings, expands
 * K, M and B suffixes and shows the results as hints. The interval row opens a nested dialog that
 * sets budgetType. On confirm, a blank field falls back to its hint, both values are rounded to
 * two decimals, and onEditConfirmed receives them with budgetType before the dialog closes.
 */
package com.obritor.obritor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.ui.PlacementHeaderAdapter;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.util.WindowUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class PlacementEditDialog extends Dialog implements View.OnClickListener {
	private EditText budgetET, maxbidET;
	private TextView perTV;
	/**
	 * Index into items: 0 per day, 1 per week, 2 per month, 3 all time; it goes to the listener
	 * unchanged.
	 */
	private int budgetType = 0;
	private boolean isBudgetCap = false;
	
	private OnPlacementDialogListener mListener;
	
	private String budget, maxbid;
	
	/**
	 * The order of this array fixes the budgetType codes.
	 */
	private final String[] items = new String [] {"Per day", "Per week", "Per month", "All time"};
	public interface OnPlacementDialogListener {
		void onEditConfirmed(String budget, String maxbid, int budgetType);
	}
	
	public PlacementEditDialog(Context context, boolean isBudgetCap, String budget, String maxbid, OnPlacementDialogListener listener) {
		super(context, R.style.placementEditDialog);
		this.isBudgetCap = isBudgetCap;
		this.mListener = listener;
		this.budget = budget;
		this.maxbid = maxbid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is 82% of the screen width, and its height wraps the content.
		int windowWidth = (int)(WindowUtils.getScreenWidth(getContext()) * 0.82f);
		
		setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_placement_edit, null), new ViewGroup.LayoutParams(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		String currency = TMReference.instance().getCurrency();
		
		TextView budgetTV = (TextView)findViewById(R.id.editBudgetTV);
		TextView budgetTitleTV = (TextView)findViewById(R.id.editBudgetTitleTV);
		TextView maxbidTV = (TextView)findViewById(R.id.editMaxbidTV);
		
		budgetTitleTV.setText(isBudgetCap ? R.string.header_budgetcap: R.string.header_budget);
		budgetTV.setText(currency);
		maxbidTV.setText(currency);
		
		budgetET = (EditText)findViewById(R.id.editBudgetET);
		maxbidET = (EditText)findViewById(R.id.editMaxbidET);
		
		perTV = (TextView)findViewById(R.id.editPerTV);
		
		String b = "", m = "";
	    int currencySize = TMReference.instance().getCurrency().length();
		// A non-empty previous value must start with the currency text and have a space after the
		// amount. The amount is cut from the end of the currency text up to the first space.
		if(!TextUtils.isEmpty(maxbid)) {
			int index = maxbid.indexOf(" ");
			m = maxbid.substring(currencySize, index);
		}
		
		if(TextUtils.isEmpty(budget)) {
			budgetType = 0;
		} else {
			// Checked in this order, so any text without day, week or month counts as all time.
			if(budget.contains("day")){
				budgetType = 0;
			} else if(budget.contains("week")){
				budgetType = 1;
			} else if(budget.contains("month")){
				budgetType = 2;
			} else{
				budgetType = 3;
			}
			int index = budget.indexOf(" ");
			b = budget.substring(currencySize, index);
			
		    Double dataD;
			// A K, M or B suffix must be the last character. Example with currency "$": "$1.5K per
			// week" gives type 1, then "1.5K", then the hint "1500.0". From 10^7 up the hint is in
			// exponent form, such as "1.5E7", which Float.valueOf still reads on confirm.
			if(b.contains("K")){
				dataD = Double.valueOf(b.substring(0, b.length() - 1));
				b = String.valueOf(dataD * 1000.0);
			}else if(b.contains("M")){
				dataD = Double.valueOf(b.substring(0, b.length() - 1));
				b = String.valueOf(dataD * 1000000.0);
			}else if(b.contains("B")){
				dataD = Double.valueOf(b.substring(0, b.length() - 1));
				b = String.valueOf(dataD * 1000000000.0);
			}
		}
		perTV.setText(items[budgetType]);
		budgetET.setHint(b);
		maxbidET.setHint(m);
		
		View perLL = findViewById(R.id.editPerLL);
		perLL.setOnClickListener(this);
		
		TextView titleTV = (TextView)findViewById(R.id.titleTV);
		titleTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE);
		
		TextView confirmTV = (TextView)findViewById(R.id.confirmTV);
		confirmTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE);
		confirmTV.setOnClickListener(this);
		
		TextView cancelTV = (TextView)findViewById(R.id.cancelTV);
		cancelTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE);
		cancelTV.setOnClickListener(this);
		
		// Taps outside do not close the dialog; only confirm, cancel or back close it.
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.editPerLL:
			showChooseDialog();
			break;
		case R.id.confirmTV:
			String b = budgetET.getText().toString();
			String m = maxbidET.getText().toString();
			
			// A blank field reuses the hint. A hint left empty because the value was absent stays
			// empty, and the budget then goes to the server as 0.
			if(TextUtils.isEmpty(b))
				b = budgetET.getHint().toString();
			if(TextUtils.isEmpty(m))
				m = maxbidET.getHint().toString();
			// Typed text must parse as a float, or Float.valueOf throws.
			b = getFormatFloatStr(b);
			m = getFormatFloatStr(m);
			mListener.onEditConfirmed(b, m, budgetType);
			dismiss();
			break;
		case R.id.cancelTV:
		// Any other view id also just closes the dialog.
		default:
			dismiss();
			break;			
		}
	}
	
	/**
	 * Parses as float and rounds half up to two decimals, so 1234.567 gives "1234.57". The ".00"
	 * pattern drops a leading zero, so 0.5 gives ".50". The separator follows the default locale.
	 * Empty text stays empty.
	 */
	private String getFormatFloatStr(String value){
		 String val = "";
		 if (TextUtils.isEmpty(value))
			 return val;
		 float dd = Float.valueOf(value);

		 DecimalFormat df = new DecimalFormat(".00");
		 df.setRoundingMode(RoundingMode.HALF_UP);
		 val = df.format(dd);
		 return val;
	}
	
	/**
	 * Picks the budget interval in a nested dialog. The pick applies only on confirm, and cancel
	 * keeps the current budgetType.
	 */
	private void showChooseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Interval");
		
		final PlacementHeaderAdapter adapter = new PlacementHeaderAdapter(getContext(), items);
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.setChoosedIndex(which);
			}
		});
		builder.setPositiveButton(R.string.choose_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming without a pick (-1) keeps the interval as it was.
				if (adapter.getChoosedIndex() < 0)
					return;
				budgetType = adapter.getChoosedIndex();
				perTV.setText(items[budgetType]);
			}
		});
		builder.setNegativeButton(R.string.choose_cancel, null);
		builder.create().show();
	}
	
}

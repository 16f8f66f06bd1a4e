/*
 * Account record with a comparator that orders records by email, ignoring case.
 */
package com.obritor.obritor.bean;

import java.util.Comparator;

public class AccountItem {
	public String userid;
	public String email;
	public String accountid;
	
	public static class SortByAccountName implements Comparator<AccountItem>
	{

		/**
		 * Example: "b@x" sorts after "A@x" because both sides are lower-cased first.
		 */
		public int compare(AccountItem a, AccountItem b) {
			String a2 = a.email.toLowerCase();
			String b2 = b.email.toLowerCase();

			return a2.compareTo(b2);
		}
    }
}

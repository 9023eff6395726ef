/*
 * Feeds AccountEntry items to a spinner. The closed spinner uses the stock simple item layout,
 * which shows each entry's toString, its account name. The dropdown uses a custom row of name,
 * label and icon, built in getDropDownView.
 */
package com.application.fotodanz;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

final class AccountSpinnerAdapter extends ArrayAdapter {
	final UserRegistrationActivity activity;

	public AccountSpinnerAdapter(UserRegistrationActivity userRegistrationActivity,
			Context context, ArrayList arraylist) {
		super(context, android.R.layout.simple_spinner_item, arraylist);
		activity = userRegistrationActivity;
		setDropDownViewResource(R.layout.account_entry);
	}

	public final View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// A recycled row is reused as it is, and only a null convertView is inflated. attachToRoot
		// is false because the list attaches the row itself.
		if (convertView == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			convertView = layoutInflater.inflate(R.layout.account_entry,
					parent, false);
		}
		TextView accountName = (TextView) convertView
				.findViewById(R.id.firstAccountLine);
		TextView accountDescription = (TextView) convertView
				.findViewById(R.id.secondAccountLine);
		ImageView accountIcon = (ImageView) convertView
				.findViewById(R.id.accountIcon);
		// Every item must be an AccountEntry, or this cast throws.
		AccountEntry accountEntry = (AccountEntry) getItem(position);
		accountName.setText(accountEntry.getAccountName());
		accountDescription.setText(accountEntry.getLabel());
		Drawable drawable = accountEntry.getIcon();
		
		// Entries built without an authenticator description carry no icon, so a stock search icon
		// fills the slot.
		if (drawable == null) {
			drawable = activity.getResources().getDrawable(
					android.R.drawable.ic_menu_search);
		}
		
		accountIcon.setImageDrawable(drawable);
		
		return convertView;
	}
}

/*
 * Wraps an account name together with the display label and icon taken from its authenticator
 * description, resolving both through the registration activity's package manager so a spinner row
 * can show them. All lookups happen once in the constructor; the getters return the stored values,
 * and toString yields the name.
 */
package com.application.fotodanz;

import android.accounts.AuthenticatorDescription;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

final class AccountEntry {
	final UserRegistrationActivity activity;
	private String accountName;
	private String accountType;
	private CharSequence label;
	private Drawable icon;

	public AccountEntry(UserRegistrationActivity userRegistrationActivity,
			String name, AuthenticatorDescription description) {
		activity = userRegistrationActivity;
		
		accountName = name;
		
		// With a null description, the type, label and icon all stay null; the spinner adapter
		// substitutes a search icon for the missing icon.
		if (description != null) {
			accountType = description.type;
			String packageName = description.packageName;
			PackageManager packageManager = userRegistrationActivity.getPackageManager();
			// A labelId of 0 means no label resource, so the label becomes empty text; a nonzero
			// id that resolves to nothing throws.
			if (description.labelId != 0) {
				label = packageManager.getText(packageName,
						description.labelId, null);
				
				if (label == null) {
					throw new IllegalArgumentException(
							"LabelID provided, but label not found");
				}
			} else {
				label = "";
			}
			
			if (description.iconId != 0) {
				icon = packageManager.getDrawable(packageName,
						description.iconId, null);
				
				if (icon == null) {
					throw new IllegalArgumentException(
							"IconID provided, but drawable not found");
				}
			} else {
				icon = userRegistrationActivity.getResources().getDrawable(
						android.R.drawable.sym_def_app_icon);
			}
		}
	}

	public final String getAccountName() {
		return accountName;
	}

	public final CharSequence getLabel() {
		return label;
	}

	public final Drawable getIcon() {
		return icon;
	}

	public final String toString() {
		return accountName;
	}
}

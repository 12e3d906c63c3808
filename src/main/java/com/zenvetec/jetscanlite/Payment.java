/*
 * Runs the payment flow selected by Customization.PAYMENT. For PROMOCODE_PAYMENT, pay shows a
 * dialog, and its OK handler checks the typed code with checkCode. A valid code triggers
 * GaussBlur, Globals.init and Customization.reset, followed by a thanks dialog, while an invalid
 * code shows an error dialog. goToMarket opens the pro listing address from Customization. The
 * CYPAY_PAYMENT branches are empty, and ProcessResult always returns false.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

public class Payment {
	
	/**
	 * Sums the string's bytes in the platform default charset and accepts the code only when the
	 * total equals a fixed value; because bytes are signed, non-ASCII characters add negative
	 * amounts.
	 */
	static boolean	checkCode(String code){
		
		byte[] bc = code.getBytes();
		int sum = 0;
		for (byte b : bc) {
			sum += b;
		}

		boolean ans = sum == 1173;
		return ans;
	}
	
	static void	goToMarket(Activity a){
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(Customization.appProMarketAddress));
	    
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
	               Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// If starting the activity fails, for example because no app handles the address, the
		// exception is swallowed and nothing happens.
		try {
			a.startActivity(intent);
		}
		catch (Exception e){
		};
	}
	public static void init(Activity a) {
		
		if (Customization.PAYMENT == Customization.Payment.CYPAY_PAYMENT) {
		}
	}
	static void notValideCode(Activity a){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		
		builder.setTitle(a.getString(R.string.bad_promocode));
		builder.setPositiveButton(a.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					
				}
			});
		builder.show();
	}
	

	public static boolean	ProcessResult(final Activity a, int requestCode, int resultCode, Intent intent) {
		
		if (Customization.PAYMENT == Customization.Payment.CYPAY_PAYMENT) {
		}
		return false;
	}

	public static void	pay(final Activity a, View vg){
		
		if (Customization.PAYMENT == Customization.Payment.CYPAY_PAYMENT) {
		}
		if (Customization.PAYMENT == Customization.Payment.PROMOCODE_PAYMENT) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(a);

			builder.setTitle(a.getString(R.string.enter_promocode));

			final EditText text = new EditText(a);
			text.setText("");
			builder.setView(text);

			// Back presses and outside touches do not close the dialog; only its buttons do.
			builder.setCancelable(false);
			builder.setPositiveButton(a.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Lowercased before checking, so the code is not case sensitive.
						String c = text.getText().toString().toLowerCase();
						if (checkCode(c)){
							dialog.cancel();

							(new GaussBlur()).blur(a);
							Globals.init(a);
							Customization.reset(a);
							showOKCode(a);
						}
						else {
							notValideCode(a);
						}
					}
				});

			builder.setNegativeButton(a.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
					});
			builder.show();
		}
	
	}
	static void showOKCode(Activity a){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		
		builder.setMessage(a.getString(R.string.thanks));
		builder.setPositiveButton(a.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					
				}
			});
		builder.show();
		
	}

}

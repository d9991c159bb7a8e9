/*
 * Shows a non-cancelable alert on the engine's context, with text chosen by the default locale's
 * language; the single button is handled by MessageDialogListener. builder.show() needs a thread
 * with a Looper.
 */
package com.callebex.security;

import android.app.AlertDialog;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.Exception.GameGuardException;

import java.util.Locale;

public class MessageDialog implements Runnable {
	public final GameGuardEngine engine;

	public MessageDialog(GameGuardEngine p) {
		engine = p;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GameGuardEngine.getContext(engine));
		String message = GameGuardException.unscramble("");
			
		// The first language test matches by prefix and the second by exact equality; any other
		// language keeps the default message.
		if(Locale.getDefault().getLanguage().startsWith(GameGuardException.unscramble("")))
			message = GameGuardException.unscramble("");
		else if(Locale.getDefault().getLanguage().compareTo(GameGuardException.unscramble("")) == 0)
			message = GameGuardException.unscramble("");
		
		// Construct the dialog
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(GameGuardException.unscramble(""), new MessageDialogListener(this));

		builder.show();
	}
}

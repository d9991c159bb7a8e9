package com.callebex.security;

import android.app.AlertDialog;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.Exception.GameGuardException;

/**
 * Tells the user that the engine's files could not be loaded; its button closes the app.
 */
public class LoadErrorNotifier implements Runnable {
	public final GameGuardEngine engine;

	public LoadErrorNotifier(GameGuardEngine engine) {
		this.engine = engine;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GameGuardEngine.getContext(engine));
		builder.setMessage(GameGuardException.unscramble(""));
		builder.setCancelable(false);
		builder.setPositiveButton(GameGuardException.unscramble(""), new MessageDialogListener(new MessageDialog(engine)));
		builder.show();
	}
}

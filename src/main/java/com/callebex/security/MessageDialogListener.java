/*
 * Click handler for the dialog's button that finishes the activity behind the dialog's engine.
 */
package com.callebex.security;

import android.app.Activity;
import android.content.DialogInterface;

import com.callebex.security.Core.GameGuardEngine;

/**
 * The button of a {@link MessageDialog}: closes the app's activity.
 */
public class MessageDialogListener implements DialogInterface.OnClickListener {
	public final MessageDialog dialog;

	public MessageDialogListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * The cast needs the engine's context to be an Activity; any other Context throws
	 * ClassCastException here.
	 */
	@Override
	public void onClick(DialogInterface d, int which) {
		((Activity) GameGuardEngine.getContext(dialog.engine)).finish();
	}
}

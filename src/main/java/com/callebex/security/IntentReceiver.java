package com.callebex.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.Update.Tool.Crypto;
import com.callebex.security.Update.UpdateChecker;

/**
 * Receives broadcast Intents and reports a matching one to the {@link GameGuardEngine}.
 */
public class IntentReceiver extends BroadcastReceiver {
	public final GameGuardEngine engine;
	
	/**
	 * Construct a new {@code IntentReceiver} object.
	 * @param engine The parent {@link GameGuardEngine}.
	 */
	public IntentReceiver(GameGuardEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(Crypto.unscramble("").equals(action) 
				&& intent.getIntExtra(UpdateChecker.unscramble(""), 0) == 0 
				&& intent.getIntExtra(Crypto.unscramble(""), 0) == 0) {
			GameGuardEngine.getInstance(engine).conditionCallback(2, 32, null);
		}
	}
}

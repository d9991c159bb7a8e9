/*
 * Keeps a registry of verifiers that every instance shares, because the list is static, and runs
 * them in insertion order when checkIntegrity is called. reportViolation passes a value's text to
 * the single registered listener with codes 2 and 12.
 */
package com.callebex.security;

import com.callebex.security.Interface.BaseEventInvoker;
import com.callebex.security.Interface.BaseVerifier;
import com.callebex.security.Interface.ObjectIntegrityManager;
import com.callebex.security.UnsafeObject.UnsafeSecureInteger;

import java.util.ArrayList;

/**
 * Checks for client integrity.
 * @see UnsafeSecureInteger
 */
public class IntegrityChecker implements ObjectIntegrityManager {
	private static IntegrityChecker instance = null;
	
	private final static ArrayList<BaseVerifier> verifiers = new ArrayList<BaseVerifier>();
	private static BaseEventInvoker listener = null; 
	
	/**
	 * Adds a Verifier.
	 */
	public void addVerifier(BaseVerifier inObject) {
		synchronized(IntegrityChecker.verifiers) {
			IntegrityChecker.verifiers.add(inObject);
		}
	}
	
	public void removeVerifier(BaseVerifier inObject) {
		synchronized(IntegrityChecker.verifiers) {
			IntegrityChecker.verifiers.remove(inObject);
		}
	}
	
	public static IntegrityChecker getInstance() {
		if(IntegrityChecker.instance == null)
			IntegrityChecker.instance = new IntegrityChecker();
		
		return IntegrityChecker.instance;
	}
	
	@Override
	public boolean checkIntegrity() {
		synchronized(IntegrityChecker.verifiers) {
			if(IntegrityChecker.verifiers != null) {
				for(int i = 0; i < IntegrityChecker.verifiers.size(); i++) {
					BaseVerifier nextVerifier = IntegrityChecker.verifiers.get(i);
				
					// The check stops at the first verifier that fails, so later verifiers are not
					// called; an empty list yields true.
					if(!nextVerifier.verify()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void registerListener(BaseEventInvoker listener) {
		IntegrityChecker.listener = listener;
	}
	
	public void reportViolation(Object value) {
		if(listener != null) {
			// Without a listener the report is dropped; value must be non-null because its
			// toString result is sent as bytes.
			listener.conditionCallback(2, 12, value.toString().getBytes());
		}
	}
}

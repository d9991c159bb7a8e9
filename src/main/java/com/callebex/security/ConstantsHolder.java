package com.callebex.security;

/**
 * Holds numeric constants and a reference to its owner.
 */
public class ConstantsHolder {
	public final static int CODE_ZERO = 0;
	public final static int CODE_ONE = 1;
	public final static int CODE_FIVE = 5;
	public final static int CODE_SIX = 6;
	public final static int CODE_SEVEN = 7;
	
	public final ConstantsOwner target;
	
	public ConstantsHolder(ConstantsOwner target) {
		this.target = target;
	}
}

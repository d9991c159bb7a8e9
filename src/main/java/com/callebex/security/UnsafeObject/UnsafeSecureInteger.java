package com.callebex.security.UnsafeObject;

import com.callebex.security.IntegrityChecker;
import com.callebex.security.Interface.BaseVerifier;

import java.security.SecureRandom;

/**
 * An int kept beside a masked copy; registered with the {@link IntegrityChecker}, which finds it
 * changed once the two disagree.
 */
public class UnsafeSecureInteger implements BaseVerifier {
	private final int mask = new SecureRandom().nextInt();
	private int value;
	private int masked;

	public UnsafeSecureInteger(int value) {
		set(value);
		IntegrityChecker.getInstance().addVerifier(this);
	}

	public int get() {
		return value;
	}

	public void set(int value) {
		this.value = value;
		this.masked = value ^ mask;
	}

	@Override
	public boolean verify() {
		return (masked ^ mask) == value;
	}
}

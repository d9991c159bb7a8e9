package com.callebex.security;

/**
 * The owner type that a {@link ConstantsHolder} refers to.
 */
public class ConstantsOwner {
}

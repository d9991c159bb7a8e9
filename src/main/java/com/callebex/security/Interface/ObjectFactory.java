package com.callebex.security.Interface;

/**
 * The factory that the secure library loads for the engine.
 */
public interface ObjectFactory {
}

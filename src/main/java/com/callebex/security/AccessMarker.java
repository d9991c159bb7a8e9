package com.callebex.security;

/**
 * Marks the public constructors of {@link DebugDetector} and {@link DebuggerWaiter}.
 */
public class AccessMarker {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.callebex.security.GameGuard;

public class PutYourHandsUp
{
}

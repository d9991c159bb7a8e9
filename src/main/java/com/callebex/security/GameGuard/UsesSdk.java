/*
 * Runtime-visible, inherited annotation for types that records a target SDK version as a string,
 * defaulting to "8" when none is given.
 */
package com.callebex.security.GameGuard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UsesSdk {

	String targetSdkVersion() default "8";
	
}

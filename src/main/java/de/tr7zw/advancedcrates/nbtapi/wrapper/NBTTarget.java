/*
 * Runtime-retained annotation for methods, holding a required string value and an access type that
 * defaults to AUTOMATIC when not given.
 */
package de.tr7zw.advancedcrates.nbtapi.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NBTTarget {
	
	public static enum Type {AUTOMATIC,GET,SET,HAS}
	
	public String value();
	
	public Type type() default Type.AUTOMATIC;
	
}

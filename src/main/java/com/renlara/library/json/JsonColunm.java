/*
 * Field-only annotation kept at runtime, so reflection can read its required name and its optional
 * description, which defaults to an empty string.
 */
package com.renlara.library.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JsonColunm {

	String name();

	String description() default "";
}

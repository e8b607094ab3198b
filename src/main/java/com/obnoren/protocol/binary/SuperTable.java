/*
 * Runtime-visible annotation for types, carrying an integer version that defaults to 1.
 */
package com.obnoren.protocol.binary;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SuperTable {
    int version() default 1;
}

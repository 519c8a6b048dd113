package com.obvezo.cognos;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The copyright notice of a class, kept at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Copyright {
	String value();
}

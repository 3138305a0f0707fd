package com.quavenor.collector.canonical.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a source blueprint (or mirror class) with the canonical Source class it serializes.
 * Kept at run time, where the blueprint packages are scanned for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SourceRef {
    Class<?> canonicalClass();
}

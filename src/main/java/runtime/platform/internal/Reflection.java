/*
 * Keeps one ReflectionFactory, built when the class loads and never replaced, since the field is
 * final.
 */
package runtime.platform.internal;

/**
 * Holds the reflection factory that callable references check before building their containers.
 */
public class Reflection {
    public static final ReflectionFactory factory = new ReflectionFactory();
}

/*
 * Subinterface of KCallable that passes its type parameter through and adds no members.
 */
package runtime.reflect;

public interface KFunction<V> extends KCallable<V> {
}

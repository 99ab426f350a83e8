/*
 * Generic interface with type parameter R and no declared members.
 */
package runtime.reflect;

public interface KCallable<R> {
}

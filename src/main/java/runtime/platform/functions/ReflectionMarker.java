/*
 * Interface with no members; implementing types gain nothing from it.
 */
package runtime.platform.functions;

public interface ReflectionMarker {
}

/*
 * Class with no members; an instance holds no state or behaviour.
 */
package runtime.platform.internal;

public class ReflectionFactory {
}

package runtime.reflect;

/**
 * Marks a class or package that declares callables. Declares no members, and T is not used here.
 */
public interface KClass<T> {
}

package runtime.platform.internal;

import runtime.reflect.KClass;

/**
* A declaration container backed by a Java {@code Class} instance.
*/
public interface ClassBasedDeclarationContainer extends KClass {
    /**
     * Returns the wrapped Java class. References compare and hash by this value.
     */
    Class<?> getJClass();
}

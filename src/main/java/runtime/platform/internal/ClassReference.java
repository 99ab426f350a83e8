/*
 * Wraps a Java Class so callable references can name it as their declaring container. toString
 * appends a fixed note to the class's own text.
 */
package runtime.platform.internal;

/**
 * The container of a callable declared in a class, backed by that Java class.
 */
public final class ClassReference implements ClassBasedDeclarationContainer {
    public final Class<?> jClass;

    public ClassReference(Class<?> jClass) {
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on the wrapped class.
        return o instanceof ClassReference && Intrinsics.areEqual(getJClass(), ((ClassReference) o).getJClass());
    }

    @Override
    public int hashCode() {
        // Uses the wrapped class's hash to match equals, so two references to one class are equal
        // and hash alike.
        return getJClass().hashCode();
    }

    @Override
    public String toString() {
        return jClass.toString() + " (Kotlin reflection is not available)";
    }

    @Override
    public Class<?> getJClass() {
        return jClass;
    }
}

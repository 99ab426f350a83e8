/*
 * Wraps a Java class as a package-level declaration container. The module name is checked for null
 * but not kept, so equality and hashing depend on the class alone: two references to one class
 * with different module names are equal.
 */
package runtime.platform.internal;

public final class PackageReference implements ClassBasedDeclarationContainer {
    public final Class<?> jClass;

    @Override
    public boolean equals(Object o) {
        return o instanceof PackageReference && Intrinsics.areEqual(getJClass(), ((PackageReference)o).getJClass());
    }

    @Override
    public int hashCode() {
        return getJClass().hashCode();
    }

    @Override
    public String toString() {
        return jClass.toString() + " (Kotlin reflection is not available)";
    }

    public PackageReference(Class<?> jClass, String moduleName) {
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        Intrinsics.checkNotNullParameter(moduleName, "moduleName");
        this.jClass = jClass;
    }

    @Override
    public Class<?> getJClass() {
        return jClass;
    }
}

/*
 * Unbound function reference whose owner class comes from a ClassBasedDeclarationContainer.
 * compute returns the reference itself as its reflected callable.
 */
package runtime.platform.internal;

import runtime.platform.functions.Lambda;
import runtime.reflect.KCallable;
import runtime.reflect.KClass;
import runtime.reflect.KFunction;

import java.util.Objects;

public class FunctionReference extends FunctionReferenceBase implements KFunction, Lambda {
    public FunctionReference(KClass owner, String name, String signature) {
        // Flags 0 make isTopLevel false; an owner of another type throws ClassCastException.
        super(NoReceiver.NO_RECEIVER, ((ClassBasedDeclarationContainer) owner).getJClass(), name, signature, 0);
    }

    @Override
    public KCallable compute() {
        Objects.requireNonNull(Reflection.factory);
        return this;
    }
}

package runtime.platform.internal;

import runtime.reflect.KCallable;
import runtime.reflect.KClass;

import java.io.Serializable;
import java.util.Objects;

/**
* Base class for callable references: holds the bound receiver, the owning class,
* the name and the signature of the referenced callable.
*/
public abstract class CallableReference implements KCallable, Serializable {
    public final Object receiver;

    /**
     * Caches the result of compute(). Being transient, it is not serialized and starts null again
     * after deserialization.
     */
    transient public KCallable reflected;

    public final Class owner;
    public final String name;
    public final String signature;
    public final boolean isTopLevel;

    public CallableReference() {
        // No bound receiver, owner, name or signature, so getReflected returns null for such a
        // reference.
        this(NoReceiver.NO_RECEIVER, null, null, null, false);
    }

    public CallableReference(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    public abstract KCallable compute();

    /**
     * Top-level callables map to a PackageReference with an empty module name, others to a
     * ClassReference. Returns null when no owner is set.
     */
    public KClass getReflected() {
        Class owner = this.owner;
        if (owner == null) return null;

        // Throws NullPointerException if Reflection.factory has not been set.
        Objects.requireNonNull(Reflection.factory);
        return isTopLevel
               ? new PackageReference(owner, "")
               : new ClassReference(owner);
    }

    /**
    * Marker used as {@code receiver} when the reference has no bound receiver.
    */
    public static class NoReceiver implements Serializable {
        public static final NoReceiver NO_RECEIVER = new NoReceiver();

        private Object readResolve() {
            return NO_RECEIVER;
        }
    }
}

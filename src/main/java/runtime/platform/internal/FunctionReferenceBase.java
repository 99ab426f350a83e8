/*
 * Gives function references equality, hashing and text. Another FunctionReferenceBase is equal
 * when owner container, name, signature and bound receiver all match. Any other KFunction is
 * compared with the result of compute, which is cached in reflected.
 */
package runtime.platform.internal;

import runtime.reflect.KCallable;
import runtime.reflect.KFunction;

public abstract class FunctionReferenceBase extends CallableReference implements KFunction {

    public FunctionReferenceBase() {
    }

    public FunctionReferenceBase(Object receiver, Class owner, String name, String signature, int flags) {
        // Bit 0 of flags marks a top-level function, so flags 1 or 3 give true and 0 or 2 give
        // false.
        super(receiver, owner, name, signature, (flags & 1) == 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj instanceof FunctionReferenceBase) {
            FunctionReferenceBase other = (FunctionReferenceBase)obj;
            return getReflected().equals(other.getReflected()) &&
                name.equals(other.name) && signature.equals(other.signature) &&
                Intrinsics.areEqual(receiver, other.receiver);
        }

        if (obj instanceof KFunction) {
            KCallable reflected = this.reflected;
            if (reflected == null) reflected = compute();
            this.reflected = reflected;

            return obj.equals(reflected);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The receiver is left out of the hash, so references bound to different receivers can
        // share a hash while staying unequal.
        int result = getReflected().hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString() {
        KCallable reflected = this.reflected;
        if (reflected == null) reflected = compute();
        this.reflected = reflected;

        // A reference whose compute returns itself gets fixed text, since calling its own toString
        // would recurse endlessly.
        if (reflected != this) return reflected.toString();

        return "function " + name + " (Kotlin reflection is not available)";
    }
}

package runtime.platform.internal;

import java.util.Arrays;

public class Intrinsics {
    /**
    * Throws a {@link NullPointerException} with a message indicating what value was unexpectedly null.
    */
    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            NullPointerException npe = new NullPointerException(getParameterMessage(paramName));
            throw sanitizeStackTrace(npe);
        }
    }

    /**
    * Removes the frames of this class, and all frames above them, from the given exception's stack trace.
    *
    * @param exception exception to be cleaned up
    * @return the same exception
    */
    public static <T extends Throwable> T sanitizeStackTrace(T exception) {
        String className = Intrinsics.class.getName();
        StackTraceElement[] stackTrace = exception.getStackTrace();

        int i = -1;
        for (int index = 0, stackTraceLength = stackTrace.length; index < stackTraceLength; index++) {
            // Keeps the last matching index, so every frame up to and including the outermost
            // Intrinsics frame is dropped.
            if (className.equals(stackTrace[index].getClassName()))
                i = index;
        }

        int classOffset = 1;
        // With no Intrinsics frame, i stays -1 and the copy starts at 0, so the whole trace is
        // kept.
        exception.setStackTrace(Arrays.copyOfRange(stackTrace, i + classOffset, stackTrace.length));
        return exception;
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal and a null never equals a non-null. Otherwise first.equals decides.
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            // The message is the given text plus " must not be null", so "x" gives "x must not be
            // null".
            NullPointerException exception = new NullPointerException(message + " must not be null");
            throw sanitizeStackTrace(exception);
        }
    }

    public static String getParameterMessage(String paramName) {
        // Frames: getStackTrace, this method, checkNotNullParameter, then the checked method at
        // index 3. Calling this from a different depth reports a different method.
        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
        String className = element.getClassName();
        String methodName = element.getMethodName();
        return "Parameter specified as non-null is null: method " + className + "." + methodName + ", parameter " + paramName;
    }
}

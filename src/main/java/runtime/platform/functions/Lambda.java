package runtime.platform.functions;

/**
 * Marks a function object. Declares no members beyond FunctionBase's, so implementing it adds no
 * methods.
 */
public interface Lambda extends FunctionBase {
}

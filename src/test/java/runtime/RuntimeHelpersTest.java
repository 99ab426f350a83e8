/*
 * Checks the runtime's small helpers from Java: Pair equality and printing, MapsKt.toMap into a
 * supplied map, equality and printing of function references, and the message and stack trace of
 * the null-parameter check.
 */
package runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import runtime.collections.MapsKt;
import runtime.platform.internal.ClassReference;
import runtime.platform.internal.FunctionReference;
import runtime.platform.internal.PackageReference;

public class RuntimeHelpersTest {

    @Test
    public void pairsCompareByBothComponentsAndPrintInParentheses() {
        // Equality and hash code hold even with a null second component.
        assertEquals(new Pair<>("a", null), new Pair<>("a", null));
        assertEquals(new Pair<>("a", null).hashCode(), new Pair<>("a", null).hashCode());
        assertNotEquals(new Pair<>("a", 1), new Pair<>("a", 2));
        assertEquals("(a, null)", new Pair<>("a", null).toString());
    }

    @Test
    public void toMapFillsTheGivenMapAndKeepsTheLaterOfTwoEqualKeys() {
        Map<String, Integer> destination = new LinkedHashMap<>();
        // toMap writes into destination and returns that same map; of the two pairs keyed k, the
        // later one, 3, wins, leaving 2 entries.
        Map<String, Integer> result = MapsKt.toMap(
                Arrays.asList(new Pair<>("k", 1), new Pair<>("j", 2), new Pair<>("k", 3)), destination);
        assertEquals(destination, result);
        assertEquals(Integer.valueOf(3), result.get("k"));
        assertEquals(2, result.size());
    }

    @Test
    public void functionReferencesCompareByOwnerNameAndSignature() {
        FunctionReference open = new FunctionReference(new ClassReference(String.class), "open", "open()V");
        FunctionReference same = new FunctionReference(new ClassReference(String.class), "open", "open()V");
        // Differs from open only in its owner class, which is enough to make it unequal.
        FunctionReference other = new FunctionReference(new ClassReference(Integer.class), "open", "open()V");
        assertEquals(open, same);
        assertEquals(open.hashCode(), same.hashCode());
        assertNotEquals(open, other);
        assertEquals(new ClassReference(String.class), open.getReflected());
        // Without full reflection, toString names the function and says reflection is not
        // available.
        assertEquals("function open (Kotlin reflection is not available)", open.toString());
    }

    @Test
    public void aNullParameterNamesTheCheckedMethodAndParameter() {
        try {
            new PackageReference(null, "module");
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: method "
                    + PackageReference.class.getName() + ".<init>, parameter jClass", e.getMessage());
            // The trace's second frame must already be this test, leaving only one frame above the
            // caller.
            assertEquals(RuntimeHelpersTest.class.getName(), e.getStackTrace()[1].getClassName());
        }
    }
}

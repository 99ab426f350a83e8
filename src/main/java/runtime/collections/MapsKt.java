/*
 * Puts each pair into the destination map in iteration order and returns that same map, so a later
 * pair with a repeated key wins: (a,1) then (a,2) leaves a mapped to 2. Null arguments throw
 * before any put.
 */
package runtime.collections;

import runtime.Pair;
import runtime.platform.internal.Intrinsics;

import java.util.Map;

public class MapsKt {
    public static final <K, V, M extends Map<? super K, ? super V>> M toMap(Iterable<? extends Pair<? extends K, ? extends V>> $this$toMap, M destination) {
        Intrinsics.checkNotNullParameter($this$toMap, "$this$toMap");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Intrinsics.checkNotNullParameter(destination, "$this$putAll");
        Intrinsics.checkNotNullParameter($this$toMap, "pairs");
        for (Pair<? extends K, ? extends V> pair : $this$toMap)
            destination.put(pair.first, pair.second);
        
        return destination;
    }
}

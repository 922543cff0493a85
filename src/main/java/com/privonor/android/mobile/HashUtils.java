/*
 * Combines the optional hashes of a list's elements into one optional hash.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

final class HashUtils {

    private HashUtils() {}

    /**
     * A null list, or one where no element gives a hash, gives empty. Otherwise the hash of the
     * element hashes in list order.
     */
    public static <T> Optional<Integer> computeHashIfNotNullList(List<T> objList, Function<T, Optional<Integer>> getHashFn) {
        if (objList == null) {
            return Optional.empty();
        }
        // Null elements are skipped, and an element whose function gives empty adds nothing.
        final List<Integer> hashes = objList.stream()
                .filter(item -> item != null)
                .map(getHashFn)
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
        // For two elements giving 3 and 7, the result is the List hashCode of [3, 7]:
        // 31*(31*1+3)+7 = 1061.
        return hashes.isEmpty() ? Optional.empty() : Optional.of(hashes.hashCode());
    }
}

/*
 * Formats named items as a tab-indented dash list, one name per line: names A and B give "\t-
 * A\n\t- B".
 */
package se.pelrabex.launcher;

import java.util.Collection;
import java.util.stream.Collectors;

public interface PrintableName {

    String getName();

    public static <T extends PrintableName> String toString(Collection<T> coll) {
        return coll.stream()
                .map(PrintableName::getName)
                .collect(Collectors.joining("\n\t- ", "\t- ", ""));
    }
}

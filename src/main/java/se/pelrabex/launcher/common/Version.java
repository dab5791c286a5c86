/*
 * Parses a dot-separated string of integers into an int array and orders versions part by part,
 * counting any part past the end of an array as 0. Equality, hashing and the major-number
 * compatibility check all follow that rule. The printed form keeps the parts exactly as parsed.
 */
package se.pelrabex.launcher.common;

import java.util.Arrays;

/**
 * A dot-separated version such as "2.0" or "1.0.3". Missing trailing parts count as 0, so "2" and
 * "2.0" are equal.
 */
public final class Version implements Comparable<Version> {

    /**
     * Holds the numbers as parsed, trailing zeros included. Equality and hashing ignore those
     * zeros.
     */
    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    public static Version parseVersion(String text) {
        // Trims the text and splits it on literal dots. A part that isn't an integer, such as
        // "1.0-beta", makes parseInt throw NumberFormatException.
        String[] split = text.trim().split("\\.");
        int[] parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            parts[i] = Integer.parseInt(split[i]);
        }
        return new Version(parts);
    }

    /**
     * Reads past the end as 0, so "2" has a minor part of 0.
     */
    private int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    /**
     * Versions with the same major number are compatible.
     */
    public boolean isCompatible(Version other) {
        return part(0) == other.part(0);
    }

    @Override
    public int compareTo(Version other) {
        // Runs to the longer length. For "1.0.3" against "1.0", index 2 compares 3 with 0 and
        // returns a positive result.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int c = Integer.compare(part(i), other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Drops trailing zeros before hashing, so [2, 0] and [2] both hash as [2]. This keeps
        // hashCode consistent with equals.
        int end = parts.length;
        while (end > 0 && parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, end));
    }

    @Override
    public String toString() {
        // Prints the parts as parsed, so "2.0" stays "2.0" even though it equals "2".
        return String.join(".", Arrays.stream(parts).mapToObj(String::valueOf).toArray(String[]::new));
    }
}

// Stand-in for the measurements model library, which can't be had here: enum wire forms.
package com.galvedor.android.measurements.model;

import java.util.Locale;

/**
 * Enums go over the wire as their lower-case names and are read back ignoring case.
 */
final class WireEnums {
    private WireEnums() {
    }

    static String toWire(final Enum<?> value) {
        return value == null ? null : value.name().toLowerCase(Locale.US);
    }

    static <E extends Enum<E>> E fromWire(final Class<E> type, final String value, final E fallback) {
        for (final E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return fallback;
    }
}

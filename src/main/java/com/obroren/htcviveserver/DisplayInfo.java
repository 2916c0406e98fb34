/*
 * Immutable holder for a single display Size, set once at construction.
 */
package com.obroren.htcviveserver;

public final class DisplayInfo {
    private final Size size;

    public DisplayInfo(Size size) {
        this.size = size;
    }

    public Size getSize() {
        return size;
    }
}

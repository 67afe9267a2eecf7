/*
 * Three scanner states; getEntries returns one Kotlin EnumEntries list built once from values().
 */
package com.garlezo.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScannerState {
    OFF, ON, LOADING;

    private static final EnumEntries<ScannerState> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ScannerState> getEntries() {
        return ENTRIES;

    }


}

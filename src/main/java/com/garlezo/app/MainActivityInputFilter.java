/*
 * Stateless InputFilter passing every edit to MainActivity.filterDurationInput; per InputFilter, a
 * null result keeps the typed text and anything else replaces it.
 */
package com.garlezo.app;

import android.text.InputFilter;
import android.text.Spanned;

public final class MainActivityInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return MainActivity.filterDurationInput(source, start, end, dest, dstart, dend);

    }

}

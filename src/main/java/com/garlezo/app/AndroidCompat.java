/*
 * Static wrappers, one platform or java.time call each, covering scan settings, vibration,
 * configuration, canvas clipping and durations; none keeps state, and the class is abstract with
 * no instances.
 */
package com.garlezo.app;

import android.bluetooth.le.ScanSettings;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.VibrationEffect;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public abstract class AndroidCompat {
    /**
     * Yields a negative number, zero or a positive number as the duration is below, equal to or
     * above zero.
     */
    public static int compareToZero(Duration duration) {
        return duration.compareTo(Duration.ZERO);

    }

    /**
     * A repeat index of -1 plays the waveform once rather than looping it.
     */
    public static VibrationEffect createWaveform(long[] pattern, int[] amplitudes) {
        return VibrationEffect.createWaveform(pattern, amplitudes, -1);

    }

    public static void setAllPhys(ScanSettings.Builder builder) {
        builder.setPhy(255);

    }

    public static ScanSettings.Builder withoutLegacy(ScanSettings.Builder builder) {
        return builder.setLegacy(false);

    }

    public static void setColorMode(Configuration configuration, int value) {
        configuration.colorMode = value;

    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);

    }

    public static Duration millisDuration() {
        return ChronoUnit.MILLIS.getDuration();

    }


}

package com.garlezo.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsInFrenchWithItsLoadingState() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val loading = activity.findViewById<View>(R.id.layoutLoading)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals("Allumez votre lecteur Garlezo…",
            activity.findViewById<android.widget.TextView>(R.id.textViewLoadingMessage).text.toString())
    }
}

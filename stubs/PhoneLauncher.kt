// Stand-in for the phone's launcher: starts the app under Robolectric, its host here. Not a test; run it with the README's start command.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Looper
import com.garlezo.app.DeviceSelectionActivity
import com.garlezo.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneLauncher {
    @Test
    fun start() {
        Phone.setUp(RuntimeEnvironment.getApplication())
        GarlezoReaderStandIn().switchOn()

        // The launcher's tap: MainActivity, the app's launcher activity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(main, "1-main-loading")

        // No reader is saved yet, so after 2 s the app moves on to device selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(main).nextStartedActivity
        val selection = Robolectric.buildActivity(DeviceSelectionActivity::class.java, next).setup().get()
        show(selection, "2-device-selection")
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ($name)")
        texts(root).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   -> ${file.path}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

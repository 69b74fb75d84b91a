/*
 * The start: runs Astra SMS with Robolectric as the Android host (see Host), beside the gateway
 * server stand-in started with the arguments in -Dgateway.args, for -Dstart.seconds seconds, then
 * saves the screen as target/astra-sms.png. README shows the command.
 */
package it.galvalia.sms.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import it.galvalia.sms.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        Host.prepare()
        val args = System.getProperty("gateway.args", "").trim().split(Regex(" +(?=--)"))
            .filter { it.isNotEmpty() }.flatMap { it.split(' ', limit = 2) }
        val server = GatewayServer(args)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(System.getProperty("start.seconds", "30").toInt() * 10) {
                Host.runServices()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/astra-sms.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        Host.stopServices()
        server.stop()
    }
}

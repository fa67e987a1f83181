/*
 * Drives an NfcReadingBottomSheet through one successful card read under Robolectric and prints
 * what the sheet shows after each report. The sheet is shown with a custom Appearance and then fed
 * changeState and updateStepWithProgress calls in the order a reader sends them: Available,
 * StartProcess, steps up to DONE, then Success. After most calls the main looper is idled so that
 * queued work and animations finish before printSheet reads the bound views. A frame callback
 * saves a PNG of the dialog during reading, and the last line reports whether the success callback
 * ran and whether the sheet closed.
 */
package vn.renrirex.internal_nfc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import vn.renrirex.ekyc.core.RenrirexSDKConfig
import vn.renrirex.ekyc.core.nfc.result.NfcResult
import vn.renrirex.internal_nfc.databinding.FragmentNfcReadingBottomSheetBinding
import java.io.File

/**
 * The host's part, as an ID-card NFC reading flow plays it: it shows the sheet and feeds it what
 * the reader reports while it reads a card, under Robolectric. Run: mvn -q test -Dtest=NfcReadingExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NfcReadingExample {

    /**
     * JUnit creates a new instance for each test method, so each run gets a fresh activity and
     * fragment manager.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Runs everything queued on the main looper, including posted frame callbacks, and returns
     * only when nothing due is left.
     */
    private fun letTimePass() = shadowOf(Looper.getMainLooper()).idle()

    private fun printSheet(sheet: NfcReadingBottomSheet, after: String) {
        val views = FragmentNfcReadingBottomSheetBinding.bind(sheet.requireView())
        // Any visibility other than VISIBLE prints as "hidden", so INVISIBLE and GONE look the
        // same here.
        val status = if (views.tvStatus.visibility == View.VISIBLE) "\"${views.tvStatus.text}\"" else "hidden"
        // The cancel button is reported first when both it and the dots are visible.
        val bottom = when {
            views.btnCancel.visibility == View.VISIBLE -> "cancel button"
            views.progressDots.visibility == View.VISIBLE -> "progress dots"
            else -> "no cancel button or dots"
        }
        println("$after -> title \"${views.tvTitle.text}\", status $status, $bottom")
    }

    private fun savePicture(sheet: NfcReadingBottomSheet) {
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        val decorView = sheet.requireDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        // The path is relative to the working directory, so under the mvn command the PNG lands in
        // the module's target folder.
        val png = File("target/nfc-reading-sheet.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The sheet while it reads: $png")
    }

    @Test
    fun readACard() {
        val appearance = RenrirexSDKConfig.Appearance(
            mainColor = "#0A84FF",
            promptTextColor = "#1C1C1E",
            promptBackgroundColor = "#F2F2F7",
            secondaryButtonTextColor = "#FF3B30",
            secondaryButtonBackgroundColor = "#FF3B30",
        )
        // The lambda below captures and sets this var, so it records whether the callback ran at
        // all.
        var successCallbackRan = false
        val sheet = NfcReadingBottomSheet.newInstance(appearance)
        sheet.onSuccessAnimationCompleteCallback = { successCallbackRan = true }
        sheet.setOnDismissCallback { println("The user closed the sheet") }
        sheet.showUp(activity.supportFragmentManager)
        letTimePass()

        sheet.changeState(NfcResult.Available)
        letTimePass()
        printSheet(sheet, "Available")

        sheet.changeState(NfcResult.StartProcess)
        sheet.updateStepWithProgress("OPEN_CARD", 20.0)
        // Robolectric runs animations to their end while the looper idles; the picture is taken
        // on the frame one second into the reading, while the ripple grows.
        val start = SystemClock.uptimeMillis()
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // The callback re-posts itself until 1000 ms of uptime have passed since start, so
                // the save runs once, on the first frame at or after that point.
                if (SystemClock.uptimeMillis() - start < 1000) {
                    Choreographer.getInstance().postFrameCallback(this)
                } else {
                    savePicture(sheet)
                }
            }
        })
        letTimePass()
        printSheet(sheet, "StartProcess, OPEN_CARD at 20.0%")

        for ((step, percentage) in listOf("PACE" to 40.0, "READ_DG1" to 60.0, "READ_DG13" to 80.0)) {
            sheet.updateStepWithProgress(step, percentage)
            letTimePass()
            printSheet(sheet, "$step at $percentage%")
        }

        sheet.updateStepWithProgress("DONE", 100.0)
        letTimePass()
        printSheet(sheet, "DONE at 100.0%")

        // printSheet runs before the idle, so it shows the sheet at the moment Success arrives;
        // the success animation, its callback and the close only happen during the letTimePass
        // that follows.
        sheet.changeState(NfcResult.Success)
        printSheet(sheet, "Success")
        letTimePass()
        println("Success animation callback ran: $successCallbackRan; sheet closed: ${!sheet.isAdded}")
    }
}

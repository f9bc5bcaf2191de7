/*
 * Runs MainActivity under Robolectric and drives it through its Compose UI. The tests cover
 * navigation, settings, each way of scanning, the preview actions, the generator and the history
 * screen. Every test starts with history emptied through the same Room DAO the app uses, and
 * checks results both in the activity's QRViewModel and in the stored rows. Work that finishes
 * later is awaited with waitFor, which pumps the main thread until a condition holds or fails
 * after about five seconds.
 */
package com.ralmelin.qrtools

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.ralmelin.qrtools.data.db.QRDatabase
import com.ralmelin.qrtools.data.model.ParsedPayload
import com.ralmelin.qrtools.data.preferences.SettingsManager
import com.ralmelin.qrtools.engine.BarcodeAnalyzer
import com.ralmelin.qrtools.engine.QREncoder
import com.ralmelin.qrtools.stubs.BitmapFrame
import com.ralmelin.qrtools.ui.navigation.Screen
import com.ralmelin.qrtools.ui.viewmodel.QRViewModel
import com.ralmelin.qrtools.ui.viewmodel.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the database singleton the app writes to, so rows() sees whatever the screens save.
     */
    private val dao = QRDatabase.getInstance(app).historyDao()
    /**
     * A getter, so each use asks the provider again; the provider returns the same QRViewModel for
     * as long as the activity lives.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[QRViewModel::class.java]

    @Before
    fun emptyHistory() = runBlocking { dao.clearAll() }

    /**
     * first() takes the query's current result and stops collecting.
     */
    private fun rows() = runBlocking { dao.getAll().first() }
    private fun waitFor(condition: () -> Boolean) = waitUntil(rule::waitForIdle, condition)
    /**
     * The !! makes a failed encode fail the test at once.
     */
    private fun qr(text: String) = QREncoder.encodeToBitmap(text, 400, Color.BLACK, Color.WHITE, ErrorCorrectionLevel.M)!!
    private fun waitForPreview() = waitFor { viewModel.currentScreen.value == Screen.Preview }

    @Test
    fun startsOnScanAndNavigatesWithTabsAndBack() {
        // Prints the semantics tree to the test output; nothing is asserted on it.
        println(rule.onRoot().printToString())
        rule.onNodeWithText("Scan").assertIsSelected()
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("No history yet").assertExists()
        // Back from a tab returns to Scan, and back again on Scan finishes the activity.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Scan").assertIsSelected()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun settingsAreSavedAndApplied() {
        rule.onNodeWithText("Settings").performClick()
        // The first toggleable node is the vibrate switch. Waiting for the stored value to turn
        // false shows that the switch was on and that the click was persisted.
        rule.onAllNodes(isToggleable())[0].performClick()
        waitFor { runBlocking { !SettingsManager(app).vibrateOnScan.first() } }
        rule.onNodeWithText("DARK").performScrollTo().performClick()
        // The text color is read through the GetTextLayoutResult semantics action, and the loop
        // waits until the dark scheme's color is applied.
        waitFor {
            val layout = mutableListOf<TextLayoutResult>()
            rule.onNodeWithText("Vibrate on scan").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            layout[0].layoutInput.style.color.value == androidx.compose.ui.graphics.Color(0xFFE2E8F0).value
        }
        // performScrollTo is needed because the settings column scrolls and the chips may lie
        // below the visible area.
        rule.onNodeWithText("H").performScrollTo().performClick()
        waitFor { viewModel.generatorState.value.ecLevel == ErrorCorrectionLevel.H }
        rule.onNodeWithText("View").performScrollTo().performClick()
        rule.onNodeWithText("An App From Northwind Apps").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("An App From Northwind Apps").assertDoesNotExist()
    }

    @Test
    fun cameraFrameWithACodeOpensItsPreviewOnce() {
        // Granting the permission through the shadow first makes the request started by the button
        // come back granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Allow camera").performClick()
        waitFor { viewModel.hasCameraPermission.value }
        // No camera is bound under Robolectric, so only the view model's torch flag can be
        // checked.
        rule.onNodeWithContentDescription("Turn torch on").performClick()
        assertTrue(viewModel.isTorchOn.value)
        // This analyzer calls the view model directly on the test thread, without the hop to the
        // main thread that the camera path adds.
        val analyzer = BarcodeAnalyzer(viewModel::onBarcodeDetected)
        // Two identical frames and a string of blanks must still leave a single history row, as
        // the last assertion checks.
        repeat(2) { analyzer.analyze(BitmapFrame(qr("https://example.com/cam"))) }
        viewModel.onBarcodeDetected("  ")
        waitForPreview()
        rule.onNodeWithText("Website URL").assertExists()
        assertEquals(1, rows().size)
    }

    @Test
    fun pickedImageIsDecodedOrRefused() {
        val file = File(app.cacheDir, "picked.png")
        fun pick(bitmap: Bitmap) {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            rule.onNodeWithContentDescription("Pick Image from Device").performClick()
            val shadow = shadowOf(rule.activity)
            // Other started activities are skipped until the GET_CONTENT request made by the image
            // launcher is found.
            val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            // The result is delivered on the UI thread, so the launcher callback runs there as it
            // would in the app.
            rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        }
        // An all-white image holds no code, so the toast appears and nothing is saved.
        pick(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertEquals("No code found in this image", ShadowToast.getTextOfLatestToast())
        assertTrue(rows().isEmpty())
        pick(qr("Picked text"))
        waitForPreview()
        assertEquals(ParsedPayload.Text("Picked text"), viewModel.parsedPayload.value)
    }

    @Test
    fun typedTextOpensItsPreview() {
        rule.onNodeWithText("Enter / Paste Text Manually").performClick()
        rule.onNodeWithText("Code content").performTextInput("WIFI:T:WPA;S:Cafe;P:pw;;")
        rule.onNodeWithText("Use text").performClick()
        waitForPreview()
        rule.onNodeWithText("Cafe").assertExists()
    }

    @Test
    fun previewCopiesSharesOpensFavouritesAndDeletes() {
        viewModel.onBarcodeDetected("https://example.com/p")
        waitForPreview()
        rule.onNodeWithText("Copy").performClick()
        assertEquals("https://example.com/p", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        rule.onNodeWithText("Share").performScrollTo().performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Open").performClick()
        assertEquals(Uri.parse("https://example.com/p"), shadowOf(rule.activity).nextStartedActivity.data)
        rule.onNodeWithText("Favourite").performClick()
        waitFor { viewModel.previewItem.value!!.isFavorite }
        assertTrue(rows().single().isFavorite)
        rule.onNodeWithText("Unfavourite").assertExists()
        rule.onNodeWithText("Delete").performClick()
        waitFor { rows().isEmpty() && viewModel.currentScreen.value == Screen.Scanner }
    }

    @Test
    fun createdCodeIsEncodedSavedAndShared() {
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("Website URL").performClick()
        rule.onNodeWithText("URL").performTextInput("https://example.com/made")
        // Encoding finishes later, so the test waits for rawPayload before decoding the bitmap
        // back.
        waitFor { viewModel.generatorState.value.rawPayload == "https://example.com/made" }
        assertEquals("https://example.com/made", BarcodeAnalyzer.decode(viewModel.generatorState.value.generatedBitmap!!))
        rule.onNodeWithText("Save").performScrollTo().performClick()
        waitFor { rows().isNotEmpty() }
        assertFalse(rows().single().isScanned)
        rule.onNodeWithText("Share").performScrollTo().performClick()
        // The chooser wraps the send intent as EXTRA_INTENT. That intent carries both the text and
        // a PNG stream, and the stream must decode to the same URL.
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://example.com/made", send.getStringExtra(Intent.EXTRA_TEXT))
        val png = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!
        assertEquals("https://example.com/made", BarcodeAnalyzer.decode(png.use(BitmapFactory::decodeStream)))
        // Sends a 1500-character URL and then, at once, an empty one. After the sleep gives any
        // encode of the long text time to finish, the state must match the empty update with no
        // bitmap, and Save must add no row.
        rule.runOnUiThread { viewModel.updateGeneratorUrl("https://example.com/" + "a".repeat(1500)); viewModel.updateGeneratorUrl("") }
        Thread.sleep(1000)
        waitFor { viewModel.generatorState.value.rawPayload.isEmpty() }
        assertNull(viewModel.generatorState.value.generatedBitmap)
        rule.onNodeWithText("Save").performScrollTo().performClick()
        assertEquals(1, rows().size)
    }

    @Test
    fun historyFiltersSearchesOpensAndClears() {
        viewModel.onBarcodeDetected("first scan")
        viewModel.onBarcodeDetected("tel:555")
        // saveCreatedQrToHistory saves whatever the generator holds, so the test first waits for a
        // non-empty rawPayload.
        waitFor { viewModel.generatorState.value.rawPayload.isNotEmpty() && rows().size == 2 }
        viewModel.saveCreatedQrToHistory()
        waitFor { rows().size == 3 }
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("Created").performClick()
        waitFor { viewModel.historyList.value.size == 1 }
        // The Created filter shows only the row saved from the generator and hides the two scans.
        rule.onNodeWithText("Welcome to Indic QR").assertExists()
        rule.onNodeWithText("first scan").assertDoesNotExist()
        // The search finds the scanned tel:555 row, titled 555, even though Created was selected.
        rule.onNodeWithText("Search").performTextInput("tel:5")
        waitFor { viewModel.historyList.value.singleOrNull()?.title == "555" }
        rule.onNodeWithText("555").performClick()
        waitForPreview()
        rule.onNodeWithText("Phone Number").assertExists()
        // Back leaves the preview for History, where the row's Delete icon removes one entry.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Delete").performClick()
        waitFor { rows().size == 2 }
        rule.onNodeWithText("Search").assertExists()
        // A new view model over the same database sees the two remaining rows, so history is read
        // from storage. launchIn starts the collection of its list.
        val fresh = QRViewModel(app)
        fresh.historyList.launchIn(fresh.viewModelScope)
        waitFor { fresh.historyList.value.size == 2 }
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("Clear all").performClick()
        waitFor { viewModel.historyList.value.isEmpty() }
        rule.onNodeWithText("No history yet").assertExists()
    }
}

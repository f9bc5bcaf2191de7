/*
 * Holds the app's screen, scanner, generator, history and settings state as StateFlows, and sends
 * user actions to the history DAO, the settings store and the QR encoder. A scan enters through
 * onBarcodeDetected, which parses the text, gives feedback, stores a history row and opens the
 * preview. History rows reopen the preview through showPreviewForHistoryItem. Navigation is a
 * screen StateFlow plus a private back stack that navigateTo pushes and handleBackPress pops. The
 * generator keeps every format's inputs in one GeneratorUiState; each setter copies it and calls
 * refreshGeneratedQR, which encodes off the main thread and cancels any earlier encoding still
 * running.
 */
package com.ralmelin.qrtools.ui.viewmodel

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.ralmelin.qrtools.data.db.HistoryEntity
import com.ralmelin.qrtools.data.db.QRDatabase
import com.ralmelin.qrtools.data.model.ParsedPayload
import com.ralmelin.qrtools.data.model.QRItemType
import com.ralmelin.qrtools.data.preferences.SettingsManager
import com.ralmelin.qrtools.engine.QRContentParser
import com.ralmelin.qrtools.engine.QREncoder
import com.ralmelin.qrtools.ui.navigation.Screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

class QRViewModel(application: Application) : AndroidViewModel(application) {

    private val db = QRDatabase.getInstance(application)
    private val historyDao = db.historyDao()
    private val settingsManager = SettingsManager(application)

    // UI Navigation & Scanning States
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Scanner)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    /**
     * Screens left by navigateTo, newest last; handleBackPress pops from the end, so going back is
     * last-in, first-out.
     */
    private val navigationBackStack = mutableListOf<Screen>()

    // Scanner / Preview state
    private val _previewItem = MutableStateFlow<HistoryEntity?>(null)
    val previewItem: StateFlow<HistoryEntity?> = _previewItem.asStateFlow()

    private val _parsedPayload = MutableStateFlow<ParsedPayload?>(null)
    val parsedPayload: StateFlow<ParsedPayload?> = _parsedPayload.asStateFlow()

    private val _isTorchOn = MutableStateFlow(false)
    val isTorchOn: StateFlow<Boolean> = _isTorchOn.asStateFlow()

    private val _hasCameraPermission = MutableStateFlow(false)
    val hasCameraPermission: StateFlow<Boolean> = _hasCameraPermission.asStateFlow()

    // Generator state
    private val _generatorState = MutableStateFlow(GeneratorUiState())
    val generatorState: StateFlow<GeneratorUiState> = _generatorState.asStateFlow()
    /**
     * The only encoding that may still be running; refreshGeneratedQR cancels it before starting
     * the next, so a stale bitmap cannot overwrite a newer one.
     */
    private var encodeJob: Job? = null

    // History screen filters
    private val _historyFilter = MutableStateFlow(HistoryFilter.ALL)
    val historyFilter: StateFlow<HistoryFilter> = _historyFilter.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Stream list from the database depending on filters and search query
    val historyList: StateFlow<List<HistoryEntity>> = combine(
        _historyFilter,
        _searchQuery
    ) { filter, query ->
        Pair(filter, query)
    }.flatMapLatest { (filter, query) ->
        if (query.isNotBlank()) {
            // A non-blank query overrides the filter, so searching always covers every row; "
            // wifi " searches for "wifi". flatMapLatest drops the previous DAO flow on each change
            // of filter or query. Lazily starts the DAO query at the first collector and never
            // stops it, and the list reads empty until the DAO emits.
            historyDao.search(query.trim())
        } else {
            when (filter) {
                // With a blank query, the filter alone picks the DAO query.
                HistoryFilter.ALL -> historyDao.getAll()
                HistoryFilter.SCANNED -> historyDao.getScanned()
                HistoryFilter.CREATED -> historyDao.getCreated()
                HistoryFilter.FAVORITES -> historyDao.getFavorites()
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Settings flows
    val vibrateOnScan: StateFlow<Boolean> = settingsManager.vibrateOnScan
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    
    /**
     * Like vibrateOnScan, these settings start eagerly so that .value can be read synchronously in
     * onBarcodeDetected and triggerFeedback with no UI collector. Until the store emits, the
     * defaults given here apply: vibrate on, beep off, auto-copy off.
     */
    val beepOnScan: StateFlow<Boolean> = settingsManager.beepOnScan
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    
    val autoCopyOnScan: StateFlow<Boolean> = settingsManager.autoCopyOnScan
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val themeMode: StateFlow<String> = settingsManager.themeMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, "SYSTEM")

    /**
     * The stored string must be an ErrorCorrectionLevel constant name, because init passes it to
     * valueOf, which throws for any other name.
     */
    val defaultEcLevel: StateFlow<String> = settingsManager.defaultEcLevel
        .stateIn(viewModelScope, SharingStarted.Eagerly, "M")

    /**
     * Kotlin runs initializers in textual order, so _generatorState, encodeJob and the settings
     * flows above are ready here. The first emission of defaultEcLevel calls setGeneratorEcLevel,
     * which triggers a second refresh and cancels the seed encoding if it is still running.
     */
    init {
        // Seed the generator with default text and build its QR
        updateGeneratorContent(QRItemType.TEXT, "Welcome to Indic QR")
        // The generator starts from the saved default level, and follows it when it is changed.
        settingsManager.defaultEcLevel
            .distinctUntilChanged()
            .onEach { setGeneratorEcLevel(ErrorCorrectionLevel.valueOf(it)) }
            .launchIn(viewModelScope)
    }

    // Navigation functions
    fun navigateTo(screen: Screen) {
        // Asking for the current screen again pushes nothing, so repeated calls add no duplicate
        // back-stack entries; Scanner to Preview pushes Scanner.
        if (_currentScreen.value != screen) {
            navigationBackStack.add(_currentScreen.value)
            _currentScreen.value = screen
        }
    }

    /**
     * Returns true when it consumed the back press by restoring a saved screen. It returns false
     * on an empty stack, leaving the caller to handle the press.
     */
    fun handleBackPress(): Boolean {
        return if (navigationBackStack.isNotEmpty()) {
            val previous = navigationBackStack.removeAt(navigationBackStack.size - 1)
            _currentScreen.value = previous
            true
        } else {
            false
        }
    }

    // Camera Controls
    fun setCameraPermission(granted: Boolean) {
        _hasCameraPermission.value = granted
    }

    fun toggleTorch() {
        _isTorchOn.value = !_isTorchOn.value
    }

    fun setTorch(enabled: Boolean) {
        _isTorchOn.value = enabled
    }

    // Scan Event Handling
    fun onBarcodeDetected(rawText: String) {
        // Blank text gives no feedback, no copy and no history row.
        if (rawText.isBlank()) return

        // Feedback and the optional copy run synchronously before the database insert, so the user
        // is notified even before the row is written.
        val parsed = QRContentParser.parse(rawText)
        
        // Trigger feedback
        triggerFeedback()

        // Handle auto copy
        if (autoCopyOnScan.value) {
            // Copies the full raw text, not the shortened title.
            copyToClipboard(rawText, "Barcode copied to clipboard")
        }

        // Derive title and description
        val title = when (parsed) {
            is ParsedPayload.Url -> parsed.url
            is ParsedPayload.Wifi -> "Wi-Fi: ${parsed.ssid}"
            is ParsedPayload.Contact -> parsed.name
            is ParsedPayload.Email -> parsed.email
            is ParsedPayload.Phone -> parsed.number
            is ParsedPayload.Sms -> "SMS: ${parsed.number}"
            is ParsedPayload.Text -> if (parsed.content.length > 40) parsed.content.take(40) + "..." else parsed.content
            is ParsedPayload.Other -> parsed.content
        }

        // The title depends on the payload kind; plain text over 40 characters is cut to 40 plus
        // "...", so 50 characters become 43.
        val subtitle = parsed.type.label

        // The insert runs in a coroutine, and the preview is set only after it returns, so the
        // preview entity carries its database id.
        viewModelScope.launch {
            val entity = HistoryEntity(
                rawContent = rawText,
                type = parsed.type,
                title = title,
                subtitle = subtitle,
                isScanned = true
            )
            
            val id = historyDao.insert(entity)
            // toggleFavorite and deleteHistoryItem match the preview by this id.
            val savedEntity = entity.copy(id = id)
            
            // Both preview values are set before navigateTo, so the Preview screen opens with the
            // new item already in place.
            _previewItem.value = savedEntity
            _parsedPayload.value = parsed
            
            // Navigate to Preview screen
            navigateTo(Screen.Preview)
        }
    }

    // Selection handlers for viewing historical QR from History screen
    fun showPreviewForHistoryItem(item: HistoryEntity) {
        // Re-parses the stored raw content and writes nothing to the database.
        val parsed = QRContentParser.parse(item.rawContent)
        _previewItem.value = item
        _parsedPayload.value = parsed
        navigateTo(Screen.Preview)
    }

    fun toggleFavorite(item: HistoryEntity) {
        viewModelScope.launch {
            // Stores a copy with the flag flipped.
            val updated = item.copy(isFavorite = !item.isFavorite)
            historyDao.update(updated)
            
            // Update UI previewer item if opened
            if (_previewItem.value?.id == item.id) {
                _previewItem.value = updated
            }
        }
    }

    fun deleteHistoryItem(item: HistoryEntity) {
        viewModelScope.launch {
            historyDao.delete(item)
            // Leaves the preview only while it shows the deleted row; otherwise the current screen
            // stays.
            if (_currentScreen.value == Screen.Preview && _previewItem.value?.id == item.id) {
                handleBackPress() // Leave the preview of the deleted item
            }
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch {
            // Removes every row but leaves _previewItem and the current screen as they are.
            historyDao.clearAll()
        }
    }

    // History filter/search handlers
    fun setHistoryFilter(filter: HistoryFilter) {
        // Changing the filter or the query makes historyList switch to a new DAO query.
        _historyFilter.value = filter
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    // QR Generator Handlers
    fun setGeneratorFormat(format: QRItemType) {
        // Every generator setter copies the whole state and re-encodes. Inputs for other formats
        // stay in the state, so switching format back restores them.
        _generatorState.value = _generatorState.value.copy(format = format)
        refreshGeneratedQR()
    }

    fun updateGeneratorText(text: String) {
        _generatorState.value = _generatorState.value.copy(textContent = text)
        refreshGeneratedQR()
    }

    fun updateGeneratorUrl(url: String) {
        _generatorState.value = _generatorState.value.copy(urlContent = url)
        refreshGeneratedQR()
    }

    fun updateGeneratorWifi(ssid: String, pass: String, type: String, hidden: Boolean) {
        _generatorState.value = _generatorState.value.copy(
            wifiSsid = ssid,
            wifiPassword = pass,
            wifiType = type,
            wifiHidden = hidden
        )
        refreshGeneratedQR()
    }

    fun updateGeneratorContact(name: String, phone: String, email: String, org: String) {
        _generatorState.value = _generatorState.value.copy(
            contactName = name,
            contactPhone = phone,
            contactEmail = email,
            contactOrg = org
        )
        refreshGeneratedQR()
    }

    fun updateGeneratorEmail(to: String, subject: String, body: String) {
        _generatorState.value = _generatorState.value.copy(
            emailTo = to,
            emailSubject = subject,
            emailBody = body
        )
        refreshGeneratedQR()
    }

    fun updateGeneratorSms(phone: String, msg: String) {
        _generatorState.value = _generatorState.value.copy(smsPhone = phone, smsMessage = msg)
        refreshGeneratedQR()
    }

    fun setGeneratorColor(color: Int) {
        _generatorState.value = _generatorState.value.copy(foregroundColor = color)
        refreshGeneratedQR()
    }

    fun setGeneratorEcLevel(ec: ErrorCorrectionLevel) {
        // Also called from the init subscription whenever the saved default level changes.
        _generatorState.value = _generatorState.value.copy(ecLevel = ec)
        refreshGeneratedQR()
    }

    private fun updateGeneratorContent(format: QRItemType, initialText: String) {
        // Sets format and text in one copy, so only one refresh runs for both.
        _generatorState.value = _generatorState.value.copy(format = format, textContent = initialText)
        refreshGeneratedQR()
    }

    private fun refreshGeneratedQR() {
        // Snapshot taken before the launch, so the encoding uses the values present at call time.
        val state = _generatorState.value
        // Each format picks its own fields; PHONE and SMS both read smsPhone, so smsPhone "123"
        // under PHONE gives "tel:123".
        val raw = when (state.format) {
            QRItemType.TEXT -> state.textContent
            QRItemType.URL -> state.urlContent
            QRItemType.WIFI -> QREncoder.buildWifiString(state.wifiSsid, state.wifiPassword, state.wifiType, state.wifiHidden)
            QRItemType.CONTACT -> QREncoder.buildVCardString(state.contactName, state.contactPhone, state.contactEmail, state.contactOrg)
            QRItemType.EMAIL -> QREncoder.buildMailtoString(state.emailTo, state.emailSubject, state.emailBody)
            QRItemType.PHONE -> "tel:${state.smsPhone}"
            QRItemType.SMS -> QREncoder.buildSmsString(state.smsPhone, state.smsMessage)
            QRItemType.OTHER -> state.textContent
        }

        // Encode in background; a newer refresh cancels this one
        encodeJob?.cancel()
        // Runs on Dispatchers.Default to keep the CPU-bound encoding off the main thread; the
        // image is 800 pixels wide.
        encodeJob = viewModelScope.launch(Dispatchers.Default) {
            // Blank content yields a null bitmap, so emptying the text clears the shown image
            // instead of encoding nothing.
            val bitmap = if (raw.isNotBlank()) {
                QREncoder.encodeToBitmap(
                    content = raw,
                    size = 800,
                    foregroundColor = state.foregroundColor,
                    backgroundColor = Color.WHITE,
                    ecLevel = state.ecLevel
                )
            } else {
                null
            }

            // withContext checks for cancellation on entry, so a superseded job stops here without
            // writing. The copy starts from the current state, not the snapshot, so edits made
            // during encoding are kept and only the bitmap and payload are replaced.
            withContext(Dispatchers.Main) {
                _generatorState.value = _generatorState.value.copy(generatedBitmap = bitmap, rawPayload = raw)
            }
        }
    }

    fun saveCreatedQrToHistory() {
        val state = _generatorState.value
        // rawPayload is the payload of the last finished encoding, while the title below reads the
        // current input fields.
        if (state.rawPayload.isBlank()) return
        
        val title = when (state.format) {
            // Cut at 30 characters: a 45-character text becomes 33 characters.
            QRItemType.TEXT -> if (state.textContent.length > 30) state.textContent.take(30) + "..." else state.textContent
            QRItemType.URL -> state.urlContent
            QRItemType.WIFI -> "Wi-Fi: ${state.wifiSsid}"
            QRItemType.CONTACT -> "Contact: ${state.contactName}"
            QRItemType.EMAIL -> "Email: ${state.emailTo}"
            QRItemType.PHONE -> "Tel: ${state.smsPhone}"
            QRItemType.SMS -> "SMS: ${state.smsPhone}"
            // Unlike TEXT, this cut adds no ellipsis.
            QRItemType.OTHER -> state.rawPayload.take(30)
        }

        viewModelScope.launch {
            val entity = HistoryEntity(
                rawContent = state.rawPayload,
                type = state.format,
                title = title.ifBlank { "Generated QR" },
                subtitle = state.format.label,
                isScanned = false
            )
            historyDao.insert(entity)
            // The toast is shown only after the insert returns.
            Toast.makeText(getApplication(), "Saved to history", Toast.LENGTH_SHORT).show()
        }
    }

    fun shareGeneratedQrBitmap(context: Context) {
        // Does nothing until an encoding has produced a bitmap.
        val bitmap = _generatorState.value.generatedBitmap ?: return
        // A null uri means the image could not be written to the cache, and the else branch
        // reports it.
        val uri = QREncoder.saveBitmapToCache(context, bitmap)
        if (uri != null) {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, _generatorState.value.rawPayload)
                // Lets the receiving app read the content uri. The raw payload goes along as text
                // with the image.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share QR Code"))
        } else {
            Toast.makeText(context, "Could not prepare QR image", Toast.LENGTH_SHORT).show()
        }
    }

    // Clipboard / Share
    fun copyToClipboard(text: String, message: String = "Copied to clipboard") {
        // Uses the application context, so any caller can copy without an activity.
        // onBarcodeDetected passes its own message for the toast.
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Indic QR", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }

    fun shareText(context: Context, text: String, subject: String = "Scanned QR Data") {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, "Share")
        // Starts the chooser from the context passed in; the subject defaults to a label for
        // scanned data.
        context.startActivity(shareIntent)
    }

    // Settings helpers
    fun setVibrate(enabled: Boolean): Job = viewModelScope.launch { settingsManager.setVibrate(enabled) }
    /**
     * Each setter launches the write and returns its Job so a caller can wait for it. New values
     * come back through the settings flows into the StateFlows above. setDefaultEcLevel also
     * reaches the generator through the init subscription.
     */
    fun setBeep(enabled: Boolean): Job = viewModelScope.launch { settingsManager.setBeep(enabled) }
    fun setAutoCopy(enabled: Boolean): Job = viewModelScope.launch { settingsManager.setAutoCopy(enabled) }
    fun setThemeMode(mode: String): Job = viewModelScope.launch { settingsManager.setThemeMode(mode) }
    fun setDefaultEcLevel(level: String): Job = viewModelScope.launch { settingsManager.setDefaultEcLevel(level) }

    /**
     * Suppresses the warning for the older vibrate(long) call used below API 31.
     */
    @Suppress("DEPRECATION")
    private fun triggerFeedback() {
        if (vibrateOnScan.value) {
            try {
                // API 31 and later reach the vibrator through VibratorManager; both branches
                // vibrate for 70 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vibratorManager = getApplication<Application>().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                    vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    val vibrator = getApplication<Application>().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    vibrator?.vibrate(70)
                }
            } catch (e: Exception) {
                // Ignore vibration failures
            }
        }

        if (beepOnScan.value) {
            try {
                // Any exception here is swallowed, so a failed beep never stops scan handling. The
                // tone plays at volume 80 on the notification stream for 120 ms.
                val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                // Releases the generator 200 ms later, after the 120 ms tone has ended; each scan
                // with beep on creates and frees its own generator.
                viewModelScope.launch { delay(200); toneGen.release() }
            } catch (e: Exception) {
                // Ignore beep failure
            }
        }
    }
}

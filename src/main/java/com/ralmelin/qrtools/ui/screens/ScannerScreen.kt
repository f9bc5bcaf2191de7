/*
 * Shows the scanning screen and sends every way of reading a code to
 * QRViewModel.onBarcodeDetected: live camera frames, a code decoded from a picked image, or text
 * typed into a dialog. Camera permission is held in the view model. It is checked once on entry
 * and updated from the request launcher's result, and only a granted state composes the camera
 * preview. CameraPreview binds CameraX when its provider future completes and unbinds when it
 * leaves composition, while the torch follows the view model's flag.
 */
package com.ralmelin.qrtools.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ralmelin.qrtools.engine.BarcodeAnalyzer
import com.ralmelin.qrtools.ui.components.ScannerOverlay
import com.ralmelin.qrtools.ui.viewmodel.QRViewModel
import java.util.concurrent.Executors

@Composable
fun ScannerScreen(viewModel: QRViewModel) {
    val context = LocalContext.current
    val hasPermission by viewModel.hasCameraPermission.collectAsState()
    val isTorchOn by viewModel.isTorchOn.collectAsState()
    var showManualEntry by remember { mutableStateOf(false) }
    // The launcher's Boolean result goes straight to setCameraPermission, so a denial stores false
    // and keeps the prompt on screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), viewModel::setCameraPermission)
    // GetContent gives a null uri when the picker is cancelled, and then nothing happens and no
    // message is shown.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A null stream, or data that BitmapFactory cannot decode, leaves bitmap null and ends
            // in the same toast as an image without a code.
            val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            val text = bitmap?.let { BarcodeAnalyzer.decode(it) }
            if (text != null) viewModel.onBarcodeDetected(text)
            else Toast.makeText(context, "No code found in this image", Toast.LENGTH_SHORT).show()
        }
    }
    // Keyed on Unit, this runs once each time the screen enters composition, so a permission
    // changed in system settings while away is picked up on return. The request is launched only
    // when permission is not yet granted.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        viewModel.setCameraPermission(granted)
        if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    Box(Modifier.fillMaxSize()) {
        if (hasPermission) {
            CameraPreview(viewModel, isTorchOn)
        } else {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Scanning with the camera needs the camera permission.")
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) { Text("Allow camera") }
            }
        }
        ScannerOverlay(isTorchOn, viewModel::toggleTorch, { imageLauncher.launch("image/*") }, { showManualEntry = true })
    }
    if (showManualEntry) {
        // Remembered inside the if, so the typed text is dropped when the dialog closes and the
        // field starts empty each time the dialog opens.
        var text by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManualEntry = false },
            title = { Text("Enter or paste text") },
            text = { OutlinedTextField(text, { text = it }, label = { Text("Code content") }) },
            confirmButton = {
                TextButton(onClick = {
                    showManualEntry = false
                    viewModel.onBarcodeDetected(text)
                }) { Text("Use text") }
            },
            dismissButton = { TextButton(onClick = { showManualEntry = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Binds a preview and the barcode analysis to the screen's lifecycle. With no camera to bind to,
 * the preview stays empty and the rest of the screen works.
 */
@Composable
private fun CameraPreview(viewModel: QRViewModel, isTorchOn: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that binding and the dispose step use the same future.
    val providerFuture = remember { ProcessCameraProvider.getInstance(context) }
    // A single thread means frames are analysed one at a time, in the order they arrive.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Held as state so the torch effect runs again once binding finishes, which applies a torch
    // flag that was set before the camera was ready.
    var camera by remember { mutableStateOf<Camera?>(null) }
    // The factory runs once, when the view is created, so the use cases are bound once per entry
    // and not on every recomposition.
    AndroidView(modifier = Modifier.fillMaxSize(), factory = { viewContext ->
        PreviewView(viewContext).also { view ->
            val mainExecutor = ContextCompat.getMainExecutor(viewContext)
            providerFuture.addListener({
                val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so a slow
                // decode never builds a queue of stale frames.
                val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                // Frames are decoded off the main thread; the result is handled on it.
                analysis.setAnalyzer(analysisExecutor, BarcodeAnalyzer { text ->
                    mainExecutor.execute { viewModel.onBarcodeDetected(text) }
                })
                // CameraX throws IllegalArgumentException when no camera matches the selector, for
                // example on a device without a back camera. The camera then stays null and torch
                // changes do nothing.
                camera = try {
                    providerFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }, mainExecutor)
        }
    })
    LaunchedEffect(camera, isTorchOn) { camera?.cameraControl?.enableTorch(isTorchOn) }
    DisposableEffect(Unit) {
        onDispose {
            // Unbinding goes through a listener because the provider may still be loading when the
            // screen leaves. unbindAll removes every use case bound to the process provider, not
            // only these two.
            providerFuture.addListener({ providerFuture.get().unbindAll() }, ContextCompat.getMainExecutor(context))
            analysisExecutor.shutdown()
        }
    }
}

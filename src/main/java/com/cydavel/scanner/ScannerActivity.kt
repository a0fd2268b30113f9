package com.cydavel.scanner

import android.Manifest
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.DecodeCallback
import com.cydavel.PermissionUtils
import com.cydavel.databinding.ActivityScanerBinding

/**
 * Scans with the camera preview in the CodeScannerView and returns the first decoded code as
 * RESULT_OK with the extra "key_captured_barcode"; a refused camera permission returns
 * RESULT_CANCELED.
 */
class ScannerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityScanerBinding
    private lateinit var codeScanner: CodeScanner

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            codeScanner.startPreview()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        codeScanner = CodeScanner(this, binding.scannerView)
        codeScanner.setDecodeCallback(DecodeCallback { result ->
            setResult(RESULT_OK, Intent().putExtra(KEY_CAPTURED_BARCODE, result.text))
            finish()
        })
        if (!with(PermissionUtils) { hasCameraPermission() }) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        if (with(PermissionUtils) { hasCameraPermission() }) {
            codeScanner.startPreview()
        }
    }

    override fun onPause() {
        codeScanner.releaseResources()
        super.onPause()
    }

    companion object {
        const val KEY_CAPTURED_BARCODE = "key_captured_barcode"
    }
}

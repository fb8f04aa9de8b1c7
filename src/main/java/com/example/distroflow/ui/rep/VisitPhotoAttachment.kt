package com.example.distroflow.ui.rep

import android.net.Uri

import java.io.File

/**
 * Private, so it is visible only within this file; tempFile may be null.
 */
private data class VisitPhotoAttachment(
    val uri: Uri,
    val base64: String,
    val tempFile: File?
)

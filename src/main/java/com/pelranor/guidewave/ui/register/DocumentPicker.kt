package com.pelranor.guidewave.ui.register

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.pelranor.guidewave.domain.PickedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Accepted MIME types for all registration documents:
 * image/jpeg, image/png, application/pdf.
 */
val ACCEPTED_DOCUMENT_TYPES = arrayOf("image/jpeg", "image/png", "application/pdf")

/** Maximum size of a picked document: 5 MB. */
const val MAX_DOCUMENT_BYTES = 5 * 1024 * 1024

/**
 * Reads a SAF document [uri] into a [PickedFile] (bytes + detected filename/mime).
 * Returns null when the file can't be read, is empty or exceeds the size limit.
 */
suspend fun readPickedFile(context: Context, uri: Uri): PickedFile? = withContext(Dispatchers.IO) {
    // Any exception from the resolver or the read becomes null through getOrNull.
    runCatching {
        val resolver = context.contentResolver
        // A null stream leaves withContext with null directly, skipping the size checks.
        val stream = resolver.openInputStream(uri) ?: return@withContext null
        // The whole stream is read into memory before the size limit is checked.
        val bytes = stream.use { it.readBytes() }
        // The limit is inclusive: exactly 5,242,880 bytes is accepted.
        if (bytes.isEmpty() || bytes.size > MAX_DOCUMENT_BYTES) null
        else PickedFile(
            bytes = bytes,
            filename = displayNameOf(resolver, uri) ?: "document",
            mimeType = resolver.getType(uri) ?: "application/octet-stream",
        )
    }.getOrNull()
}

private fun displayNameOf(resolver: ContentResolver, uri: Uri): String? {
    val cursor = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?: return null
    cursor.use {
        val column = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // A missing column or an empty cursor gives null, and the caller then uses "document".
        return if (column >= 0 && it.moveToFirst()) it.getString(column) else null
    }
}

/*
 * Carries a chosen file's bytes together with its name and MIME type, as one value comparable by
 * content.
 */
package com.pelranor.guidewave.domain

/**
 * Выбранный файл: содержимое и метаданные.
 */
data class PickedFile(
    val bytes: ByteArray,
    val filename: String,
    val mimeType: String,
) {
    // Массив сравнивается по содержимому, а не по ссылке.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PickedFile) return false
        return filename == other.filename &&
            mimeType == other.mimeType &&
            bytes.contentEquals(other.bytes)
    }

    /**
     * Combines the same three fields that equals uses. contentHashCode gives equal byte arrays
     * equal hashes, as HashMap and HashSet require.
     */
    override fun hashCode(): Int {
        var result = filename.hashCode()
        result = result * 31 + mimeType.hashCode()
        result = result * 31 + bytes.contentHashCode()
        return result
    }
}

/*
 * Stand-in for androidx.compose.ui:ui-text-google-fonts, which the package registry doesn't serve.
 * Only the members that ui/theme/Font.kt calls; the download itself is handed on to androidx.core's
 * FontRequest / FontsContractCompat (the downloadable-fonts provider on the device). Where no provider
 * answers (as on the build machines), the load gives null and Compose falls back to the default font.
 */
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.annotation.ArrayRes
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** A font family by its Google Fonts name. */
class GoogleFont(val name: String) {
    /** The downloadable-fonts provider and the certificate array resource that vouches for it. */
    class Provider(
        val providerAuthority: String,
        val providerPackage: String,
        @ArrayRes val certificates: Int,
    )
}

/** A downloadable [Font] of [googleFont] in [weight] and [style], fetched from [fontProvider]. */
fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): Font = GoogleFontImpl(googleFont, fontProvider, weight, style)

private class GoogleFontImpl(
    val googleFont: GoogleFont,
    val fontProvider: GoogleFont.Provider,
    override val weight: FontWeight,
    override val style: FontStyle,
) : AndroidFont(FontLoadingStrategy.Async, GoogleFontTypefaceLoader) {
    // The query has only name, weight and italic. The library also adds a besteffort parameter and
    // URL-encodes the name, while this stub passes the name in as it stands.
    fun request(): FontRequest = FontRequest(
        fontProvider.providerAuthority,
        fontProvider.providerPackage,
        "name=${googleFont.name}&weight=${weight.weight}&italic=${if (style == FontStyle.Italic) 1 else 0}",
        fontProvider.certificates,
    )
}

private object GoogleFontTypefaceLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? =
        error("GoogleFont only loads asynchronously")

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? =
        suspendCancellableCoroutine { cont ->
            val callback = object : FontsContractCompat.FontRequestCallback() {
                override fun onTypefaceRetrieved(typeface: Typeface) = cont.resume(typeface)
                // A failed request resumes with null here, whereas the library cancels the load
                // with an IllegalStateException.
                override fun onTypefaceRequestFailed(reason: Int) = cont.resume(null)
            }
            FontsContractCompat.requestFont(
                context, (font as GoogleFontImpl).request(), callback, Handler(Looper.getMainLooper()),
            )
        }
}

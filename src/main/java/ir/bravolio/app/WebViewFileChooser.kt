/*
 * Handles a WebView file-input request by opening either the system photo picker or an
 * ACTION_GET_CONTENT chooser, then copies each picked item into a cache folder and hands
 * FileProvider content URIs back to the page. onShowFileChooser stores the WebView callback, picks
 * a launcher from the accept types and mode, and every launcher's result goes through
 * deliverResult. Only one callback is held at a time: a new request or cancelPending answers the
 * old one with null, and deliverResult clears the field before answering. The launchers are
 * registered in field initializers, so the object must be built before the activity reaches
 * STARTED.
 */
package ir.bravolio.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.UUID

class WebViewFileChooser(
    private val activity: AppCompatActivity,
) {
    /**
     * Callback for the request now waiting, or null when none is. Every path that answers it also
     * clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * A cancelled or failed result becomes null, which tells the WebView that no file was chosen.
     */
    private val chooserLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            deliverResult(if (result.resultCode == Activity.RESULT_OK) extractUris(result.data) else null)
        }

    private val singleImagePicker: ActivityResultLauncher<PickVisualMediaRequest> =
        activity.registerForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri -> deliverResult(uri?.let { arrayOf(it) }) }

    /**
     * An empty selection is turned into null, so the page sees a cancel rather than an empty
     * array.
     */
    private val multiImagePicker: ActivityResultLauncher<PickVisualMediaRequest> =
        activity.registerForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(),
        ) { uris -> deliverResult(uris.takeIf { it.isNotEmpty() }?.toTypedArray()) }

    /**
     * Returns true once a picker has been launched. It returns false only when no activity can
     * show the chooser, and by then the callback has been answered with null.
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // An earlier request that is still waiting is answered with null before it is replaced, so
        // it is not left hanging.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback

        // Null and blank entries are dropped, so ["", "image/png"] becomes ["image/png"]. Missing
        // params give an empty array, which the helpers treat as images.
        val acceptTypes: Array<String> = fileChooserParams?.acceptTypes
            ?.mapNotNull { value -> value?.takeIf { it.isNotBlank() } }
            ?.toTypedArray()
            ?: emptyArray()
        val allowMultiple = fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        val usePhotoPicker = ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(activity) &&
            wantsImage(acceptTypes) &&
            isImageOnly(acceptTypes)

        if (usePhotoPicker) {
            try {
                val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                if (allowMultiple) {
                    multiImagePicker.launch(request)
                } else {
                    singleImagePicker.launch(request)
                }
                return true
            } catch (error: Exception) {
                Log.w(TAG, "Photo picker failed; falling back to chooser", error)
            }
        }

        return launchLegacyChooser(acceptTypes, allowMultiple)
    }

    fun cancelPending() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
    }

    /**
     * The callback is taken and cleared before any work is done. A late or repeated result after
     * cancelPending then finds null and returns.
     */
    private fun deliverResult(uris: Array<Uri>?) {
        val callback = filePathCallback
        filePathCallback = null
        if (callback == null) {
            return
        }
        if (uris.isNullOrEmpty()) {
            callback.onReceiveValue(null)
            return
        }

        // Each URI is copied on its own, and a failed copy is logged and dropped. Three picks with
        // one unreadable file deliver two URIs.
        val stabilized = uris.mapNotNull { uri ->
            runCatching { materializeForWebView(uri) }
                .onFailure { Log.e(TAG, "Failed to materialize $uri", it) }
                .getOrNull()
        }.toTypedArray()

        // If every copy failed, the page gets null, not an empty array.
        if (stabilized.isEmpty()) {
            callback.onReceiveValue(null)
        } else {
            callback.onReceiveValue(stabilized)
        }
    }

    /**
     * Copies the picked content into the app's upload cache and returns a content:// URI
     * for the copy, converting images other than JPEG and PNG to JPEG.
     */
    private fun materializeForWebView(source: Uri): Uri {
        // Pruning runs before every copy, so cache files older than CACHE_TTL_MS are removed as
        // new ones arrive.
        pruneOldCacheFiles()
        val resolver = activity.contentResolver
        val mimeType = resolver.getType(source)?.lowercase(Locale.US).orEmpty()
        val baseDir = uploadCacheDir().apply { mkdirs() }

        // Only image types other than JPEG or PNG, such as image/heic or image/webp, are decoded
        // and re-encoded as JPEG at quality 92. JPEG, PNG and non-images are copied byte for byte.
        val useDecodePath = mimeType.startsWith("image/") &&
            mimeType !in setOf("image/jpeg", "image/jpg", "image/png")

        if (useDecodePath) {
            val target = File(baseDir, "pick-${UUID.randomUUID()}.jpg")
            val bitmap = decodeBitmap(source)
                ?: error("Cannot decode image for conversion")
            target.outputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                    "JPEG compress failed"
                }
            }
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            // getUriForFile needs a FileProvider registered under packageName plus ".fileprovider"
            // whose paths cover this cache folder. Otherwise it throws, and deliverResult drops
            // the file.
            return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", target)
        }

        // The extension comes from the MIME type first, then from the URI's last path segment, and
        // finally ".bin". For example, an unknown type with the segment "scan.PDF" gives ".pdf".
        val ext = extensionForMime(mimeType).ifEmpty { guessExtensionFromUri(source) }.ifEmpty { ".bin" }
        val target = File(baseDir, "pick-${UUID.randomUUID()}$ext")
        // openInputStream may return null, in which case requireNotNull throws and runCatching in
        // deliverResult catches it.
        resolver.openInputStream(source).use { input ->
            requireNotNull(input) { "Cannot open picked uri" }
            target.outputStream().use { output -> input.copyTo(output) }
        }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", target)
    }

    private fun decodeBitmap(source: Uri): Bitmap? {
        return try {
            val decoderSource = ImageDecoder.createSource(activity.contentResolver, source)
            // The header listener runs before any pixels are decoded, so the sample size is set
            // from the reported dimensions.
            ImageDecoder.decodeBitmap(decoderSource) { decoder, info, _ ->
                decoder.isMutableRequired = false
                val maxSide = maxOf(info.size.width, info.size.height)
                if (maxSide > MAX_DECODE_SIDE) {
                    // This is a ceiling division. A 10000-pixel side gives (10000 + 4095) / 4096 =
                    // 3, so the decoder samples down to about 3334 pixels.
                    val sampleSize = ((maxSide + MAX_DECODE_SIDE - 1) / MAX_DECODE_SIDE).coerceAtLeast(1)
                    decoder.setTargetSampleSize(sampleSize)
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "ImageDecoder failed for $source", error)
            null
        }
    }

    private fun uploadCacheDir(): File = File(activity.cacheDir, CACHE_DIR_NAME)

    private fun pruneOldCacheFiles() {
        val dir = uploadCacheDir()
        if (!dir.isDirectory) {
            return
        }
        // Files last modified more than six hours ago are deleted, and a failed delete is ignored.
        val cutoff = System.currentTimeMillis() - CACHE_TTL_MS
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < cutoff) {
                file.delete()
            }
        }
    }

    private fun launchLegacyChooser(acceptTypes: Array<String>, allowMultiple: Boolean): Boolean {
        // type holds a single main type, while EXTRA_MIME_TYPES carries the full list so providers
        // can filter further.
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = resolveMimeType(acceptTypes)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (acceptTypes.isNotEmpty()) {
                putExtra(Intent.EXTRA_MIME_TYPES, expandMimeTypes(acceptTypes))
            }
        }

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, getContentIntent)
            putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.file_chooser_title))
        }

        return try {
            chooserLauncher.launch(chooser)
            true
        } catch (e: ActivityNotFoundException) {
            // launch throws this when nothing can handle the chooser. The callback is answered
            // here because no result will ever arrive.
            val callback = filePathCallback
            filePathCallback = null
            callback?.onReceiveValue(null)
            false
        }
    }

    /**
     * A multiple selection arrives in clipData and a single one in data. clipData wins when it
     * holds items.
     */
    private fun extractUris(data: Intent?): Array<Uri>? {
        if (data == null) {
            return null
        }

        val clipData = data.clipData
        val singleUri = data.data
        return when {
            clipData != null && clipData.itemCount > 0 ->
                Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
            singleUri != null -> arrayOf(singleUri)
            else -> null
        }
    }

    private fun resolveMimeType(acceptTypes: Array<String>): String {
        if (acceptTypes.isEmpty()) {
            return "image/*"
        }

        val first = acceptTypes.first().trim()
        return when {
            first == "image/*" || first.startsWith("image/") -> "image/*"
            first.contains("/") -> first
            first.startsWith(".") -> mimeFromExtension(first)
            else -> "image/*"
        }
    }

    /**
     * Exact MIME types are kept, extensions are mapped, and duplicates are removed. For example,
     * [".jpg", "image/jpeg"] gives ["image/jpeg"].
     */
    private fun expandMimeTypes(acceptTypes: Array<String>): Array<String> {
        return acceptTypes.map { value ->
            val trimmed = value.trim()
            when {
                trimmed.startsWith(".") -> mimeFromExtension(trimmed)
                trimmed.contains("/") -> trimmed
                else -> "image/*"
            }
        }.distinct().toTypedArray()
    }

    private fun mimeFromExtension(extension: String): String = when (extension.lowercase(Locale.US)) {
        ".jpg", ".jpeg" -> "image/jpeg"
        ".png" -> "image/png"
        ".webp" -> "image/webp"
        ".gif" -> "image/gif"
        ".heic", ".heif" -> "image/heic"
        ".pdf" -> "application/pdf"
        ".mp4" -> "video/mp4"
        else -> "*/*"
    }

    /**
     * Common image types map to fixed extensions. Others are looked up in MimeTypeMap, and "" is
     * returned when no extension is known.
     */
    private fun extensionForMime(mimeType: String): String {
        if (mimeType.isEmpty()) {
            return ""
        }
        return when (mimeType) {
            "image/jpeg", "image/jpg" -> ".jpg"
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "image/gif" -> ".gif"
            "image/heic", "image/heif" -> ".heic"
            else -> MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?.takeIf { it.isNotBlank() }
                ?.let { ".$it" }
                ?: ""
        }
    }

    /**
     * Returns the lowercase suffix from the last dot, so "photo.JPG" gives ".jpg". A segment with
     * no dot, or a trailing dot, gives "".
     */
    private fun guessExtensionFromUri(uri: Uri): String {
        val last = uri.lastPathSegment.orEmpty()
        val dot = last.lastIndexOf('.')
        if (dot < 0 || dot >= last.length - 1) {
            return ""
        }
        return last.substring(dot).lowercase(Locale.US)
    }

    /**
     * True when any entry looks like an image, with "image" matched anywhere and ignoring case. An
     * empty list counts as wanting images.
     */
    private fun wantsImage(acceptTypes: Array<String>): Boolean {
        if (acceptTypes.isEmpty()) {
            return true
        }
        return acceptTypes.any { value ->
            value.contains("image", ignoreCase = true) ||
                value.endsWith(".jpg", ignoreCase = true) ||
                value.endsWith(".jpeg", ignoreCase = true) ||
                value.endsWith(".png", ignoreCase = true) ||
                value.endsWith(".webp", ignoreCase = true) ||
                value.endsWith(".heic", ignoreCase = true) ||
                value.endsWith(".heif", ignoreCase = true)
        }
    }

    private fun isImageOnly(acceptTypes: Array<String>): Boolean {
        if (acceptTypes.isEmpty()) {
            return true
        }
        return acceptTypes.all { value ->
            val trimmed = value.trim()
            trimmed == "image/*" ||
                trimmed.startsWith("image/") ||
                trimmed.endsWith(".jpg", ignoreCase = true) ||
                trimmed.endsWith(".jpeg", ignoreCase = true) ||
                trimmed.endsWith(".png", ignoreCase = true) ||
                trimmed.endsWith(".webp", ignoreCase = true) ||
                trimmed.endsWith(".gif", ignoreCase = true) ||
                trimmed.endsWith(".heic", ignoreCase = true) ||
                trimmed.endsWith(".heif", ignoreCase = true)
        }
    }

    companion object {
        private const val TAG = "GotFileChooser"
        private const val CACHE_DIR_NAME = "webview-uploads"
        /**
         * 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours.
         */
        private const val CACHE_TTL_MS = 6 * 60 * 60 * 1000L
        /**
         * Longest side, in pixels, above which decodeBitmap asks for a sample size.
         */
        private const val MAX_DECODE_SIDE = 4096
    }
}

package com.elredex.core.network.update

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.network.http.HttpStatusException
import com.elredex.core.network.http.fail
import com.elredex.core.network.http.safeNetworkCall
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lädt ein Release-Asset samt seiner abgesetzten Signatur (`<name>.asc`) und behält die Datei nur,
 * wenn [verify] die Signatur annimmt.
 */
class UpdateDownloader internal constructor(
    private val client: OkHttpClient,
    private val verify: (data: ByteArray, armoredSignature: String) -> Boolean,
) {
    @Inject
    constructor(client: OkHttpClient) : this(client, OpenPgpVerifier::verifyDetached)

    /** Writes [asset] of [release] to [target]; a missing signature, a size mismatch or a bad signature leave no file. */
    suspend fun download(release: AvailableRelease, asset: ReleaseAsset, target: File): AppResult<File> =
        safeNetworkCall(Dispatchers.IO) {
            val signature = release.assets.firstOrNull { it.name == "${asset.name}.asc" }
                ?: fail(AppError.NotFound("Keine Signatur für ${asset.name}"))
            val data = fetch(asset.url)
            if (asset.size > 0 && data.size.toLong() != asset.size) {
                fail(AppError.Validation("Dateigröße stimmt nicht"))
            }
            if (!verify(data, fetch(signature.url).decodeToString())) {
                fail(AppError.Validation("Signatur ungültig"))
            }
            val partial = File(target.path + ".part")
            partial.writeBytes(data)
            if (!partial.renameTo(target)) {
                partial.delete()
                fail(AppError.Unknown("Datei konnte nicht gespeichert werden"))
            }
            target
        }

    private fun fetch(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code)
            response.body.bytes()
        }
}

/*
 * Decides from a BrandTheme whether the installed app must be updated before use, and if so shows
 * a dialog that cannot be cancelled and that downloads and launches an installer for a new APK.
 * evaluate compares the installed version name and build against the theme's minimum and latest
 * values, and checkAndPrompt shows the dialog only when evaluate returns a requirement. Pressing
 * the update button runs runMandatoryUpdateInstall in the activity's lifecycle scope. It checks
 * the URL, downloads on the IO dispatcher with progress posted back to the UI thread, and verifies
 * the ZIP header and the signer against the installed package. It then checks the unknown-sources
 * permission and starts ACTION_INSTALL_PACKAGE through a FileProvider URI. A per-dialog
 * AtomicBoolean stops a second download from starting and blocks exit while one is running.
 */
package com.jalnodex.androidtv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.jalnodex.androidtv.data.BrandTheme
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateGate {
    /**
     * A single client is shared by every download. OkHttp applies the three-minute read timeout
     * between reads, so a slow but steady APK transfer is not cut off. Redirects are followed,
     * including those that switch between http and https.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Returns null when the theme configures no update fields or when the installed app already
     * satisfies them. Otherwise it returns a requirement carrying the trimmed URL, the message,
     * the target version and minBuild.
     */
    fun evaluate(activity: Activity, theme: BrandTheme): AppUpdateRequirement? {
        val rawMinVersion = theme.minVersion.trim()
        val rawLatestVersion = theme.latestVersion.trim()
        val minBuild = theme.minBuild
        val forceUpdate = theme.forceUpdate
        val updateUrl = theme.updateUrl.trim()

        // Any one configured field, even just a URL, is enough to go on to the version checks.
        // With none set, the package manager is never queried.
        val hasRequirement = rawMinVersion.isNotEmpty() ||
            minBuild > 0 ||
            rawLatestVersion.isNotEmpty() ||
            forceUpdate ||
            updateUrl.isNotEmpty()
        if (!hasRequirement) return null

        val (currentVersion, currentBuild) = currentAppVersion(activity)

        // Example: installed "1.4" against a minimum of "1.5" gives parts [1,4] versus [1,5],
        // which compares below zero, so minVersionRequired is true.
        val minVersionRequired = rawMinVersion.isNotEmpty() &&
            compareVersions(currentVersion, semanticOnly(rawMinVersion)) < 0
        // A minBuild of zero or less turns the build check off.
        val buildRequired = minBuild > 0 && currentBuild < minBuild
        val latestVersionRequired = rawLatestVersion.isNotEmpty() &&
            compareVersions(currentVersion, semanticOnly(rawLatestVersion)) < 0

        // Falling below minVersion or minBuild blocks on its own. Being behind latestVersion
        // blocks only when forceUpdate is also set, and forceUpdate with no latestVersion blocks
        // nothing.
        val mustBlockNow = minVersionRequired || buildRequired || (forceUpdate && latestVersionRequired)
        if (!mustBlockNow) return null

        // The target shown to the user prefers latestVersion over minVersion. The fallback text is
        // reached only when the block came from minBuild alone.
        val target = when {
            rawLatestVersion.isNotEmpty() -> semanticOnly(rawLatestVersion)
            rawMinVersion.isNotEmpty() -> semanticOnly(rawMinVersion)
            else -> "nova versao"
        }
        // A blank panel message is replaced by a default that lists the current version, the
        // current build and the target.
        val message = theme.updateMessage.trim().ifBlank {
            "Atualizacao obrigatoria disponivel. Versao atual: $currentVersion ($currentBuild). Versao requerida: $target."
        }
        return AppUpdateRequirement(
            updateUrl = updateUrl,
            message = message,
            targetVersion = target,
            minBuild = minBuild
        )
    }

    /**
     * Returns true whenever a requirement exists, even if showRequiredDialog then skips the dialog
     * because the activity is finishing.
     */
    fun checkAndPrompt(activity: AppCompatActivity, theme: BrandTheme): Boolean {
        val requirement = evaluate(activity, theme) ?: return false
        showRequiredDialog(activity, requirement)
        return true
    }

    private fun showRequiredDialog(activity: AppCompatActivity, requirement: AppUpdateRequirement) {
        // A finishing activity cannot host the dialog, so nothing is shown.
        if (activity.isFinishing) return

        val content = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)
        val message = content.findViewById<TextView>(R.id.txtUpdateMessage)
        val progress = content.findViewById<ProgressBar>(R.id.progressUpdate)
        val progressText = content.findViewById<TextView>(R.id.txtUpdateProgress)
        val errorText = content.findViewById<TextView>(R.id.txtUpdateError)

        message.text = requirement.message

        // Shared by both button handlers: it lets only one download run at a time and makes the
        // exit button refuse while that download runs.
        val busy = AtomicBoolean(false)
        val hasUpdateUrl = requirement.updateUrl.trim().isNotEmpty()
        // lateinit lets the show listener, which is built before the dialog exists, refer to the
        // dialog created here.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(activity)
            .setTitle("Atualizacao obrigatoria")
            .setView(content)
            .setCancelable(false)
            .setPositiveButton(if (hasUpdateUrl) "Atualizar agora" else "", null)
            .setNegativeButton("Sair", null)
            .create()

        // The dialog's buttons can be fetched only once it is shown, so they are wired here.
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            positiveButton.setOnClickListener {
                // With no URL the update button acts like the exit button: finishAffinity finishes
                // this activity and the ones below it in the task that share its affinity.
                if (!hasUpdateUrl) {
                    activity.finishAffinity()
                    return@setOnClickListener
                }
                // compareAndSet lets only the first click start a download. Later clicks return
                // until busy is cleared.
                if (!busy.compareAndSet(false, true)) {
                    return@setOnClickListener
                }

                clearError(errorText)
                positiveButton.isEnabled = false
                negativeButton.isEnabled = false
                positiveButton.text = "Baixando..."
                setProgressUi(progress, progressText, 0.0, "Conectando ao servidor...")

                // The coroutine is cancelled when the activity's lifecycle is destroyed. Progress
                // callbacks arrive from the IO thread inside downloadApkFile, hence runOnUiThread.
                activity.lifecycleScope.launch {
                    val result = runMandatoryUpdateInstall(activity, requirement) { p, text ->
                        activity.runOnUiThread { setProgressUi(progress, progressText, p, text) }
                    }
                    // If the activity is finishing, the UI is left as it is and busy stays set.
                    if (activity.isFinishing) return@launch

                    busy.set(false)
                    positiveButton.isEnabled = true
                    negativeButton.isEnabled = true
                    positiveButton.text = "Atualizar agora"

                    // On success the dialog closes once the installer has been launched. On
                    // failure the dialog stays open with the message and the buttons re-enabled,
                    // so the user can retry or exit.
                    if (result.success) {
                        setProgressUi(progress, progressText, 1.0, result.message)
                        dialog.dismiss()
                    } else {
                        setError(errorText, result.message)
                    }
                }
            }

            negativeButton.setOnClickListener {
                // Exit is ignored during a download.
                if (busy.get()) return@setOnClickListener
                activity.finishAffinity()
            }

            // Gives the update button initial focus.
            positiveButton.requestFocus()
        }
        dialog.show()
    }

    /**
     * A ratio strictly between 0 and 1 shows a determinate percentage, for example 0.375 gives 37.
     * A ratio of 1 or more fills the bar. A ratio of 0 or less switches to indeterminate, which is
     * how downloads of unknown length appear.
     */
    private fun setProgressUi(bar: ProgressBar, text: TextView, progressRatio: Double, message: String) {
        bar.visibility = View.VISIBLE
        text.visibility = View.VISIBLE
        text.text = message
        when {
            progressRatio > 0.0 && progressRatio < 1.0 -> {
                bar.isIndeterminate = false
                bar.progress = (progressRatio * 100).toInt().coerceIn(0, 100)
            }
            progressRatio >= 1.0 -> {
                bar.isIndeterminate = false
                bar.progress = 100
            }
            else -> {
                bar.isIndeterminate = true
            }
        }
    }

    private fun setError(view: TextView, message: String) {
        view.visibility = View.VISIBLE
        view.text = message
    }

    /**
     * GONE removes the error view from the layout instead of just hiding its text.
     */
    private fun clearError(view: TextView) {
        view.visibility = View.GONE
        view.text = ""
    }

    /**
     * Every failure comes back as an unsuccessful result with a user-facing message, never as an
     * exception. When a download exception has a non-blank message, that message is shown.
     */
    internal suspend fun runMandatoryUpdateInstall(
        activity: AppCompatActivity,
        requirement: AppUpdateRequirement,
        onProgress: (Double, String) -> Unit
    ): UpdateInstallResult {
        val finalUrl = requirement.updateUrl.trim()
        if (finalUrl.isEmpty()) {
            return UpdateInstallResult(false, "URL de atualizacao nao configurada no painel.")
        }
        // Only http and https are accepted, and other or missing schemes are rejected before any
        // network use.
        val parsed = runCatching { Uri.parse(finalUrl) }.getOrNull()
        if (parsed == null || (parsed.scheme != "http" && parsed.scheme != "https")) {
            return UpdateInstallResult(false, "URL de atualizacao invalida.")
        }

        // buildUpon keeps any query parameters already in the panel URL. target_version and
        // target_build are added only when there is a target and minBuild is positive.
        val downloadUrl = parsed.buildUpon()
            .appendQueryParameter("", System.currentTimeMillis().toString())
            .apply {
                if (requirement.targetVersion.isNotBlank()) {
                    appendQueryParameter("target_version", requirement.targetVersion)
                }
                if (requirement.minBuild > 0) {
                    appendQueryParameter("target_build", requirement.minBuild.toString())
                }
            }
            .build()
            .toString()

        // The return inside catch leaves the whole function, so file is always a downloaded,
        // verified APK past this point.
        val file = try {
            downloadApkFile(activity, downloadUrl, onProgress)
        } catch (e: Exception) {
            return UpdateInstallResult(
                false,
                e.message?.takeIf { it.isNotBlank() } ?: "Falha ao baixar atualizacao. Verifique sua internet."
            )
        }

        // Reported before the permission check, so this text can show even when the installer is
        // not opened.
        onProgress(1.0, "Abrindo instalador...")
        return openDownloadedApkInstaller(activity, file)
    }

    private suspend fun downloadApkFile(
        activity: Activity,
        url: String,
        onProgress: (Double, String) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // Everything in this block runs on an IO thread, including each onProgress call.
        onProgress(0.0, "Conectando ao servidor...")
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache, no-store, must-revalidate")
            .header("Pragma", "no-cache")
            .header("Expires", "0")
            .header("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*")
            .get()
            .build()

        // use closes the response on every path, including each IOException thrown below.
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Falha ao baixar atualizacao (HTTP ${resp.code}).")
            // An HTML or JSON content type is rejected before any bytes are written to disk.
            val contentType = resp.header("Content-Type").orEmpty().lowercase(Locale.ROOT)
            if (contentType.contains("text/html") || contentType.contains("application/json")) {
                throw IOException("O servidor retornou um arquivo invalido para atualizacao. Verifique o link do APK no painel.")
            }
            val body = resp.body ?: throw IOException("Falha ao baixar atualizacao (resposta vazia).")
            // contentLength is -1 when the server sends no length, and the loop below then reports
            // byte counts instead of a percentage.
            val total = body.contentLength()

            // Downloads go under cacheDir/updates. The timestamped name gives each attempt a new
            // file, and earlier files are not removed here.
            val outDir = File(activity.cacheDir, "updates")
            outDir.mkdirs()
            val outFile = File(
                outDir,
                "xplay_update_${System.currentTimeMillis()}.apk"
            )
            if (outFile.exists()) outFile.delete()

            body.byteStream().use { input ->
                outFile.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    // The loop stops when read returns -1 at end of stream, and also on a read of
                    // 0.
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Example: 3,145,728 bytes of 12,582,912 gives 0.25, reported as
                        // "Baixando... 25%".
                        if (total > 0) {
                            val progress = (downloaded.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
                            onProgress(progress, "Baixando... ${(progress * 100).toInt()}%")
                        } else {
                            onProgress(0.0, "Baixando... ${humanBytes(downloaded)}")
                        }
                    }
                    output.flush()
                }
            }

            // An empty body that still passed the status check fails here.
            if (outFile.length() <= 0L) throw IOException("Falha ao baixar atualizacao (arquivo vazio).")

            // Fewer than four bytes yields an empty array, which fails the header check below.
            val header = FileInputStream(outFile).use { input ->
                val b = ByteArray(4)
                val n = input.read(b)
                if (n < 4) ByteArray(0) else b
            }
            // An APK is a ZIP archive, so it must start with a "PK" signature
            val zipMagic = header.size >= 4 &&
                header[0] == 0x50.toByte() &&
                header[1] == 0x4B.toByte() &&
                (header[2] == 0x03.toByte() || header[2] == 0x05.toByte() || header[2] == 0x07.toByte()) &&
                (header[3] == 0x04.toByte() || header[3] == 0x06.toByte() || header[3] == 0x08.toByte())
            // A file that fails the check is deleted before throwing, so it is never left in the
            // cache for the installer.
            if (!zipMagic) {
                outFile.delete()
                throw IOException("Arquivo de atualizacao invalido (nao e APK). Atualize o link no painel e tente novamente.")
            }
            // Also rejects an APK built for another package name, not only one with a different
            // signer.
            if (!isSignedLikeInstalledApp(activity, outFile)) {
                outFile.delete()
                throw IOException("Arquivo de atualizacao invalido (pacote ou assinatura diferente do app instalado).")
            }

            outFile
        }
    }

    /**
     * Checks run in order: the file still exists, then the install permission, then the
     * FileProvider URI, then the installer launch. Each failure returns its own message.
     */
    private fun openDownloadedApkInstaller(activity: Activity, apk: File): UpdateInstallResult {
        if (!apk.exists() || apk.length() <= 0L) {
            return UpdateInstallResult(false, "Falha no arquivo baixado. Tente novamente para baixar o APK.")
        }

        // The settings screen is opened and a failure is returned. The next tap on the update
        // button downloads the APK again instead of reusing this file.
        if (!canRequestUnknownAppInstalls(activity)) {
            val opened = openUnknownSourcesSettings(activity)
            val message = if (opened) {
                "Permissao para instalar apps desconhecidos nao liberada. A tela de permissao foi aberta \u2014 habilite para este app e toque em Atualizar novamente."
            } else {
                "Permissao para instalar apps desconhecidos nao liberada para este app."
            }
            return UpdateInstallResult(false, message)
        }

        val uri = try {
            // getUriForFile throws unless a provider with the authority packageName.fileprovider
            // is declared and its paths cover cacheDir/updates. That case is returned as a
            // failure.
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        } catch (_: Exception) {
            return UpdateInstallResult(false, "Falha no arquivo baixado. Tente novamente para baixar o APK.")
        }

        return try {
            // NEW_TASK together with the read grant lets the system installer open the content URI
            // that points into this app's cache.
            val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(install)
            UpdateInstallResult(true, "Instalador aberto. Conclua a instalacao no Android.")
        } catch (_: Exception) {
            UpdateInstallResult(
                false,
                "Nao foi possivel abrir o instalador. Verifique a permissao de instalar apps desconhecidos para este app."
            )
        }
    }

    /**
     * Any exception while reading either package is treated as a mismatch.
     */
    private fun isSignedLikeInstalledApp(activity: Activity, apk: File): Boolean {
        val pm = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != activity.packageName) return false
                val info = archive.signingInfo ?: return false
                // With several signers, every signer of the archive must be held by the installed
                // package. With one signer, a match on any certificate in the archive's rotation
                // history is enough.
                if (info.hasMultipleSigners()) {
                    val signers = info.apkContentsSigners
                    signers != null && signers.isNotEmpty() && signers.all {
                        pm.hasSigningCertificate(activity.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                } else {
                    info.signingCertificateHistory?.any {
                        pm.hasSigningCertificate(activity.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    } == true
                }
            } else {
                // Before API 28 the signature sets must be exactly equal, and an archive with no
                // signatures never matches.
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != activity.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigs = archive.signatures?.toSet().orEmpty()
                @Suppress("DEPRECATION")
                val installedSigs = installed.signatures?.toSet().orEmpty()
                archiveSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Below API 26 there is no per-app install permission to check, so this returns true.
     */
    private fun canRequestUnknownAppInstalls(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.packageManager.canRequestPackageInstalls()
        }
        return true
    }

    private fun openUnknownSourcesSettings(activity: Activity): Boolean {
        // The per-app settings screen exists only from API 26. Returning false makes the caller
        // show the message that has no settings hint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val i = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(i)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Non-positive counts return early. The value is divided by 1024 while it stays at least 1024,
     * at most three times because units has four entries. For example, 5,242,880 becomes 5.0 at
     * index 2. Three format branches are then chosen by size, split at 100 and 10.
     */
    internal fun humanBytes(bytes: Long): String {
        if (bytes <= 0) return ""
        val units = arrayOf("", "", "", "")
        var v = bytes.toDouble()
        var idx = 0
        while (v >= 1024.0 && idx < units.lastIndex) {
            v /= 1024.0
            idx++
        }
        val out = when {
            v >= 100 -> String.format("", v)
            v >= 10 -> String.format("", v)
            else -> String.format("", v)
        }
        return "$out ${units[idx]}"
    }

    /**
     * If the package info cannot be read, "0" and 0 are returned, so any configured minimum marks
     * the app as outdated. A blank versionName also becomes "0".
     */
    private fun currentAppVersion(activity: Activity): Pair<String, Int> {
        return try {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageInfo(activity.packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }
            val name = pi.versionName?.trim().orEmpty().ifBlank { "0" }
            val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode
            }
            name to build
        } catch (_: Exception) {
            "0" to 0
        }
    }

    /**
     * The shorter part list is padded with zeros, so [1,2] equals [1,2,0], while [1,10] against
     * [1,9] is positive because parts compare as numbers, not text.
     */
    fun compareVersions(a: String, b: String): Int {
        val pa = versionParts(a)
        val pb = versionParts(b)
        val max = maxOf(pa.size, pb.size)
        for (i in 0 until max) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }

    /**
     * Blank input returns an empty string, and evaluate only calls this for non-empty values.
     */
    private fun semanticOnly(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return ""
        return t.split(*charArrayOf()).first().trim().split(*charArrayOf()).first().trim()
    }

    /**
     * Each token keeps only its digits, so "3b" gives 3, and a token with no digits or one too
     * large for Int gives 0. An empty result becomes [0], so every version has at least one part.
     */
    private fun versionParts(raw: String): List<Int> {
        return semanticOnly(raw)
            .split(*charArrayOf())
            .map { token -> token.filter { it.isDigit() }.toIntOrNull() ?: 0 }
            .ifEmpty { listOf(0) }
    }
}

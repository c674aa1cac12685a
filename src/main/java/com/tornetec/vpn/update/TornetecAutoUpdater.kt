/*
 * Keeps the app updated by fetching latest-release JSON from the API, downloading the APK into the
 * cache, checking it and opening the system installer. run serializes every call through a shared
 * mutex; runLocked first reuses an earlier verified download recorded in shared preferences,
 * otherwise limits network checks to one per 15 minutes unless forced. A file is accepted only
 * when its SHA-256, package name, version code and signer digests agree with the metadata and the
 * installed app. maybePromptInstall then opens either the unknown-sources setting or the
 * installer, with preference timestamps limiting repeat prompts.
 */
package com.tornetec.vpn.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.tornetec.vpn.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Declared at file level so all updater instances share one lock, and two of them cannot download
 * or prompt at the same time.
 */
private val updaterMutex = Mutex()

/**
 * Parsed from the update JSON and also persisted as the pending record; sha256 is lowercased so it
 * compares equal to the hex from sha256(), and downloadUrl is already absolute.
 */
private data class UpdateMetadata(
    val versionName: String,
    val versionCode: Long,
    val packageName: String,
    val sha256: String,
    val downloadUrl: String,
)

internal class TornetecAutoUpdater(private val context: Context) {
  // Holds the auto-update switch, the check and prompt timestamps, and the pending-update record;
  // a missing auto-update key counts as enabled.
  private val prefs = context.getSharedPreferences("tornetec_updates", Context.MODE_PRIVATE)
  private val updateDir = File(context.cacheDir, "updates")
  // One fixed destination: each download replaces it and clearPending deletes it.
  private val updateApk = File(updateDir, "Tornetec-VPN-update.apk")

  // Returns null when there is nothing to report (disabled, throttled, or a background failure);
  // forceCheck bypasses the switch and the interval and turns failures into ERROR results.
  suspend fun run(activity: Activity, forceCheck: Boolean = false): TornetecUpdateCheckResult? {
    return updaterMutex.withLock { runLocked(activity, forceCheck) }
  }

  private suspend fun runLocked(activity: Activity, forceCheck: Boolean): TornetecUpdateCheckResult? {
    if (!forceCheck && !prefs.getBoolean(KEY_AUTO_UPDATE, true)) return null

    // 42 is the version code of the running build; only newer versions are handled.
    pendingMetadata()?.let { pending ->
      if (updateApk.isFile && pending.versionCode > 42L) {
        // A stored download that still verifies is offered again with no network traffic; if it
        // fails, the file and the record are dropped and a fresh check follows.
        if (verifyDownloadedApk(updateApk, pending)) {
          return maybePromptInstall(activity, pending, forceCheck)
        }
        clearPending()
      }
    }

    val now = System.currentTimeMillis()
    val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L)
    // Example: last check 600 000 ms ago and not forced; 600 000 < 900 000, so the call returns
    // null.
    if (!forceCheck && now - lastCheck < CHECK_INTERVAL_MS) return null
    // Written before the fetch, so a failed fetch still counts toward the interval.
    prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

    // Catches any exception from the network, the HTTP status check or missing JSON keys; the
    // return inside the lambda leaves runLocked.
    val metadata = runCatching { fetchMetadata() }.getOrElse { error ->
      if (forceCheck) {
        return TornetecUpdateCheckResult(
          TornetecUpdateCheckStatus.ERROR,
          message = error.message ?: "Unable to contact the Tornetec update service"
        )
      }
      return null
    }

    // The server offering this build or an older one makes any stored pending APK obsolete, so it
    // is discarded.
    if (metadata.versionCode <= 42L) {
      clearPending()
      return if (forceCheck) {
        TornetecUpdateCheckResult(TornetecUpdateCheckStatus.UP_TO_DATE, "0.9.19")
      } else {
        null
      }
    }
    // Stops before downloading; the pending record is not touched here.
    if (metadata.packageName != context.packageName) {
      return if (forceCheck) {
        TornetecUpdateCheckResult(TornetecUpdateCheckStatus.ERROR, message = "The update package does not match this Tornetec app")
      } else {
        null
      }
    }

    val downloadedApk = runCatching { download(metadata) }.getOrElse { error ->
      return if (forceCheck) {
        TornetecUpdateCheckResult(TornetecUpdateCheckStatus.ERROR, metadata.versionName, error.message ?: "Unable to download the update")
      } else {
        null
      }
    }

    // A file failing any check is deleted so it cannot be offered later.
    if (!verifyDownloadedApk(downloadedApk, metadata)) {
      downloadedApk.delete()
      return if (forceCheck) {
        TornetecUpdateCheckResult(TornetecUpdateCheckStatus.ERROR, metadata.versionName, "The downloaded update could not be verified")
      } else {
        null
      }
    }

    // Recorded only after verification, so a later run can reuse the file without downloading.
    savePending(metadata)
    return maybePromptInstall(activity, metadata, forceCheck)
  }

  private fun fetchMetadata(): UpdateMetadata {
    val platform = "mobile"
    val url = "${BuildConfig.API_BASE_URL}/updates/$platform/latest"
    val connection = openConnection(url)
    return connection.useConnection {
      // error() throws IllegalStateException, which runLocked turns into a result or null.
      if (responseCode !in 200..299) error("Update check failed: HTTP $responseCode")
      // getString and getLong throw JSONException when a key is missing.
      val json = JSONObject(inputStream.bufferedReader().use { it.readText() })
      UpdateMetadata(
        versionName = json.getString("versionName"),
        versionCode = json.getLong("versionCode"),
        packageName = json.getString("packageName"),
        sha256 = json.getString("sha256").lowercase(Locale.ROOT),
        downloadUrl = resolveDownloadUrl(json.getString("downloadUrl"))
      )
    }
  }

  // Writes to a ".part" file first, so updateApk is replaced only after the whole body has been
  // copied.
  private fun download(metadata: UpdateMetadata): File {
    updateDir.mkdirs()
    val tempFile = File(updateDir, "${updateApk.name}.part")
    // Removes leftovers from an interrupted download.
    tempFile.delete()
    val connection = openConnection(metadata.downloadUrl)
    connection.useConnection {
      if (responseCode !in 200..299) error("Update download failed: HTTP $responseCode")
      inputStream.use { input -> tempFile.outputStream().buffered().use { output -> input.copyTo(output) } }
    }
    // Clearing the target first means the rename does not meet an existing file; if renameTo still
    // returns false, copy-and-delete is used.
    updateApk.delete()
    if (!tempFile.renameTo(updateApk)) {
      tempFile.copyTo(updateApk, overwrite = true)
      tempFile.delete()
    }
    return updateApk
  }

  // Any mismatch returns false; the hash is checked before the archive is parsed.
  private fun verifyDownloadedApk(file: File, metadata: UpdateMetadata): Boolean {
    if (sha256(file) != metadata.sha256) return false
    val archiveInfo = archivePackageInfo(file) ?: return false
    if (archiveInfo.packageName != context.packageName) return false
    if (archiveInfo.packageName != metadata.packageName) return false
    if (archiveInfo.longVersionCodeCompat() != metadata.versionCode) return false
    if (archiveInfo.longVersionCodeCompat() <= 42L) return false

    val installedInfo = installedPackageInfo() ?: return false
    val installedSigners = installedInfo.signerDigests()
    val archiveSigners = archiveInfo.signerDigests()
    // Signer sets must be non-empty and equal; for example installed {a} against archive {a, b}
    // fails.
    return installedSigners.isNotEmpty() && installedSigners == archiveSigners
  }

  // forcePrompt skips both throttles. On API 26+ without install permission the installer cannot
  // be used, so the settings screen may be shown instead.
  private suspend fun maybePromptInstall(activity: Activity, metadata: UpdateMetadata, forcePrompt: Boolean): TornetecUpdateCheckResult {
    val now = System.currentTimeMillis()
    val waitingForPermission = prefs.getBoolean(KEY_WAITING_FOR_PERMISSION, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
      val lastPermissionPrompt = prefs.getLong(KEY_LAST_PERMISSION_PROMPT, 0L)
      // Example: not waiting and last prompt 30 h ago; 30 h ≥ 24 h, so the settings screen opens.
      val shouldPrompt = forcePrompt ||
        (!waitingForPermission && now - lastPermissionPrompt >= PERMISSION_RETRY_MS)
      if (shouldPrompt) {
        prefs.edit()
          .putBoolean(KEY_WAITING_FOR_PERMISSION, true)
          .putLong(KEY_LAST_PERMISSION_PROMPT, now)
          .apply()
        // startActivity is called on the main dispatcher.
        withContext(Dispatchers.Main) {
          activity.startActivity(
            Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:${context.packageName}")
            )
          )
        }
      } else if (waitingForPermission) {
        // A set waiting flag blocks the prompt for one run and is then cleared, so a later run can
        // prompt again once 24 h have passed.
        prefs.edit().putBoolean(KEY_WAITING_FOR_PERMISSION, false).apply()
      }
      return TornetecUpdateCheckResult(
        TornetecUpdateCheckStatus.INSTALL_PERMISSION_REQUIRED,
        metadata.versionName
      )
    }

    // Permission granted after a settings prompt opens the installer at once, bypassing the 6-hour
    // throttle.
    if (waitingForPermission) {
      prefs.edit().putBoolean(KEY_WAITING_FOR_PERMISSION, false).apply()
    } else if (!forcePrompt) {
      val lastInstallerPrompt = prefs.getLong(KEY_LAST_INSTALLER_PROMPT, 0L)
      // Example: installer shown 2 h ago and not forced; 7 200 000 < 21 600 000, so UPDATE_STARTED
      // is returned without opening it.
      if (now - lastInstallerPrompt < INSTALLER_RETRY_MS) {
        return TornetecUpdateCheckResult(TornetecUpdateCheckStatus.UPDATE_STARTED, metadata.versionName)
      }
    }
    prefs.edit().putLong(KEY_LAST_INSTALLER_PROMPT, now).apply()
    withContext(Dispatchers.Main) {
      // getUriForFile throws IllegalArgumentException if no provider with this authority covers
      // the file.
      val apkUri = FileProvider.getUriForFile(activity, "${context.packageName}.fileprovider", updateApk)
      activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      })
    }
    return TornetecUpdateCheckResult(TornetecUpdateCheckStatus.UPDATE_STARTED, metadata.versionName)
  }

  // Returns null if any string is missing or the version code is absent (default 0) or not
  // positive.
  private fun pendingMetadata(): UpdateMetadata? {
    val versionCode = prefs.getLong(KEY_PENDING_VERSION_CODE, 0L)
    val versionName = prefs.getString(KEY_PENDING_VERSION_NAME, null) ?: return null
    val packageName = prefs.getString(KEY_PENDING_PACKAGE, null) ?: return null
    val sha256 = prefs.getString(KEY_PENDING_SHA256, null) ?: return null
    val downloadUrl = prefs.getString(KEY_PENDING_URL, null) ?: return null
    return if (versionCode > 0) {
      UpdateMetadata(versionName, versionCode, packageName, sha256, downloadUrl)
    } else {
      null
    }
  }

  private fun savePending(metadata: UpdateMetadata) {
    prefs.edit()
      .putLong(KEY_PENDING_VERSION_CODE, metadata.versionCode)
      .putString(KEY_PENDING_VERSION_NAME, metadata.versionName)
      .putString(KEY_PENDING_PACKAGE, metadata.packageName)
      .putString(KEY_PENDING_SHA256, metadata.sha256)
      .putString(KEY_PENDING_URL, metadata.downloadUrl)
      .apply()
  }

  // Also clears the waiting flag; the prompt timestamps are kept.
  private fun clearPending() {
    updateApk.delete()
    prefs.edit()
      .remove(KEY_PENDING_VERSION_CODE)
      .remove(KEY_PENDING_VERSION_NAME)
      .remove(KEY_PENDING_PACKAGE)
      .remove(KEY_PENDING_SHA256)
      .remove(KEY_PENDING_URL)
      .remove(KEY_WAITING_FOR_PERMISSION)
      .apply()
  }

  // A relative path is joined after a slash, e.g. "files/app.apk" becomes base + "/files/app.apk".
  private fun resolveDownloadUrl(value: String): String {
    return if (value.startsWith("http://") || value.startsWith("https://")) {
      value
    } else {
      "${BuildConfig.API_BASE_URL}/$value"
    }
  }

  private fun openConnection(url: String): HttpURLConnection {
    return (URL(url).openConnection() as HttpURLConnection).apply {
      // Timeouts in milliseconds: 12 s to connect and 60 s per read.
      connectTimeout = 12_000
      readTimeout = 60_000
      // HttpURLConnection does not follow redirects that switch between http and https.
      instanceFollowRedirects = true
      setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
      setRequestProperty("User-Agent", "Tornetec-VPN/0.9.19 (mobile)")
    }
  }

  // getPackageInfo throws NameNotFoundException, which becomes null here.
  private fun installedPackageInfo(): PackageInfo? {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }
    return runCatching { context.packageManager.getPackageInfo(context.packageName, flags) }.getOrNull()
  }

  private fun archivePackageInfo(file: File): PackageInfo? {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }
    // Returns null when the file cannot be parsed as an APK.
    return context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
  }

  // Hashes each certificate's encoded bytes; as a set, order and duplicates do not affect the
  // comparison.
  private fun PackageInfo.signerDigests(): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      signingInfo?.apkContentsSigners?.toList().orEmpty()
    } else {
      @Suppress("DEPRECATION")
      signatures?.toList().orEmpty()
    }
    return signatures.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
    }.toSet()
  }

  // On API 28+ longVersionCode also includes the major version bits.
  private fun PackageInfo.longVersionCodeCompat(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      longVersionCode
    } else {
      @Suppress("DEPRECATION")
      versionCode.toLong()
    }
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at end of stream, which ends the loop.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().toHex()
  }

  // Each byte becomes two lowercase hex digits; a negative byte such as -1 is printed as "ff".
  private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

  private inline fun <T> HttpURLConnection.useConnection(block: HttpURLConnection.() -> T): T {
    return try {
      block()
    } finally {
      // Disconnects even when block throws, for example on a non-2xx status.
      disconnect()
    }
  }

  companion object {
    private const val KEY_AUTO_UPDATE = "auto_update_enabled"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_LAST_PERMISSION_PROMPT = "last_permission_prompt_ms"
    private const val KEY_LAST_INSTALLER_PROMPT = "last_installer_prompt_ms"
    private const val KEY_WAITING_FOR_PERMISSION = "waiting_for_unknown_sources"
    private const val KEY_PENDING_VERSION_CODE = "pending_version_code"
    private const val KEY_PENDING_VERSION_NAME = "pending_version_name"
    private const val KEY_PENDING_PACKAGE = "pending_package"
    private const val KEY_PENDING_SHA256 = "pending_sha256"
    private const val KEY_PENDING_URL = "pending_url"
    /**
     * 900 000 ms between background checks.
     */
    private const val CHECK_INTERVAL_MS = 15L * 60L * 1000L
    /**
     * 86 400 000 ms between unknown-sources prompts.
     */
    private const val PERMISSION_RETRY_MS = 24L * 60L * 60L * 1000L
    /**
     * 21 600 000 ms between installer prompts.
     */
    private const val INSTALLER_RETRY_MS = 6L * 60L * 60L * 1000L
  }
}

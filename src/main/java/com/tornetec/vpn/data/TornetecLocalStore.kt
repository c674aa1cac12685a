/*
 * Keeps the app's local state in one private SharedPreferences file: the session token, the
 * remember-session flag, selected and favorite locations, the auto-connect mode, the active VPN
 * record and a notification flag. The session token is encrypted with AES-GCM under a keystore key
 * that getOrCreateKey makes on first use. Both saveToken and loadToken check rememberSession
 * first. The active VPN record is written in two steps: rememberActiveVpn sets the id and name and
 * clears the start time, then ensureActiveVpnConnectedAt stamps the time once. Every write uses
 * apply(), so it is queued rather than written at once.
 */
package com.tornetec.vpn.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class TornetecLocalStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to true when never set, so tokens are kept until setRememberSession(false) is
     * called.
     */
    val rememberSession: Boolean get() = prefs.getBoolean(KEY_REMEMBER_SESSION, true)

    var selectedLocationId: String?
        get() = prefs.getString(KEY_SELECTED_LOCATION, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_SELECTED_LOCATION) else putString(KEY_SELECTED_LOCATION, value)
                apply()
            }
        }

    // Stored as "<Base64 IV>:<Base64 ciphertext>", encrypted with a key held in the Android keystore.
    fun saveToken(token: String) {
        // When remembering is off, any older token is deleted rather than kept.
        if (!rememberSession) {
            clearToken()
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, and the key requires randomized encryption, so each call gets a fresh
        // IV that is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val encrypted = Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        prefs.edit().putString(KEY_SESSION_TOKEN, "$iv:$encrypted").apply()
    }

    fun loadToken(): String? {
        if (!rememberSession) return null
        val stored = prefs.getString(KEY_SESSION_TOKEN, null) ?: return null
        return runCatching {
            // limit = 2 splits only at the first colon. Base64 output never contains a colon, so a
            // well-formed value gives exactly two parts.
            val parts = stored.split(":", limit = 2)
            require(parts.size == 2)
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // 128 is the GCM authentication tag length in bits. A changed ciphertext or a
            // different key makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            cipher.doFinal(encrypted).toString(Charsets.UTF_8)
        }.getOrElse {
            clearToken()
            null
        }
    }

    fun clearToken() {
        prefs.edit().remove(KEY_SESSION_TOKEN).apply()
    }

    fun setRememberSession(value: Boolean) {
        // The outer apply is Kotlin's scope function on the editor. The inner apply() commits the
        // flag and the token removal in one edit.
        prefs.edit().putBoolean(KEY_REMEMBER_SESSION, value).apply {
            if (!value) remove(KEY_SESSION_TOKEN)
            apply()
        }
    }

    /**
     * Copied into a new set so that callers never hold the set instance that the preferences
     * return.
     */
    val favoriteLocationIds: Set<String> get() = prefs.getStringSet(KEY_FAVORITE_LOCATIONS, emptySet())?.toSet() ?: emptySet()

    fun toggleFavoriteLocation(locationId: String): Set<String> {
        val next = favoriteLocationIds.toMutableSet()
        // add returns false when the id is already present, so each call flips membership: {"a"}
        // with "a" gives {}, and with "b" it gives {"a","b"}.
        if (!next.add(locationId)) next.remove(locationId)
        prefs.edit().putStringSet(KEY_FAVORITE_LOCATIONS, next.toSet()).apply()
        return next.toSet()
    }

    var autoConnectMode: AutoConnectMode
        get() = runCatching {
            val stored = prefs.getString(KEY_AUTO_CONNECT_MODE, AutoConnectMode.OFF.name)
            AutoConnectMode.valueOf(stored ?: AutoConnectMode.OFF.name)
        }.getOrDefault(AutoConnectMode.OFF)
        set(value) {
            prefs.edit().putString(KEY_AUTO_CONNECT_MODE, value.name).apply()
        }

    fun rememberActiveVpn(locationId: String, locationName: String) {
        prefs.edit()
            .putString(KEY_ACTIVE_VPN_ID, locationId)
            .putString(KEY_ACTIVE_VPN_NAME, locationName)
            .remove(KEY_ACTIVE_VPN_CONNECTED_AT)
            .apply()
    }

    /**
     * Returns the stored start time if there is one; otherwise it stores the current time.
     * Repeated calls return the same value.
     */
    fun ensureActiveVpnConnectedAt(): Long {
        val existing = getActiveVpnConnectedAtMillis()
        if (existing != null) return existing
        val now = System.currentTimeMillis()
        prefs.edit().putLong(KEY_ACTIVE_VPN_CONNECTED_AT, now).apply()
        return now
    }

    fun clearActiveVpn() {
        prefs.edit()
            .remove(KEY_ACTIVE_VPN_ID)
            .remove(KEY_ACTIVE_VPN_NAME)
            .remove(KEY_ACTIVE_VPN_CONNECTED_AT)
            .apply()
    }

    fun getActiveVpnLocationId(): String? = prefs.getString(KEY_ACTIVE_VPN_ID, null)

    val activeVpnLocationName: String? get() = prefs.getString(KEY_ACTIVE_VPN_NAME, null)

    fun getActiveVpnConnectedAtMillis(): Long? {
        val value = prefs.getLong(KEY_ACTIVE_VPN_CONNECTED_AT, 0L)
        // 0 stands for "not set", so a missing or non-positive value reads as null.
        return value.takeIf { it > 0L }
    }

    var notificationPermissionAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, value).apply()
        }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        // The key is saved under KEY_ALIAS, so later calls find and reuse it.
        return keyGenerator.generateKey()
    }

    private companion object {
        const val PREFS_NAME = "tornetec_local_state"
        const val KEY_SESSION_TOKEN = "session_token_v1"
        const val KEY_REMEMBER_SESSION = "remember_session"
        const val KEY_SELECTED_LOCATION = "selected_location_id"
        const val KEY_FAVORITE_LOCATIONS = "favorite_location_ids"
        const val KEY_AUTO_CONNECT_MODE = "auto_connect_mode"
        const val KEY_ACTIVE_VPN_ID = "active_vpn_location_id"
        const val KEY_ACTIVE_VPN_NAME = "active_vpn_location_name"
        const val KEY_ACTIVE_VPN_CONNECTED_AT = "active_vpn_connected_at"
        const val KEY_NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked"
        const val KEYSTORE = "AndroidKeyStore"
        /**
         * Changing the alias makes a new key, so old tokens fail to decrypt and loadToken clears
         * them.
         */
        const val KEY_ALIAS = "tornetec_session_aes_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}

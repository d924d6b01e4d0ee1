package com.zalvevex.app.files

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The phone's sign-in handoff. An RSA keypair is generated in the Android Keystore and only the
 * public key is sent; the server seals the token to it.
 *
 *  - the token is stored at noBackupFilesDir/files-drive/token.bin in the envelope
 *    (0x01 || ivLen || iv || ct+tag), AES/GCM/NoPadding, under a Keystore key;
 *  - device_id, signin_state and signin_at live in the "files_drive" prefs;
 *  - the sign-in callback is recognised by scheme, host and path.
 */
class FilesAuth(private val context: Context) {

  private val prefs: SharedPreferences =
    context.getSharedPreferences("files_drive", Context.MODE_PRIVATE)
  /**
   * Outside backups: the Keystore key stays on this device, so a restored copy could not be opened
   * elsewhere.
   */
  private val dir: File = File(context.noBackupFilesDir, "files-drive").apply { mkdirs() }
  private val tokenFile: File = File(dir, "token.bin")

  @Volatile private var cachedToken: String? = null

  companion object {
    /** The associated-data constant for the sealed token. */
    private val AAD = "driveapp-files-token-v1".toByteArray(Charsets.UTF_8)
    private const val TOKEN_ALIAS = "files_token_v1"
    private const val HANDOFF_ALIAS = "files_signin_handoff_v1"
    /**
     * 15 minutes = 900,000 ms.
     */
    private const val SIGNIN_TTL_MS = 15 * 60 * 1000L

    /** URL-safe base64 without padding. */
    fun b64url(b: ByteArray): String =
      Base64.getUrlEncoder().withoutPadding().encodeToString(b)
  }

  /** Random id minted on first use and kept in prefs. */
  val deviceId: String get() {
    var id = prefs.getString("device_id", null)
    if (id == null) {
      // "and_" plus 32 hex digits.
      id = "and_" + UUID.randomUUID().toString().replace("-", "")
      prefs.edit().putString("device_id", id).apply()
    }
    return id
  }

  /** Global.DEVICE_NAME, falling back to the model. */
  val deviceName: String get() =
    Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
      ?.takeIf { it.isNotBlank() } ?: Build.MODEL

  /** The token, decrypted on first use and cached until sign-out. */
  fun token(): String? {
    cachedToken?.let { return it }
    if (!tokenFile.exists()) return null
    return try {
      val t = String(open(tokenFile.readBytes()), Charsets.UTF_8)
      cachedToken = t
      t
    } catch (e: Exception) {
      // An unreadable token file is deleted, so signedIn() reports false and prompts a new sign-in
      // instead of failing on every call.
      tokenFile.delete()
      null
    }
  }

  fun signedIn(): Boolean = token() != null

  fun signOut() {
    cachedToken = null
    tokenFile.delete()
    prefs.edit().remove("signin_state").remove("signin_at").apply()
  }

  // region sign-in handoff

  /** Mints the handoff keypair and returns the URL to open in the browser. */
  fun beginSignIn(): Uri {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // Each sign-in gets a fresh keypair, so a token sealed to an earlier key cannot be opened.
    if (ks.containsAlias(HANDOFF_ALIAS)) ks.deleteEntry(HANDOFF_ALIAS)
    val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
    kpg.initialize(
      KeyGenParameterSpec.Builder(HANDOFF_ALIAS, KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(2048)
        .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
        .build(),
    )
    val pair = kpg.generateKeyPair()

    // State guards completion against links not started on this phone.
    val state = ByteArray(24).also { SecureRandom().nextBytes(it) }
    val stateB64 = b64url(state)
    prefs.edit()
      .putString("signin_state", stateB64)
      .putLong("signin_at", System.currentTimeMillis())
      .apply()

    return Uri.parse(FilesConfig.web(context) + FilesConfig.CONNECT_PATH).buildUpon()
      .appendQueryParameter("state", stateB64)
      .appendQueryParameter("pk", b64url(pair.public.encoded))
      .appendQueryParameter("alg", "RSA-OAEP-SHA1")
      .appendQueryParameter("device", deviceName)
      .appendQueryParameter("device_id", deviceId)
      .appendQueryParameter("app", context.packageName)
      .build()
  }

  /** True when the deep link is the sign-in callback (custom scheme, or the https path). */
  fun isCallback(uri: Uri?): Boolean {
    if (uri == null) return false
    // For the custom scheme only the host is checked; any path is accepted.
    if (uri.scheme == FilesConfig.CALLBACK_SCHEME) return uri.host == FilesConfig.CALLBACK_SCHEME_HOST
    return uri.scheme == "https" &&
      uri.host == Uri.parse(FilesConfig.web(context)).host &&
      uri.path == FilesConfig.CALLBACK_PATH
  }

  /** Decrypts the handed-off token and seals it into the Keystore envelope. */
  fun completeSignIn(uri: Uri) {
    uri.getQueryParameter("error")?.let { error(it) }
    val returnedState = uri.getQueryParameter("state") ?: error("The sign-in link is missing its state.")
    val sealed = uri.getQueryParameter("sealed") ?: error("The sign-in link is missing its token.")

    val saved = prefs.getString("signin_state", null)
    val savedAt = prefs.getLong("signin_at", 0L)
    // The state is compared before any decryption, so a link started elsewhere never reaches the
    // private key. A missing saved state fails here, so savedAt's default of 0 is never used.
    check(saved != null && saved == returnedState) {
      "This sign-in link was not started on this phone. Start again."
    }
    check(System.currentTimeMillis() - savedAt <= SIGNIN_TTL_MS) {
      "The sign-in took too long. Start again."
    }

    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val priv = ks.getKey(HANDOFF_ALIAS, null) as? PrivateKey
      ?: error("Start sign-in again.")
    // SHA-1 OAEP matches the "alg" sent in beginSignIn, and needs DIGEST_SHA1 on the handoff key.
    val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
    cipher.init(Cipher.DECRYPT_MODE, priv)
    // Surrounding whitespace is trimmed, and a token that is blank after trimming is rejected.
    val token = String(cipher.doFinal(Base64.getUrlDecoder().decode(sealed)), Charsets.UTF_8).trim()
    require(token.isNotEmpty()) { "Empty token" }

    tokenFile.writeBytes(seal(token.toByteArray(Charsets.UTF_8)))
    cachedToken = token
    // The handoff key and state are dropped only after the token is written. If sealing throws,
    // the same link can be retried within the TTL.
    ks.deleteEntry(HANDOFF_ALIAS)
    prefs.edit().remove("signin_state").remove("signin_at").apply()
  }

  // endregion

  // region crypto — GCM envelope 1 || ivLen || iv || ct+tag

  @Synchronized
  private fun aesKey(): SecretKey {
    (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      .getKey(TOKEN_ALIAS, null) as? SecretKey)?.let { return it }
    // aesKey is synchronized, so concurrent first calls do not each generate a key under the same
    // alias.
    val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    key.init(
      KeyGenParameterSpec.Builder(
        TOKEN_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build(),
    )
    return key.generateKey()
  }

  private fun seal(plain: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, aesKey())
    // The same AAD must be fed in open, or the tag check fails.
    cipher.updateAAD(AAD)
    val iv = cipher.iv
    // Auto-generated IVs, never chosen: reusing (key, IV) collapses GCM entirely.
    return byteArrayOf(1, iv.size.toByte()) + iv + cipher.doFinal(plain)
  }

  private fun open(blob: ByteArray): ByteArray {
    require(blob.size > 2 && blob[0].toInt() == 1) { "unknown blob version" }
    // The IV length is stored as one unsigned byte; with a 12-byte IV the ciphertext starts at
    // offset 14, and the last 16 bytes are the 128-bit GCM tag.
    val ivLen = blob[1].toInt() and 0xFF
    // This requires at least one byte after the IV. A blob that is altered, or sealed under a
    // different key or AAD, fails in doFinal when the tag is checked.
    require(blob.size > 2 + ivLen) { "truncated blob" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      aesKey(),
      GCMParameterSpec(128, blob.copyOfRange(2, 2 + ivLen)),
    )
    cipher.updateAAD(AAD)
    return cipher.doFinal(blob, 2 + ivLen, blob.size - 2 - ivLen)
  }

  // endregion
}

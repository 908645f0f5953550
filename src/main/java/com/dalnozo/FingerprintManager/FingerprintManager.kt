/*
 * Shows the AndroidX biometric prompt and reports each outcome to native code through the external
 * onResult, all from static companion members. Callers check isAvailable first, call start to show
 * the prompt, and may call stop to cancel it. start tries to bind the prompt to a cipher over a
 * fresh keystore AES key, and falls back to a plain prompt when that setup fails. The prompt
 * reference is shared companion state, so only one prompt is tracked at a time.
 */
package com.dalnozo.FingerprintManager

import android.app.KeyguardManager
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.widget.Toast

import androidx.biometric.BiometricPrompt
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentActivity

import com.dalnozo.logger.Logger

import java.security.KeyStore
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class FingerprintManager(
) {
    companion object {
        /**
         * Set by each start and cleared by stop; a later start replaces it without cancelling the
         * earlier prompt.
         */
        private var biometricPrompt: BiometricPrompt? = null
        private var KEYSTORE_NAME = "AndroidKeyStore"
        private var KEYSTORE_ALIAS = "AndroidKeyStoreAlias"
        /**
         * Prompt callbacks run on this single background thread, so onResult is called off the UI
         * thread.
         */
        private val executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        @Suppress("DEPRECATION")
        fun isAvailable(context: Context): Boolean {
            val fingerprintManagerCompat = FingerprintManagerCompat.from(context)
            // Returns false if fingerprint hardware is absent or if no fingerprint is enrolled.
            return fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints()
        }

        /**
         * The native side must register this method, or the first callback throws
         * UnsatisfiedLinkError.
         */
        @JvmStatic
        private external fun onResult(bResult: Boolean, strErr: String?)

        @JvmStatic
        fun start(
            activity: FragmentActivity,
            title: String,
            description: String,
            cancelText: String,
        ) {
            biometricPrompt = BiometricPrompt(activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(
                        errorCode: Int, errString: CharSequence,
                    ) {
                        Logger.str("FingerprintManager Authentication error: $errorCode")
                        // The toast is posted to the UI thread because this callback runs on the
                        // executor thread.
                        activity.runOnUiThread {
                            Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show()
                        }
                        // An error ends the attempt, and the native side gets the error text with
                        // a false result.
                        onResult(false, errString.toString())
                    }

                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult
                    ) {
                        onResult(true, null)
                    }

                    override fun onAuthenticationFailed() {
                        // The prompt stays open after a fingerprint that is not recognised, so
                        // native code may get several false, null-message results before a success
                        // or an error.
                        onResult(false, null)
                    }
                })

            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setNegativeButtonText(cancelText)
                .build()

            // A null cipher means some keystore step threw, and the prompt then authenticates
            // without a crypto object.
            val cipher = initCipher(activity)
            if (cipher == null) {
                biometricPrompt?.authenticate(promptInfo)
            } else {
                biometricPrompt?.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            }
        }

        @JvmStatic
        fun stop() {
            // The null check makes repeated stop calls harmless.
            if (biometricPrompt != null) {
                biometricPrompt?.cancelAuthentication()
                biometricPrompt = null
            }
        }

        // Generates a keystore key that requires user authentication and returns an
        // encrypt cipher bound to it, or null if anything fails.
        private fun initCipher(context: Context): Cipher? {
            try {
                val keyStore = KeyStore.getInstance(KEYSTORE_NAME)
                // Loading with null is how AndroidKeyStore is initialised, since it has no backing
                // file.
                keyStore.load(null)

                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    KEYSTORE_NAME)
                // A new key is generated under the same alias on every call and replaces the
                // previous one.
                keyGenerator.init(
                    KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                )
                keyGenerator.generateKey()

                val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                keyguardManager.isKeyguardSecure

                // The cipher transformation must match the key's block mode and padding, giving
                // "AES/CBC/PKCS7Padding".
                val cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7)
                val secretKey = keyStore.getKey(KEYSTORE_ALIAS, null) as SecretKey
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                return cipher
            } catch (e: Exception) {
                // The exception is only printed, and the caller receives null.
                e.printStackTrace()
            }
            return null
        }
    }
}

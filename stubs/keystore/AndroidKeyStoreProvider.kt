/*
 * Test stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * It serves KeyStore("AndroidKeyStore") and KeyGenerator("AES", "AndroidKeyStore") for
 * SecureTokenStore: secret keys live in memory only, each one a real AES key of the size that
 * the KeyGenParameterSpec asks for, stored under the spec's alias. Tests call install() first.
 */
package com.normeno.finance.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    private val secretKeys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    init {
        putService(StandInService(this, "KeyStore", NAME) { MemoryKeyStore(secretKeys) })
        putService(StandInService(this, "KeyGenerator", "AES") { AesKeyGenerator(secretKeys) })
    }

    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Service(provider, type, algorithm, AndroidKeyStoreProvider::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class MemoryKeyStore(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Only secret keys are kept.")
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Only secret keys are kept.")
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be exported.")
    }

    private class AesKeyGenerator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size of the spec are used here. Android also enforces the
            // spec's purposes, block modes and padding whenever the key is used, and this stub
            // ignores them.
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec.")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec.")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
            // Android's default AES key size is 128 bits when the spec leaves it unset.
            val bits = spec.keySize.takeIf { it > 0 } ?: 128
            // Android Keystore keys are not exportable, and their getEncoded gives null. This stub
            // returns a plain SecretKeySpec whose raw bytes are readable through getEncoded.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the stand-in once; a provider left by another class loader is replaced.
         */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreProvider::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

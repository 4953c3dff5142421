// Stand-in for the Android Keystore ("AndroidKeyStore" JCA provider), which Robolectric 4.18.1 does not
// have: KeyStore, KeyPairGenerator "EC" and KeyGenerator "AES" as the app uses them with a
// KeyGenParameterSpec. The keys are made by the JDK's own providers and kept, by alias, in memory for the
// test JVM (so, as on a device, a key outlives one test's app data). StandInApplication installs it for
// every Robolectric run, tests and the start command alike (src/test/resources/robolectric.properties).
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Idempotent; the provider is JVM-wide, so it also serves later Robolectric sandboxes. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(KeyStoreProvider())
    }

    private class KeyStoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in for Robolectric") {
        /**
         * Keys live only in this map for the life of the JVM; the real keystore keeps them in
         * system storage that persists across processes and restarts.
         */
        private val storedKeys = ConcurrentHashMap<String, Any>()

        init {
            putService(service("KeyStore", NAME) { Store(storedKeys) })
            putService(service("KeyPairGenerator", "EC") { EcPairs(storedKeys) })
            putService(service("KeyGenerator", "AES") { AesKeys(storedKeys) })
        }

        private fun service(type: String, algorithm: String, make: () -> Any) =
            object : Service(this, type, algorithm, javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = make()
            }
    }

    /** The alias (and optional getter) of an android.security.keystore.KeyGenParameterSpec, read by name. */
    private fun AlgorithmParameterSpec.read(getter: String): Any? = try {
        javaClass.getMethod(getter).invoke(this)
    } catch (error: ReflectiveOperationException) {
        throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got ${javaClass.name}", error)
    }

    private class EcPairs(private val entries: MutableMap<String, Any>) : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        /**
         * Only the alias and curve are read from the spec; purposes, digests and
         * user-authentication settings are ignored, while the real keystore enforces them on every
         * use of the key.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.read("getKeystoreAlias") as String
            (params.read("getAlgorithmParameterSpec") as? AlgorithmParameterSpec)?.let { curve = it }
        }

        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            entries[checkNotNull(alias) { "Not initialised" }] = pair
            return pair
        }
    }

    private class AesKeys(private val entries: MutableMap<String, Any>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.read("getKeystoreAlias") as String
            (params.read("getKeySize") as Int).takeIf { it > 0 }?.let { size = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES").apply { init(size) }.generateKey()
            entries[checkNotNull(alias) { "Not initialised" }] = key
            return key
        }
    }

    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey): Unit = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String): Unit = throw UnsupportedOperationException()
        override fun toString() = "Keystore stand-in certificate for ${key.algorithm} key"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store(private val entries: MutableMap<String, Any>) : KeyStoreSpi() {
        /**
         * Returns the JDK's own keys, whose encoded bytes can be read; the real keystore hands out
         * private keys whose getEncoded() gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is KeyPair -> entry.private
            is SecretKey -> entry
            else -> null
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }

        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }

        /**
         * Gives the time of the call, not the time the key was made as the real keystore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?): Unit =
            throw KeyStoreException("Keys are only made inside the keystore")

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?): Unit =
            throw KeyStoreException("Keys are only made inside the keystore")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit = throw KeyStoreException("Not supported")

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String) = alias in entries

        override fun engineSize() = entries.size

        override fun engineIsKeyEntry(alias: String) = alias in entries

        override fun engineIsCertificateEntry(alias: String) = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = throw UnsupportedOperationException()

        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}

package com.mivolia.groundtruth.data

import android.content.Context
import com.mivolia.groundtruth.crypto.Crypto
import java.io.File

/**
 * PIN-based authentication.
 *
 * A single 256-bit master key is stored encrypted under a key derived from
 * the PIN. Two PINs are kept:
 *  - PIN: unlocks the master key
 *  - emergency PIN: a different PIN that makes unlock report `EmergencyWipe`
 */
class PinStore(context: Context) {
    private val dir = File(context.filesDir, "auth").apply { mkdirs() }
    private val pinSaltFile = File(dir, "pin.salt")
    private val pinVerFile = File(dir, "pin.ver")
    private val emgSaltFile = File(dir, "emg.salt")
    private val emgVerFile = File(dir, "emg.ver")
    private val keySaltFile = File(dir, "key.salt")
    private val masterEncFile = File(dir, "master.enc")

    fun isSetup(): Boolean =
        pinSaltFile.exists() && pinVerFile.exists() &&
            masterEncFile.exists() && keySaltFile.exists()

    /** Create a new auth profile. Generates the master key. Overwrites prior. */
    fun setup(pin: CharArray, emergencyPin: CharArray): ByteArray {
        // The PIN and emergency PIN must each be 4 to 8 characters. They are not required to
        // differ.
        require(pin.size in 4..8)
        require(emergencyPin.size in 4..8)
        dir.mkdirs()
        val master = Crypto.randomBytes(32)

        // Independent salts for PIN verifier, emergency verifier, and key wrap
        val pinSalt = Crypto.randomBytes(16)
        val emgSalt = Crypto.randomBytes(16)
        val keySalt = Crypto.randomBytes(16)

        val pinKey = Crypto.deriveKey(pin, pinSalt)
        val emgKey = Crypto.deriveKey(emergencyPin, emgSalt)
        // The same PIN with a separate salt gives a wrap key distinct from the verifier key.
        val wrapKey = Crypto.deriveKey(pin, keySalt)

        // master.enc is written last and isSetup requires it.
        pinSaltFile.writeBytes(pinSalt)
        pinVerFile.writeBytes(Crypto.verifier(pinKey))
        emgSaltFile.writeBytes(emgSalt)
        emgVerFile.writeBytes(Crypto.verifier(emgKey))
        keySaltFile.writeBytes(keySalt)
        masterEncFile.writeBytes(Crypto.encrypt(wrapKey, master))
        Crypto.wipe(pinKey); Crypto.wipe(emgKey); Crypto.wipe(wrapKey)
        // The caller owns the returned master key, and it is not wiped here.
        return master
    }

    /** Verify the entered PIN. Returns UnlockResult and the master key (if Ok). */
    fun unlock(pin: CharArray): Pair<UnlockResult, ByteArray?> {
        // Missing auth files report Corrupt rather than Wrong.
        if (!isSetup()) return UnlockResult.Corrupt to null

        val pinSalt = pinSaltFile.readBytes()
        val pinVer = pinVerFile.readBytes()
        val pinKey = Crypto.deriveKey(pin, pinSalt)
        val pinOk = Crypto.equal(Crypto.verifier(pinKey), pinVer)
        Crypto.wipe(pinKey)

        // The real PIN is checked first, so an emergency PIN equal to it unlocks normally.
        if (pinOk) {
            val keySalt = keySaltFile.readBytes()
            val wrapKey = Crypto.deriveKey(pin, keySalt)
            return try {
                val master = Crypto.decrypt(wrapKey, masterEncFile.readBytes())
                UnlockResult.Ok to master
            } catch (e: Exception) {
                UnlockResult.Corrupt to null
            } finally {
                Crypto.wipe(wrapKey)
            }
        }

        // Check emergency PIN
        if (emgSaltFile.exists() && emgVerFile.exists()) {
            val emgSalt = emgSaltFile.readBytes()
            val emgVer = emgVerFile.readBytes()
            val emgKey = Crypto.deriveKey(pin, emgSalt)
            val emgOk = Crypto.equal(Crypto.verifier(emgKey), emgVer)
            Crypto.wipe(emgKey)
            if (emgOk) return UnlockResult.EmergencyWipe to null
        }

        return UnlockResult.Wrong to null
    }

    /** Erase all auth artifacts. */
    fun wipe() {
        dir.listFiles()?.forEach { it.delete() }
        // This only succeeds once the directory is empty.
        dir.delete()
    }
}

package com.mivolia.groundtruth.data

import android.content.Context
import android.net.Uri
import com.mivolia.groundtruth.crypto.Crypto

/**
 * Writes an export file: a fresh 16-byte salt, then the payload encrypted (Crypto.encrypt) under
 * the key that the PIN derives with that salt, so the PIN alone opens the file again.
 */
object ExportWriter {
    fun write(context: Context, uri: Uri, pin: CharArray, payload: ByteArray): Boolean {
        val salt = Crypto.randomBytes(16)
        val key = Crypto.deriveKey(pin, salt)
        try {
            val blob = Crypto.encrypt(key, payload)
            val out = context.contentResolver.openOutputStream(uri) ?: return false
            out.use {
                it.write(salt)
                it.write(blob)
            }
            return true
        } finally {
            Crypto.wipe(key)
        }
    }
}

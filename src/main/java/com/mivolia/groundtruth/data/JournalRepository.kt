package com.mivolia.groundtruth.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.mivolia.groundtruth.crypto.Crypto
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.GZIPOutputStream

/** Holds the journal for the current unlocked session. The master key only exists
 *  in memory between unlock and [lock]; locking wipes it and the in-memory journal. */
class JournalRepository(context: Context) {

    private val filesDir = context.filesDir
    private val journalFile = File(filesDir, "journal.enc")
    private val photoDir = File(filesDir, "photos").apply { mkdirs() }

    @Volatile private var masterKey: ByteArray? = null
    @Volatile var journal: Journal = Journal(); private set
    private val lock = Any()

    val isOpen: Boolean get() = masterKey != null

    /** Unlocks the journal with the master key and loads records into memory. */
    fun unlock(master: ByteArray) {
        synchronized(lock) {
            // Keeps a private copy so that wiping it in lock or wipe never touches the caller's
            // array.
            masterKey = master.copyOf()
            journal = if (journalFile.exists()) {
                val plain = Crypto.decrypt(master, journalFile.readBytes())
                JSONObject(String(plain, Charsets.UTF_8)).toJournal()
            } else Journal()
        }
    }

    /** Wipes key material and in-memory records. Photo files stay encrypted on disk. */
    fun lock() {
        synchronized(lock) {
            masterKey?.let(Crypto::wipe)
            masterKey = null
            journal = Journal()
        }
    }

    // ---- Photos (each an independently encrypted blob) --------------------------------

    /** Encrypts and stores a JPEG; returns its id. */
    fun savePhoto(jpeg: ByteArray): String {
        // Under the lock, so that locking meanwhile can't zero the key while it encrypts.
        synchronized(lock) {
            val key = masterKey ?: error("locked")
            val id = UUID.randomUUID().toString()
            File(photoDir, "$id.enc").writeBytes(Crypto.encrypt(key, jpeg))
            return id
        }
    }

    /** Decrypts a photo's JPEG bytes, or null if missing/undecryptable. */
    fun loadPhotoJpeg(id: String): ByteArray? {
        val key = masterKey ?: return null
        val f = File(photoDir, "$id.enc")
        if (!f.exists()) return null
        return try { Crypto.decrypt(key, f.readBytes()) } catch (_: Exception) { null }
    }

    /** Decrypts and decodes a photo into a Bitmap sampled to roughly [maxEdge] pixels. */
    fun loadPhotoBitmap(id: String, maxEdge: Int = 1280): Bitmap? {
        val jpeg = loadPhotoJpeg(id) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        var sample = 1
        // If the bounds decode fails, the reported sizes are not positive; the floor of 1 keeps
        // the loop at sample 1.
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        // Doubles the sample until the long edge fits, because BitmapFactory expects power-of-two
        // sampling. A 4000x3000 JPEG with maxEdge 1280 goes 4000, then 2000, then 1000, giving
        // sample 4.
        while (longEdge / sample > maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
    }

    // ---- Journal records --------------------------------------------------------------

    /** Encrypts and writes the journal via a temp file, then swaps it in as current. */
    fun persist(next: Journal) {
        synchronized(lock) {
            // Throws when locked, before any file is touched. Read under the lock, so that locking
            // meanwhile can't zero the key while it encrypts.
            val key = masterKey ?: error("locked")
            val bytes = next.toJson().toString().toByteArray(Charsets.UTF_8)
            val enc = Crypto.encrypt(key, bytes)
            val tmp = File(filesDir, "journal.enc.tmp")
            tmp.writeBytes(enc)
            // If the rename fails, the encrypted bytes are written straight over the journal file
            // and the temp file is dropped, so the journal still ends up current.
            if (!tmp.renameTo(journalFile)) {
                journalFile.writeBytes(enc)
                tmp.delete()
            }
            journal = next
        }
    }

    fun addVisit(place: Place, visit: Visit) {
        val cur = journal
        val index = cur.places.indexOfFirst { it.id == place.id }
        // A place with the same id is replaced in place; otherwise it is appended. The visit is
        // always appended.
        val newPlaces = cur.places.toMutableList().also { if (index >= 0) it[index] = place else it.add(place) }
        persist(Journal(newPlaces, cur.visits + visit))
    }

    /** Finds a known place to attach a new sighting to: nearest place within 75 m of
     *  the GPS fix, falling back to an exact (case-insensitive) name match. */
    fun matchPlace(name: String, lat: Double?, lon: Double?): Place? {
        val n = name.trim()
        if (lat != null && lon != null) {
            // Places without both coordinates are ignored; the closest place within 75 m wins.
            val nearest = journal.places
                .mapNotNull { p -> p.latitude?.let { la -> p.longitude?.let { lo -> p to Geo.meters(lat, lon, la, lo) } } }
                .filter { it.second <= 75.0 }
                .minByOrNull { it.second }
                ?.first
            if (nearest != null) return nearest
        }
        // A blank name never matches, even a place with an empty name.
        if (n.isNotEmpty()) return journal.places.find { it.name.equals(n, ignoreCase = true) }
        return null
    }

    fun visitsFor(placeId: String): List<Visit> =
        journal.visits.filter { it.placeId == placeId }.sortedByDescending { it.capturedAt }

    fun search(query: String): List<Place> {
        val q = query.trim().lowercase()
        val all = journal.places
        // An empty query lists every place, most recently updated first.
        return if (q.isEmpty()) all.sortedByDescending { it.updatedAt }
        else all.filter {
            it.name.lowercase().contains(q) || it.tag.lowercase().contains(q) ||
            journal.visits.any { v -> v.placeId == it.id && v.tag.lowercase().contains(q) }
        }.sortedByDescending { it.updatedAt }
    }

    /** All photo ids referenced by visits. */
    fun usedPhotoIds(): Set<String> = journal.visits.flatMap { it.photoIds }.toSet()

    // ---- Export / lifecycle wipe ------------------------------------------------------

    /** Builds the export payload: journal plus all used photos (base64), gzip-compressed. */
    fun exportPayload(): ByteArray {
        // Checked first because a locked repository holds an empty journal and loads no photos,
        // which would otherwise export an empty payload.
        if (masterKey == null) error("locked")
        val photos = JSONObject()
        for (id in usedPhotoIds()) {
            // Photos that are missing or fail to decrypt are left out of the export without an
            // error.
            val jpeg = loadPhotoJpeg(id) ?: continue
            photos.put(id, Base64.encodeToString(jpeg, Base64.NO_WRAP))
        }
        val root = JSONObject()
            .put("version", 1)
            .put("app", "Ground Truth")
            .put("journal", journal.toJson())
            .put("photos", photos)
        val plain = root.toString().toByteArray(Charsets.UTF_8)
        return ByteArrayOutputStream().also { baos ->
            GZIPOutputStream(baos).use { it.write(plain) }
        }.toByteArray()
    }

    /** Irreversibly removes all journal, photo files, and key material from this device. */
    fun wipe() {
        synchronized(lock) {
            // Key bytes are wiped before the reference is dropped.
            masterKey?.let(Crypto::wipe); masterKey = null
            journal = Journal()
            if (journalFile.exists()) journalFile.delete()
            // Also removes a temp file left by an interrupted persist.
            File(filesDir, "journal.enc.tmp").delete()
            photoDir.listFiles()?.forEach { it.delete() }
        }
    }
}

/*
 * Serializes a Journal's places and visits to an org.json object and parses one back. Absent
 * coordinates are written as JSON null and read back as null through optionalDouble, so both
 * directions must keep the same field names and the same positional constructor order.
 */
package com.mivolia.groundtruth.data

import org.json.JSONArray
import org.json.JSONObject

fun Journal.toJson(): JSONObject = JSONObject()
    .put("version", 1)
    .put("places", JSONArray().apply { places.forEach { p ->
        put(JSONObject().put("id", p.id).put("name", p.name).put("tag", p.tag)
            .put("latitude", p.latitude ?: JSONObject.NULL)
            .put("longitude", p.longitude ?: JSONObject.NULL)
            .put("createdAt", p.createdAt).put("updatedAt", p.updatedAt))
    } })
    .put("visits", JSONArray().apply { visits.forEach { v ->
        put(JSONObject().put("id", v.id).put("placeId", v.placeId)
            .put("capturedAt", v.capturedAt).put("tag", v.tag).put("notes", v.notes)
            .put("latitude", v.latitude ?: JSONObject.NULL)
            .put("longitude", v.longitude ?: JSONObject.NULL)
            .put("photoIds", JSONArray().apply { v.photoIds.forEach { id -> put(id) } }))
    } })

fun JSONObject.toJournal(): Journal {
    // A missing array becomes an empty list. Each entry still needs id, name, createdAt and
    // updatedAt, or getString or getLong throws and the whole parse fails. An absent tag reads as
    // an empty string.
    val places = (optJSONArray("places") ?: JSONArray()).let { arr ->
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Place(o.getString("id"), o.getString("name"), o.optString("tag"),
                o.optionalDouble("latitude"), o.optionalDouble("longitude"),
                o.getLong("createdAt"), o.getLong("updatedAt"))
        }
    }
    val visits = (optJSONArray("visits") ?: JSONArray()).let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Visits without photoIds get an empty list.
            val photos = (o.optJSONArray("photoIds") ?: JSONArray()).let { pa ->
                (0 until pa.length()).map { j -> pa.getString(j) }
            }
            Visit(o.getString("id"), o.getString("placeId"), o.getLong("capturedAt"),
                o.optString("tag"), o.optString("notes"),
                o.optionalDouble("latitude"), o.optionalDouble("longitude"), photos)
        }
    }
    return Journal(places, visits)
}

/**
 * getDouble throws on an explicit JSON null, so {"latitude": null} is checked first and yields
 * null.
 */
private fun JSONObject.optionalDouble(key: String): Double? =
    if (has(key) && !isNull(key)) getDouble(key) else null

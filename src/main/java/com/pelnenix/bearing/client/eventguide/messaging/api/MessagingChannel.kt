package com.pelnenix.bearing.client.eventguide.messaging.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * A channel as the server describes it: `{"oid", "name", "users": [{"oid"}], "blocked_by": [oid]}`.
 * The name is also the PubNub channel.
 */
class MessagingChannel(json: JSONObject) {

    class Member(val oid: String)

    /**
     * "name" and "users" with their oids are required; a missing one throws JSONException.
     */
    val name: String = json.getString("name")

    val users: List<Member> = json.getJSONArray("users").let { users ->
        (0 until users.length()).map { Member(users.getJSONObject(it).getString("oid")) }
    }

    /**
     * "blocked_by" is optional and reads as empty, so isBlockedBy is then false; a null oid is
     * never found.
     */
    private val blockedBy: List<String> = (json.optJSONArray("blocked_by") ?: JSONArray()).let { oids ->
        (0 until oids.length()).map { oids.getString(it) }
    }

    /**
     * True when the given user has blocked this channel.
     */
    fun isBlockedBy(oid: String?): Boolean = oid in blockedBy
}

package com.mitanix.dimelosdk.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message: written by the user, an agent or the system, with a text, an attachment or a
 * location. A message that the server has not stored yet has no id; when sending it failed, it is
 * waiting for sync.
 */
public class Message {
    public String id;
    public final String body;
    public final Attachment attachment;
    public final Location location;
    public final String agentName;
    public final String type;
    public long date;
    public boolean waitingForSync;

    public Message(String body, Attachment attachment, Location location, String agentName, String type) {
        this.body = body;
        this.attachment = attachment;
        this.location = location;
        this.agentName = agentName;
        this.type = type;
        this.date = System.currentTimeMillis();
    }

    public boolean hasAttachments() {
        return attachment != null;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public boolean isUser() {
        return "user".equals(type);
    }

    public boolean isSystem() {
        return "system".equals(type);
    }

    /**
     * Reads a message in the form the server sends and forceSaveData stores.
     */
    public static Message fromJson(JSONObject json) throws JSONException {
        JSONObject file = json.optJSONObject("attachment");
        JSONObject place = json.optJSONObject("location");
        Message message = new Message(optText(json, "body"),
                file == null ? null : new Attachment(file.getString("url"), optText(file, "file_name"), optText(file, "content_type")),
                place == null ? null : new Location(place.getDouble("latitude"), place.getDouble("longitude")),
                optText(json, "agent_name"), json.getString("type"));
        message.id = optText(json, "id");
        message.date = json.getLong("date");
        message.waitingForSync = json.optBoolean("waiting_for_sync");
        return message;
    }

    /**
     * The text under name, or null when it is missing or a JSON null (which optString reads as "null").
     */
    public static String optText(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("body", body).put("agent_name", agentName)
                .put("type", type).put("date", date).put("waiting_for_sync", waitingForSync);
        if (attachment != null) {
            json.put("attachment", new JSONObject().put("url", attachment.dataURL)
                    .put("file_name", attachment.fileName).put("content_type", attachment.contentType));
        }
        if (location != null) {
            json.put("location", new JSONObject().put("latitude", location.latitude).put("longitude", location.longitude));
        }
        return json;
    }
}

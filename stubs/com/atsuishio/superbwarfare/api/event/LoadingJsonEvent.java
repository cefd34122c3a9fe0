// Stand-in for Superb Warfare's LoadingJsonEvent: posted while a data JSON (e.g. vehicle data) loads; listeners may rewrite it.
package com.atsuishio.superbwarfare.api.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.neoforged.bus.api.Event;

public class LoadingJsonEvent extends Event {
    private final String id;
    private String jsonStr;

    public LoadingJsonEvent(String id, String jsonStr) {
        this.id = id;
        this.jsonStr = jsonStr;
    }

    public String getId() {
        return id;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public JsonObject getAsGsonObject() {
        JsonElement element = JsonParser.parseString(jsonStr);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }
}

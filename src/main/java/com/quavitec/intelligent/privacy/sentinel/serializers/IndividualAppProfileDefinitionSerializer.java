/*
 * Writes one app's profile settings as a JSON object with seven keys in a fixed order, from
 * "packageName" to "protectionLevel". Every value goes through the Gson context, so types such as
 * enums or booleans are written by the context's own adapters. Each key is added on every call.
 */
package com.quavitec.intelligent.privacy.sentinel.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;

import java.lang.reflect.Type;

public class IndividualAppProfileDefinitionSerializer implements JsonSerializer<IndividualAppProfileDefinition> {
    @Override
    public JsonElement serialize(IndividualAppProfileDefinition src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        String packageName = src.getPackageName();
        JsonElement element = context.serialize(packageName);
        // A null result becomes JSON null instead of dropping the key, so an app with no version
        // name still yields "versionName": null.
        if (element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("packageName", element);
        element = context.serialize(src.getVersionName());
        if (element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("versionName", element);
        element = context.serialize(src.getMonitorSystemApp());
        if (element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("monitorSystemApp", element);
        element = context.serialize(src.getSentinelBlacklist());
        if (element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("sentinelBlacklist", element);
        element = context.serialize(src.getBlockInternet());
        if (element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("blockInternet", element);
        element = context.serialize(src.getBackgroundDataAllow());
        if (element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("backgroundDataAllow", element);
        element = context.serialize(src.getProtectionLevel());
        if (element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("protectionLevel", element);
        // The key names are literals here, so renaming a field or getter in the model does not
        // change the JSON; readers of this output depend on these exact keys.
        return jsonObject;
    }
}

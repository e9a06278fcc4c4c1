/*
 * Turns a decrypted profile definition into a JSON object with two keys, "applications" and
 * "profileVersion", in that order. Each value goes through the Gson context, so the list's
 * elements are written by whatever adapter the context holds for their type.
 */
package com.quavitec.intelligent.privacy.sentinel.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;

import java.lang.reflect.Type;
import java.util.List;

public class DecryptedProfileDefinitionSerializer implements JsonSerializer<DecryptedProfileDefinition> {
    @Override
    public JsonElement serialize(DecryptedProfileDefinition src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject jsonObject =new JsonObject();
        List<IndividualAppProfileDefinition> applications = src.getApplications();
        JsonElement element = context.serialize(applications);
        // A null element is replaced by JSON null so the "applications" key is still written, and
        // readers can rely on both keys being present.
        if(element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("applications", element);
        element = context.serialize(src.getProfileVersion());
        if(element == null) {
            element = JsonNull.INSTANCE;
        }

        jsonObject.add("profileVersion", element);
        return jsonObject;
    }
}

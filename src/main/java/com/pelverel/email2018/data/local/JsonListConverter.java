package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.Attachment;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class JsonListConverter {
    public static ArrayList<Attachment> fromJson(String value) {
        // The anonymous subclass keeps the element type ArrayList<Attachment> at runtime, which a
        // plain class literal would lose.
        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<Attachment>>() {
        }.getType();
        // This instance is configured with serializeNulls(), unlike the plain instance the other
        // converters use. Values written here should be read back here.
        return new com.google.gson.GsonBuilder().serializeNulls().create().fromJson(value, listType);
    }

    public static String toJson(ArrayList<Attachment> value) {
        return new com.google.gson.GsonBuilder().serializeNulls().create().toJson(value);
    }
}

package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.Attachment;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class JsonListConverter {
    public static ArrayList<Attachment> fromJson(String value) {
        // The anonymous subclass keeps the element type ArrayList<Attachment> at runtime, which a
        // plain class literal would lose.
        Type listType = new com.google.b.c.a_2<ArrayList<Attachment>>() {
        }.b();
        // This instance goes through two configuration calls, unlike the plain instance the other
        // converters use. Values written here should be read back here.
        return new com.google.b.g().a().b().a(value, listType);
    }

    public static String toJson(ArrayList<Attachment> value) {
        return new com.google.b.g().a().b().a(value);
    }
}

/*
 * Serializes a list of MailFolder objects to JSON and back, using a new Gson instance on each
 * call. The TypeToken keeps the element type for parsing.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.MailFolder;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EmailActionListConverter {
    public static ArrayList<MailFolder> fromJson(String value) {
        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<MailFolder>>() {
        }.getType();
        return new com.google.gson.Gson().fromJson(value, listType);
    }

    public static String toJson(ArrayList<MailFolder> value) {
        return new com.google.gson.Gson().toJson(value);
    }
}

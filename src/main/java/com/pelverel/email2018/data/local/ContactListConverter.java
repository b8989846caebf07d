/*
 * Converts a list of AccountSignature objects to a JSON string and back with Gson. The TypeToken
 * supplies the full generic list type, so parsing builds AccountSignature elements.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.AccountSignature;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ContactListConverter {
    public static ArrayList<AccountSignature> fromJson(String value) {
        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<AccountSignature>>() {
        }.getType();
        return new com.google.gson.Gson().fromJson(value, listType);
    }

    public static String toJson(ArrayList<AccountSignature> value) {
        return new com.google.gson.Gson().toJson(value);
    }
}

package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.MailFolder;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EmailActionListConverter {
    /**
     * Works on MailFolder lists. The anonymous subclass keeps that element type at runtime.
     */
    public static ArrayList<MailFolder> fromJson(String value) {
        Type listType = new com.google.b.c.a_2<ArrayList<MailFolder>>() {
        }.b();
        return new com.google.b.f().a(value, listType);
    }

    public static String toJson(ArrayList<MailFolder> value) {
        return new com.google.b.f().a(value);
    }
}

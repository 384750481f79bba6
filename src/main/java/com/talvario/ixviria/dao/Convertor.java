/*
 * Converts between a set of Answer objects and a single string. Gson turns each answer into JSON
 * text, and that text is written as a string element of a JSON array. toAnswerSet reverses the
 * process, and both directions turn null into null.
 */
package com.talvario.ixviria.dao;

import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.talvario.ixviria.api.model.Answer;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;

public class Convertor {
    public static String TAG = "com.talvario.ixviria.dao.Convertor";

    public static String fromAnswerSet(HashSet<Answer> hashSet) {
        if (hashSet == null) {
            return null;
        }
        Gson gson = new Gson();
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        try {
            jsonWriter.beginArray();
            Iterator<Answer> it = hashSet.iterator();
            while (it.hasNext()) {
                // Each element is the answer's JSON stored as a quoted string, so two answers give
                // ["{...}","{...}"]. The order follows HashSet iteration. On IOException the text
                // written so far is returned.
                jsonWriter.value(gson.toJson(it.next()));
            }
            jsonWriter.endArray();
            jsonWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception creating JSON", e);
        }
        return stringWriter.toString();
    }

    public static HashSet<Answer> toAnswerSet(String str) {
        Gson gson = new Gson();
        if (str == null) {
            return null;
        }
        StringReader stringReader = new StringReader(str);
        JsonReader jsonReader = new JsonReader(stringReader);
        HashSet<Answer> hashSet = new HashSet<>();
        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                // nextString expects the string elements written by fromAnswerSet. An object or
                // array element throws IllegalStateException, which is not caught here. Answers
                // that are equal under equals and hashCode collapse into one.
                hashSet.add(gson.fromJson(jsonReader.nextString(), Answer.class));
            }
            jsonReader.endArray();
        } catch (IOException e) {
            Log.e(TAG, "Exception parsing JSON", e);
        }
        return hashSet;
    }
}

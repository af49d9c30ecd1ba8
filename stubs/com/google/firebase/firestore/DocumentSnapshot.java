// Stand-in for Cloud Firestore's DocumentSnapshot: one JSON document.
package com.google.firebase.firestore;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class DocumentSnapshot {

    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    /**
     * Fills the class's public fields from the document's fields of the same names; the others
     * keep their defaults.
     */
    public <T> T toObject(Class<T> valueType) {
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !data.has(field.getName())) {
                    continue;
                }
                if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                    field.set(object, data.getBoolean(field.getName()));
                } else {
                    field.set(object, data.isNull(field.getName()) ? null : data.getString(field.getName()));
                }
            }
            return object;
        } catch (Exception e) {
            throw new RuntimeException("Could not map the document to " + valueType.getName(), e);
        }
    }
}

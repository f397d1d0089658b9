// Stand-in for midalib's SerializationHelpers (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialisation to and from a Base64 string (for Intent extras). Failures give null.
 */
public class SerializationHelpers {

    public static String serializeStringB64(Serializable obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(obj);
            }
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Serializable deserializeStringB64(String b64) {
        if (b64 == null)
            return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(b64, Base64.NO_WRAP)))) {
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

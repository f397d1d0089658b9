package it.drabevan.android.semcalib.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The user
 */

public class MyUser implements Serializable {
    private static final long serialVersionUID = -9173357543122892210L;

    private String idUser;
    private String tokenUser;
    private String first_name;
    private String last_name;
    private String nick_name;
    private String email;
    private JSONObject profile;
    private boolean privacyValid;

    /**
     * Non-null only for instances made by the error constructor. isError and isValid test
     * different fields.
     */
    private String error;

    /**
     * Error constructor
     * @param error Error message
     */
    public MyUser(String error) {
        // All user fields stay null and privacyValid stays false, so isValid returns false.
        this.error = error;
        this.idUser = null;
    }

    /**
     * Default constructor
     * @param id User identifier
     * @param token User token
     * @param first_name User first name
     * @param last_name User last name
     * @param email User email
     * @param nick User nick name
     * @param profileJson User profile in form of JSONObject.toString();
     * @param privacy User aggregation privacy
     */
    public MyUser(String id, String token, String first_name, String last_name, String email, String nick, String profileJson, boolean privacy) {
        this.error = null;
        this.idUser = id;
        this.tokenUser = token;
        this.first_name = first_name;
        this.last_name = last_name;
        this.nick_name = nick;
        this.email = email;
        // Any parsing failure leaves an empty profile, so this constructor never leaves profile
        // null.
        try {
            this.profile = new JSONObject(profileJson);
        } catch (Exception e) {
            this.profile = new JSONObject();
        }
        this.privacyValid = privacy;
    }

    /** Checks if the user is valid or not */
    public boolean isValid() { return idUser != null; }

    /** Checks if is an error or not */
    public boolean isError() { return error != null; }
    /** Returns the error */
    public String getError() { return error; }

    /** Returns the first name of the user */
    public String getFirstName() { return first_name; }
    /** Returns the last name of the user */
    public String getLastName() { return last_name; }
    /** Returns the nick name of the user */
    public String getNick() { return nick_name; }
    /** Returns the email of the user */
    public String getEmail() { return email; }
    /** Returns the id of the user */
    public String getId() { return idUser; }
    /** Returns the token of the user */
    public String getToken() { return tokenUser; }
    /** Returns the profile of the user */
    public JSONObject getProfile() { return profile; }
    /** Returns if the privacy is valid or not */
    public boolean isPrivacyValid() { return privacyValid; }



    /**
     * Forge a MyUser instance from a JSON stored in preferences.
     */
    public static MyUser forgeFromJSON(String json) {
        // Every field except privacyValid is required, and privacyValid defaults to true when
        // absent. Any missing field or bad JSON returns an error user with isValid false instead
        // of throwing.
        try {
            JSONObject obj = new JSONObject(json);
            return new MyUser(obj.getString("id"), obj.getString("token"), obj.getString("first_name"), obj.getString("last_name"), obj.getString("email"), obj.getString("nick_name"), obj.getJSONObject("profile").toString(), obj.optBoolean("privacyValid", true));
        } catch (Exception e) {
            e.printStackTrace();
            return new MyUser("INVALID_MYUSER_JSON");
        }
    }

    /**
     * Transforms a MyUser instance into a JSON for preferences.
     */
    public String toJsonPref() {
        // Writes the same keys that forgeFromJSON reads. org.json drops keys whose value is null,
        // so a user with a null field does not round-trip and comes back as an error user.
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", idUser);
            obj.put("token", tokenUser);
            obj.put("first_name", first_name);
            obj.put("last_name", last_name);
            obj.put("nick_name", nick_name);
            obj.put("email", email);
            obj.put("profile", profile);
            obj.put("privacyValid", privacyValid);
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A null result means nothing could be serialized.
            return null;
        }
    }
}

/*
 * Copies a user JSON document into fields once, at construction. id, name and account come from
 * the top level, email and active come from the nested user object, and parents is kept only when
 * it is present and not null. The getters simply return these stored fields.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

    private String id;
    private String name;
    private String email;
    private String account;
    private boolean active;
    private JSONArray parents;

    /**
     * All reads share one try block, so the first failure stops the rest and later fields stay
     * null or false. Because the user object is read first, a document without it leaves every
     * field unset.
     */
    public User(JSONObject jUser) {
        try {
            JSONObject userSubObject = jUser.getJSONObject("user");
            this.id = JsonHelper.getMongoID(jUser, "_id");
            this.name = jUser.getString("name");
            this.email = userSubObject.getString("email");
            this.account = JsonHelper.getMongoID(jUser, "account");
            this.active = userSubObject.getBoolean("active");
            // parents stays null when the key is absent or holds JSON null.
            if(!jUser.isNull("parents"))
                this.parents = jUser.getJSONArray("parents");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAccount() {
        return account;
    }

    public boolean isActive() {
        return active;
    }

    public JSONArray getParents() {
        return parents;
    }

}

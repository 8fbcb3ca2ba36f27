package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.GenderType;

/**
 * Profile changes sent to the server; the keys are those of ProfileOutput.
 */
public class ProfileUpdate extends Schema {
    @SerializedName("name")
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * "yyyy-MM-dd", or "" when the user gave none.
     */
    @SerializedName("birthday")
    private String birthday;

    /**
     * Stored as given. Formatting to yyyy-MM-dd is left to the caller.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Null is accepted and leaves the gender out of the request.
     */
    @SerializedName("gender")
    private String gender;

    /**
     * Stores the identifier string, not the enum.
     */
    public void setGender(GenderType type) {
        gender = type != null ? type.getIdentifier() : null;
    }
}

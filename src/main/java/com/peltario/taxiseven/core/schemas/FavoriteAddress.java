package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.UserFavoriteAddressType;

/**
 * A favourite address of the user. The user type is stored as its identifier string.
 */
public class FavoriteAddress extends Schema {
    /**
     * Only the server sets it. DeleteFavoriteAddressMethodRequest takes this id.
     */
    @SerializedName("id")
    private Integer id;

    public Integer getId() {
        return id;
    }

    @SerializedName("address")
    private Address address;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Null is accepted: an unknown type read back from the server is null, and a null type is left
     * out of the request.
     */
    @SerializedName("userType")
    private String userType;

    /**
     * Converted on each call. The raw string is kept, so an unknown identifier is sent back
     * unchanged unless setUserType is called.
     */
    public UserFavoriteAddressType getUserType() {
        return UserFavoriteAddressType.fromIdentifier(userType);
    }

    public void setUserType(UserFavoriteAddressType type) {
        userType = type != null ? type.getIdentifier() : null;
    }

    /**
     * Free text the user attaches to the address.
     */
    @SerializedName("commentary")
    private String commentary;

    public String getCommentary() {
        return commentary;
    }

    public void setCommentary(String commentary) {
        this.commentary = commentary;
    }
}

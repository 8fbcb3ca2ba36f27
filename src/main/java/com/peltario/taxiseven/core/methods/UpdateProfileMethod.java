/*
 * Wires "updateProfile" to UpdateProfileMethodRequest and UpdateProfileMethodResponse, passing
 * Method.Base the name, the response class token, the request and a listener typed to this class
 * and that response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.UpdateProfileMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.UpdateProfileMethodResponse;

public class UpdateProfileMethod extends Method.Base<UpdateProfileMethodRequest, UpdateProfileMethodResponse, UpdateProfileMethod> {
    public UpdateProfileMethod(UpdateProfileMethodRequest request, Method.ResultListener<UpdateProfileMethod, UpdateProfileMethodResponse> listener) {
        super("updateProfile", UpdateProfileMethodResponse.class, request, listener);
    }
}

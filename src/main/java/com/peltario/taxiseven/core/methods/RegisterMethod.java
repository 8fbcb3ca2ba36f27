/*
 * Connects "register" to RegisterMethodRequest and RegisterMethodResponse, forwarding to
 * Method.Base the name, the response class, the request and a listener typed to this class and
 * response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.RegisterMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.RegisterMethodResponse;

public class RegisterMethod extends Method.Base<RegisterMethodRequest, RegisterMethodResponse, RegisterMethod> {
    public RegisterMethod(RegisterMethodRequest request, Method.ResultListener<RegisterMethod, RegisterMethodResponse> listener) {
        super("register", RegisterMethodResponse.class, request, listener);
    }
}

/*
 * Maps "setForgottenThings" onto SetForgottenThingsMethodRequest and
 * SetForgottenThingsMethodResponse; the constructor forwards the name, the response class token,
 * the request and a listener whose generic types bind each result to this class and that response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.SetForgottenThingsMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.SetForgottenThingsMethodResponse;

public class SetForgottenThingsMethod extends Method.Base<SetForgottenThingsMethodRequest, SetForgottenThingsMethodResponse, SetForgottenThingsMethod> {
    public SetForgottenThingsMethod(SetForgottenThingsMethodRequest request, Method.ResultListener<SetForgottenThingsMethod, SetForgottenThingsMethodResponse> listener) {
        super("setForgottenThings", SetForgottenThingsMethodResponse.class, request, listener);
    }
}

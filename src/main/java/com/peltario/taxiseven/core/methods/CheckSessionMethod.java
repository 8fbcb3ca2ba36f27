/*
 * Defines the "checkSession" method object by fixing Method.Base's request, response and self type
 * parameters to the session-check types.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CheckSessionMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CheckSessionMethodResponse;

public class CheckSessionMethod extends Method.Base<CheckSessionMethodRequest, CheckSessionMethodResponse, CheckSessionMethod> {

    public CheckSessionMethod(
            CheckSessionMethodRequest request,
            Method.ResultListener<CheckSessionMethod, CheckSessionMethodResponse> listener)
    {
        // The name string and the response class are constants here. Only the request and the
        // listener vary per instance.
        super("checkSession", CheckSessionMethodResponse.class, request, listener);
    }
}

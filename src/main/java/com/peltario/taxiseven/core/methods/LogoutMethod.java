/*
 * Connects "logout" to LogoutMethodRequest and LogoutMethodResponse; Method.Base receives the
 * name, the response class, the request and a listener typed to this class and response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.LogoutMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.LogoutMethodResponse;

public class LogoutMethod extends Method.Base<LogoutMethodRequest, LogoutMethodResponse, LogoutMethod> {
    public LogoutMethod(LogoutMethodRequest request, Method.ResultListener<LogoutMethod, LogoutMethodResponse> listener) {
        super("logout", LogoutMethodResponse.class, request, listener);
    }
}

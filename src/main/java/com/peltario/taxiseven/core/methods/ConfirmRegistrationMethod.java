/*
 * Supplies Method.Base with the name "confirmRegistration", the matching request and response
 * schema types, and this class as its self type.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.ConfirmRegistrationMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.ConfirmRegistrationMethodResponse;

public class ConfirmRegistrationMethod extends Method.Base<
        ConfirmRegistrationMethodRequest,
        ConfirmRegistrationMethodResponse,
        ConfirmRegistrationMethod> {

    /**
     * The listener is declared against ConfirmRegistrationMethod and
     * ConfirmRegistrationMethodResponse, so a listener typed for another method cannot be passed
     * here.
     */
    public ConfirmRegistrationMethod(
            ConfirmRegistrationMethodRequest request,
            Method.ResultListener<ConfirmRegistrationMethod, ConfirmRegistrationMethodResponse> listener)
    {
        super("confirmRegistration", ConfirmRegistrationMethodResponse.class, request, listener);
    }
}

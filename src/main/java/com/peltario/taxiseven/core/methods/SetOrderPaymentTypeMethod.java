/*
 * Binds "setOrderPaymentType" to SetOrderPaymentTypeMethodRequest and
 * SetOrderPaymentTypeMethodResponse, handing Method.Base the name, the response class token, the
 * request and a listener whose generic types tie each result to this class and that response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.SetOrderPaymentTypeMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.SetOrderPaymentTypeMethodResponse;

public class SetOrderPaymentTypeMethod extends Method.Base<SetOrderPaymentTypeMethodRequest, SetOrderPaymentTypeMethodResponse, SetOrderPaymentTypeMethod> {
    public SetOrderPaymentTypeMethod(SetOrderPaymentTypeMethodRequest request, Method.ResultListener<SetOrderPaymentTypeMethod, SetOrderPaymentTypeMethodResponse> listener) {
        super("setOrderPaymentType", SetOrderPaymentTypeMethodResponse.class, request, listener);
    }
}

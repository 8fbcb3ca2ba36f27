/*
 * Supplies Method.Base with the name "createPaymasterToken", its request and response schema
 * types, and this class as its self type.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.CreatePaymasterTokenMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreatePaymasterTokenMethodResponse;

public class CreatePaymasterTokenMethod extends Method.Base<
        CreatePaymasterTokenMethodRequest,
        CreatePaymasterTokenMethodResponse,
        CreatePaymasterTokenMethod> {

    /**
     * The listener must be typed for CreatePaymasterTokenMethod and its response, so listeners
     * built for other methods do not compile here.
     */
    public CreatePaymasterTokenMethod(
            CreatePaymasterTokenMethodRequest request,
            Method.ResultListener<CreatePaymasterTokenMethod, CreatePaymasterTokenMethodResponse> listener)
    {
        super("createPaymasterToken", CreatePaymasterTokenMethodResponse.class, request, listener);
    }
}

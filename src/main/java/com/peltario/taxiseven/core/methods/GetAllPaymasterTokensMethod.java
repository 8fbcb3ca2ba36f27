/*
 * Supplies Method.Base with the name "getAllPaymasterTokens", the token-listing request and
 * response types, and this class as its self type.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetAllPaymasterTokensMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllPaymasterTokensMethodResponse;

public class GetAllPaymasterTokensMethod extends Method.Base<
        GetAllPaymasterTokensMethodRequest,
        GetAllPaymasterTokensMethodResponse,
        GetAllPaymasterTokensMethod> {

    /**
     * The listener is declared against GetAllPaymasterTokensMethod and its response, so listeners
     * built for other methods do not compile here.
     */
    public GetAllPaymasterTokensMethod(
            GetAllPaymasterTokensMethodRequest request,
            Method.ResultListener<GetAllPaymasterTokensMethod, GetAllPaymasterTokensMethodResponse> listener)
    {
        super("getAllPaymasterTokens", GetAllPaymasterTokensMethodResponse.class, request, listener);
    }
}

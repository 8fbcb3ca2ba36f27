/*
 * Packs the name "getAllTariffs" and its request and response schema types into one Method.Base
 * subclass built from a request and a listener.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.GetAllTariffsMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllTariffsMethodResponse;

public class GetAllTariffsMethod extends Method.Base<
        GetAllTariffsMethodRequest,
        GetAllTariffsMethodResponse,
        GetAllTariffsMethod> {

    public GetAllTariffsMethod(
            GetAllTariffsMethodRequest request,
            Method.ResultListener<GetAllTariffsMethod, GetAllTariffsMethodResponse> listener)
    {
        // "getAllTariffs" and GetAllTariffsMethodResponse.class are the same for every instance.
        // Only the request and the listener vary.
        super("getAllTariffs", GetAllTariffsMethodResponse.class, request, listener);
    }
}

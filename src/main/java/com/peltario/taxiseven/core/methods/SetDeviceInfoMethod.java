/*
 * Maps the name "setDeviceInfo" onto SetDeviceInfoMethodRequest and SetDeviceInfoMethodResponse,
 * passing Method.Base the name, the response class token, the request and a listener typed to this
 * class and that response.
 */
package com.peltario.taxiseven.core.methods;

import com.dalvelia.core.Method;
import com.peltario.taxiseven.core.schemas.requests.SetDeviceInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.SetDeviceInfoMethodResponse;

public class SetDeviceInfoMethod extends Method.Base<SetDeviceInfoMethodRequest, SetDeviceInfoMethodResponse, SetDeviceInfoMethod> {
    public SetDeviceInfoMethod(SetDeviceInfoMethodRequest request, Method.ResultListener<SetDeviceInfoMethod, SetDeviceInfoMethodResponse> listener) {
        super("setDeviceInfo", SetDeviceInfoMethodResponse.class, request, listener);
    }
}

/*
 * Request body for listing all tariffs; it declares no fields beyond RequestSchema.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.dalvelia.core.RequestSchema;

public class GetAllTariffsMethodRequest extends RequestSchema
{
}

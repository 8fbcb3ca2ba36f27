/*
 * Response to creating feedback; its Result declares no fields, so it carries no payload data.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;

public class CreateFeedbackMethodResponse extends ServerResponseSchema<CreateFeedbackMethodResponse.Result>
{
    public static class Result extends Schema
    {
    }
}

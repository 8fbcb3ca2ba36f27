package com.peltario.taxiseven.core.schemas;

import com.dalvelia.core.Schema;

/**
 * An entry of an order's history (OrderOutput.history). Nothing reads its content.
 */
public class OrderHistoryItem extends Schema {
}

package com.rarepebble.dietdiary.purchase

/**
 * The single SKU identifier used for the premium purchase.
 */
private const val SKU_PREMIUM = "premium"

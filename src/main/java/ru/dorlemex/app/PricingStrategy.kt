/*
 * Ways PricingCalculator combines combo part prices; serializable.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable enum class PricingStrategy { MAX, AVG, SUM, FIXED }

/*
 * Two styles a displayed amount can take: expense or neutral.
 */
package com.pribenex.ui.components

enum class AmountVariant { Expense, Neutral }

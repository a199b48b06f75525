/*
 * Predicate that returns true only for values that are Android Activity instances.
 */
package com.dalratec.overmobile.ui

import android.app.Activity

private object ActivityFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean = value is Activity
}

/*
 * Inflates a layout resource with this ViewGroup as its parent, so the parent's layout params
 * apply, without attaching the view unless asked.
 */
@file:JvmName("ViewGroupUtil")
@file:JvmMultifileClass

package app.unhook.android.util

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToParent: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutRes, this, attachToParent)

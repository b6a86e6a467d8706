/*
 * Returns the fragment's arguments, first creating and attaching an empty Bundle when none exist,
 * so that writes to it persist.
 */
package br.com.syrotix.extensions

import android.os.Bundle
import androidx.fragment.app.Fragment

fun Fragment.fragArguments(): Bundle = arguments ?: Bundle().also { arguments = it }

package com.calravel.pma

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment

/**
 * bundleOfLaunchArgs and launchArgs must use this one key to agree.
 */
internal const val LAUNCH_ARGS = "launchArgs"

/** A screen's launch arguments as a Bundle (intent extras or fragment arguments). */
fun bundleOfLaunchArgs(args: Parcelable) = Bundle().apply { putParcelable(LAUNCH_ARGS, args) }

/**
 * requireArguments throws when the fragment has no arguments. The result is null when no launch
 * args were put.
 */
val Fragment.launchArgs: Parcelable? get() = requireArguments().getParcelable(LAUNCH_ARGS)

/*
 * Loads an animation resource, stores it on the view and starts it immediately.
 */
package com.zalvalor.eguide.utils

import android.support.annotation.AnimRes
import android.view.View
import android.view.animation.AnimationUtils

fun View.playAnimation(@AnimRes animationId: Int) {
    animation = AnimationUtils.loadAnimation(context, animationId)
    startAnimation(animation)
}

/*
 * Connects a Coil splash image request to suspended coroutines. An error resumes one continuation
 * with false. A success sets the splash view to fit-center and resumes another with true.
 */
package com.jalnodex.androidtv

import android.widget.ImageView

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class SplashImageListener(private val errorCont: CancellableContinuation<Boolean>, private val activity: MainActivity, private val successCont: CancellableContinuation<Boolean>) : ImageRequest.Listener { override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}

    override fun onError(request: ImageRequest, result: ErrorResult) {
        // The isActive check skips continuations that are already resumed or cancelled.
        if (errorCont.isActive) errorCont.resume(false)
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        activity.imgSplash.scaleType = ImageView.ScaleType.FIT_CENTER
        // The isActive check likewise skips continuations that are already resumed or cancelled.
        if (successCont.isActive) successCont.resume(true)
    }
}

/*
 * Factory functions that DirectCall uses to get each task or reply handler as a plain function
 * type. Most of them return the wrapping object itself. Some instead return a lambda that builds a
 * new instance and invokes it on every run. For the StartRecording classes shown whose invoke
 * returns Unit?, that lambda is what turns them into a () -> Unit.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.pc.Recorder
import java.util.TimerTask

// The tasks and callbacks DirectCall hands to its threads, each built from its own class.

internal fun selectAudioDeviceTask(call: DirectCall, audioDevice: AudioDevice, handler: CompletionHandler?): () -> Unit =
    DirectCallSelectAudioDevice(call, audioDevice, handler)

/**
 * The handler's result is posted again through SendBirdCall.runOnThreadOption.
 */
internal fun selectVideoDeviceCompletion(handler: CompletionHandler?): CompletionHandler? = SelectVideoDeviceResultHandler(handler)

/**
 * When run, it reports 1800401 to the handler.
 */
internal fun selectVideoDeviceFallback(handler: CompletionHandler?): () -> Unit = SelectVideoDeviceFailure(handler)

/**
 * A new SwitchCameraFailure is built and invoked each time the lambda runs.
 */
internal fun switchCameraFallback(handler: CompletionHandler?): () -> Unit = { SwitchCameraFailure(handler)() }

internal fun switchCameraCompletion(handler: CompletionHandler?): CompletionHandler? = SwitchCameraResultHandler(handler)

/**
 * StartRecordingUnsupported already returns Unit, so it is returned directly; it reports 1800616.
 */
internal fun startRecordingUnsupported(handler: RecordingStartedHandler?): () -> Unit = StartRecordingUnsupported(handler)

/**
 * StartRecordingNotConnected is a () -> Unit?, so it is wrapped in a lambda; it reports 1800610.
 */
internal fun startRecordingNotConnected(handler: RecordingStartedHandler?): () -> Unit = { StartRecordingNotConnected(handler)() }

/**
 * This reports 1800612.
 */
internal fun startRecordingAlreadyRecording(handler: RecordingStartedHandler?): () -> Unit = { StartRecordingAlreadyRecording(handler)() }

/**
 * This reports 1800611.
 */
internal fun startRecordingVideoRequired(handler: RecordingStartedHandler?): () -> Unit = { StartRecordingVideoRequired(handler)() }

/**
 * This reports 1800614.
 */
internal fun startRecordingFailure(handler: RecordingStartedHandler?): () -> Unit = { StartRecordingFailure(handler)() }

internal fun startRecordingStarted(
    recorder: Recorder, callId: String?, call: DirectCall, options: RecordingOptions, handler: RecordingStartedHandler?
): () -> Unit = DirectCallStartRecordingStarted(recorder, callId, call, options, handler)

internal fun startRecordingFailed(
    e: SendBirdException?, call: DirectCall, options: RecordingOptions, handler: RecordingStartedHandler?
): () -> Unit = DirectCallStartRecordingFailed(e, call, options, handler)

internal fun updateCustomItemsNoCallId(handler: CustomItemsHandler?): () -> Unit = { UpdateCustomItemsFailure(handler)() }

internal fun updateCustomItemsCompletion(call: DirectCall, handler: CustomItemsHandler?): (Command?, SendBirdException?) -> Unit =
    UpdateCustomItemsCallback(call, handler)

/**
 * The handler gets 1800300 with the message "Invalid parameter: callId.".
 */
internal fun deleteCustomItemsNoCallId(handler: CustomItemsHandler?): () -> Unit = DeleteCustomItemsFailure(handler)

/**
 * The call's items change only when the reply is a DeleteCustomItemsResponse with no error and a
 * non-null map. Any other reply gives the request's error, or 1800208 if there is none.
 */
internal fun deleteCustomItemsCompletion(call: DirectCall, handler: CustomItemsHandler?): (Command?, SendBirdException?) -> Unit =
    DeleteCustomItemsCallback(call, handler)

/**
 * This reports 1800600 with no image.
 */
internal fun captureVideoViewNotVideoCall(handler: CaptureVideoViewHandler?): () -> Unit = CaptureVideoViewNotVideoCall(handler)

/**
 * This reports 1800602 with no image.
 */
internal fun captureVideoViewNotConnected(handler: CaptureVideoViewHandler?): () -> Unit = CaptureVideoViewNotConnected(handler)

internal fun sendAcceptRequestCompletion(options: CallOptions, call: DirectCall): (Command?, SendBirdException?) -> Unit =
    DirectCallSendAcceptRequest(options, call)

internal fun statsTimerTask(call: DirectCall, isReconnected: Boolean): TimerTask = StatsTimerTask(call, isReconnected)

internal fun startAudioManagerTask(call: DirectCall): () -> Unit = DirectCallStartAudioManager(call)

package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DirectCallSnapshot

/**
 * The call's state as the server last saw it, sent after that call's missed signals.
 */
internal class DirectCallSnapshotCommand(val callId: String, val snapshot: DirectCallSnapshot?) : InternalCommand

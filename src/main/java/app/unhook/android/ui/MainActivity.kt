package app.unhook.android.ui

import kotlinx.coroutines.experimental.ThreadPoolDispatcher
import kotlinx.coroutines.experimental.newSingleThreadContext

private const val ARG_REQUEST_GOOGLE_INTEGRATION = "request_google_integration"

private const val REQUEST_CODE_REQUEST_OAUTH = 102

/**
 * One thread runs all Amplitude work, one task at a time in order.
 */
internal val amplitudeDispatcher: ThreadPoolDispatcher = newSingleThreadContext("Amplitude")

package unified.vpn.sdk

/**
 * What a connection start report sends: the event to fill (kept for the end report) and when the
 * start began, in wall-clock milliseconds.
 */
class ConnectionReportingConfig(
    val event: EventConnectionStart,
    val startTime: Long
)

package unified.vpn.sdk

/**
 * Schedule of the connection probes: each round of tests may take up to timeoutSeconds, and a
 * round runs when the connection comes up and then every everySeconds.
 */
class ProbeConfig(val timeoutSeconds: Long, val everySeconds: Long)

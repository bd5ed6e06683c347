package unified.vpn.sdk

/**
 * Outcome of one connection test; a null error means the test passed.
 */
class ConnectionTestResult(val error: String?)

package asia.aijh.dispatch

/**
 * Four log severities, whose ordinals run from DEBUG to ERROR.
 */
enum class LogLevel { DEBUG, INFO, WARN, ERROR }

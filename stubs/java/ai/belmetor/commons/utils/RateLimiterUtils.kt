// Stand-in for the host SDK's rate-limit marker: a crash id given while rate limited carries this prefix.
package ai.belmetor.commons.utils

const val RATE_LIMITED_ID_PREFIX = "RATE_LIMITED_ID_"

fun String.hasRateLimitedPrefix() = startsWith(RATE_LIMITED_ID_PREFIX)

/*
 * Constants identifying the build's project version, branch and commit.
 */
package com.welvetix.pos

object BuildConfig {
    const val PROJECT_VERSION = "5.1.3"
    const val GIT_BRANCH = "HEAD"
    const val GIT_COMMIT = "d4fbcdb1f0f098896e5b2cdf76fc58961695f2c6"
}

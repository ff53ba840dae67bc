/*
 * Version constants for the server; name joins the three parts, giving "3.7.4".
 */
package com.welvetix.desktop.server

object Version {
    const val major = 3
    const val minor = 7
    const val patch = 4
    /**
     * Gives 30,000,000 + 7,000,000 + 40,000 = 37,040,000.0, as a Double.
     */
    const val code = (major * 10_000_000.0) + (minor * 1_000_000.0) + (patch * 10_000.0)
    const val name = "$major.$minor.$patch"
}

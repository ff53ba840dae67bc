/*
 * Describes the identifiers and endpoints a session carries. SessionAware stores each one in a
 * private field that starts as an empty string. It exposes read-only properties and setter-style
 * functions to change them. Valid and Invalid add only the valid flag, differing just in its
 * default.
 */
package com.welvetix.pos.type

interface Session {
    val valid: Boolean
    val marketplace: String
    val seller: String
    var terminal: String
    val accessKey: String
    val lambdaEndpoint: String
    val hostEndpoint: String
    val asyncConfirmEndpoint: String
    /**
     * Until its setter function is called, each property reads as an empty string rather than
     * null.
     */
    abstract class SessionAware : Session {
        private var _marketplace = ""
        private var _seller = ""
        private var _terminal = ""
        private var _accessKey = ""
        private var _lambdaEndpoint = ""
        private var _hostEndpoint = ""
        private var _asyncConfirmEndpoint = ""

        override val marketplace: String
            get() = _marketplace
        fun marketplace(id: String) {
            _marketplace = id
        }

        override val seller: String
            get() = _seller
        fun seller(id: String) {
            _seller = id
        }

        /**
         * terminal is the only member writable both as a property and through terminal(). Both
         * paths update the same backing field, while the other members change only through their
         * functions.
         */
        override var terminal: String
            get() = _terminal
            set(value) {
                _terminal = value
            }
        fun terminal(terminal: String) {
            _terminal = terminal
        }

        override val accessKey: String
            get() = _accessKey
        fun accessKey(accessKey: String) {
            _accessKey = accessKey
        }

        override val lambdaEndpoint: String
            get() = _lambdaEndpoint
        fun lambdaEndpoint(lambdaEndpoint: String) {
            _lambdaEndpoint = lambdaEndpoint
        }

        override val hostEndpoint: String
            get() = _hostEndpoint
        fun hostEndpoint(hostEndpoint: String) {
            _hostEndpoint = hostEndpoint
        }

        override val asyncConfirmEndpoint: String
            get() = _asyncConfirmEndpoint
        fun asyncConfirmEndpoint(asyncConfirmEndpoint: String) {
            _asyncConfirmEndpoint = asyncConfirmEndpoint
        }
    }

    /**
     * valid is the only primary-constructor property, so the data-class equals and hashCode look
     * at valid alone. Two Valid sessions with different sellers compare equal.
     */
    data class Valid(override val valid: Boolean = true) : SessionAware()
    /**
     * The type and the flag are independent: the default here is false, but the constructor
     * accepts true as well.
     */
    data class Invalid(override val valid: Boolean = false) : SessionAware()
}

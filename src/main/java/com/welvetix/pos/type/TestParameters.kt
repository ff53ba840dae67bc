/*
 * Declares three boolean switches that force timeouts before FPS, after FPS, or while sending SCR.
 * A base class keeps each switch in a private field with its own setter, and a data class takes
 * all three as constructor values that default to false.
 */
package com.welvetix.pos.type

interface TestParameters {

    val timeoutBeforeFPS: Boolean
    val timeoutAfterFPS: Boolean
    val timeoutSendingSCR: Boolean

    data class TestParametersData(

        override val timeoutAfterFPS: Boolean = false,
        override val timeoutBeforeFPS: Boolean = false,
        override val timeoutSendingSCR: Boolean = false
    ): TestParametersAware()

    abstract class TestParametersAware : TestParameters {

        /**
         * Every switch starts false until its matching setter runs.
         */
        private var _timeoutBeforeFPS: Boolean = false
        private var _timeoutAfterFPS: Boolean = false
        private var _timeoutSendingSCR: Boolean = false

        override val timeoutBeforeFPS: Boolean
            get() = _timeoutBeforeFPS

        fun timeoutBeforeFPS(value: Boolean) {_timeoutBeforeFPS = value }


        override val timeoutAfterFPS: Boolean
            get() = _timeoutAfterFPS

        fun timeoutAfterFPS(value: Boolean) {_timeoutAfterFPS = value }


        override val timeoutSendingSCR: Boolean
            get() = _timeoutSendingSCR

        fun timeoutSendingSCR(value: Boolean) {_timeoutSendingSCR = value}
    }
}

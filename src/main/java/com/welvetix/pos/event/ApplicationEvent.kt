/*
 * Names the screen, terminal activation, payment, card reading, PIN entry and prompt steps that
 * can be raised as events. The empty companion object lets companion extension members be declared
 * on the enum from elsewhere.
 */
package com.welvetix.pos.event

enum class ApplicationEvent {
	LaunchBuiltInScreen,
	LaunchExternalScreen,
	FinishScreen,
	StartActiveTerminal,
	CompleteActiveTerminal,

	StartPaymentProcess,
	CompletePaymentProcess,

	StartContactlessReading,
	CompleteContactlessReading,

	StartCardReading,
	StartCardReadingAgain,
	CompleteCardReading,

	StartPinInput,
	CompletePinInput,
	PinCharacterInserted,
	PinCharacterRemoved,
	PinCleared,
	VerifyDevice,

	ApprovedPleaseSign,
	AuthorisingPleaseWait,
	TryAnotherCard,
	CancelTransaction;

	companion object
}

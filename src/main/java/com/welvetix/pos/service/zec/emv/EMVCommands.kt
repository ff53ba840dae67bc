/*
 * Declares the layouts of the terminal commands, one class per three-letter code, each built on
 * EMVCommand. Each property initializer calls one of the base class's field builders (number,
 * text, flag, binary, dynamic, segment, raw, gorge), passing a key and usually a size, and may
 * chain bounds, a required mark or padding onto it. Shared holds the commands that pass only their
 * code to the base constructor. The V-interfaces hold the PIX, CHR and SCR variants, which also
 * pass a version number. Some classes switch off the copying of the command name, length or
 * version in an init block before their fields are declared.
 */
package com.welvetix.pos.service.zec.emv

interface EMVCommands {

    /**
     * Every class in Shared calls EMVCommand with only its three-letter code; none passes a
     * version. They are nested in an interface, so they are created as EMVCommands.Shared.XXX()
     * with no outer instance.
     */
    interface Shared {

        class OPN : EMVCommand( "OPN" ) {

            /**
             * Size 2 and bounds 0 to 99 match, since two decimal digits reach at most 99.
             */
            val serialPort = number( "serial_port", 2 ).range( 0, 99 )
            
        }

        class DWK : EMVCommand( "DWK" ) {

            /**
             * Size 1 with bounds 0 to 3, so the single digit is held below its largest value of 9.
             */
            val encryptionMode = number( "encryption_mode", 1 ).min( 0 ).max( 3 )
            /**
             * The key text is sized 256 and the exponent 6; both are marked required, unlike
             * EncryptionMode.
             */
            val publicKey = text( "public_key", 256 ).required()
            val publicKeyExponent = text( "public_key_exponent", 6 ).required()
            
        }

        class CKE : EMVCommand( "CKE" ) {

            /**
             * Kotlin runs init blocks and property initializers in textual order, so this call
             * happens before any flag below is declared. Unlike most classes here, CKE turns off
             * only version copying and leaves length copying at the base default.
             */
            init {

                setCopyCommandVersionEnabled( false )

            }

            /**
             * The four flags take no size argument, unlike number and text fields.
             */
            val keyboardEnabled = flag( "key_board_enabled" )
            val magneticStripCardEnabled = flag( "magnetic_strip_card_enabled" )
            val chipCardEnabled = flag( "chip_card_enabled" )
            val contactlessEnabled = flag( "contactless_enabled" )
            
        }

        class CLO : EMVCommand( "CLO" ) {

            /**
             * Length and version copying are both switched off before the single dynamic field is
             * declared; the same pair of calls recurs in CPS, DSA, DSP, RMC, VTF, VTS, VTL, DSB,
             * QRC, CPF, FPS and FPF.
             */
            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            /**
             * The dynamic builder takes a key and 3 here; other classes pass 4, 5 or 6 for the
             * same builder.
             */
            val message = dynamic( "message", 3 )

        }

        class CPS : EMVCommand( "CPS" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            /**
             * The three receipt-related fields pass 3, 4 and 4 to dynamic; VTS below declares the
             * same keys with the same arguments.
             */
            val receiptPrintEnabled = dynamic( "receipt_print_enabled", 3 )
            val vendorReceipt = dynamic( "vendor_receipt", 4 )
            val customerReceipt = dynamic( "customer_receipt", 4 )

        }

        class DSA : EMVCommand( "DSA" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            /**
             * DSA and DSP have the same shape and differ only in code and key.
             */
            val message = dynamic( "display_application_message", 3 )

        }

        class DSP : EMVCommand( "DSP" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            val message = dynamic( "display_terminal_message", 3 )

        }

        class END : EMVCommand( "END" ) {

            /**
             * Only length copying is turned off; version copying is left at the base default.
             */
            init {

                setCopyCommandLengthEnabled( false )

            }

        }

        class GIN : EMVCommand( "GIN" ) {

            /**
             * Size 2 with bounds 0 to 99, the same pattern as OPN and GTS.
             */
            val type = number( "type", 2 ).min( 0 ).max( 99 )

        }

        class GPN : EMVCommand( "GPN" ) {

            init {

                // GPN, CSR, SMS and ECL share this shape: length copying off and one dynamic
                // payload of argument 3.
                setCopyCommandLengthEnabled( false )

            }

            /**
             * The key is written with a capital letter, unlike the lowercase "payload" keys in
             * VTL, CSR, SMS and ECL.
             */
            val Payload = dynamic( "Payload", 3 )

        }

        class GTK : EMVCommand( "GTK" ) {

            /**
             * Both key numbers are two digits wide with bounds 0 to 99, but neither is marked
             * required, while the two 32-wide text fields below are.
             */
            val firstKey = number( "first_key", 2 ).min( 0 ).max( 99 )
            val secondKey = number( "second_key", 2 ).min( 0 ).max( 99 )
            val marketplace = text( "marketplace", 32 ).required()
            val seller = text( "seller", 32 ).required()

        }

        class GTS : EMVCommand( "GTS" ) {

            val locale = number( "locale", 2 ).min( 0 ).max( 99 )

        }

        class RMC : EMVCommand( "RMC" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            val message = dynamic( "message", 3 )

        }

        class TLI : EMVCommand( "TLI" ) {

            /**
             * Acquirer is the only field in the file that chains min, max and required together.
             */
            val acquirer = number( "acquirer", 2 ).min( 0 ).max( 99 ).required()
            val timestamp = text( "timestamp", 10 ).required()

        }

        class TLR : EMVCommand( "TLR" ) {

            /**
             * TLR turns off version copying first and length copying second, the reverse of the
             * other classes that turn off both.
             */
            init {

                setCopyCommandVersionEnabled( false )
                setCopyCommandLengthEnabled( false )

            }

            /**
             * The table record is declared as a long list of fixed-size fields. AidSize is the
             * only number field in it without required(), while Aid beside it is required with
             * size 32.
             */
            val length = number( "length", 3 ).required()
            val position = number( "position", 2 ).required()
            val bcSize = number( "bc_size", 3 ).required()
            val tableId = number( "table_id", 1 ).required()
            val acquirer = number( "acquirer", 2 ).required()
            val registryId = number( "registry_id", 2 ).required()
            val aidSize = number( "aid_size", 2 )
            val aid = text( "aid", 32 ).required()
            val applicationType = number( "application_type", 2 ).required()
            val applicationAcqName = text( "application_acq_name", 16 ).required()
            val emvApplicationPattern = number( "emv_app_pattern", 2 ).required()
            /**
             * The three version numbers are each text of size 4, unlike Acquirer or TerminalType,
             * which are number fields.
             */
            val applicationVersionNumber1 = text( "application_version_number_1", 4 ).required()
            val applicationVersionNumber2 = text( "application_version_number_2", 4 ).required()
            val applicationVersionNumber3 = text( "application_version_number_3", 4 ).required()
            val terminalCountryCode = number( "terminal_country_code", 3 ).required()
            val transactionCurrencyCode = number( "transaction_currency_code", 3 ).required()
            val transactionCurrencyExponent = number( "transaction_currency_exponent", 1 ).required()
            val merchantIdentifier = text( "merchant_identifier", 15 ).required()
            val merchantCategoryCode = text( "merchant_category_code", 4 ).required()
            val terminalId = text( "terminal_id", 8 ).required()
            val terminalCapabilities = text( "terminal_capabilities", 6 ).required()
            val additionalTerminalCapabilities = text( "additional_terminal_capabilities", 10 ).required()
            val terminalType = number( "terminal_type", 2 ).required()
            val terminalActionCodeDefault = text( "terminal_action_code_default", 10 ).required()
            val terminalActionCodeDenial = text( "terminal_action_code_denial", 10 ).required()
            val terminalActionCodeOnline = text( "terminal_action_code_online", 10 ).required()
            val terminalFloorLimit = text( "terminal_floor_limit", 8 ).required()
            val transactionCategoryCode = text( "transaction_category_code", 1 ).required()
            val contactlessAction = text( "contactless_action", 1 ).required()
            val terminalHandlingCapacityForReferredAID = number( "terminal_handling_capacity_for_referred_aid", 1 ).required()
            val terminalReaderCtlsTransactionLimit = text( "terminal_reader_ctls_transaction_limit", 8 ).required()
            val terminalReaderCtlsTransactionFloorLimit = text( "terminal_reader_ctls_transaction_floor_limit", 8 ).required()
            val terminalReaderCVMRequiredLimit = text( "terminal_reader_cvm_required_limit", 8 ).required()

            /**
             * These keys switch to camelCase, while the fields above use snake_case keys.
             */
            val payPassMagStripeApplicationVersionNumber = text( "payPassMagStripeApplicationVersionNumber", 4 ).required()
            val ctlsApplicationSelectionMethod = number( "ctlsApplicationSelectionMethod", 1 ).required()
            /**
             * Tdol and Ddol are each text sized 40.
             */
            val tdol = text( "tDol", 40 ).required()
            val ddol = text( "dDol", 40 ).required()
            val authorizationResponseCodes = text( "authorizationResponseCodes", 8 ).required()
            val terminalActionCodeCtlsDefault = text( "terminalActionCodeCtlsDefault", 10 ).required()
            val terminalActionCodeCtlsDenial = text( "terminalActionCodeCtlsDenial", 10 ).required()
            val terminalActionCodeCtlsOnline = text( "terminalActionCodeCtlsOnline", 10 ).required()

            /**
             * The record ends with two dynamic fields of argument 3, placed after all the
             * fixed-size fields.
             */
            val requiredEmvFlagsSize = dynamic( "requiredEmvFlagsSize", 3)
            val optionalSize = dynamic( "optionalSize", 3)
        }

        /**
         * TLE declares no fields and keeps the base default copy settings, as do VOL and REP.
         */
        class TLE : EMVCommand( "TLE" ) {}

        class TLX : EMVCommand( "TLX" ) {

            /**
             * Unlike TLR, TLX starts at Position and has no Length field. It keeps the base
             * default copy settings.
             */
            val position = number( "position", 2 ).required()
            val bcSize = number( "bc_size", 3 ).required()
            val tableId = number( "table_id", 1 ).required()
            val acquirer = number( "acquirer", 2 ).required()
            val registryId = number( "registry_id", 2 ).required()
            val registeredAppProviderId = text( "registered_app_provider_id", 10 ).required()
            /**
             * Capkidx is text sized 2; bcIgnored below, with a lowercase property name, is the
             * only field in TLX not marked required.
             */
            val capkidx = text( "capkidx", 2 ).required()
            val bcIgnored = text( "bc_ignored", 2 )
            val capkExponentSize = number( "capk_exponent_size", 1 ).required()
            val capkExponent = text( "capk_exponent", 6 ).required()
            val capkModulusSize = number( "capk_modulus_size", 3 ).required()
            /**
             * The modulus text is sized 496 and the exponent text 6, each next to a number field
             * holding its size (3 and 1 digits).
             */
            val capkModulus = text( "capk_modulus", 496 ).required()
            val checkSumStatus = number( "check_sum_status", 1 ).required()
            val checkSumPubKey = text( "check_sum_pub_key", 40 ).required()
            /**
             * A number field sized 42, marked required like the rest of the class.
             */
            val bcUnusable = number( "bc_unusable", 42 ).required()

        }

        class VOL : EMVCommand( "VOL" ) {}

        class VOI : EMVCommand( "VOI" ) {

            val marketplace = text( "marketplace", 32 ).required()
            val seller = text( "seller", 32 ).required()
            /**
             * PublishableKey is sized 33, one more than the 32 of Marketplace, Seller and
             * Transaction.
             */
            val publishableKey = text( "publishable_key", 33 ).required()
            val transaction = text( "transaction", 32 ).required()
            /**
             * Padding is set through separate padCharacter and padDirection calls here, while the
             * PIX, CHR and SCR classes use the combined pad(' ', Right) call for the same effect.
             */
            val identifier = text( "identifier", 20 ).padCharacter( ' ' ).padDirection( CommandAttribute.PadDirection.Right ).required()

        }

        class VTF : EMVCommand( "VTF" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            /**
             * VTF and CPF declare a single dynamic message with argument 6, against 3 for the
             * other message commands.
             */
            val message = dynamic( "message", 6 )

        }

        class VTS : EMVCommand( "VTS" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            /**
             * VTS has the same fields, keys and arguments as CPS.
             */
            val receiptPrintEnabled = dynamic( "receipt_print_enabled", 3 )
            val vendorReceipt = dynamic( "vendor_receipt", 4 )
            val customerReceipt = dynamic( "customer_receipt", 4 )

        }

        class VTL : EMVCommand( "VTL" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            /**
             * The payload uses dynamic argument 6, as VTF does.
             */
            val Payload = dynamic( "payload", 6 )

        }

        class TKN : EMVCommand( "TKN" ) {

            /**
             * The token is text sized 3 and required.
             */
            val token = text( "token", 3 ).required()

        }

        class LGN : EMVCommand( "LGN" ) {

            /**
             * The binary builder gets size 1 here and size 2 in VIX.
             */
            val Version = binary( "version", 1 ).required()
            val terminalSerialNumber = text( "terminal_serial_number", 20 ).required()

        }

        class DSB : EMVCommand( "DSB" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            val message = dynamic( "message", 3 )
            /**
             * A single-digit number sits between two dynamic fields of argument 3; the number is
             * not marked required.
             */
            val messageType = number( "message_type", 1 )
            val comment = dynamic( "comment", 3 )

        }

        class QRC : EMVCommand( "QRC" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            val QRCode = dynamic( "qrcode", 3 )

        }

        class VIX : EMVCommand( "VIX" ) {

            /**
             * VIX declares two text fields with the same key, "terminal_serial_number", under the
             * property names TerminalSerialNumber and Document.
             */
            val Version = binary( "version", 2 ).required()
            val terminalSerialNumber = text( "terminal_serial_number", 20 ).required()
            val document = text( "terminal_serial_number", 20 ).required()
            val end2EndId = text( "end_2_end_id", 6 ).required()
        }

        class ECC : EMVCommand( "ECC" ) {

            /**
             * The 5-wide code is the class's only field and is not marked required.
             */
            val code = text( "code", 5 )

        }

        class FNC : EMVCommand( "FNC" ) {

            init {

                // FNC leaves version copying on and turns off only length copying.
                setCopyCommandLengthEnabled( false )

            }

            val fncLength = number( "fnc_length", 3 )
            val hostStatus = number( "host_status", 1 )
            val issuerType = number( "issuer_type", 1 )
            val authorizationCode = text( "authorization_code", 2 )
            /**
             * The segment builder takes a key and two numbers, here 3 and 2; GCR and LOP pass 2
             * and 4.
             */
            val TLVData = segment( "tlv_data", 3, 2 )
            val acquireData = dynamic("acquire_data",3)
            val tagData = dynamic( "tag_data", 3 )

        }

        class GCR : EMVCommand( "GCR" ) {

            /**
             * GCR is the only Shared class that turns off version copying while keeping length
             * copying.
             */
            init {

                setCopyCommandVersionEnabled( false )

            }

            val acquirer = number( "acquirer", 2 )
            val AID = number( "aid", 2 )
            /**
             * The amount is a 12-wide number, the same size as Amount in the PIX, CHR and SCR
             * classes.
             */
            val amount = number( "amount", 12 )
            val transactionDate = number( "transaction_date", 6 )
            val transactionTime = number( "transaction_time", 6 )
            /**
             * The table-load timestamp is a 10-wide number, while TLI declares its timestamp as
             * 10-wide text.
             */
            val lastTableLoadTimestamp = number( "last_table_load_timestamp", 10 )
            val products = segment( "products", 2, 4 )
            val contactlessEnabled = number( "contactless_enabled", 1 )

        }

        class GOC : EMVCommand( "GOC" ) {

            init {

                setCopyCommandLengthEnabled( false )

            }

            /**
             * None of the GOC fields is marked required. The fixed-size numbers and texts come
             * first, and the two dynamic fields of argument 3 close the list.
             */
            val lengthWithoutTags = number( "length_without_tags", 3 )
            val newAmount = number( "new_amount", 12 )
            val cashback = number( "cashback", 12 )
            val blacklistResult = number( "blacklist_result", 1 )
            val onlineRequired = number( "online_required", 1 )
            val pinRequired = number( "pin_required", 1 )
            val cryptoMode = number( "crypto_mode", 1 )
            val masterKeyIndex = number( "master_key_index", 2 )
            /**
             * The working key is text sized 32 in the middle of an otherwise mostly numeric run.
             */
            val workingKey = text( "working_key", 32 )
            val riskManagement = number( "risk_management", 1 )
            val terminalFloorLimit = number( "terminal_floor_limit", 8 )
            val targetPercentage = number( "target_percentage", 2 )
            val thresholdValue = text( "threshold_value", 8 )
            val maximumTargetPercentage = number( "maximum_target_percentage", 2 )
            val ignored = number( "ignored", 3 )
            val requiredTagsListSize = dynamic( "required_tags_list_size", 3 )
            val optionalTags = dynamic( "optional_tags", 3 )

        }

        class LOP : EMVCommand( "LOP" ) {

            init {

                setCopyCommandLengthEnabled( false )

            }

            /**
             * The credit and debit parts repeat the same pair: a 3-wide number followed by a
             * segment with arguments 2 and 4.
             */
            val creditProductsLength = number( "credit_products_length", 3 )
            val creditProducts = segment( "credit_products", 2, 4 )
            val debitProductsLength = number( "debit_products_length", 3 )
            val debitProducts = segment( "debit_products", 2, 4 )

        }

        class CPF : EMVCommand( "CPF" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            val message = dynamic( "message", 6 )

        }

        class REP : EMVCommand( "REP" ) {}

        class GDU : EMVCommand( "GDU" ) {

            val cryptographyMode = number( "cryptography_mode", 1 )
            val keySlot = number( "key_slot", 2 )

        }

        class FPS : EMVCommand( "FPS" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            /**
             * Length is 6 wide and required. The dynamic fields that follow are not required,
             * while in FPF all three fields are.
             */
            val length = number( "length", 6 ).required()
            val hasFnc = number( "has_fnc", 1 ).required()
            val commandFNC = dynamic( "command_fnc", 3 )
            val establishmentReceipt = dynamic( "establishment_receipt", 4 )
            val customerReceipt = dynamic( "customer_receipt", 4 )
            val transactionId = dynamic( "transaction_id", 3 )

        }

        class FPF : EMVCommand( "FPF" ) {

            init {

                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )

            }

            val hasFnc = number( "has_fnc", 1 ).required()
            /**
             * Here the dynamic builder is chained with required(), which FPS does not do for the
             * same key.
             */
            val commandFNC = dynamic( "command_fnc", 3 ).required()
            val message = dynamic( "message", 6 ).required()

        }

        class CSR : EMVCommand( "CSR" ) {

            init {

                setCopyCommandLengthEnabled( false )

            }

            /**
             * CSR, SMS and ECL have the same shape and differ only in their three-letter code.
             */
            val Payload = dynamic( "payload", 3 )

        }

        class SMS : EMVCommand( "SMS" ) {

            init {

                setCopyCommandLengthEnabled( false )

            }

            val Payload = dynamic( "payload", 3 )

        }

        class ECL : EMVCommand( "ECL" ) {

            init {

                setCopyCommandLengthEnabled( false )

            }

            val Payload = dynamic( "payload", 3 )

        }

        /**
         * The class name differs from the code "PPC" passed to EMVCommand. PPComp_Status is the
         * only class that also turns off name copying, so all three copy settings are off.
         */
        class PPComp_Status : EMVCommand( "PPC" ) {

            init {
                setCopyCommandNameEnabled( false )
                setCopyCommandLengthEnabled( false )
                setCopyCommandVersionEnabled( false )
            }

            val code = binary( "status", 1 )
            /**
             * Data is the only field declared with raw, which takes a key but no size, and it is
             * marked required while Code is not.
             */
            val data = raw( "data" ).required()

        }

    }

    /**
     * V1 and the later V-interfaces each hold a command that passes a version number as a second
     * EMVCommand argument.
     */
    interface V1 {

        class PIX : EMVCommand( "PIX", 1 ) {

            /**
             * The amount is 12 wide with min(1), and the 20-wide serial number is right-padded
             * with spaces through pad.
             */
            val amount = number( "amount", 12 ).min( 1 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right )
            val timestamp = text( "timestamp", 15 ).required()

        }

    }

    interface V4 {

        class PIX : EMVCommand( "PIX", 4 ) {

            val amount = number( "amount", 12 ).min( 1 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            /**
             * V4 adds a required 9-wide ClientVersion to the three V1 fields.
             */
            val clientVersion = text( "client_version", 9 ).required()

        }

    }

    interface V5 {

        /**
         * V5 PIX declares the same fields as V4 PIX and differs only in the version number 5.
         */
        class PIX : EMVCommand( "PIX", 5 ) {

            val amount = number( "amount", 12 ).min( 1 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val clientVersion = text( "client_version", 9 ).required()

        }

    }

    interface V6 {

        class PIX : EMVCommand( "PIX", 6 ) {

            val amount = number( "amount", 12 ).min( 1 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val clientVersion = text( "client_version", 9 ).required()
            /**
             * V6 adds to V5 a 50-wide right-padded ReferenceId that is not required, a flag and a
             * dynamic metadata field with argument 5.
             */
            val referenceId = text( "reference_id", 50 ).pad( ' ' , CommandAttribute.PadDirection.Right)
            val hasMetadata = flag( "has_metadata" )
            val metadata = dynamic( "metadata", 5 )

        }

    }

    interface V20 {

        class CHR : EMVCommand( "CHR", 20 ) {

            /**
             * PaymentType and ResponseMode are single-digit numbers that are not required.
             */
            val paymentType = number( "payment_type", 1 )
            /**
             * Installments is 2 wide and gets bounds 1 and 99 through clamp, rather than through
             * min and max as other fields use.
             */
            val installments = number( "installments", 2 ).clamp( 1, 99 )
            /**
             * Unlike PIX and V22 CHR, V20 CHR puts no lower bound on Amount.
             */
            val amount = number( "amount", 12 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val responseMode = number( "response_mode", 1 )

        }

    }

    interface V21 {

        /**
         * SCR passes a third constructor argument, 6, besides code and version, and its init block
         * turns on summing of version and length. V23, V24 and V25 repeat both.
         */
        class SCR : EMVCommand( "SCR", 21, 6 ) {

            init {

                setSumCommandVersionLengthEnabled( true )

            }

            val paymentType = number( "payment_type", 1 )
            val installments = number( "installments", 2 ).clamp( 1, 99 )
            val amount = number( "amount", 12 ).min( 1 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val responseMode = number( "response_mode", 1 )
            val uniqueIdentifier = text( "unique_identifier", 30 )
            /**
             * DwkOutput is text sized 256, the same size as the DWK public key field.
             */
            val dwkOutput = text( "dwk_output", 256 )
            /**
             * GcrLength and GocLength are 6-wide numbers declared before the two gorge fields of
             * the same names, which take only a key.
             */
            val gcrLength = number( "gcr_length", 6 )
            val gocLength = number( "goc_length", 6 )
            val clientVersion = text( "client_version", 9 )
            /**
             * The gorge builder is used only in the SCR classes and is always the last pair of
             * fields declared.
             */
            val gcrOutput = gorge( "gcr_output" )
            val gocOutput = gorge( "goc_output" )

        }

    }

    interface V22 {

        class CHR : EMVCommand( "CHR", 22 ) {

            val paymentType = number( "payment_type", 1 )
            val installments = number( "installments", 2 ).clamp( 1, 99 )
            val amount = number( "amount", 12 ).min( 1 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val responseMode = number( "response_mode", 1 )
            val marketplace = text( "marketplace", 32 )
            val seller = text( "seller", 32 )
            val publishableKey = text( "publishable_key", 33 )
            val reference = text( "reference", 50 )
            /**
             * ClientVersion is sized 15 here, against 9 in PIX and SCR.
             */
            val clientVersion = text( "client_version", 15 )
            val hasMetadata = flag( "has_metadata" )
            /**
             * The metadata field in V22 CHR takes dynamic argument 3, where V6 PIX and V24 and V25
             * SCR pass 5.
             */
            val metadata = dynamic( "metadata", 3 )

        }

    }

    interface V23 {

        class SCR : EMVCommand( "SCR", 23, 6 ) {

            init {

                setSumCommandVersionLengthEnabled( true )

            }

            val paymentType = number( "payment_type", 1 )
            val installments = number( "installments", 2 ).clamp( 1, 99 )
            val amount = number( "amount", 12 ).min( 1 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val responseMode = number( "response_mode", 1 )
            val uniqueIdentifier = text( "unique_identifier", 30 )
            val dwkOutput = text( "dwk_output", 256 )
            val gcrLength = number( "gcr_length", 6 )
            val gocLength = number( "goc_length", 6 )
            val clientVersion = text( "client_version", 9 )
            /**
             * V23 differs from V21 by this 20-wide space-padded EntryMode, placed before the gorge
             * fields.
             */
            val entryMode = text( "entry_mode", 20 ).pad( ' ' , CommandAttribute.PadDirection.Right )
            val gcrOutput = gorge( "gcr_output" )
            val gocOutput = gorge( "goc_output" )

        }

    }

    interface V24 {

        class SCR : EMVCommand( "SCR", 24, 6 ) {

            init {

                setSumCommandVersionLengthEnabled( true )

            }

            val paymentType = number( "payment_type", 1 )
            val installments = number( "installments", 2 ).clamp( 1, 99 )
            /**
             * The lower bound on Amount is 0 here, where V21 and V23 pass 1.
             */
            val amount = number( "amount", 12 ).min( 0 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val responseMode = number( "response_mode", 1 )
            val uniqueIdentifier = text( "unique_identifier", 30 )
            val dwkOutput = text( "dwk_output", 256 )
            val gcrLength = number( "gcr_length", 6 )
            val gocLength = number( "goc_length", 6 )
            val clientVersion = text( "client_version", 9 )
            val entryMode = text( "entry_mode", 20 ).pad( ' ' , CommandAttribute.PadDirection.Right)
            /**
             * V24 adds ReferenceId, HasMetadata and Metadata after EntryMode, in the same shape as
             * in V6 PIX.
             */
            val referenceId = text( "reference_id", 50 ).pad( ' ' , CommandAttribute.PadDirection.Right)
            val hasMetadata = flag( "has_metadata" )
            val metadata = dynamic( "metadata", 5 )
            val gcrOutput = gorge( "gcr_output" )
            val gocOutput = gorge( "goc_output" )

        }

    }

    interface V25 {

        /**
         * V25 SCR declares the same fields, bounds and sizes as V24 SCR and differs only in the
         * version number 25.
         */
        class SCR : EMVCommand( "SCR", 25, 6 ) {

            init {

                setSumCommandVersionLengthEnabled( true )

            }

            val paymentType = number( "payment_type", 1 )
            val installments = number( "installments", 2 ).clamp( 1, 99 )
            /**
             * As in V24, the lower bound on Amount is 0 rather than 1.
             */
            val amount = number( "amount", 12 ).min( 0 ).required()
            val serialNumber = text( "serial_number", 20 ).required().pad( ' ' , CommandAttribute.PadDirection.Right)
            val timestamp = text( "timestamp", 15 ).required()
            val responseMode = number( "response_mode", 1 )
            val uniqueIdentifier = text( "unique_identifier", 30 )
            val dwkOutput = text( "dwk_output", 256 )
            val gcrLength = number( "gcr_length", 6 )
            val gocLength = number( "goc_length", 6 )
            val clientVersion = text( "client_version", 9 )
            val entryMode = text( "entry_mode", 20 ).pad( ' ' , CommandAttribute.PadDirection.Right)
            val referenceId = text( "reference_id", 50 ).pad( ' ' , CommandAttribute.PadDirection.Right)
            val hasMetadata = flag( "has_metadata" )
            val metadata = dynamic( "metadata", 5 )
            /**
             * The gorge pair again closes the list, after the metadata fields.
             */
            val gcrOutput = gorge( "gcr_output" )
            val gocOutput = gorge( "goc_output" )

        }

    }

}

/*
 * Translates enum values between the device library's BBDeviceController types and the CommLink
 * model types, with one static method per enum pair. Card-check mode is converted both ways;
 * currency characters, transaction kind and EMV option go from model to library, as request
 * inputs; card-check result, transaction result, PIN and phone entry, print, terminal setting,
 * display text, battery, error and PIN source go from library to model, as replies. Every method
 * returns null for a null argument, and every switch except the currency one has no default, so
 * any constant it does not list also comes back as null. Most mappings keep the name, but a few
 * rename or merge values, so those directions cannot be reversed without loss. The methods keep no
 * state and can be called in any order.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

/**
 * Package-private holder of static converters with no fields, so it is only reachable from this
 * package and its methods share nothing between calls.
 */
class EnumConverter {

	/**
	 * Maps the library's card-check mode to the model's mode, name for name. toLibraryCheckCardMode
	 * below is its inverse, so a mode added to
	 * one switch has to be added to the other to keep round trips lossless.
	 */
	protected static CommLink.CardCheckMode toModelCheckCardMode(BBDeviceController.CheckCardMode mode) {
		// Starts as null and is only overwritten by a matching case, so a library mode with no
		// case below falls through the switch and is returned as null instead of raising an error.
		CommLink.CardCheckMode result = null;

		// Needed before the switch, because switching on a null enum reference throws
		// NullPointerException in Java; this turns that case into a plain null result.
		if(mode == null) {
			return null;
		}
		
		// Nine cases, each copying the same constant name across, e.g. library
		// SWIPE_OR_INSERT_OR_TAP becomes model SWIPE_OR_INSERT_OR_TAP.
		switch(mode) {
			case INSERT:
				result = CommLink.CardCheckMode.INSERT;
				break;
			case SWIPE:
				result = CommLink.CardCheckMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				result = CommLink.CardCheckMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				result = CommLink.CardCheckMode.TAP;
				break;
            case SWIPE_OR_TAP:
                result = CommLink.CardCheckMode.SWIPE_OR_TAP;
                break;
            case INSERT_OR_TAP:
                result = CommLink.CardCheckMode.INSERT_OR_TAP;
                break;
            case SWIPE_OR_INSERT_OR_TAP:
                result = CommLink.CardCheckMode.SWIPE_OR_INSERT_OR_TAP;
                break;
            case MANUAL_PAN_ENTRY:
                result = CommLink.CardCheckMode.MANUAL_PAN_ENTRY;
                break;
            case QR_CODE:
                result = CommLink.CardCheckMode.QR_CODE;
                break;
		}
		return result;
	}

	/**
	 * Model-to-library direction used when building a device request; it lists the same nine names
	 * as toModelCheckCardMode, so for these nine a round trip returns the starting value, and any
	 * other model constant gives null.
	 */
	protected static BBDeviceController.CheckCardMode toLibraryCheckCardMode(CommLink.CardCheckMode modelMode) {
		BBDeviceController.CheckCardMode mode = null;
		
		// Same null guard as above, so the switch below never sees a null reference.
		if(modelMode == null) {
			return null;
		}
		
		switch(modelMode) {
			case INSERT:
				mode = BBDeviceController.CheckCardMode.INSERT;
				break;
			case SWIPE:
				mode = BBDeviceController.CheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				mode = BBDeviceController.CheckCardMode.TAP;
				break;
            case SWIPE_OR_TAP:
                mode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
                break;
            case INSERT_OR_TAP:
                mode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
                break;
            case SWIPE_OR_INSERT_OR_TAP:
                mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                break;
            case MANUAL_PAN_ENTRY:
                mode = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
                break;
            case QR_CODE:
                mode = BBDeviceController.CheckCardMode.QR_CODE;
                break;
		}
		return mode;
	}
	
    /**
     * Converts a currency symbol sequence element by element into a new library array of the same
     * length, keeping positions, e.g. {DOLLAR, DOT} becomes library {DOLLAR, DOT}. A zero-length
     * input yields a zero-length array rather than null. If any element reaches the default
     * branch, the whole call returns null and the partly filled array is discarded, so one
     * unmapped symbol drops the entire sequence.
     */
    protected static BBDeviceController.CurrencyCharacter[] toLibraryCurrencyCharacters(CommLink.CurrencyChar[] currencyChars) {
    	// Only the array reference is checked; a null array gives null, which is distinct from the
    	// empty-array result for a zero-length input.
    	if(currencyChars == null) {
    		return null;
    	}
    	
        // Sized to the input so index i of the result always holds the conversion of index i of
        // the input.
        BBDeviceController.CurrencyCharacter[] characters = new BBDeviceController.CurrencyCharacter[currencyChars.length];
        for(int i=0; i<currencyChars.length; i++) {
            // Elements are not null-checked, so a null entry makes this switch throw
            // NullPointerException instead of returning null; callers have to pass arrays with no
            // null slots.
            switch(currencyChars[i]) {
                case A: {
                    characters[i] = BBDeviceController.CurrencyCharacter.A;
                    break;
                }
                case B: {
                    characters[i] = BBDeviceController.CurrencyCharacter.B;
                    break;
                }
                case C: {
                    characters[i] = BBDeviceController.CurrencyCharacter.C;
                    break;
                }
                case D: {
                    characters[i] = BBDeviceController.CurrencyCharacter.D;
                    break;
                }
                case DIRHAM: {
                    characters[i] = BBDeviceController.CurrencyCharacter.DIRHAM;
                    break;
                }
                case DOLLAR: {
                    characters[i] = BBDeviceController.CurrencyCharacter.DOLLAR;
                    break;
                }
                case DOT: {
                    characters[i] = BBDeviceController.CurrencyCharacter.DOT;
                    break;
                }
                case E: {
                    characters[i] = BBDeviceController.CurrencyCharacter.E;
                    break;
                }
                case EURO: {
                    characters[i] = BBDeviceController.CurrencyCharacter.EURO;
                    break;
                }
                case F: {
                    characters[i] = BBDeviceController.CurrencyCharacter.F;
                    break;
                }
                case G: {
                    characters[i] = BBDeviceController.CurrencyCharacter.G;
                    break;
                }
                case H: {
                    characters[i] = BBDeviceController.CurrencyCharacter.H;
                    break;
                }
                case I: {
                    characters[i] = BBDeviceController.CurrencyCharacter.I;
                    break;
                }
                case J: {
                    characters[i] = BBDeviceController.CurrencyCharacter.J;
                    break;
                }
                case K: {
                    characters[i] = BBDeviceController.CurrencyCharacter.K;
                    break;
                }
                case L: {
                    characters[i] = BBDeviceController.CurrencyCharacter.L;
                    break;
                }
                case M: {
                    characters[i] = BBDeviceController.CurrencyCharacter.M;
                    break;
                }
                case N: {
                    characters[i] = BBDeviceController.CurrencyCharacter.N;
                    break;
                }
                case O: {
                    characters[i] = BBDeviceController.CurrencyCharacter.O;
                    break;
                }
                case P: {
                    characters[i] = BBDeviceController.CurrencyCharacter.P;
                    break;
                }
                case POUND: {
                    characters[i] = BBDeviceController.CurrencyCharacter.POUND;
                    break;
                }
                case Q: {
                    characters[i] = BBDeviceController.CurrencyCharacter.Q;
                    break;
                }
                case R: {
                    characters[i] = BBDeviceController.CurrencyCharacter.R;
                    break;
                }
                case RIYAL: {
                    characters[i] = BBDeviceController.CurrencyCharacter.RIYAL;
                    break;
                }
                case RIYAL_2: {
                    characters[i] = BBDeviceController.CurrencyCharacter.RIYAL_2;
                    break;
                }
                case RUPEE: {
                    characters[i] = BBDeviceController.CurrencyCharacter.RUPEE;
                    break;
                }
                case S: {
                    characters[i] = BBDeviceController.CurrencyCharacter.S;
                    break;
                }
                case SLASH_AND_DOT: {
                    characters[i] = BBDeviceController.CurrencyCharacter.SLASH_AND_DOT;
                    break;
                }
                case SPACE: {
                    characters[i] = BBDeviceController.CurrencyCharacter.SPACE;
                    break;
                }
                case T: {
                    characters[i] = BBDeviceController.CurrencyCharacter.T;
                    break;
                }
                case U: {
                    characters[i] = BBDeviceController.CurrencyCharacter.U;
                    break;
                }
                case V: {
                    characters[i] = BBDeviceController.CurrencyCharacter.V;
                    break;
                }
                case W: {
                    characters[i] = BBDeviceController.CurrencyCharacter.W;
                    break;
                }
                case WON: {
                    characters[i] = BBDeviceController.CurrencyCharacter.WON;
                    break;
                }
                case X: {
                    characters[i] = BBDeviceController.CurrencyCharacter.X;
                    break;
                }
                case Y: {
                    characters[i] = BBDeviceController.CurrencyCharacter.Y;
                    break;
                }
                case YEN: {
                    characters[i] = BBDeviceController.CurrencyCharacter.YEN;
                    break;
                }
                case YUAN: {
                    characters[i] = BBDeviceController.CurrencyCharacter.YUAN;
                    break;
                }
                case Z: {
                    characters[i] = BBDeviceController.CurrencyCharacter.Z;
                    break;
                }
                case NEW_SHEKEL: {
                    characters[i] = BBDeviceController.CurrencyCharacter.NEW_SHEKEL;
                    break;
                }
                // Returning here abandons the loop and the array built so far, so the caller sees
                // null rather than an array with a gap at this index.
                default: {
                    return null;
                }
            }
        }
        // Reached only when every element matched a case, so every slot of the returned array is
        // non-null.
        return characters;
    }

	/**
	 * Model-to-library transaction kind, ten constants copied name for name; a kind without a case
	 * leaves type null and the method returns null.
	 */
	protected static BBDeviceController.TransactionType toLibraryTransactionType(CommLink.TransactionKind kind) {
		BBDeviceController.TransactionType type = null;
		
		// Guard keeps the switch from throwing NullPointerException on a null kind.
		if(kind == null) {
			return null;
		}
		
		switch(kind) {
			case CASHBACK:
				type = BBDeviceController.TransactionType.CASHBACK;
				break;
			case GOODS:
				type = BBDeviceController.TransactionType.GOODS;
				break;
			case INQUIRY:
				type = BBDeviceController.TransactionType.INQUIRY;
				break;
			case PAYMENT:
				type = BBDeviceController.TransactionType.PAYMENT;
				break;
			case REFUND:
				type = BBDeviceController.TransactionType.REFUND;
				break;
			case CASH:
				type = BBDeviceController.TransactionType.CASH;
				break;
			case REVERSAL:
				type = BBDeviceController.TransactionType.REVERSAL;
				break;
			case SERVICES:
				type = BBDeviceController.TransactionType.SERVICES;
				break;
			case TRANSFER:
				type = BBDeviceController.TransactionType.TRANSFER;
				break;
			case VOID:
				type = BBDeviceController.TransactionType.VOID;
				break;
		}
		return type;
	}

	/**
	 * Only two EMV options are handled, START and START_WITH_FORCE_ONLINE; any other model option
	 * produces null.
	 */
	protected static BBDeviceController.EmvOption toLibraryEmvOption(CommLink.EmvOptionType emvOption) {
		BBDeviceController.EmvOption option = null;
		
		if(emvOption == null) {
			return null;
		}

		// Each case keeps the name; the switch has no default, so option keeps its initial null
		// for unlisted values.
		switch(emvOption) {
			case START:
				option = BBDeviceController.EmvOption.START;
				break;
			case START_WITH_FORCE_ONLINE:
				option = BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE;
				break;
		}
		return option;
	}

	/**
	 * Library-to-model card-check result with nine cases; all keep their names except the
	 * magnetic-read result, and unlisted results give null.
	 */
	protected static CommLink.CheckCardResultCode toModelCheckCardResult(BBDeviceController.CheckCardResult result) {
		CommLink.CheckCardResultCode code = null;
		
		if(result == null) {
			return null;
		}
		
		switch(result) {
	        case BAD_SWIPE:
	        	code = CommLink.CheckCardResultCode.BAD_SWIPE;
	            break;
	        case INSERTED_CARD:
	        	code = CommLink.CheckCardResultCode.INSERTED_CARD;
	            break;
	        case MAG_HEAD_FAIL:
	        	code = CommLink.CheckCardResultCode.MAG_HEAD_FAIL;
	            break;
	        // The one renamed case here: library MSR maps to model MCR, so model-side code
	        // checking for a swiped card must compare against MCR.
	        case MSR:
	        	code = CommLink.CheckCardResultCode.MCR;
	            break;
	        case NO_CARD:
	        	code = CommLink.CheckCardResultCode.NO_CARD;
	            break;
	        case NOT_ICC:
	        	code = CommLink.CheckCardResultCode.NOT_ICC;
	            break;
	        case TAP_CARD_DETECTED:
	        	code = CommLink.CheckCardResultCode.TAP_CARD_DETECTED;
	            break;
	        case USE_ICC_CARD:
	        	code = CommLink.CheckCardResultCode.USE_ICC_CARD;
	            break;
            case MANUAL_PAN_ENTRY:
                code = CommLink.CheckCardResultCode.MANUAL_PAN_ENTRY;
                break;
		}
		return code;
	}

	/**
	 * Library-to-model transaction result with eighteen cases, every one copying the same name; a
	 * result not listed returns null.
	 */
	protected static CommLink.TransactionResultCode toModelTransactionResult(BBDeviceController.TransactionResult result) {
		CommLink.TransactionResultCode code = null;
		
		if(result == null) {
			return null;
		}
		
		switch(result) {
			case APPLICATION_BLOCKED:
				code = CommLink.TransactionResultCode.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				code = CommLink.TransactionResultCode.APPROVED;
				break;
			// CANCELED_OR_TIMEOUT stays its own model code; it is not split into or merged with
			// the separate CANCELED and TIMEOUT cases further down, so all three remain
			// distinguishable.
			case CANCELED_OR_TIMEOUT:
				code = CommLink.TransactionResultCode.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				code = CommLink.TransactionResultCode.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				code = CommLink.TransactionResultCode.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				code = CommLink.TransactionResultCode.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				code = CommLink.TransactionResultCode.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				code = CommLink.TransactionResultCode.DECLINED;
				break;
			case DEVICE_ERROR:
				code = CommLink.TransactionResultCode.DEVICE_ERROR;
				break;
			case ICC_CARD_REMOVED:
				code = CommLink.TransactionResultCode.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				code = CommLink.TransactionResultCode.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				code = CommLink.TransactionResultCode.MISSING_MANDATORY_DATA;
				break;
			case NOT_ICC:
				code = CommLink.TransactionResultCode.NOT_ICC;
				break;
			case NO_EMV_APPS:
				code = CommLink.TransactionResultCode.NO_EMV_APPS;
				break;
			case SELECT_APP_FAIL:
				code = CommLink.TransactionResultCode.SELECT_APP_FAIL;
				break;
			case TERMINATED:
				code = CommLink.TransactionResultCode.TERMINATED;
				break;
            // CANCELED and TIMEOUT each keep a separate model code alongside the combined
            // CANCELED_OR_TIMEOUT above.
            case CANCELED:
                code = CommLink.TransactionResultCode.CANCELED;
                break;
            case TIMEOUT:
                code = CommLink.TransactionResultCode.TIMEOUT;
                break;
		}
		return code;
	}

	/**
	 * Library-to-model PIN entry outcome, six cases name for name, e.g. WRONG_PIN_LENGTH stays
	 * WRONG_PIN_LENGTH; anything unlisted returns null.
	 */
	protected static CommLink.PinEntryResultCode toModelPinEntryResult(BBDeviceController.PinEntryResult result) {
		CommLink.PinEntryResultCode code = null;
		
		if(result == null) {
			return null;
		}
		
		switch(result) {
			case BYPASS:
				code = CommLink.PinEntryResultCode.BYPASS;
				break;
			case CANCEL:
				code = CommLink.PinEntryResultCode.CANCEL;
				break;
			case ENTERED:
				code = CommLink.PinEntryResultCode.ENTERED;
				break;
			case INCORRECT_PIN:
				code = CommLink.PinEntryResultCode.INCORRECT_PIN;
				break;
			case TIMEOUT:
				code = CommLink.PinEntryResultCode.TIMEOUT;
				break;
            case WRONG_PIN_LENGTH:
                code = CommLink.PinEntryResultCode.WRONG_PIN_LENGTH;
                break;
		}
		return code;
	}

	/**
	 * Library-to-model printer outcome, five cases name for name; a result with no case returns
	 * null.
	 */
	protected static CommLink.PrintResultCode toModelPrintResult(BBDeviceController.PrintResult result) {
		CommLink.PrintResultCode code = null;
		
		if(result == null) {
			return null;
		}
		
		switch(result) {
			case NO_PAPER_OR_COVER_OPENED:
				code = CommLink.PrintResultCode.NO_PAPER_OR_COVER_OPENED;
				break;
			case OVERHEAT:
				code = CommLink.PrintResultCode.OVERHEAT;
				break;
			case PRINTER_ERROR:
				code = CommLink.PrintResultCode.PRINTER_ERROR;
				break;
			case SUCCESS:
				code = CommLink.PrintResultCode.SUCCESS;
				break;
			case WRONG_PRINTER_COMMAND:
				code = CommLink.PrintResultCode.WRONG_PRINTER_COMMAND;
				break;
		}
		return code;
	}

	/**
	 * Library-to-model terminal setting status with nine cases; three are renamed on the way
	 * across, and an unlisted status returns null.
	 */
	protected static CommLink.TerminalSettingResultCode toModelTerminalSettingStatus(BBDeviceController.TerminalSettingStatus status) {
		CommLink.TerminalSettingResultCode code = null;
		
		if(status == null) {
			return null;
		}
		
		switch(status) {
			// Renamed: library LENGTH_INCORRECT becomes model INVALID_LENGTH.
			case LENGTH_INCORRECT:
				code = CommLink.TerminalSettingResultCode.INVALID_LENGTH;
				break;
			case SUCCESS:
				code = CommLink.TerminalSettingResultCode.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				code = CommLink.TerminalSettingResultCode.TAG_NOT_FOUND;
				break;
			// Renamed: library TLV_INCORRECT becomes model INVALID_TLV_FORMAT.
			case TLV_INCORRECT:
				code = CommLink.TerminalSettingResultCode.INVALID_TLV_FORMAT;
				break;
            // Renamed: library BOOTLOADER_NOT_SUPPORT becomes model BOOTLOADER_NOT_SUPPORTED, with
            // the extra suffix on the model side.
            case BOOTLOADER_NOT_SUPPORT:
                code = CommLink.TerminalSettingResultCode.BOOTLOADER_NOT_SUPPORTED;
                break;
            case TAG_NOT_ALLOWED_TO_ACCESS:
                code = CommLink.TerminalSettingResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
                break;
            case USER_DEFINED_DATA_NOT_ENALBLED:
                code = CommLink.TerminalSettingResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
                break;
            case TAG_NOT_WRITTEN_CORRECTLY:
                code = CommLink.TerminalSettingResultCode.TAG_NOT_WRITTEN_CORRECTLY;
                break;
            case INVALID_VALUE:
                code = CommLink.TerminalSettingResultCode.INVALID_VALUE;
                break;
		}
		return code;
	}

	/**
	 * Library-to-model phone number entry outcome, five cases name for name; an unlisted result
	 * returns null.
	 */
	protected static CommLink.PhoneEntryResultCode toModelPhoneEntryResult(BBDeviceController.PhoneEntryResult result) {
		CommLink.PhoneEntryResultCode code = null;
		
		if(result == null) {
			return null;
		}
		
		switch(result) {
			case BYPASS:
				code = CommLink.PhoneEntryResultCode.BYPASS;
				break;
			case CANCEL:
				code = CommLink.PhoneEntryResultCode.CANCEL;
				break;
			case ENTERED:
				code = CommLink.PhoneEntryResultCode.ENTERED;
				break;
			case TIMEOUT:
				code = CommLink.PhoneEntryResultCode.TIMEOUT;
				break;
            case WRONG_LENGTH:
                code = CommLink.PhoneEntryResultCode.WRONG_LENGTH;
                break;
		}
		return code;
	}

	/**
	 * Library-to-model prompt text with thirty cases; all keep their names except the two
	 * present-card prompts, and any text not listed returns null.
	 */
	protected static CommLink.DisplayMessage toModelDisplayText(BBDeviceController.DisplayText text) {
		CommLink.DisplayMessage message = null;
		
		if(text == null) {
			return null;
		}
		
		switch(text) {
			case APPROVED:
				message = CommLink.DisplayMessage.APPROVED;
				break;
			case APPROVED_PLEASE_SIGN:
				message = CommLink.DisplayMessage.APPROVED_PLEASE_SIGN;
				break;
			case AUTHORISING:
				message = CommLink.DisplayMessage.AUTHORISING;
				break;
			case CALL_YOUR_BANK:
				message = CommLink.DisplayMessage.CALL_YOUR_BANK;
				break;
			case DECLINED:
				message = CommLink.DisplayMessage.DECLINED;
				break;
			case ENTER_AMOUNT:
				message = CommLink.DisplayMessage.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				message = CommLink.DisplayMessage.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				message = CommLink.DisplayMessage.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				message = CommLink.DisplayMessage.INSERT_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				message = CommLink.DisplayMessage.INSERT_OR_SWIPE_CARD;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				message = CommLink.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			// Renamed: library PRESENT_CARD becomes model INSERT_OR_TAP_CARD, so the model has no
			// PRESENT_CARD value coming from this method.
			case PRESENT_CARD:
				message = CommLink.DisplayMessage.INSERT_OR_TAP_CARD;
				break;
			case LAST_PIN_TRY:
				message = CommLink.DisplayMessage.LAST_PIN_TRY;
				break;
			case MULTIPLE_CARDS_DETECTED:
				message = CommLink.DisplayMessage.MULTIPLE_CARDS_DETECTED;
				break;
			case NOT_ACCEPTED:
				message = CommLink.DisplayMessage.NOT_ACCEPTED;
				break;
			case PIN_OK:
				message = CommLink.DisplayMessage.PIN_OK;
				break;
			case PLEASE_WAIT:
				message = CommLink.DisplayMessage.PLEASE_WAIT;
				break;
			case PROCESSING:
				message = CommLink.DisplayMessage.PROCESSING;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				message = CommLink.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case REMOVE_CARD:
				message = CommLink.DisplayMessage.REMOVE_CARD;
				break;
			case SELECT_ACCOUNT:
				message = CommLink.DisplayMessage.SELECT_ACCOUNT;
				break;
			// Renamed: library PRESENT_CARD_AGAIN becomes model TAP_CARD_AGAIN.
			case PRESENT_CARD_AGAIN:
				message = CommLink.DisplayMessage.TAP_CARD_AGAIN;
				break;
			case TRANSACTION_TERMINATED:
				message = CommLink.DisplayMessage.TRANSACTION_TERMINATED;
				break;
			case TRY_AGAIN:
				message = CommLink.DisplayMessage.TRY_AGAIN;
				break;
			case USE_MAG_STRIPE:
				message = CommLink.DisplayMessage.USE_MAG_STRIPE;
				break;
            case TIMEOUT:
                message = CommLink.DisplayMessage.TIMEOUT;
                break;
            case APPLICATION_EXPIRED:
                message = CommLink.DisplayMessage.APPLICATION_EXPIRED;
                break;
            case FINAL_CONFIRM:
                message = CommLink.DisplayMessage.FINAL_CONFIRM;
                break;
            case SHOW_THANK_YOU:
                message = CommLink.DisplayMessage.SHOW_THANK_YOU;
                break;
            case PIN_TRY_LIMIT_EXCEEDED:
                message = CommLink.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
                break;
		}
		return message;
	}

	/**
	 * Only the two warning levels, CRITICALLY_LOW and LOW, are mapped, so a null return means
	 * either a null status or a status with no case here.
	 */
	protected static CommLink.BatteryLevel toModelBatteryStatus(BBDeviceController.BatteryStatus status) {
		CommLink.BatteryLevel level = null;
		
		// Guard keeps the switch from throwing NullPointerException on a null status.
		if(status == null) {
			return null;
		}
		
		switch(status) {
			case CRITICALLY_LOW:
				level = CommLink.BatteryLevel.CRITICALLY_LOW;
				break;
			case LOW:
				level = CommLink.BatteryLevel.LOW;
				break;
		}
		return level;
	}

	/**
	 * Library-to-model error codes, sixteen cases. Several merge or rename, so this mapping cannot
	 * be inverted: four library errors, CASHBACK_NOT_SUPPORTED, INPUT_INVALID,
	 * INPUT_INVALID_FORMAT and INPUT_OUT_OF_RANGE, all become model INPUT_INVALID. Any error not
	 * listed returns null.
	 */
	protected static CommLink.ErrorCode toModelError(BBDeviceController.Error error) {
		CommLink.ErrorCode code = null;
		
		if(error == null) {
			return null;
		}
		
		switch(error) {
            case BTV4_NOT_SUPPORTED:
                code = CommLink.ErrorCode.BTV4_NOT_SUPPORTED;
                break;
            // Merged: a cashback-not-supported error is reported to the model as the general
            // INPUT_INVALID code, not under a cashback-specific name.
            case CASHBACK_NOT_SUPPORTED:
                code = CommLink.ErrorCode.INPUT_INVALID;
                break;
			case CMD_NOT_AVAILABLE:
				code = CommLink.ErrorCode.CMD_NOT_AVAILABLE;
				break;
			case COMM_ERROR:
				code = CommLink.ErrorCode.COMM_ERROR;
				break;
			case COMM_LINK_UNINITIALIZED:
				code = CommLink.ErrorCode.COMM_LINK_UNINITIALIZED;
				break;
			case CRC_ERROR:
				code = CommLink.ErrorCode.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				code = CommLink.ErrorCode.DEVICE_BUSY;
				break;
			case FAIL_TO_START_AUDIO:
				code = CommLink.ErrorCode.FAIL_TO_START_AUDIO;
				break;
			// Renamed: library FAIL_TO_START_BT becomes model FAIL_TO_START_BTV2.
			case FAIL_TO_START_BT:
				code = CommLink.ErrorCode.FAIL_TO_START_BTV2;
				break;
			case FAIL_TO_START_SERIAL:
				code = CommLink.ErrorCode.FAIL_TO_START_SERIAL;
				break;
			case INPUT_INVALID:
				code = CommLink.ErrorCode.INPUT_INVALID;
				break;
			// Both INPUT_INVALID_FORMAT and INPUT_OUT_OF_RANGE below collapse into INPUT_INVALID,
			// so the model cannot tell a format problem from a range problem.
			case INPUT_INVALID_FORMAT:
				code = CommLink.ErrorCode.INPUT_INVALID;
				break;
			case INPUT_OUT_OF_RANGE:
				code = CommLink.ErrorCode.INPUT_INVALID;
				break;
			// Renamed: library INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE becomes the shorter
			// model INVALID_FUNCTION_IN_CURRENT_MODE.
			case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
				code = CommLink.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE;
				break;
			case TIMEOUT:
				code = CommLink.ErrorCode.TIMEOUT;
				break;
			case UNKNOWN:
				code = CommLink.ErrorCode.UNKNOWN;
				break;
		}
		return code;
	}

	/**
	 * Library-to-model PIN entry source with two cases, KEYPAD and PHONE, name for name; any other
	 * source, or a null one, gives null.
	 */
	protected static CommLink.PinEntrySourceType toModelPinEntrySource(BBDeviceController.PinEntrySource source) {
		CommLink.PinEntrySourceType code = null;
		
		if(source == null) {
			return null;
		}
		
		switch(source) {
			case KEYPAD:
				code = CommLink.PinEntrySourceType.KEYPAD;
				break;
			case PHONE:
				code = CommLink.PinEntrySourceType.PHONE;
				break;
		}
		return code;
	}
	

}

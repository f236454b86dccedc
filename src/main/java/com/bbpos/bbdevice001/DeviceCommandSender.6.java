/*
 * Turns caller requests into hex tag-length-value payloads and sends them to the reader through
 * the static transport, or hands the request to CommLink.delegate when one is set. Most command
 * methods start a new thread that takes the instance lock. That thread reports
 * COMM_LINK_UNINITIALIZED when there is no transport, asks commLink to reconnect when the link is
 * disconnected, and prepares an audio link that is not yet ready. It then either forwards to the
 * delegate or validates input, builds the payload, resets retryCount and stores the ApduCommand in
 * pendingCommand before transport.send. setAmount validates on the caller's thread and may keep
 * its payload in pendingAmountData instead of sending it.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.CommLink.ConnectionType;
import com.bbpos.bbdevice001.CommLink.ErrorCode;
import com.bbpos.bbdevice001.CommLink.TerminalSettingResultCode;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

class DeviceCommandSender {
	/**
	 * Used by every method here for connection checks, reconnects and error callbacks, including
	 * the error reported when transport is null.
	 */
	private static CommLink commLink;

	/**
	 * Link that carries built commands to the reader. A null value makes most methods report
	 * COMM_LINK_UNINITIALIZED, and its ready flag tells whether an audio link still needs
	 * prepare().
	 */
	private static AudioListener transport;

	/**
	 * Set to 0 just before each single command is sent; sendPrintData leaves it unchanged.
	 */
	private static int retryCount;
	/**
	 * Set by sendPrintData right before sendDataBlock(0) is called.
	 */
	private static byte[] buffer;
	/**
	 * The last command built and handed to transport.send; it is replaced each time one of the
	 * single-command methods sends.
	 */
	private static ApduCommand pendingCommand;
	/**
	 * Amount payload that setAmount keeps, instead of sending, when the link is audio and
	 * amountDeferred is false.
	 */
	private static String pendingAmountData = "";
	/**
	 * When true, setAmount sends at once even on an audio link; the sending thread clears it back
	 * to false.
	 */
	private static boolean amountDeferred = false;
	/**
	 * The lock belongs to each instance, while the state it guards is static.
	 */
	private final Object lock = new Object();	// for synchronization

	/**
	 * Sends the application index chosen by the caller. It runs on a new thread so the caller is
	 * not blocked, and the lock stops one command's build and send from interleaving with
	 * another's on this instance.
	 */
	protected void selectApplication(final int app) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {

					if (transport == null) {
						commLink.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					// Only an audio link with no delegate is prepared here. If prepare() leaves it
					// not ready, the request is dropped without an error callback. The same checks
					// open each thread-based method below.
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					// With a delegate set, the delegate receives the request and nothing goes over
					// the transport. This check comes after the connection checks, so the delegate
					// path still needs a connected link.
					if(CommLink.delegate != null) {
						CommLink.delegate.selectApplication(app);
						return;
					}
					
					String applicationIndexData, lc, applicationIndexBerTlv;
					// The length field counts bytes, not hex characters. A value encoded as four
					// hex digits gives a length of 2, and the TLV is DF24, then that length, then
					// the value.
					applicationIndexData = HexUtils.toHex(app, Integer.class);
					lc = HexUtils.toLengthHex(applicationIndexData.length()/2);
					applicationIndexBerTlv = "DF24" + lc + applicationIndexData;
					
					// Every new command resets the retry count, so a command already in progress
					// is no longer resent once a new one is issued.
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.SELECT_APPLICATION, (byte) 0, (byte) 0, HexUtils.hexToBytes(applicationIndexBerTlv));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends a raw APDU taken from apduData under the key "apdu", with an optional "apduLength".
	 */
	protected void sendApdu(final Hashtable<String, Object> apduData) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						try {
							String apdu = (String) apduData.get("apdu");
							// The value is concatenated with "" before parsing. A missing
							// apduLength therefore becomes "null" and fails parseInt, and the
							// catch reports INPUT_INVALID. On this delegate path apduLength is
							// required, unlike the path below.
							int apduLength = Integer.parseInt(apduData.get("apduLength") + "");
							CommLink.delegate.sendApdu(apdu, apduLength);
						} catch (Exception e) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						}
						return;
					}

					// The payload is the DF14 TLV for the APDU, followed by the DF43 TLV for its
					// length when one is given. A null from HexUtils.toHex, or any exception
					// during encoding, ends with INPUT_INVALID.
					String hex = "";
					try {
						Object apduObject = apduData.get("apdu");
						if (apduObject == null) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
							return;
						} else {
							String apdu = HexUtils.toHex(apduObject, "DF14");
							if (apdu == null) {
								commLink.notifyError(ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								hex += apdu;
							}
						}

						Object apduLengthObject = apduData.get("apduLength");
						if (apduLengthObject == null) {
							// apduLength is optional
						} else {
							String apduLength = HexUtils.toHex(apduLengthObject, "DF43");
							if (apduLength == null) {
								commLink.notifyError(ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								hex += apduLength;
							}
						}
					} catch (Exception e) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						return;
					}

					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.SEND_APDU, (byte) 0, (byte) 0, HexUtils.hexToBytes(hex));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends the final confirmation flag alone, without issuer data.
	 */
	protected void sendFinalConfirmResult(final boolean confirm) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						CommLink.delegate.sendFinalConfirmResult(confirm);
						return;
					}
					
					String confirmData, lc, finalConfirmBerTlv;
					// true encodes as "00" and false as "01". The value is one byte, so the TLV is
					// tag DE, length 1, then that byte.
					confirmData = confirm ? "00" : "01";
					lc = HexUtils.toLengthHex(confirmData.length()/2);
					finalConfirmBerTlv = "DE" + lc + confirmData;
					
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.FINAL_CONFIRM, (byte) 0, (byte) 0, HexUtils.hexToBytes(finalConfirmBerTlv));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Works like the single-argument form, but may append issuer response data after the DE
	 * confirmation TLV.
	 */
	protected void sendFinalConfirmResult(final boolean confirm, final String issuerResponseData) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						CommLink.delegate.sendFinalConfirmResult(confirm, issuerResponseData);
						return;
					}
					
					String confirmData, lc, finalConfirmBerTlv;
					
					confirmData = confirm ? "00" : "01";
					lc = HexUtils.toLengthHex(confirmData.length() / 2);
					finalConfirmBerTlv = "DE" + lc + confirmData;

					// The hex check runs before the null and empty test below, so that test only
					// sees strings that isHex has accepted.
					if (!HexUtils.isHex(issuerResponseData)) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					
					if (issuerResponseData != null && !issuerResponseData.equals("")) {
						// Non-empty data must parse into at least one TLV, otherwise
						// INVALID_TLV_FORMAT is reported and nothing is sent. Empty data sends the
						// DE TLV alone.
						if (TlvParser.parse(issuerResponseData).size() == 0) {
							commLink.notifyError(TerminalSettingResultCode.INVALID_TLV_FORMAT);
							return;
						}
						// The issuer data is wrapped whole as the value of a DF3B TLV. Its byte
						// length is the hex length divided by 2.
						finalConfirmBerTlv += "DF3B" + HexUtils.toLengthHex(issuerResponseData.length()/2) + issuerResponseData;
					}

					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.FINAL_CONFIRM, (byte) 0, (byte) 0, HexUtils.hexToBytes(finalConfirmBerTlv));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends the issuer response after online processing.
	 */
	protected void sendOnlineProcessResult(final String issuerResponseData) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						CommLink.delegate.sendOnlineProcessResult(issuerResponseData);
						return;
					}
					
					// Null is treated as empty, and empty skips the hex check. A null or empty
					// response therefore still sends a DF3B TLV whose length is zero.
					String onlineData = (issuerResponseData == null) ? "" : issuerResponseData;
					if (!onlineData.equals("") && !HexUtils.isHex(onlineData)) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					String onlineProcessBerTlv = "DF3B" + HexUtils.toLengthHex(onlineData.length()/2) + onlineData;
					
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.ONLINE_PROCESS, (byte) 0, (byte) 0, HexUtils.hexToBytes(onlineProcessBerTlv));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends caller-supplied hex behind a fixed header. This command has no delegate form, so a set
	 * delegate yields CMD_NOT_SUPPORT.
	 */
	protected void sendHexPayload(final String hexPayload) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						commLink.notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					String hexData = (hexPayload == null) ? "" : hexPayload;
					if (!hexData.equals("") && !HexUtils.isHex(hexData)) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					// The caller's hex follows DD04 and eight zero digits and gets no length of
					// its own here. A payload "AB" is sent as DD0400000000AB.
					String ccPayload = "DD04" + "00000000" + hexData;

					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.SEND_HEX, (byte) 0, (byte) 0, HexUtils.hexToBytes(ccPayload));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends a PIN entered by the user.
	 */
	protected void sendPinEntryResult(final String pinEntry) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						CommLink.delegate.sendPinEntryResult(pinEntry);
						return;
					}
					
					// Pattern.matches needs the whole string to be 4 to 12 ASCII digits. On
					// failure the error is reported and cancelPinEntry() is also called before
					// returning.
					if (pinEntry == null || !Pattern.matches("\\d{4,12}", pinEntry)) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						cancelPinEntry();
						return;
					}
					
					// one byte per PIN digit
					String pinEntryHex;
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					// For PIN "1234", each digit becomes one byte from 0x01 to 0x04. That gives
					// hex 01020304 and a DF28 TLV of length 4.
					for (int i = 0; i < pinEntry.length(); i++) {
						String pinDigit = pinEntry.substring(i, i + 1);
						bao.write(Integer.parseInt(pinDigit));
					}
					byte[] pinEntryData = bao.toByteArray();
					pinEntryHex = HexUtils.bytesToHex(pinEntryData);
					
					String pinBlockBerTlv = "DF28" + HexUtils.toLengthHex(pinEntryHex.length() / 2) + pinEntryHex;

					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.PIN_ENTRY, (byte) 0, (byte) 0, HexUtils.hexToBytes(pinBlockBerTlv));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Starts sending a print buffer. The delegate path does not support it and reports
	 * CMD_NOT_SUPPORT.
	 */
	protected void sendPrintData(final byte[] buffer) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						commLink.notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					// The parameter shadows the static field, so the class name is needed to store
					// it. sendDataBlock(0) is then called while the lock is still held.
					DeviceCommandSender.buffer = buffer;
					sendDataBlock(0);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Sends the terminal time, given as twelve decimal digits.
	 */
	protected void sendTerminalTime(final String terminalTime) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.reconnect();
						return;
					}
					
					if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.prepare();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}

					if(CommLink.delegate != null) {
						CommLink.delegate.sendTerminalTime(terminalTime);
						return;
					}
					
					// A length of exactly 12 means six two-digit fields, giving six bytes. A null
					// time is reported as INPUT_INVALID too.
					if (terminalTime == null || terminalTime.length() != 12) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					byte[] terminalTimeData;
					try {
						// each two-digit decimal pair becomes one byte
						terminalTimeData = new byte[terminalTime.length() / 2];
						// Each pair is read as a decimal number and stored as its binary byte, so
						// "123456789012" gives bytes 0C 22 38 4E 5A 0C. A pair that is not a
						// number throws, and the catch reports INPUT_INVALID.
						for (int i = 0; i < terminalTime.length() - 1; i += 2) {
							terminalTimeData[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xFF);
						}
					} catch (Exception e) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					String terminalTimeHex = HexUtils.bytesToHex(terminalTimeData);
					
					String terminalTimeTlv = "DF04" + HexUtils.toLengthHex(terminalTimeHex.length() / 2) + terminalTimeHex;

					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.TERMINAL_TIME, (byte) 0, (byte) 0, HexUtils.hexToBytes(terminalTimeTlv));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Validates amount fields on the caller's thread under the lock. It returns false after
	 * reporting an error. It returns true once the payload is sent on a new thread or stored for
	 * later, so true means accepted, not delivered.
	 */
	protected boolean setAmount(Hashtable<String, Object> data) {
		synchronized (lock) {
			if (transport == null) {
				commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
				return false;
			}
			if (!commLink.isConnected()) {
				commLink.reconnect();
				return false;
			}

			String amountTlv = "";
			Object amount, cashbackAmount, currency, transactionType, currencyExponent;
			String currencyCharacters;
			try {
				amount = data.get("amount");
				cashbackAmount = data.get("cashbackAmount");
				if (amount == null && cashbackAmount == null) {
					// amount and cashbackAmount cannot both be omitted
					commLink.notifyError(ErrorCode.INPUT_INVALID, "");
					return false;
				}

				currency = data.get("currencyCode");
				transactionType = data.get("transactionType");
				currencyExponent = data.get("currencyExponent");
				int[] errorCode = new int[1];
				// HexUtils.toHex builds the amount TLVs and reports why it failed through the
				// one-element errorCode array, which the chain below maps to messages.
				amountTlv = HexUtils.toHex(amount, cashbackAmount, currency, transactionType, errorCode, currencyExponent);
				// Codes 1 to 5 each choose a specific error. A null result with any other code
				// gets a generic INPUT_INVALID, and a non-null result ignores the code.
				if (amountTlv == null && errorCode[0] == 1) {
					commLink.notifyError(ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
					return false;
				} else if (amountTlv == null && errorCode[0] == 2) {
					commLink.notifyError(ErrorCode.INPUT_INVALID, "currencyCode is missing");
					return false;
				} else if (amountTlv == null && errorCode[0] == 3) {
					commLink.notifyError(ErrorCode.INPUT_INVALID, "transactionType is missing");
					return false;
				} else if (amountTlv == null && errorCode[0] == 4) {
					commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
					return false;
				} else if (amountTlv == null && errorCode[0] == 5) {
					commLink.notifyError(ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
					return false;
				} else if (amountTlv == null) {
					commLink.notifyError(ErrorCode.INPUT_INVALID, "");
					return false;
				}

				// currency is reused for currencyCharacters, which is appended as DF32 after the
				// amount TLVs. Leaving it out is allowed.
				currency = data.get("currencyCharacters");
				if (currency != null) {
					currencyCharacters = HexUtils.toHex(currency, "DF32");
					if (currencyCharacters == null) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						return false;
					} else {
						amountTlv += currencyCharacters;
					}
				}
			} catch (Exception ex) {
				commLink.notifyError(ErrorCode.INPUT_INVALID, "");
				return false;
			}
			
			final String amountData = amountTlv;

			// The payload goes out at once when amountDeferred is set or the link is not audio.
			// Otherwise, on an audio link, it is only kept in pendingAmountData.
			if(amountDeferred || transport.getConnectionType() != ConnectionType.AUDIO) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						
						if (transport == null) {
							commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						}
						if (!commLink.isConnected()) {
							commLink.reconnect();
						}
						
						// setAmount still holds the lock when it starts this thread, so the thread
						// waits here until setAmount has returned.
						synchronized (lock) {
							retryCount = 0;
							pendingCommand = new ApduCommand(CommandCode.SET_AMOUNT, (byte) 0, (byte) 0, HexUtils.hexToBytes(amountData));
							// The flag is cleared before sending, so the next setAmount on an
							// audio link stores rather than sends unless the flag is set again.
							amountDeferred = false;
							transport.send(pendingCommand);
						}
					}
				});
				thread.start();
			} else {
				pendingAmountData = amountTlv;
			}
			return true;
		}
	}

	/**
	 * Shows a message given as TLV hex. It checks only AudioHelper.deviceBusy, not the transport
	 * or the connection.
	 */
	protected void displayMessage(String messageTlvHex) {
		if (AudioHelper.deviceBusy) {
			commLink.notifyError(ErrorCode.DEVICE_BUSY, "");
			return;
		}
		// There is no return after the delegate call, so AudioHelper.showMessage runs whether or
		// not a delegate is set.
		if(CommLink.delegate != null) {
			CommLink.delegate.displayMessage(messageTlvHex);
		}
		AudioHelper.showMessage(messageTlvHex);
	}

	/**
	 * Runs a device action, valid only on an audio link. Its checks run on the caller's thread
	 * without the lock, and only AudioHelper.playDeviceAction runs on a new thread.
	 */
	protected void triggerDeviceAction() {
		if (transport == null) {
			commLink.notifyError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// The mode check comes before the connection check, so a non-audio link reports
		// INVALID_FUNCTION_IN_CURRENT_MODE even when disconnected.
		if (transport.getConnectionType() != ConnectionType.AUDIO) {
			commLink.notifyError(CommLink.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		if (!commLink.isConnected()) {
			commLink.reconnect();
			return;
		}
		if(CommLink.delegate != null) {
			CommLink.delegate.triggerDeviceAction();
			return;
		}
		
		// The busy check comes after the delegate hand-off, so a delegate receives the request
		// even while AudioHelper reports the device busy.
		if (AudioHelper.deviceBusy) {
			commLink.notifyError(ErrorCode.DEVICE_BUSY, "");
			return;
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				AudioHelper.playDeviceAction();
			}
		});
		thread.start();
	}
}

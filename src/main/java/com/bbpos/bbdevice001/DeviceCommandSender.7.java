/*
 * Builds device commands from caller-supplied parameters and sends them through a shared
 * transport, each on its own new thread holding the instance lock. Every start method first checks
 * that the transport exists and the link is connected, opens an audio transport that is not yet
 * ready, and then either hands off to ControllerCore.emvLink (startEmv only) or rejects the
 * request when emvLink is set. Otherwise it appends each present parameter as a hex
 * tag-length-value string, turns the string into bytes, stores the ApduCommand in the static
 * pendingCommand and sends it. Any invalid input is reported through commLink.reportError and the
 * method returns without sending anything.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import java.util.Hashtable;
import java.util.List;

/**
 * Has no constructor or setters here, so commLink and transport must already be set by other code
 * in the package before any start method runs.
 */
class DeviceCommandSender {
	/**
	 * This lock is per instance, so two DeviceCommandSender objects can interleave writes to the
	 * static pendingCommand and retryCount fields.
	 */
	private final Object lock = new Object();

	/**
	 * Static, so it is shared by every instance; each start method replaces it with the command it
	 * is about to send.
	 */
	private static ApduCommand pendingCommand;
	/**
	 * Each start method sets this to zero just before sending, so every new command begins with a
	 * fresh count.
	 */
	private static int retryCount;

	/**
	 * Used to check the connection and to report every error; the start methods dereference it
	 * without a null check.
	 */
	private static ControllerCore commLink;
	/**
	 * A null value makes each start method report COMM_LINK_UNINITIALIZED instead of sending.
	 */
	private static AudioListener transport;

	/**
	 * Cleared only by startEmv, and only once its parameters have all encoded, so a rejected
	 * request leaves the earlier value in place.
	 */
	protected static boolean emvAborted = false;
	private static boolean busy = false;
	/**
	 * A ready-made amount TLV string; startEmv appends it only when the caller gave neither amount
	 * nor cashbackAmount, and clears it in both cases.
	 */
	private static String pendingAmountData = "";

	/**
	 * Returns at once; the result or any error arrives later through commLink from the worker
	 * thread.
	 */
	protected void startEmv(final Hashtable<String, Object> transactionData) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ControllerCore.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}

					if (!commLink.isConnected()) {
						commLink.reportNotConnected();
						return;
					}

					// For an audio connection with no emvLink, the transport is opened on demand;
					// if it is still not ready afterwards the method returns without reporting an
					// error.
					if (transport.getState() == ControllerCore.ConnectionType.AUDIO) {
						if (transport.ready == false && ControllerCore.emvLink == null) {
							transport.open();
							if (transport.ready == false && ControllerCore.emvLink == null) {
								return;
							}
						}
					}

					// With an emvLink present no TLV payload is built: enum values are converted
					// by CapkEncoder and the map is handed to emvLink.startEmv.
					if (ControllerCore.emvLink != null) {

						try {
							// The put calls replace entries in the caller's own Hashtable, so
							// after this call it holds encoded values instead of the enums. A
							// value of another type makes the cast throw, which the catch reports
							// as INPUT_INVALID.
							ControllerCore.EmvOptionType emvOption = (ControllerCore.EmvOptionType) transactionData.get("emvOption");
							if (emvOption != null) {
								transactionData.put("emvOption", CapkEncoder.encodeEmvOption(emvOption));
							}
							ControllerCore.CheckCardModeSetting checkCardMode = (ControllerCore.CheckCardModeSetting) transactionData.get("checkCardMode");
							if (checkCardMode != null) {
								transactionData.put("checkCardMode", CapkEncoder.encodeCheckCardMode(checkCardMode));
							}
							ControllerCore.TransactionKind transactionType = (ControllerCore.TransactionKind) transactionData.get("transactionType");
							if (transactionType != null) {
								transactionData.put("transactionType", CapkEncoder.encodeTransactionKind(transactionType));
							}
							ControllerCore.emvLink.startEmv(transactionData);
						} catch (Exception e) {
							commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
						}
						// Returns whether or not the emvLink call succeeded, so the TLV path below
						// runs only when there is no emvLink.
						return;
					}

					// The payload always starts with the command code for the current connection
					// type, encoded under tag DF39.
					String commandCodeString = "" + HexUtils.encodeValue(AudioListener.commandCodes.get(transport.getState()), "DF39");
					try {
						Object o = null;

						// start encoding tag-length-value [begin]

						// TLV - DF20 - emvOption
						o = transactionData.get("emvOption");
						if (o != null) {
							// Each optional field follows the same pattern: an absent key is
							// skipped, and a value that encodeValue cannot encode (null result)
							// aborts the whole command with a message naming the field. The order
							// of these blocks fixes the order of the TLVs in the payload.
							String tlv = HexUtils.encodeValue(o, "DF20");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid emvOption");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF21 - orderID
						o = transactionData.get("orderID");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF21");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid orderID");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - CA - randomNumber
						o = transactionData.get("randomNumber");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "CA");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid randomNumber");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF8321 - epbRandomNumber
						o = transactionData.get("epbRandomNumber");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8321");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid epbRandomNumber");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF0E - checkCardMode
						o = transactionData.get("checkCardMode");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF0E");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid checkCardMode");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF60 - checkCardTimeout
						o = transactionData.get("checkCardTimeout");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF60");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid checkCardTimeout");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF61 - pinEntryTimeout
						o = transactionData.get("pinEntryTimeout");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF61");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid pinEntryTimeout");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF64 - selectApplicationTimeout
						o = transactionData.get("selectApplicationTimeout");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF64");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid selectApplicationTimeout");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF65 - setAmountTimeout
						o = transactionData.get("setAmountTimeout");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF65");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF67 - onlineProcessTimeout
						o = transactionData.get("onlineProcessTimeout");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF67");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid onlineProcessTimeout");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF68 - finalConfirmTimeout
						o = transactionData.get("finalConfirmTimeout");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF68");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid finalConfirmTimeout");
								return;
							}
							commandCodeString += tlv;
						}
						// amount and cashbackAmount, together with currencyCode,
						// transactionType and currencyExponent
						Object amount = transactionData.get("amount");
						Object cashbackAmount = transactionData.get("cashbackAmount");
						// Either amount key is enough to enter this block; encodeAmount also needs
						// currencyCode, transactionType and currencyExponent and writes its reason
						// for failing into the one-element errorCode array.
						if (amount != null || cashbackAmount != null) {
							Object currencyCode = transactionData.get("currencyCode");
							Object transactionType = transactionData.get("transactionType");
							Object currencyExponent = transactionData.get("currencyExponent");
							int[] errorCode = new int[1];
							String tlv = HexUtils.encodeAmount(amount, cashbackAmount, currencyCode, transactionType, errorCode, currencyExponent);
							// A null result is mapped by errorCode[0]: 1 gives
							// CASHBACK_NOT_SUPPORTED, and 2 to 5 give INPUT_INVALID with their
							// messages. For example, a null result with errorCode[0] == 3 reports
							// "transactionType is missing". Any other null result reports
							// INPUT_INVALID with an empty message.
							if (tlv == null && errorCode[0] == 1) {
								commLink.reportError(ControllerCore.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
								return;
							} else if (tlv == null && errorCode[0] == 2) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "currencyCode is missing");
								return;
							} else if (tlv == null && errorCode[0] == 3) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "transactionType is missing");
								return;
							} else if (tlv == null && errorCode[0] == 4) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
								return;
							} else if (tlv == null && errorCode[0] == 5) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
								return;
							} else if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
							// Cleared so an amount stored earlier is not sent with a later command
							// after explicit amounts were given.
							pendingAmountData = "";
						} else if (pendingAmountData != null && !pendingAmountData.equals("")) {
							commandCodeString += pendingAmountData;
							pendingAmountData = "";
						}
						// TLV - DF04 - terminalTime
						o = transactionData.get("terminalTime");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF04");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid terminalTime");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF32 - currencyCharacters
						o = transactionData.get("currencyCharacters");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF32");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF22 - enableDisplayText
						o = transactionData.get("enableDisplayText");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF22");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid enableDisplayText");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DFDF02 - encOnlineMessageTags
						o = transactionData.get("encOnlineMessageTags");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DFDF02");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid encOnlineMessageTags");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DFDF45 - encBatchDataTags
						o = transactionData.get("encBatchDataTags");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DFDF45");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid encBatchDataTags");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DFDF46 - encReversalDataTags
						o = transactionData.get("encReversalDataTags");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DFDF46");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid encReversalDataTags");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF8254 - encPinKey
						o = transactionData.get("encPinKey");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8254");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid encPinKey");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF8255 - encDataKey
						o = transactionData.get("encDataKey");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8255");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid encDataKey");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF8256 - encMacKey
						o = transactionData.get("encMacKey");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8256");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid encMacKey");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF8314 - data
						o = transactionData.get("data");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8314");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid data");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF825B - agnosInitTransactionParameter
						o = transactionData.get("agnosInitTransactionParameter");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF825B");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid agnosInitTransactionParameter");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF8356 - disableQuickChip
						o = transactionData.get("disableQuickChip");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8356");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid disableQuickChip");
								return;
							}
							commandCodeString += tlv;
						}
						// TLV - DF851F - qrCodeData
						o = transactionData.get("qrCodeData");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF851F");
							if (tlv == null) {
								// Unlike the fields above, an invalid qrCodeData is reported with
								// an empty message.
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
						}
						// end encoding tag-length-value [end]
					} catch (Exception e) {
						// Any exception thrown while encoding, for example by an encoder, ends up
						// here, so nothing is sent and the flags below stay unchanged.
						commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
						return;
					}

					// These flags are reset only after every parameter has encoded.
					emvAborted = false;
					busy = false;

					// The transport is prepared before retryCount is reset and the command is
					// built and sent.
					transport.prepare();

					// Each new command restarts the retry count from zero.
					retryCount = 0;
					// The hex payload is turned into bytes and wrapped with the START_EMV code and
					// two zero byte arguments.
					pendingCommand = new ApduCommand(CommandCode.START_EMV, (byte) 0, (byte) 0, HexUtils.toBytes(commandCodeString));
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * Takes no parameters; the command is sent with no payload.
	 */
	protected void startGetPhoneNumber() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ControllerCore.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}

					if (!commLink.isConnected()) {
						commLink.reportNotConnected();
						return;
					}

					if (transport.getState() == ControllerCore.ConnectionType.AUDIO) {
						if (transport.ready == false && ControllerCore.emvLink == null) {
							transport.open();
							if (transport.ready == false && ControllerCore.emvLink == null) {
								return;
							}
						}
					}

					// This command is not available through emvLink, so it is rejected with
					// CMD_NOT_SUPPORT.
					if (ControllerCore.emvLink != null) {
						commLink.reportError(ControllerCore.ErrorCode.CMD_NOT_SUPPORT, "");
						return;

					}

					retryCount = 0;

					// The payload argument is null because this command carries no TLV data.
					pendingCommand = new ApduCommand(CommandCode.GET_PHONE_NUMBER, (byte) 0x00, (byte) 0x00, null);
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * Same guards as startEmv, but an emvLink makes it fail with CMD_NOT_SUPPORT, and the payload
	 * has no DF39 command-code prefix.
	 */
	protected void startNfcDetection(final Hashtable<String, Object> transactionData) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ControllerCore.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}

					if (!commLink.isConnected()) {
						commLink.reportNotConnected();
						return;
					}

					if (transport.getState() == ControllerCore.ConnectionType.AUDIO) {
						if (transport.ready == false && ControllerCore.emvLink == null) {
							transport.open();
							if (transport.ready == false && ControllerCore.emvLink == null) {
								return;
							}
						}
					}

					if (ControllerCore.emvLink != null) {
						commLink.reportError(ControllerCore.ErrorCode.CMD_NOT_SUPPORT, "");
						return;

					}

					// Starts empty, so a request with no recognised keys sends an empty payload.
					String commandCodeString = "";
					// start encoding tag-length-value [begin]
					try {
						Object o = null;

						// TLV - DF60 - nfcCardDetectionTimeout
						o = transactionData.get("nfcCardDetectionTimeout");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF60");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
						}
						// DF8361 - nfcOperationMode
						List<TlvEntry> list = null;
						o = transactionData.get("nfcOperationMode");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8361");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
							// The encoded operation mode is parsed back into entries so that
							// vasTerminalMode can be checked against it below.
							list = TlvParser.parse(tlv);
						}
						// TLV -DF8610 - vasTerminalMode
						o = transactionData.get("vasTerminalMode");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF8610");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
							
							// A value that is not a VasTerminalMode makes the cast throw, which is
							// reported as INPUT_INVALID.
							try {
								ControllerCore.VasTerminalMode terminalMode = (ControllerCore.VasTerminalMode) o;
								if (list.size() > 0) {
									// The first parsed entry is the nfcOperationMode TLV, and its
									// value is read as hex. For example, a value of "00" gives 0,
									// and then the DUAL, SINGLE and PAYMENT terminal modes are
									// rejected.
									int nfcOperation = Integer.parseInt(list.get(0).value, 16);
									if (nfcOperation == 0) {
										if (terminalMode == ControllerCore.VasTerminalMode.DUAL || terminalMode == ControllerCore.VasTerminalMode.SINGLE || terminalMode == ControllerCore.VasTerminalMode.PAYMENT) {
											commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid vasTerminalMode");
											return;
										}
									}
								}
							} catch (Exception e) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							
						}
						// TLV - E6 - vasMerchantConfigs
						o = transactionData.get("vasMerchantConfigs");
						// The unchecked cast is trusted here; a list element of another type
						// throws at get and is caught by the outer catch as INPUT_INVALID.
						if (o != null) {
							List<VASMerchantConfig> configs = (List<VASMerchantConfig>) o;
							for (int i = 0; i < configs.size(); i++) {
								// At most 200 merchant configs are encoded; any entries past index
								// 199 are dropped without an error.
								if (i >= 200) {
									break;
								}
								VASMerchantConfig config = configs.get(i);
								String tlv = "";
								// protocolMode is required and goes first in each E6 entry; a
								// missing or unencodable one rejects the whole command.
								if (config.protocolMode != null) {
									String protocolMode = HexUtils.encodeValue(config.protocolMode, "DF8620");
									if (protocolMode == null) {
										commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid protocolMode");
										return;
									}
									tlv += protocolMode;
								} else {
									commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Missing protocolMode");
									return;
								}

								// The URL protocol mode needs a non-empty url; for the other modes
								// the url is optional.
								if (config.protocolMode == BBDeviceController.VASProtocolMode.URL && (config.url == null || config.url.equals(""))) {
									commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Missing url");
									return;
								}

								// An empty or null merchantID rejects the command; otherwise it is
								// encoded under DF8611 after the protocol mode.
								if (config.merchantID == null || config.merchantID.equalsIgnoreCase("")) {
									commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Missing merchantID");
									return;
								} else {
									String merchantID = HexUtils.encodeValue((Object) config.merchantID, "DF8611");
									if (merchantID == null) {
										commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid merchantID");
										return;
									}
									tlv += merchantID;
								}
								// The index is 1-based, so the first config gets 1 and the 200th
								// gets 200.
								String index = HexUtils.encodeValue(Integer.valueOf(i + 1), "DF861A");
								if (index == null) {
									commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid index");
									return;
								}
								tlv += index;

								// The url and filter are appended only when they are non-empty,
								// after the index.
								if (config.url != null && !config.url.equalsIgnoreCase("")) {
									String url = HexUtils.encodeValue((Object) config.url, "DF8612");
									if (url == null) {
										commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid url");
										return;
									}
									tlv += url;
								}

								if (config.filter != null && !config.filter.equalsIgnoreCase("")) {
									String filter = HexUtils.encodeValue((Object) config.filter, "DF8613");
									if (filter == null) {
										commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "Invalid filter");
										return;
									}
									tlv += filter;
								}
								// Each config's fields are wrapped in their own E6 entry, so
								// several configs give several E6 entries one after another.
								if (!tlv.equalsIgnoreCase("")) {
									commandCodeString += "E6";
									// The length counts bytes, and two hex characters make one
									// byte; for example, a 24-character inner string gives a
									// length of 12.
									commandCodeString += HexUtils.toHexLength(tlv.length() / 2);
									commandCodeString += tlv;
								}
							}
						}
					} catch (Exception e) {
						// Covers exceptions from the encoders, the parser and the casts in this
						// method; nothing is sent.
						commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
						return;
					}

					// end encoding tag-length-value [end]
					retryCount = 0;

					// The command code is START_NFC_DETECTION, with the same two zero byte
					// arguments as the other commands.
					pendingCommand = new ApduCommand(CommandCode.START_NFC_DETECTION, (byte) 0, (byte) 0, HexUtils.toBytes(commandCodeString));
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * Same guards and emvLink rejection as startNfcDetection; it encodes at most three fields, in
	 * order pinEntryTimeout, randomNumber, pan.
	 */
	protected void startPinEntry(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ControllerCore.ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}

					if (!commLink.isConnected()) {
						commLink.reportNotConnected();
						return;
					}

					if (transport.getState() == ControllerCore.ConnectionType.AUDIO) {
						if (transport.ready == false && ControllerCore.emvLink == null) {
							transport.open();
							if (transport.ready == false && ControllerCore.emvLink == null) {
								return;
							}
						}
					}

					if (ControllerCore.emvLink != null) {
						commLink.reportError(ControllerCore.ErrorCode.CMD_NOT_SUPPORT, "");
						return;

					}

					String commandCodeString = "";
					// start encoding tag-length-value [begin]
					try {
						Object o = null;

						// DF61 - pinEntryTimeout
						o = params.get("pinEntryTimeout");
						if (o != null) {
							// Unlike startEmv, a field that cannot be encoded here is reported
							// with an empty message.
							String tlv = HexUtils.encodeValue(o, "DF61");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
						}
						// CA - randomNumber
						o = params.get("randomNumber");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "CA");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
						}
						// DF03 - pan
						o = params.get("pan");
						if (o != null) {
							String tlv = HexUtils.encodeValue(o, "DF03");
							if (tlv == null) {
								commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
								return;
							}
							commandCodeString += tlv;
						}
					} catch (Exception e) {
						commLink.reportError(ControllerCore.ErrorCode.INPUT_INVALID, "");
						return;
					}

					// end encoding tag-length-value [end]
					retryCount = 0;

					// If none of the three keys is present, the command is still sent, with an
					// empty payload.
					pendingCommand = new ApduCommand(CommandCode.START_PIN_ENTRY, (byte) 0, (byte) 0, HexUtils.toBytes(commandCodeString));
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

}

/*
 * Builds terminal commands for prompts, account and amount entry, data and PIN encryption, and
 * CAPK lookup, then hands each to the shared transport. Every method returns at once and does its
 * work on a new thread that holds lock. The thread runs the same checks in the same order: missing
 * transport, link not ready, audio not yet prepared, then CommLink.model, which either delegates
 * the request or rejects it. If the checks pass, the parameters become a concatenated hex string
 * of TLV chunks from HexUtils, retryCount is reset, and the result is stored in pendingCommand and
 * sent. Errors are reported only through commLink.reportError, so commLink must be set before any
 * method is called.
 */
package com.bbpos.bbdevice001;
import java.util.Hashtable;
import java.util.List;

import com.bbpos.bbdevice001.CommLink.ConnectionType;
import com.bbpos.bbdevice001.CommLink.DisplayOption;
import com.bbpos.bbdevice001.CommLink.ErrorCode;

/**
 * 
 * Miscellaneous device functions
 * 
 * 注意：所有Thread run方法執行體皆需做接口前置條件檢查，故若function有所改動，需一併修改threads
 * 
 */
class DeviceCommandSender {

	/**
	 * Each worker thread holds this lock for its whole check, build and send sequence, so commands
	 * started on one instance are built and sent one at a time.
	 */
	private final Object lock = new Object();
	/**
	 * Static and shared by all instances. It takes every error report, the link readiness check
	 * and the link reset, and it holds displayOption and the model reference used to choose
	 * delegation.
	 */
	private static CommLink commLink;
	/**
	 * A null value means the link is uninitialized. Its getState() selects the audio and USB
	 * branches, and its ready flag decides whether audio needs preparing.
	 */
	private static AudioListener transport;
	/**
	 * Holds the last command given to transport.send; each successful build replaces it just
	 * before sending.
	 */
	private static ApduCommand pendingCommand;
	/**
	 * Set to zero immediately before every send, so each new command starts with a fresh count.
	 */
	private static int retryCount;
	/**
	 * Starts at 0. getCAPKList sets it to 1 for USB and to 0 for every other connection type.
	 */
	protected int errorCount = 0;
	/**
	 * Cleared to null by getCAPKList before each list request is sent.
	 */
	protected List<CapkEntry> responseList = null;

	/**
	 * 
	 * <p>
	 * To display a prompt message on terminal screen.
	 * 
	 * @param params :<br>
	 * <blockquote> "option" : {@link DisplayOption}, (required)<br>
	 * 
	 *             "promptData" : HEX String, (required)<br>
	 * 
	 *             "timeout" : (optional)<br>
	 *             </blockquote>
	 * 
	 */

	protected void displayPrompt(final Hashtable<String, Object> params) {
		// The caller gets control back at once. Validation failures appear only as reportError
		// calls made later from this worker thread.
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					// Every check that fails here aborts the command. A missing transport is the
					// only failure in this block that reports an error.
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						// An unready link is reset and this command is dropped; it is not queued
						// or retried afterward.
						commLink.resetLink();
						return;
					}

					// An unprepared audio transport gets one prepare() attempt. If it is still not
					// ready and no model is set, the command is dropped silently with no error
					// report.
					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					// Display prompts have no model path, so any model causes CMD_NOT_SUPPORT.
					if (CommLink.model != null) {
						commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					Object object = params.get("promptData");
					if (object != null) {
						
						// A value that is not a String and a String that is not hex both produce
						// the same error message.
						if (object instanceof String == false) {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (promptData)");
							return;
						}

						if (HexUtils.isHexString((String) object) == false) {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (promptData)");
							return;
						}
						
						// encodeTlv returns null when it cannot encode. The prompt chunk always
						// comes first in the payload, followed by option and then timeout.
						String data = HexUtils.encodeTlv(object, "DF8522");
						if (data != null) {
							object = params.get("option");
							// check for option
							if (object != null) {
								if (!(object instanceof DisplayOption)) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid option");
									return;
								} else {
									// displayOption is stored on commLink before the option is
									// encoded, so it stays changed even if encoding fails just
									// below. The timeout logic that follows reads it back.
									commLink.displayOption = (DisplayOption) object;
									String option = HexUtils.encodeTlv(object, "DF8523");
									if (option != null) {
										data += option;
									} else {
										commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid option");
										return;
									}
								}

							} else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "option is missing");
								return;
							}

							// check for timeout
							object = params.get("timeout");
							String timeout = "";
							if (object != null) {
								// With DISPLAY_ONLY_WITHOUT_TIMEOUT, a supplied timeout is
								// replaced by "0". For example, a timeout of 30 is sent as 0.
								if (commLink.displayOption == DisplayOption.DISPLAY_ONLY_WITHOUT_TIMEOUT) {
									timeout = HexUtils.encodeTlv((Object) "0", "DF8521");
								} else {
									timeout = HexUtils.encodeTlv(object, "DF8521");
								}
								if (timeout != null) {
									data += timeout;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid timeout");
									return;
								}
							} else if (commLink.displayOption == DisplayOption.DISPLAY_ONLY_WITHOUT_TIMEOUT) {
								timeout = HexUtils.encodeTlv((Object) "0", "DF8521");
								if (timeout != null) {
									data += timeout;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid timeout");
									return;
								}
							}

							// send the command
							retryCount = 0;
							// The payload is the concatenated hex of prompt, option and optional
							// timeout, converted to bytes for the command.
							pendingCommand = new ApduCommand(CommandCode.DISPLAY_PROMPT, (byte) 0, (byte) 0,
									HexUtils.toBytes(data));
							transport.send(pendingCommand);
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid promptData");
							return;
						}

					} else {
						commLink.reportError(ErrorCode.INPUT_INVALID, "promptData is missing");
						return;
					}
				}
			}
		}).start();
	}

	/**
	 * 
	 * <p>
	 * To cancel the previous display prompt command.
	 * 
	 */

	protected void cancelDisplayPrompt() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					// The preparation and model checks match displayPrompt. Cancelling is also
					// rejected when a model is present.
					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					if (CommLink.model != null) {
						commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					// The payload names the command being cancelled: the DISPLAY_PROMPT code's
					// hex, wrapped in a DF59 TLV whose length is given in bytes (hex characters
					// divided by two). For example, a four-character code hex gives a length of 2.
					String displayPromptHex = HexUtils.getCommandHex(CommandCode.DISPLAY_PROMPT);
					String data = "DF59" + HexUtils.toLengthHex(displayPromptHex.length() / 2) + displayPromptHex;

					// send the command
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.CANCEL_DISPLAY_PROMPT, (byte) 0, (byte) 0,
							HexUtils.toBytes(data));
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * 
	 * Sends a command to terminal with the display of account selection menu. <br>
	 * 
	 * @param params :
	 *             <br>
	 *             "numberOfAccountTypes" (or "numberOfAccounTypes") : (required)<br>
	 * 
	 *             "selectionTimeout" : (required)<br>
	 * 
	 */

	protected void enableAccountSelection(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					if (CommLink.model != null) {
						commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					// The account count is encoded before the timeout, and both keys are required.
					// Every failure in this method reports INPUT_INVALID with an empty message.
					Object object = params.get("numberOfAccountTypes"); // required
					if (object == null) {
						object = params.get("numberOfAccounTypes"); // also accept the misspelt key
					}
					if (object != null) {
						String tlv = HexUtils.encodeTlv(object, "DF860D");
						if (tlv != null) {
							String data = "" + tlv;

							object = params.get("selectionTimeout"); // required
							if (object != null) {
								// The tlv variable is reused for the timeout chunk after the count
								// chunk has been copied into data.
								tlv = HexUtils.encodeTlv(object, "DF860B");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							} else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}

							// send the command
							retryCount = 0;
							// The payload holds exactly two chunks, the count followed by the
							// timeout.
							pendingCommand = new ApduCommand(CommandCode.ENABLE_ACCOUNT_SELECTION, (byte) 0, (byte) 0,
									HexUtils.toBytes(data));
							transport.send(pendingCommand);
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					} else {
						commLink.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}

				}
			}
		}).start();
	}

	/**
	 * 
	 * Sends a command to terminal with the amount input screen display.<br>
	 * 
	 * @param params :
	 *             <br>
	 *             "currencyCode" : (required)<br>
	 * 
	 *             "currencyExponent" : (optional)<br>
	 * 
	 *             "currencyCharacters" : (optional)<br>
	 * 
	 *             "setAmountTimeout" : (optional)<br>
	 *             
	 *             "amountInputType" : (optional)<br>
	 * 
	 */

	protected void enableInputAmount(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					if (CommLink.model != null) {
						commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					String data = "";
					// Becomes true only when an exponent chunk has been added. It later controls
					// how the currency-code chunk is trimmed.
					boolean useCurrencySymbol = false;
					// Chunks are encoded in the order exponent, characters, currency code,
					// timeout, input type. The required currency code is checked third, so an
					// invalid exponent or invalid characters are reported before a missing code.
					Object object = params.get("currencyExponent"); // optional
					if (object != null) {
						String tlv = HexUtils.encodeTlv(object, "5F36");
						if (tlv != null) {
							data += tlv;
							useCurrencySymbol = true;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
							return;
						}

					}

					object = params.get("currencyCharacters"); // optional
					if (object != null) {
						String tlv = HexUtils.encodeTlv(object, "DF32");
						if (tlv != null) {
							data += tlv;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
							return;
						}

					}

					object = params.get("currencyCode"); // required
					if (object != null) {
						String tlv = HexUtils.encodeTlv(object, "5F2A");
						if (tlv != null) {
							// When an exponent chunk was already added, the currency-code chunk
							// keeps only the text before its first "5F36".
							if (useCurrencySymbol) {
								tlv = tlv.substring(0, tlv.indexOf("5F36"));
							}
							data += tlv;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid currencyCode");
							return;
						}
					} else {
						// A missing currencyCode reports INPUT_INVALID with an empty message,
						// unlike the other failures in this method, which name the key.
						commLink.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}

					object = params.get("setAmountTimeout"); // optional
					if (object != null) {
						String timeout = HexUtils.encodeTlv(object, "DF65");
						if (timeout != null) {
							data += timeout;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
							return;
						}
					}
					
					object = params.get("amountInputType"); // optional
					if (object != null) {
						String amountInputType = HexUtils.encodeTlv(object, "DF851E");
						if (amountInputType != null) {
							data += amountInputType;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid amountInputType");
							return;
						}
					}

					// send the command
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.ENABLE_INPUT_AMOUNT, (byte) 0, (byte) 0,
							HexUtils.toBytes(data));
					// If only currencyCode is given, the payload is the single currency-code
					// chunk.
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * 
	 * Sends a command containing plaintext data to terminal for encryption with customized
	 * settings.
	 * 
	 * @param params :
	 *             <br>
	 *             "data" : String<br>
	 * 
	 *             "randomNumber" : (optional) <br>
	 * 
	 *             "encryptionMethod" : (optional) <br>
	 * 
	 *             "encryptionKeySource" : (optional)<br>
	 * 
	 *             "encryptionPaddingMethod" : (optional)<br>
	 * 
	 *             "macLength" : (optional)<br>
	 * 
	 *             "encWorkingKey" : (optional)<br>
	 * 
	 *             "kcvOfWorkingKey" : (optional)<br>
	 * 
	 *             "keyUsage" : (optional)<br>
	 * 
	 *             "initialVector" : (optional)<br>
	 * 
	 */

	protected void encryptDataWithSettings(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					// In model mode only the "data" value is forwarded, cast to String, and every
					// other key is ignored. A failed cast or send, or a missing key, reports
					// INPUT_INVALID, and the method returns in every case.
					if (CommLink.model != null) {
						if (params.containsKey("data")) {
							try {
								CommLink.model.sendData((String) params.get("data"));
							} catch (Exception e) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "");
							}
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
						}
						return;
					}

					// retrieve the data and convert it to hex
					String data = "";
					// The first chunk, DF39, is always added. It carries the typeTags entry for
					// the current connection type, so the payload depends on whether audio, USB or
					// another link is active.
					String tlv = HexUtils.encodeTlv(AudioListener.typeTags.get(transport.getState()), "DF39");
					data += tlv;

					// A missing data key is skipped rather than reported, so the command can be
					// sent without the plaintext chunk.
					Object object = params.get("data");
					if (object != null) {
						String tlvChunk = HexUtils.encodeTlv(object, "DF1E");
						if (tlvChunk != null) {
							data += tlvChunk;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					object = params.get("randomNumber"); // optional
					if (object != null) {
						String tlvChunk = HexUtils.encodeTlv(object, "CA");
						if (tlvChunk != null) {
							data += tlvChunk;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					Object encryptionMethod = params.get("encryptionMethod"); // optional
					Object encryptionKeySource = params.get("encryptionKeySource"); // optional
					Object encryptionPaddingMethod = params.get("encryptionPaddingMethod"); // optional
					Object macLength = params.get("macLength"); // optional

					// The four settings are encoded together as one chunk whenever at least one is
					// present. Absent ones reach buildEncryptionSettings as null.
					if (encryptionMethod != null || encryptionKeySource != null
							|| encryptionPaddingMethod != null || macLength != null) {
						String tlvChunk = HexUtils.buildEncryptionSettings(encryptionMethod, encryptionKeySource,
								encryptionPaddingMethod, macLength);
						if (tlvChunk != null) {
							data += tlvChunk;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					Object encWorkingKey = params.get("encWorkingKey");
					Object kcvOfWorkingKey = params.get("kcvOfWorkingKey");
					// The KCV is used only together with a working key. A kcvOfWorkingKey given
					// without encWorkingKey is ignored.
					if (encWorkingKey != null) {
						String tlvChunk = HexUtils.encodeWorkingKey(encWorkingKey, kcvOfWorkingKey);
						if (tlvChunk != null) {
							data += tlvChunk;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					Object keyUsage = params.get("keyUsage"); // optional
					if (keyUsage != null) {
						String keyUsageTlv = HexUtils.encodeTlv(keyUsage, "DF5A");
						if (keyUsageTlv != null) {
							data += keyUsageTlv;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					Object initialVector = params.get("initialVector"); // optional
					if (initialVector != null) {
						String initialVectorTlv = HexUtils.encodeTlv(initialVector, "DF1D");
						if (initialVectorTlv != null) {
							data += initialVectorTlv;
						} else {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					// send the command
					retryCount = 0;
					// Chunk order in the payload is connection type, data, random number,
					// settings, working key, key usage, initial vector.
					pendingCommand = new ApduCommand(CommandCode.ENCRYPT_DATA, (byte) 0, (byte) 0,
							HexUtils.toBytes(data));
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * 
	 * Sends a command to terminal to encrypt a PIN.
	 * 
	 * @param params :
	 *             <br>
	 *             "pin" : (optional)<br>
	 * 
	 *             "pan" : (optional)<br>
	 * 
	 *             "randomNumber" : (optional)<br>
	 * 
	 *             "encPinKey" : (optional)<br>
	 * 
	 *             "encDataKey" : (optional)<br>
	 * 
	 *             "encMacKey" : (optional)<br>
	 * 
	 */

	protected void encryptPin(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					if (CommLink.model != null) {
						// In model mode the whole parameter map, which may be null, is passed on
						// unchanged, and no local validation runs.
						CommLink.model.encryptPin(params);
						return;
					}

					// retrieve the data and convert it to hex
					String data = "";

					// Every key is optional. A null or empty map sends ENCRYPT_PIN built from an
					// empty hex string.
					if (params != null) {
						// Any exception thrown while encoding is reported as INPUT_INVALID, and
						// the command is not sent.
						try {
							Object object = params.get("pin"); // optional
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "DF28");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

							object = params.get("pan"); // optional
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "DF03");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

							object = params.get("randomNumber");
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "CA");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

							object = params.get("encPinKey");
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "DF8254");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

							object = params.get("encDataKey");
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "DF8255");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

							object = params.get("encMacKey");
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "DF8256");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
						} catch (Exception e) {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					// send the command
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.ENCRYPT_PIN, (byte) 0, (byte) 0,
							HexUtils.toBytes(data));
					// Chunk order in the payload is PIN, PAN, random number, then the PIN, data
					// and MAC key chunks.
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * 
	 * To find location of the specified CAPK.
	 * 
	 * @param params :
	 *             <br>
	 *             "rid" : String<br>
	 * 
	 *             "index" : String<br>
	 * 
	 */

	protected void findCAPKLocation(final Hashtable<String, String> params) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					if (CommLink.model != null) {
						// In model mode the map goes to the model before the isValidLocation check
						// below, so that check applies only to the non-model path.
						CommLink.model.findCAPKLocation(params);
						return;
					}

					// The whole map is checked first. Only after it passes are rid and then index
					// encoded, each skipped when absent.
					if (!HexUtils.isValidLocation(params)) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid input");
						return;
					}

					// retrieve the data and convert it to hex
					String data = "";

					if (params != null) {
						try {
							Object object = params.get("rid");
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "DF824B");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

							object = params.get("index");
							if (object != null) {
								String tlv = HexUtils.encodeTlv(object, "9F22");
								if (tlv != null) {
									data += tlv;
								} else {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

						} catch (Exception e) {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					// send the command
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.FIND_CAPK_LOCATION, (byte) 0, (byte) 0,
							HexUtils.toBytes(data));
					// If the map has neither key, the command is sent with an empty payload.
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * 
	 * To get detail of the specified CAPK.
	 * 
	 * @param location
	 *            : HEX String (required) <br>
	 * 
	 */

	protected void getCAPKDetail(final String location) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					if (CommLink.model != null) {
						// The model path receives the raw location string, with no hex or location
						// check.
						CommLink.model.getCAPKDetail(location);
						return;
					}

					// Two checks are made in order: first that location is hex, then that it is a
					// valid location.
					if (HexUtils.isHexString(location) == false) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					// The single value is wrapped in a one-entry map under "location", so the
					// map-based isValidLocation can check it.
					Hashtable<String, String> data = new Hashtable<String, String>();
					data.put("location", location);
					if (!HexUtils.isValidLocation(data)) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid CAPK location");
						return;
					}

					// The location is sent as a DF824A TLV whose length is hex characters divided
					// by two. For example, "0A01" has four characters and gives a length of 2.
					String tlv = "DF824A" + HexUtils.toLengthHex(location.length() / 2) + location;

					// send the command
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.GET_CAPK_DETAIL, (byte) 0, (byte) 0,
							HexUtils.toBytes(tlv));
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * 
	 * To get the CAPK list.
	 * 
	 */

	protected void getCAPKList() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					} else if (commLink.isLinkReady() == false) {
						commLink.resetLink();
						return;
					}

					if (transport.getState() == ConnectionType.AUDIO && transport.ready == false
							&& CommLink.model == null) {
						transport.prepare();
						if (transport.ready == false && CommLink.model == null) {
							return;
						}
					}

					if (CommLink.model != null) {
						// In model mode the list request is delegated, and errorCount and
						// responseList stay as they were.
						CommLink.model.getCAPKList();
						return;
					}

					// send the command
					retryCount = 0;
					// Over USB the request carries a DF824A location TLV with a one-byte "00"
					// value and sets errorCount to 1. Other connections send no payload and set
					// errorCount to 0. responseList is cleared on both paths before sending.
					if (transport.getState() == ConnectionType.USB) {
						errorCount = 1;
						responseList = null;
						String tlv = "DF824A" + HexUtils.toLengthHex(1) + "00";
						pendingCommand = new ApduCommand(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0,
								HexUtils.toBytes(tlv));
					} else {
						errorCount = 0;
						responseList = null;
						pendingCommand = new ApduCommand(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0, null);
					}
					transport.send(pendingCommand);
				}
			}
		}).start();
	}

}

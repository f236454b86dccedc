/*
 * Builds commands for a card device and sends them. Each entry method starts its own thread, which
 * takes the shared lock and checks the link: it reports an error when there is no transport, or
 * starts a connection and drops the request. When CommLink.delegate is set, the request is
 * forwarded to it or rejected. Otherwise the input is validated and encoded as hex TLV data,
 * stored in pendingCommand with retryCount reset, and passed to transport.send. updateWiFiSettings
 * hands its encoded TLVs to sendHexCommand. setKeyMapping fills the static app arrays before
 * calling sendApplicationInfo.
 */
package com.bbpos.bbdevice001;
import com.bbpos.bbdevice001.CommLink.ConnectionType;
import com.bbpos.bbdevice001.CommLink.ErrorCode;
import com.bbpos.bbdevice001.CommLink.TerminalSettingResultCode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

class DeviceCommandSender {
	/**
	 * Shared by every instance: errors are reported through it, and its isReady and connect decide
	 * whether a request may go on.
	 */
	private static CommLink commLink;
	/**
	 * Every worker thread started by this instance holds this lock for its whole body, so their
	 * checks, encoding and sends run one at a time.
	 */
	private final Object lock = new Object();
	/**
	 * When this is null, each entry method reports COMM_LINK_UNINITIALIZED and sends nothing.
	 */
	private static AudioListener transport;
	
	/**
	 * Returns at once; the outcome arrives only through commLink error callbacks or the transport.
	 * Without a delegate, the data must be hex holding exactly one TLV whose tag is on the allow
	 * list or in the DF8400..DF847F range.
	 */
	protected void updateTerminalSetting(final String data) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					else if (!commLink.isReady()) {
						commLink.connect();
						return;
					}else {
						// For an audio link, prepare() is tried once; if the device is still not
						// ready, the request is dropped without an error.
						if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) { // device is not ready
							transport.prepare();
							if (!transport.ready && CommLink.delegate == null) { // device is not ready
								return;
							}
						}
					}
					
					if (CommLink.delegate != null) {
						// The delegate receives the raw string before any hex or TLV check.
						CommLink.delegate.updateTerminalSetting(data);
						return;
					}

					if (!HexUtils.isHex(data)) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					Hashtable<String, String> tlvTable = TlvParser.parseTlv(data);
					// Only one TLV per call is accepted, and a string that parses to no entries is
					// reported as INVALID_TLV_FORMAT, not INPUT_INVALID.
					if (tlvTable.size() > 1) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "Multiple TLV");
						return;
					}
					if (tlvTable.size() == 0) {
						commLink.notifyError(TerminalSettingResultCode.INVALID_TLV_FORMAT);
						return;
					}

					Object[] tagArray = tlvTable.keySet().toArray();
					Arrays.sort(tagArray);
					for (int i = 0; i < tagArray.length; i++) {
						int tag = 0x0000;
						String tagString = (String)tagArray[i];
						try {
							// If the tag is not hex, the error is reported but the loop goes on
							// with tag 0, which the range check below then rejects unless the tag
							// is on the allow list.
							tag = Integer.parseInt(tagString, 16);
						}
						catch (Exception e) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						}
						
						// Allow-listed tags skip the range check; some also carry a fixed value
						// length.
						if (tagString.equalsIgnoreCase("9F01") || tagString.equalsIgnoreCase("9F1A") || tagString.equalsIgnoreCase("5F2A") || tagString.equalsIgnoreCase("5F36")
								 || tagString.equalsIgnoreCase("9F4E") || tagString.equalsIgnoreCase("9F16") || tagString.equalsIgnoreCase("9F1C")
								 || tagString.equalsIgnoreCase("DF8238") || tagString.equalsIgnoreCase("DF8272") || tagString.equalsIgnoreCase("DF8273") || tagString.equalsIgnoreCase("DF8274")
								 || tagString.equalsIgnoreCase("DF8275") || tagString.equalsIgnoreCase("DF8276") || tagString.equalsIgnoreCase("DF8277") 
								 || tagString.equalsIgnoreCase("DF8367") || tagString.equalsIgnoreCase("DF8370") || tagString.equalsIgnoreCase("DF837B") 
								 || tagString.equalsIgnoreCase("DFDF02") || tagString.equalsIgnoreCase("DFDF05") || tagString.equalsIgnoreCase("DFDF45") || tagString.equalsIgnoreCase("DFDF46")) { // allowed
							String tagValue = tlvTable.get(tagString);
							if (tagString.equalsIgnoreCase("9F01")) {
								// Lengths are counted in hex characters, two per byte, so 9F01
								// needs 12 characters, for example "000000000001".
								if (tagValue.length() != 6 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("9F1A")) {
								if (tagValue.length() != 2 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("5F2A")) {
								if (tagValue.length() != 2 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("5F36")) {
								if (tagValue.length() != 1 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("9F4E")) {
								// variable length is allowed
							}
							else if (tagString.equalsIgnoreCase("9F16")) {
								if (tagValue.length() != 15 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("9F1C")) {
								if (tagValue.length() != 8 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("DF8367")) {
								if (tagValue.length() != 1 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("DF8370")) {
								// DF8370 accepts either 2 or 8 hex characters, that is, 1 or 4
								// bytes.
								if (tagValue.length() != 1 * 2 && tagValue.length() != 4 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
									return;
								}
							}
							else if (tagString.equalsIgnoreCase("DF837B")) {
								if (tagValue.length() != 1 * 2) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "The length of DF837B is not equal to 1");
									return;
								}
							}
						}
						// other tags must lie in the DF8400..DF847F range
						else if (tag < 0xDF8400 || tag > 0xDF847F) {
							commLink.notifyError(TerminalSettingResultCode.TAG_NOT_ALLOWED_TO_ACCESS);
							return;
						}
					}


					// Wraps the input in an E0 template whose length is the byte count: 10 hex
					// characters give a length of 5.
					String tlv = "E0" + HexUtils.toHex(data.length() / 2) + data;
					// The command is stored in the shared static field, with its retry count at
					// zero, before it is handed to the transport.
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.TERMINAL_SETTING, (byte) 0, (byte) 0, HexUtils.toBytes(tlv));
					transport.send(pendingCommand);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Sends any hex string without tag checks. Input that parses to more than one TLV is wrapped
	 * in E1; one TLV, or none, is wrapped in E0.
	 */
	protected void sendHexCommand(final String data)
	{
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					else if (!commLink.isReady()) {
						commLink.connect();
						return;
					}else {
						if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) { // device is not ready
							transport.prepare();
							if (!transport.ready && CommLink.delegate == null) { // device is not ready
								return;
							}
						}
					}
					
					if (CommLink.delegate != null) {
						// Raw hex commands are not passed to a delegate; they are rejected with
						// CMD_NOT_SUPPORT.
						commLink.notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					if (!HexUtils.isHex(data)) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					Hashtable<String, String> tlvTable = TlvParser.parseTlv(data);
					String tlv;
					if (tlvTable.size() > 1) {
						tlv = "E1" + HexUtils.toHex(data.length() / 2) + data;
					}
					else {
						tlv = "E0" + HexUtils.toHex(data.length() / 2) + data;
					}

					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.TERMINAL_SETTING, (byte) 0, (byte) 0, HexUtils.toBytes(tlv));
					transport.send(pendingCommand);
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Encodes each recognised key as its own TLV; keys it does not know are ignored.
	 * sendHexCommand then starts another thread, which waits for this thread to release the lock
	 * and then checks the link again.
	 */
	protected void updateWiFiSettings(final Hashtable<String, String> settings) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					else if (!commLink.isReady()) {
						commLink.connect();
						return;
					}else {
						if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) { // device is not ready
							transport.prepare();
							if (!transport.ready && CommLink.delegate == null) { // device is not ready
								return;
							}
						}
					}
					
					if (CommLink.delegate != null) {
						commLink.notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					String apduCommand = "";
					if (settings.containsKey("ssid")) {
						String ssid = settings.get("ssid");
						// An ssid must be 1 to 63 characters. The check counts string characters,
						// while the TLV length is taken from the hex produced by toHexString.
						if (ssid.length() <= 0) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
							return;
						}
						else if (ssid.length() >= 64) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
							return;
						}
						String ssidHex = HexUtils.toHexString(settings.get("ssid"));
						apduCommand += "DF8209" + HexUtils.toHex(ssidHex.length() / 2) + ssidHex;
					}
					if (settings.containsKey("password")) {
						String password = settings.get("password");
						// A password can never have a negative length, so an empty password passes
						// and is encoded with a zero-length value.
						if (password.length() < 0) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
							return;
						}
						else if (password.length() >= 64) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
							return;
						}
						String passwordHex = HexUtils.toHexString(settings.get("password"));
						apduCommand += "DF820A" + HexUtils.toHex(passwordHex.length() / 2) + passwordHex;
					}
					if (settings.containsKey("url")) {
						String url = settings.get("url");
						// A url must be 1 to 63 characters, the same rule as for ssid.
						if (url.length() <= 0) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
							return;
						}
						else if (url.length() >= 64) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
							return;
						}
						String urlHex = HexUtils.toHexString(settings.get("url"));
						apduCommand += "DF8214" + HexUtils.toHex(urlHex.length() / 2) + urlHex;
					}
					if (settings.containsKey("portNumber")) {
						String portNumber = settings.get("portNumber");
						try {
							// A non-numeric port throws NumberFormatException, and the catch below
							// reports it as an invalid portNumber.
							int portNumberNumeric = Integer.parseInt(portNumber);
							if (portNumberNumeric < 0) {
								commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
								return;
							}
							else if (portNumberNumeric >= 65536) {
								commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
								return;
							}
							// ByteBuffer writes big-endian, and the next line reverses the four
							// bytes. Port 8080 (0x1F90) gives bytes 00 00 1F 90, which are encoded
							// as 90 1F 00 00, a 4-byte value.
							byte[] portNumberBytes = ByteBuffer.allocate(4).putInt(portNumberNumeric).array();
							String portNumberHex = HexUtils.byteToHex(portNumberBytes[3]) + HexUtils.byteToHex(portNumberBytes[2]) + HexUtils.byteToHex(portNumberBytes[1]) + HexUtils.byteToHex(portNumberBytes[0]);
							apduCommand += "DF8212" + HexUtils.toHex(portNumberHex.length() / 2) + portNumberHex;
						}
						catch (Exception e) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "Invalid \"portNumber\"");
							return;
						}
					}
					
					// At least one of ssid, password, url or portNumber must be present, otherwise
					// nothing is sent.
					if (apduCommand.equalsIgnoreCase("")) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					sendHexCommand(apduCommand);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Each entry must hold at least 3 non-empty strings: a 2-character id, a 14-character label
	 * and hex data. Only id "15" may have more entries, and those extra hex strings become
	 * appKeys. With a delegate, the map is forwarded unchecked.
	 */
	protected void setKeyMapping(final Hashtable<Integer, String[]> keyMap){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					else if (!commLink.isReady()) {
						commLink.connect();
						return;
					}else {
						if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) { // device is not ready
							transport.prepare();
							if (!transport.ready && CommLink.delegate == null) { // device is not ready
								return;
							}
						}
					}
					
					if (CommLink.delegate != null) {
						CommLink.delegate.setKeyMapping(keyMap);
						return;
					}
					
					if (keyMap == null || keyMap.size() == 0) {
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					
					List<String> ids = new ArrayList<String>();
					List<String> labels = new ArrayList<String>();
					List<String> data = new ArrayList<String>();
					Object[] indexes = keyMap.keySet().toArray();
					
					// Integer keys sort ascending, so the app arrays follow key order, not the
					// order of insertion.
					Arrays.sort(indexes);
					for (int i = 0; i < indexes.length; i++) {
						String[] item = keyMap.get(indexes[i]);
						if (item == null || item.length < 3) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						// The id test ignores case, but "15" has only digits, so only that exact
						// id may carry key strings.
						if (!item[0].equalsIgnoreCase("15") && item.length != 3) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
							return;
						}

						for (int j = 0; j < item.length; j++) {
							if (item[j] == null || item[j].length() == 0) {
								commLink.notifyError(ErrorCode.INPUT_INVALID, "");
								return;
							}
						}
						
						if (item[0].length() != 2) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						
						if (item[1].length() != 14) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						if (!HexUtils.isHex(item[2])) {
							commLink.notifyError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						
						ids.add(item[0]);
						labels.add(item[1]);
						data.add(item[2]);
						
						if (item[0].equalsIgnoreCase("15")) {
							// An id "15" entry with 5 strings gives 2 keys. A later "15" entry
							// replaces the keys of an earlier one.
							appKeys = new String[item.length - 3];
							for (int j = 0; j < appKeys.length; j++) {
								if (!HexUtils.isHex(item[j+3])) {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								appKeys[j] = item[j+3];
							}
						}
					}
					
					// The cursors restart at zero before the new tables are sent. indexTable can
					// be sized from data because each entry either adds one item or ends the
					// method.
					appIndex = 0;
					appCursor = 0;
					indexTable = new int[data.size()];
					for (int i = 0; i < indexes.length; i++) {
						indexTable[i] = (Integer)indexes[i];
					}
					appIds = new String[ids.size()];
					for (int i = 0; i < ids.size(); i++) {
						appIds[i] = ids.get(i);
					}
					appLabels = new String[labels.size()];
					for (int i = 0; i < labels.size(); i++) {
						appLabels[i] = labels.get(i);
					}
					appData = new String[data.size()];
					for (int i = 0; i < data.size(); i++) {
						appData[i] = data.get(i);
					}
						
					// errorMessages gets a fresh table for this mapping. closing is set only after
					// sendApplicationInfo returns.
					errorMessages = new Hashtable<Integer, String>();
					sendApplicationInfo();
					closing = true;
				}
			}
		});
		thread.start();
	}	
	
	/**
	 * Each "ledIndexN" key must map to a Hashtable holding at least "mode"; flashOnInterval and
	 * flashOffInterval are optional. A non-null params also needs "duration". When params is null,
	 * all checks are skipped and LED_CONTROL is sent with no TLV data.
	 */
	protected void controlLED(final Hashtable<String, Object> params) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					else if (!commLink.isReady()) {
						commLink.connect();
						return;
					}else {
						if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) { // device is not ready
							transport.prepare();
							if (!transport.ready && CommLink.delegate == null) { // device is not ready
								return;
							}
						}
					}
					
					if (CommLink.delegate != null) {
						commLink.notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					String apduCommand = "";
					try {
						if (params != null) {
							if (!params.containsKey("duration")) {
								commLink.notifyError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							
							String result = null;
							Object value = params.get("duration");
							if (value != null) {
								// formatValue returns null for values it cannot encode, which is
								// reported as INPUT_INVALID.
								result = HexUtils.formatValue(value, "DF8616");
								if (result != null) {
									apduCommand += result;
								}
								else {
									commLink.notifyError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
							
							int ledIndexCount = 0;
							Object[] keyArray = params.keySet().toArray();
							// Keys sort as strings, so "ledIndex10" comes before "ledIndex2", and
							// the E5 templates follow that order.
							Arrays.sort(keyArray);
							for (Object key : keyArray) {
								if (((String)key).startsWith("ledIndex")) {
									ledIndexCount++;
									// A value that is not a Hashtable throws ClassCastException,
									// which the outer catch turns into INPUT_INVALID.
									Hashtable<String, Object> ledIndex = (Hashtable<String, Object>)params.get(key);
									String subApduCommand = "";
									
									if (!ledIndex.containsKey("mode")) {
										commLink.notifyError(ErrorCode.INPUT_INVALID, "");
										return;
									}
									
									// The text after the 8-character "ledIndex" prefix is numbered
									// from 1 and sent from 0, so "ledIndex1" becomes DF8614 with
									// value 0. A non-numeric suffix throws and is reported as
									// INPUT_INVALID.
									Integer index = (Integer.parseInt(((String)key).substring(8)) - 1);
									if (index != null) {
										result = HexUtils.formatValue(index, "DF8614");
										if (result != null) {
											subApduCommand += result;
										}
										else {
											commLink.notifyError(ErrorCode.INPUT_INVALID, "");
											return;
										}
									}
									
									Object mode = ledIndex.get("mode");
									if (mode != null) {
										result = HexUtils.formatValue(mode, "DF8615");
										if (result != null) {
											subApduCommand += result;
										}
										else {
											commLink.notifyError(ErrorCode.INPUT_INVALID, "");
											return;
										}
									}
									
									Object flashOnInterval = ledIndex.get("flashOnInterval");
									if (flashOnInterval != null) {
										result = HexUtils.formatValue(flashOnInterval, "DF8617");
										if (result != null) {
											subApduCommand += result;
										}
										else {
											commLink.notifyError(ErrorCode.INPUT_INVALID, "");
											return;
										}
									}
									
									Object flashOffInterval = ledIndex.get("flashOffInterval");
									if (flashOffInterval != null) {
										result = HexUtils.formatValue(flashOffInterval, "DF8618");
										if (result != null) {
											subApduCommand += result;
										}
										else {
											commLink.notifyError(ErrorCode.INPUT_INVALID, "");
											return;
										}
									}
									
									// Each LED's TLVs are wrapped in their own E5 template, with a
									// length of half the hex characters.
									apduCommand += "E5" + HexUtils.toHex(subApduCommand.length() / 2) + subApduCommand;
								}
							}
							
							// Parameters that contain only duration are rejected.
							if (ledIndexCount == 0) {
								commLink.notifyError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							
						}
					}
					catch (Exception e) {
						// Any exception while checking the parameters, such as a failed cast or
						// number parse, is reported as INPUT_INVALID and nothing is sent.
						commLink.notifyError(ErrorCode.INPUT_INVALID, "");
						return;
					}

					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.LED_CONTROL, (byte) 0, (byte) 0, HexUtils.toBytes(apduCommand));
					transport.send(pendingCommand);					
				}
			}
		});
		
		thread.start();
	}

	/**
	 * Parallel tables built by setKeyMapping: position i in indexTable, appIds, appLabels and
	 * appData all describe the same map entry, in sorted key order.
	 */
	private static int indexTable[];	
	private static String[] appIds;
	private static String[] appLabels;
	private static String[] appData;
	private static String[] appKeys;
	/**
	 * Both cursors are reset to 0 by setKeyMapping before sendApplicationInfo runs.
	 */
	private static int appIndex;
	private static int appCursor;
	private static Hashtable<Integer, String> errorMessages;	
	private static boolean closing = false;	
	/**
	 * Every send path sets this to 0 just before it stores pendingCommand.
	 */
	private static int retryCount;
	/**
	 * Holds the last command sent by any instance, because the field is static.
	 */
	private static ApduCommand pendingCommand;
	
}

/*
 * Builds reader commands and sends them over a shared transport: reading terminal setting tags,
 * reading an application entry by index, powering an ICC on and off, and exchanging NFC data. Each
 * entry point returns at once and does its work on a new thread that holds this instance's lock.
 * That thread runs the same readiness checks, then either forwards the call to CommLink.delegate,
 * reports an error through commLink, or builds hex TLV data into an ApduCommand. The command is
 * stored in pendingCommand, retryCount is reset, and the command goes to transport.sendCommand.
 * Results and errors are never returned to the caller; they come back only through commLink.
 */
package com.bbpos.bbdevice001;
import java.util.Hashtable;
import java.util.List;

import com.bbpos.bbdevice001.CommLink.ConnectionType;
import com.bbpos.bbdevice001.CommLink.ErrorCode;
import com.bbpos.bbdevice001.CommLink.ReadMode;
import com.bbpos.bbdevice001.CommLink.TerminalSettingResultCode;

class DeviceCommandSender
{
	/**
	 * Each worker thread of this instance holds this lock while it checks state and sends. Two
	 * commands started from the same instance therefore never interleave their writes to
	 * pendingCommand and retryCount.
	 */
	private final Object lock = new Object();
	/**
	 * Static and shared by all instances. It receives error reports, connection requests and tag
	 * reports, and its readMode decides whether readTags applies its allow list.
	 */
	private static CommLink commLink;
	/**
	 * Static channel that commands go out on. If it is null, every sender reports
	 * COMM_LINK_UNINITIALIZED. For audio links, its ready flag and startListening are checked
	 * before anything is sent.
	 */
	private static AudioListener transport;
	private static ApduCommand pendingCommand;
	/**
	 * Each sender here sets this to 0 just before it sends.
	 */
	private static int retryCount;
	
	/**
	 * Forwards the cancel to the delegate when there is one, then sets the AudioHelper cancelled
	 * flag in either case. It does not take lock, so it can run while a command thread is still
	 * inside its synchronized block.
	 */
	protected void cancelCommand()
	{
		if (CommLink.delegate != null) {
			CommLink.delegate.cancelCommand();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				AudioHelper.setCancelled(true);
			}
		}).start();
	}
	
	/**
	 * Reads exactly one tag, given as a hex string. When a delegate is set, the raw string is
	 * forwarded before any of the validation below.
	 */
	protected void readTerminalSetting(final String tlv)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every sender serializes on the same lock, so only one command at a time sets
				// retryCount and pendingCommand before sending.
				synchronized (lock) {
					// The readiness checks come in the same order in every sender: transport
					// present, link connected, audio listener ready, and only then the delegate.
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					// The command is not queued. After asking for a connection the thread ends, so
					// the caller has to issue the call again once the link is up.
					if (!commLink.isConnected()) {
						commLink.requestConnection();
						return;
					}
					// startListening is tried once. If the audio link is still not ready and no
					// delegate has appeared, the thread returns silently and reports no error.
					if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.startListening();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}
					if (CommLink.delegate != null) {
						CommLink.delegate.readTerminalSetting(tlv);
						return;
					}
					
					// Each byte takes two hex digits, so the length must be a positive even
					// number. For example, "9F1" (3 characters) is rejected here.
					if (tlv.length() == 0 || tlv.length() % 2 != 0) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (!HexUtils.isHexString(tlv)) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					
					// This method sends a single tag only. When splitTlv yields several elements,
					// the whole string goes to commLink.reportTags and no command is sent; when it
					// yields none, the format error is reported.
					List<String> tlvs = HexUtils.splitTlv(tlv);
					if (tlvs.size() > 1) {
						commLink.reportTags(tlv);
						return;
					}
					else if (tlvs.size() == 0) {
						commLink.reportError(TerminalSettingResultCode.INVALID_TLV_FORMAT, "");
						return;
					}
					
					// intTag is used only for the range test below. If parsing throws,
					// INPUT_INVALID is reported but the check goes on with intTag at 0, so only
					// the named tags can then pass.
					int intTag = 0;
					try {
						intTag = Integer.parseInt(tlv, 16);
					}
					catch(Exception e) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "");
					}
					// Allow list, compared without regard to case. A tag passes if it is one of
					// the named tags or parses into the range 0xDF8400 to 0xDF847F. For example,
					// "df8405" passes, while "DF8480" fails.
					if (!(tlv.equalsIgnoreCase("9F01") || tlv.equalsIgnoreCase("9F1A") || tlv.equalsIgnoreCase("5F2A") || tlv.equalsIgnoreCase("5F36") ||
							tlv.equalsIgnoreCase("9F4E") || tlv.equalsIgnoreCase("9F16") || tlv.equalsIgnoreCase("9F1C")
							|| tlv.equalsIgnoreCase("DF8238")
							|| tlv.equalsIgnoreCase("DF8272") || tlv.equalsIgnoreCase("DF8273") || tlv.equalsIgnoreCase("DF8274")
							|| tlv.equalsIgnoreCase("DF8275") || tlv.equalsIgnoreCase("DF8276") || tlv.equalsIgnoreCase("DF8277")
							|| tlv.equalsIgnoreCase("9F33") || tlv.equalsIgnoreCase("9F35") || tlv.equalsIgnoreCase("DF8367")
							|| tlv.equalsIgnoreCase("DF8370") || tlv.equalsIgnoreCase("DF837B")
							|| tlv.equalsIgnoreCase("DFDF02")
							|| tlv.equalsIgnoreCase("DFDF05")
							|| tlv.equalsIgnoreCase("DFDF45") || tlv.equalsIgnoreCase("DFDF46")
							|| intTag >= 0xDF8400 && intTag <= 0xDF847F
							)) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "Tag " + tlv + " not allowed to read");
						return;
					}
					
					// Wraps the tag in a DF0A TLV whose length is the tag's byte count. For "9F1A"
					// that is "DF0A" + lengthToHex(2) + "9F1A".
					String tlvHex = "DF0A" + HexUtils.lengthToHex(tlv.length()/2) + tlv;
					// retryCount is reset for every new command, and pendingCommand keeps the
					// command that was just sent.
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.READ_TERMINAL_SETTING, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvHex));
					transport.sendCommand(pendingCommand);
				}
			}
		}).start();
	}
	
	/**
	 * These four tags are on readTags' allow list but not on readTerminalSetting's.
	 * readTerminalSetting would also pass a multi-tag string to reportTags instead of sending it,
	 * so this request goes through readTags.
	 */
	protected void readWiFiSettings()
	{
		readTags("DF8209DF820ADF8214DF8212");
	}
	
	/**
	 * DF8238 is on readTerminalSetting's allow list, so this single-tag read gets through its
	 * checks.
	 */
	protected void readGprsSettings()
	{
		readTerminalSetting("DF8238");
	}
	
	/**
	 * Like readTerminalSetting, but it accepts a concatenated list of tags, refuses the delegate
	 * path, and checks the allow list only in GENERAL read mode.
	 */
	protected void readTags(final String tagList)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.requestConnection();
						return;
					}
					if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.startListening();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}
					// Unlike readTerminalSetting, a delegate is not forwarded to; the command is
					// reported as unsupported.
					if (CommLink.delegate != null) {
						commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					if (tagList.length() == 0 || tagList.length() % 2 != 0) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (!HexUtils.isHexString(tagList)) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					
					List<String> tlvs = HexUtils.splitTlv(tagList);
					if (tlvs.size() > 0) {
						// In any read mode other than GENERAL this block is skipped, and every tag
						// in the list is sent unchecked.
						if (commLink.readMode == ReadMode.GENERAL) {
							for (int i=0; i<tlvs.size(); i++) {
								String tlv = tlvs.get(i);
								int intTag = 0;
								try {
									intTag = Integer.parseInt(tlv, 16);
								}
								catch(Exception e) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
								}
								// Same allow list as readTerminalSetting, plus the four tags that
								// readWiFiSettings asks for. The first tag that is not allowed
								// aborts the whole request, and nothing is sent.
								if (!(tlv.equalsIgnoreCase("9F01") || tlv.equalsIgnoreCase("9F1A") || tlv.equalsIgnoreCase("5F2A") || tlv.equalsIgnoreCase("5F36") ||
										tlv.equalsIgnoreCase("9F4E") || tlv.equalsIgnoreCase("9F16") || tlv.equalsIgnoreCase("9F1C")
										|| tlv.equalsIgnoreCase("DF8238")
										|| tlv.equalsIgnoreCase("DF8209") || tlv.equalsIgnoreCase("DF820A") || tlv.equalsIgnoreCase("DF8214") || tlv.equalsIgnoreCase("DF8212")
										|| tlv.equalsIgnoreCase("DF8272") || tlv.equalsIgnoreCase("DF8273") || tlv.equalsIgnoreCase("DF8274")
										|| tlv.equalsIgnoreCase("DF8275") || tlv.equalsIgnoreCase("DF8276") || tlv.equalsIgnoreCase("DF8277")
										|| tlv.equalsIgnoreCase("9F33") || tlv.equalsIgnoreCase("9F35") || tlv.equalsIgnoreCase("DF8367")
										|| tlv.equalsIgnoreCase("DF8370") || tlv.equalsIgnoreCase("DF837B")
										|| tlv.equalsIgnoreCase("DFDF02")
										|| tlv.equalsIgnoreCase("DFDF05")
										|| tlv.equalsIgnoreCase("DFDF45") || tlv.equalsIgnoreCase("DFDF46")
										|| intTag >= 0xDF8400 && intTag <= 0xDF847F
										)) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "Tag " + tlv + " not allowed to read");
									return;
								}
							}
						}
					}
					else if (tlvs.size() == 0) {
						commLink.reportError(TerminalSettingResultCode.INVALID_TLV_FORMAT, "");
						return;
					}
					
					// The length covers the whole list. For readWiFiSettings' 24 hex digits it is
					// lengthToHex(12).
					String tlvHex = "DF0A" + HexUtils.lengthToHex(tagList.length()/2) + tagList;
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.READ_TERMINAL_SETTING, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvHex));
					transport.sendCommand(pendingCommand);
				}
			}
		}).start();
	}
	
	/**
	 * Sends a READ_TERMINAL_SETTING request for the entry at appIndex, together with a fixed list
	 * of tags to read from it. The delegate path is refused as not supported.
	 */
	protected void readAID(final String appIndex)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.requestConnection();
						return;
					}
					if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.startListening();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}
					if (CommLink.delegate != null) {
						commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					if (!HexUtils.isHexString(appIndex)) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
						return;
					}
					// Normalises the index to exactly 8 hex digits (4 bytes). A longer value keeps
					// its last 8 digits, so "0102030405" becomes "02030405"; a shorter one is
					// left-padded with zeros, so "1" becomes "00000001". Odd lengths are therefore
					// accepted.
					String tempAppIndex = appIndex;
					if (tempAppIndex.length() > 8) {
						tempAppIndex = tempAppIndex.substring(tempAppIndex.length()-8);
					}
					while (tempAppIndex.length() < 8) {
						tempAppIndex = "0" + tempAppIndex;
					}
					// After the normalisation above this is always the hex for 4 bytes.
					String tempAppIndexLengthInHex = HexUtils.lengthToHex(tempAppIndex.length()/2);
					// The payload is the DF837C TLV carrying the index, followed by the DF0A
					// tag-list TLV.
					String dataString = "DF837C" + tempAppIndexLengthInHex + tempAppIndex;
					// Fifteen tags in 64 hex digits, so the DF0A length below is lengthToHex(32).
					String tlvs = "9F069F099F1BDF8120DF8121DF8122979F49DF24DF26DF23DF20DF21DF22DF25";
					dataString += "DF0A" + HexUtils.lengthToHex(tlvs.length()/2) + tlvs;
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.READ_TERMINAL_SETTING, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(dataString));
					transport.sendCommand(pendingCommand);
				}
			}
		}).start();
	}
	
	/**
	 * Powers on the card. The only entry read from data is samCardSlotNumber, which is encoded as
	 * a DF8354 TLV. If data is null or the key is absent, the payload is empty.
	 */
	protected void powerOnIcc(final Hashtable<String, Object> data)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.requestConnection();
						return;
					}
					if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.startListening();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}
					if (CommLink.delegate != null) {
						// On the delegate path the slot number in data is dropped, because
						// powerOnIcc2 takes no arguments.
						CommLink.delegate.powerOnIcc2();
						return;
					}
					
					String dataString = "";
					if (data != null) {
						try {
							Object slotNumberObject = data.get("samCardSlotNumber");
							if (slotNumberObject != null) {
								// A null result from getTagValue, or any exception while building
								// the TLV, is reported as INPUT_INVALID, and nothing is sent.
								String tlvs = HexUtils.getTagValue(slotNumberObject, "DF8354");
								if (tlvs == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								dataString += tlvs;
							}
						}
						catch(Exception e) {
							commLink.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					
					retryCount = 0;
					// The payload here is the hex-to-bytes form of dataString, which is "" when no
					// slot was given; powerOnIcc2 passes null instead.
					pendingCommand = new ApduCommand(CommandCode.POWER_ON_ICC, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(dataString));
					transport.sendCommand(pendingCommand);
				}
			}
		}).start();
	}
	
	/**
	 * Same POWER_ON_ICC command as powerOnIcc, without slot data: the payload is null, and the
	 * delegate path calls powerOnIcc2.
	 */
	protected void powerOnIcc2()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.requestConnection();
						return;
					}
					if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.startListening();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}
					if (CommLink.delegate != null) {
						CommLink.delegate.powerOnIcc2();
						return;
					}
					
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.POWER_ON_ICC, (byte) 0x00, (byte) 0x00, null);
					transport.sendCommand(pendingCommand);
				}
			}
		}).start();
	}
	
	/**
	 * Sends POWER_OFF_ICC with a null payload, or forwards to the delegate when there is one.
	 */
	protected void powerOffIcc()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.requestConnection();
						return;
					}
					if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.startListening();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}
					if (CommLink.delegate != null) {
						CommLink.delegate.powerOffIcc();
						return;
					}
					
					retryCount = 0;
					pendingCommand = new ApduCommand(CommandCode.POWER_OFF_ICC, (byte) 0x00, (byte) 0x00, null);
					transport.sendCommand(pendingCommand);
				}
			}
		}).start();
	}
	
	/**
	 * Builds the NFC_DATA_EXCHANGE payload by appending one TLV for each key present in data, in a
	 * fixed order. The mapping is readNdefRecord DF8358, writeNdefRecord DF8359, mifareCardKey
	 * DF8500, mifareCardKeyNumber DF8502, mifareCardBlockNumber DF8501, then DesFire AID, FID and
	 * file offset DF8503 to DF8505, data length DF8506, command DF8509 and command data DF850A.
	 * The delegate path is refused as not supported.
	 */
	protected void nfcDataExchange(final Hashtable<String, Object> data)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (transport == null) {
						commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
						return;
					}
					if (!commLink.isConnected()) {
						commLink.requestConnection();
						return;
					}
					if (transport.getState() == ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null) {
						transport.startListening();
						if (!transport.ready && CommLink.delegate == null) {
							return;
						}
					}
					if (CommLink.delegate != null) {
						commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					String tlvs = "";
					try {
						// If data is null, this get throws, and the catch at the end reports
						// INPUT_INVALID.
						Object readNdefRecordObject = data.get("readNdefRecord");
						if (readNdefRecordObject != null) {
							// Unlike the other keys, readNdefRecord is not checked here for being
							// a String or hex; getTagValue alone decides, and null means invalid.
							String tlv = HexUtils.getTagValue(readNdefRecordObject, "DF8358");
							if (tlv == null) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							tlvs += tlv;
						}
						
						// Every key from here on follows the same pattern. A value that is not a
						// String, or not hex, is reported with the key's name in the message. A
						// null from getTagValue is reported as a bare INPUT_INVALID. Any such
						// failure aborts the whole exchange.
						Object writeNdefRecordObject = data.get("writeNdefRecord");
						if (writeNdefRecordObject != null) {
							if (!(writeNdefRecordObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
								return;
							}
							if (HexUtils.isHexString(((String) writeNdefRecordObject))) {
								String tlv = HexUtils.getTagValue(writeNdefRecordObject, "DF8359");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
								return;
							}
						}
						
						Object mifareCardKeyObject = data.get("mifareCardKey");
						if (mifareCardKeyObject != null) {
							if (!(mifareCardKeyObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareCardKeyObject))) {
								String tlv = HexUtils.getTagValue(mifareCardKeyObject, "DF8500");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
								return;
							}
						}
						
						Object mifareCardKeyNumberObject = data.get("mifareCardKeyNumber");
						if (mifareCardKeyNumberObject != null) {
							if (!(mifareCardKeyNumberObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareCardKeyNumberObject))) {
								String tlv = HexUtils.getTagValue(mifareCardKeyNumberObject, "DF8502");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
								return;
							}
						}
						
						Object mifareCardBlockNumberObject = data.get("mifareCardBlockNumber");
						if (mifareCardBlockNumberObject != null) {
							if (!(mifareCardBlockNumberObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareCardBlockNumberObject))) {
								String tlv = HexUtils.getTagValue(mifareCardBlockNumberObject, "DF8501");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
								return;
							}
						}
						
						Object mifareDesFireCardAIDObject = data.get("mifareDesFireCardAID");
						if (mifareDesFireCardAIDObject != null) {
							if (!(mifareDesFireCardAIDObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareDesFireCardAIDObject))) {
								String tlv = HexUtils.getTagValue(mifareDesFireCardAIDObject, "DF8503");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
								return;
							}
						}
						
						Object mifareDesFireCardFIDObject = data.get("mifareDesFireCardFID");
						if (mifareDesFireCardFIDObject != null) {
							if (!(mifareDesFireCardFIDObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareDesFireCardFIDObject))) {
								String tlv = HexUtils.getTagValue(mifareDesFireCardFIDObject, "DF8504");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
								return;
							}
						}
						
						Object mifareDesFireCardFileOffsetObject = data.get("mifareDesFireCardFileOffset");
						if (mifareDesFireCardFileOffsetObject != null) {
							if (!(mifareDesFireCardFileOffsetObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareDesFireCardFileOffsetObject))) {
								String tlv = HexUtils.getTagValue(mifareDesFireCardFileOffsetObject, "DF8505");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
								return;
							}
						}
						
						// The generic key takes precedence. If both mifareCardDataLength and
						// mifareDesFireCardDataLength are set, only the first is used. Error
						// messages name the generic key even when the value came from the fallback
						// key.
						Object mifareDesFireCardDataLengthObject = data.get("mifareCardDataLength");
						if (mifareDesFireCardDataLengthObject == null) {
							mifareDesFireCardDataLengthObject = data.get("mifareDesFireCardDataLength");
						}
						if (mifareDesFireCardDataLengthObject != null) {
							if (!(mifareDesFireCardDataLengthObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardDataLength)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareDesFireCardDataLengthObject))) {
								String tlv = HexUtils.getTagValue(mifareDesFireCardDataLengthObject, "DF8506");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardDataLength)");
								return;
							}
						}
						
						// Same precedence rule: mifareCardCommand wins over
						// mifareDesFireCardCommand.
						Object mifareDesFireCardCommandObject = data.get("mifareCardCommand");
						if (mifareDesFireCardCommandObject == null) {
							mifareDesFireCardCommandObject = data.get("mifareDesFireCardCommand");
						}
						if (mifareDesFireCardCommandObject != null) {
							if (!(mifareDesFireCardCommandObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommand)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareDesFireCardCommandObject))) {
								String tlv = HexUtils.getTagValue(mifareDesFireCardCommandObject, "DF8509");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommand)");
								return;
							}
						}
						
						// Same precedence rule: mifareCardCommandData wins over
						// mifareDesFireCardCommandData.
						Object mifareDesFireCardCommandDataObject = data.get("mifareCardCommandData");
						if (mifareDesFireCardCommandDataObject == null) {
							mifareDesFireCardCommandDataObject = data.get("mifareDesFireCardCommandData");
						}
						if (mifareDesFireCardCommandDataObject != null) {
							if (!(mifareDesFireCardCommandDataObject instanceof String)) {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommandData)");
								return;
							}
							if (HexUtils.isHexString(((String) mifareDesFireCardCommandDataObject))) {
								String tlv = HexUtils.getTagValue(mifareDesFireCardCommandDataObject, "DF850A");
								if (tlv == null) {
									commLink.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								tlvs += tlv;
							}
							else {
								commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommandData)");
								return;
							}
						}
					}
					catch(Exception e) {
						commLink.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					
					retryCount = 0;
					// TLVs appear in the order of the checks above, not in the map's order. If no
					// keys are present, tlvs is "" and the command is sent with an empty payload.
					pendingCommand = new ApduCommand(CommandCode.NFC_DATA_EXCHANGE, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvs));
					transport.sendCommand(pendingCommand);
				}
			}
		}).start();
	}
	
}

/*
 * Builds device commands as hex strings of tag, byte length and value, wraps them in ApduCommand
 * objects and passes them to the shared AudioListener transport. Most senders store the command in
 * pendingCommand and reset retryCount under lock, so that handleStatusByte can resend a copy of
 * the same command when the device replies with a status byte. The user-facing operations run on a
 * new thread and follow one pattern. They check that the transport exists and the link is
 * connected, make an audio link ready, and hand off to CommLink.delegate when one is set. Only
 * when no delegate is set do they build and send a native command.
 */
package com.bbpos.bbdevice001;
import java.util.Arrays;
import java.util.Hashtable;

class DeviceCommandSender
{
    /**
     * Compared, ignoring case, against two fixed values in sendTransactionStart to decide whether
     * transport.ready is cleared before sending.
     */
    protected static String deviceAddress = "";
    /**
     * pendingCommand is the last command built by a sending method here, and handleStatusByte
     * resends copies of it. lastPacket is only read, in cancelPinEntry, to choose which command
     * code to cancel.
     */
    private static ApduCommand pendingCommand, lastPacket;
    /**
     * Handed unchanged to commLink.onResult once sendNextApplicationInfo has no keys left to send.
     */
    private static Hashtable<Integer, String> errorMessages;
    /**
     * Each method here takes this monitor before it reads transport or sets pendingCommand and
     * retryCount.
     */
    private final Object lock = new Object();
	// data sent to the device in blocks of 512 bytes
	private static byte[] buffer;
	private static CommLink commLink;
	// number of times the pending command has been resent
	private static int retryCount;
    /**
     * Every send goes through this object. Its connection type selects the packet size from
     * AudioListener.maxPacketSizes, and its ready flag gates the audio path.
     */
    private static AudioListener transport;
    /**
     * appIds, appLabels and appData are read in parallel at appIndex by sendApplicationInfo, so
     * they must have matching lengths. appKeys is walked one entry per call by appCursor.
     */
    private static String[] appIds, appLabels, appData, appKeys;
    private static int appIndex, appCursor;
    /**
     * Cleared by checkCard just before it sends a native check-card command.
     */
    private static boolean busy = false;

    /**
     * Sends with P1 fixed at 0x00, but does not touch pendingCommand or retryCount. A status byte
     * that follows therefore makes handleStatusByte resend the previous pending command, not this
     * one. When transport is null, nothing is sent and no error is reported.
     */
    protected void sendCommand(byte[] commandCode, byte p2, byte[] dataInHexByteArray)
    {
        ApduCommand cmd = new ApduCommand(commandCode, (byte) 0x00, p2, dataInHexByteArray);
        synchronized (lock)
        {
            if (transport != null)
            {
                transport.send(cmd);
            }
        }
    }
    protected void sendCommand(byte[] commandCode, byte p2)
    {
        // Passes null as the data, so the command goes out with no data field.
        sendCommand(commandCode, p2, null);
    }

    // resends the pending command up to two times, then reports the error
    protected void handleStatusByte(byte statusByte)
    {
        // retryCount is reset to 0 whenever a new pending command is built. So each command gets
        // at most two resends before the error is reported.
        if (retryCount < 2)
        {
            // Only the resend branch takes the lock. The retryCount test above it is read without
            // the lock.
            synchronized (lock)
            {
                if (pendingCommand != null)
                {
                    retryCount++;
                    // The status byte is set on the copy that is resent. If no command is pending,
                    // a status byte within the retry budget is ignored and retryCount is not
                    // advanced.
                    ApduCommand command = pendingCommand.copy();
                    command.setStatusByte(statusByte);
                    if (transport != null)
                    {
                    	transport.send(command);
                    }
                }
            }
        }
        else
        {
            // Once the budget is used up, retryCount stays at 2 until a new command resets it.
            // Every further status byte for this command then reports an error again. The values
            // 0x00 and 0x0F map to CRC_ERROR and any other value maps to COMM_ERROR.
            if (statusByte == 0x00 || statusByte == 0x0F)
            {
                commLink.onError(CommLink.ErrorCode.CRC_ERROR, "");
            }
            else
            {
                commLink.onError(CommLink.ErrorCode.COMM_ERROR, "");
            }
        }
    }

	/**
	 * Returns false without sending when the link is not connected. Otherwise it builds and sends
	 * the transaction-start command and returns true. It assumes transport is non-null, because it
	 * uses transport before taking the lock.
	 */
	protected boolean sendTransactionStart()
    {
        if (!commLink.isConnected())
        {
            commLink.reportNotConnected();
            return false;
        }

        // The first TLV carries the packet size for the current connection type, taken from
        // AudioListener.maxPacketSizes under tag DF39.
        String transactionStartData = "" + HexUtils.toTlv(AudioListener.maxPacketSizes.get(transport.getConnectionType()), "DF39");
        // The filler is sized to pad the payload out to the packet size. It is the packet size
        // minus 10, minus the byte length of the DF39 TLV, since two hex characters make one byte.
        // For example, with a size of 256 and a 7-byte DF39 TLV (14 hex characters), the filler is
        // 256 - 10 - 7 = 239 bytes.
        byte[] filler = new byte[AudioListener.maxPacketSizes.get(transport.getConnectionType()) - 10 - transactionStartData.length() / 2];
        for (int i = 0; i < filler.length; i++) {
            // Each filler byte holds its own index masked to 8 bits, so the bytes run 0, 1, 2 and
            // wrap after 255.
            filler[i] = (byte)(i & 0xFF);
        }
        transactionStartData += HexUtils.toTlv(filler, "DF45");

        // For exactly these two deviceAddress values, transport.ready is cleared before the
        // command is sent.
        if (deviceAddress.equalsIgnoreCase("9.00.13.21") || deviceAddress.equalsIgnoreCase("9.00.12.20")) {
            transport.ready = false;
        }
        synchronized (lock)
        {
            // Resetting retryCount and replacing pendingCommand together gives the new command a
            // fresh budget of two resends in handleStatusByte.
            retryCount = 0;
            pendingCommand = new ApduCommand(CommandCode.transactionStart, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(transactionStartData));
            transport.send(pendingCommand);
        }
        return true;
    }

    /**
     * Sends the application entry at appIndex without moving appIndex. Calling it again sends the
     * same entry. The arrays must be non-null and appIndex must be in range, or indexing throws
     * while the lock is held.
     */
    protected void sendApplicationInfo()
    {
        synchronized (lock)
        {
            if (transport == null)
            {
                commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                return;
            }
            if (!commLink.isConnected())
            {
                commLink.reportNotConnected();
                return;
            }
            String appId = appIds[appIndex];
            String appLabel = appLabels[appIndex];
            String appSupportInfo = appData[appIndex];
            String applicationInfo;
            // Each TLV is the tag, then the encoded byte count (hex length divided by 2), then the
            // value. An appId of "A000000003" is 10 hex characters, so its length field encodes 5.
            // Each value must already be a hex string of even length.
            applicationInfo = ("DF2E" + HexUtils.encodeLength(appId.length() / 2) + appId);
            applicationInfo += ("DF4F" + HexUtils.encodeLength(appLabel.length() / 2) + appLabel);
            applicationInfo += ("DF2B" + HexUtils.encodeLength(appSupportInfo.length() / 2) + appSupportInfo);

            retryCount = 0;
            pendingCommand = new ApduCommand(CommandCode.applicationInfo, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(applicationInfo));
            transport.send(pendingCommand);
        }

    }

    /**
     * Sends appKeys one per call. When appKeys is null or every key has been sent, it reports
     * errorMessages through onResult and sends nothing. This first check runs outside the lock.
     */
    protected void sendNextApplicationInfo()
    {
        if (appKeys == null || appCursor >= appKeys.length)
        {
            commLink.onResult(errorMessages);
            return;
        }
        synchronized (lock)
        {
            if (transport == null)
            {
                commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                return;
            }
            if (!commLink.isConnected())
            {
                commLink.reportNotConnected();
                return;
            }
            String applicationInfo;
            String rid = appKeys[appCursor];
            // Only the key under tag DF2B is sent here, using the same command code as
            // sendApplicationInfo.
            applicationInfo = "DF2B" + HexUtils.encodeLength(rid.length() / 2) + rid;

            // The cursor moves forward before the send. A resend of this command from
            // handleStatusByte copies pendingCommand and does not advance it, so the next call
            // sends the following key.
            appCursor++;
            retryCount = 0;
            pendingCommand = new ApduCommand(CommandCode.applicationInfo, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(applicationInfo));
            transport.send(pendingCommand);
        }

    }

    /**
     * Sends one 512-byte block of buffer as a firmware command. It needs buffer to be non-null and
     * blockIndex to be in the range 0 to the last block index. With an index past the end, the
     * copy size goes to zero or below and the array allocation or copy throws.
     */
    protected void sendDataBlock(final int blockIndex)
    {
        synchronized (lock)
        {
            if (transport != null)
            {
                if (!commLink.isConnected())
                {
                    commLink.reportNotConnected();
                    return;
                }
                String updateFwWithIndex = "";
                // This is the index of the last block, not the block count. A 1300-byte buffer
                // gives ceil(1300 / 512.0) - 1 = 3 - 1 = 2.
                String totalBlockNum = HexUtils.toHex(Integer.valueOf((int) Math.ceil(buffer.length / 512.0) - 1), Integer.class);
                updateFwWithIndex += "DF8223" + HexUtils.encodeLength(totalBlockNum.length() / 2) + totalBlockNum;
                String currentBlock = HexUtils.toHex(Integer.valueOf(blockIndex), Integer.class);
                updateFwWithIndex += "DF8222" + HexUtils.encodeLength(currentBlock.length() / 2) + currentBlock;

                // Only the last block can be shorter than 512 bytes. For the 1300-byte buffer,
                // block 2 starts at offset 1024 and takes min(512, 276) = 276 bytes.
                final byte[] packetBuffer = new byte[Math.min(512, buffer.length - blockIndex * 512)];
                System.arraycopy(buffer, blockIndex * 512, packetBuffer, 0, packetBuffer.length);
                String firmwareHex = HexUtils.toHex(packetBuffer, byte[].class);
                // The payload is three TLVs in a fixed order: last block index (DF8223), current
                // index (DF8222), then the block bytes (DF1C).
                updateFwWithIndex += "DF1C" + HexUtils.encodeLength(firmwareHex.length() / 2) + firmwareHex;

                retryCount = 0;
                pendingCommand = new ApduCommand(CommandCode.firmwareBlock, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(updateFwWithIndex));
                transport.send(pendingCommand);
            } else
            {
                commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            }
        }
    }

    /**
     * Runs on a new thread so that the caller does not wait for the lock or for ensureReady.
     * Errors come back only through commLink callbacks.
     */
    protected void bypassPinEntry()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    // This readiness step runs only on an audio link with no delegate set. When
                    // ensureReady still leaves transport not ready, the method returns with no
                    // callback and nothing sent.
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    // A set delegate takes over the whole operation, and nothing is sent through
                    // transport.
                    if (CommLink.delegate != null)
                    {
                        CommLink.delegate.bypassPinEntry();
                        return;
                    }
                    String pinData = "";

                    // The payload is a single DF28 tag whose length is encoded as 0, with no value
                    // bytes.
                    pinData += "DF28" + HexUtils.encodeLength(0x00);
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.pinEntry, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(pinData));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Does not take the lock and does not check transport for null. The audio stop and release
     * happen only while AudioHelper.active is true.
     */
    protected void stopOperation()
    {
        if (CommLink.delegate != null) {
            CommLink.delegate.stop();
        } else {
            if (AudioHelper.active) {
                transport.stopListening();
                AudioHelper.release();
            }
        }
    }

    /**
     * Follows the same thread, connection and readiness steps as bypassPinEntry. It cancels
     * through the delegate when one is set, or otherwise sends the cancel command naming the
     * check-card code.
     */
    protected void cancelCheckCard()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        CommLink.delegate.cancelCheckCard();
                        return;
                    }
                    
                    // The cancel payload wraps the hex of the command code being cancelled under
                    // DF59. A two-byte code becomes 4 hex characters with an encoded length of 2.
                    String innerTags = HexUtils.bytesToHex(CommandCode.checkCard);
                    String ctlTag = "DF59" + HexUtils.encodeLength(innerTags.length() / 2) + innerTags;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.cancelCommand, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(ctlTag));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }


    /**
     * Unlike the other cancel methods, this one has no delegate path. With a delegate set, it
     * reports CMD_NOT_SUPPORT instead of cancelling.
     */
    protected void cancelGetPhoneNumber()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        commLink.onError(CommLink.ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }
                    
                    String innerTags = HexUtils.bytesToHex(CommandCode.getPhoneNumber);
                    String ctlTag = "DF59" + HexUtils.encodeLength(innerTags.length() / 2) + innerTags;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.cancelCommand, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(ctlTag));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Cancels through the delegate when one is set. Otherwise it sends a cancel command that names
     * either the PIN prompt or the PIN entry code.
     */
    protected void cancelPinEntry()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        CommLink.delegate.cancelPinEntry();
                        return;
                    }
                    String innerTags;
                    // The PIN prompt code is named only when lastPacket is non-null and its
                    // command code equals pinPrompt, byte for byte. In every other case, including
                    // a null lastPacket, the pinEntry code is named.
                    if (lastPacket != null && Arrays.equals(lastPacket.getCommandCode(), CommandCode.pinPrompt))
                    {
                        innerTags = HexUtils.bytesToHex(CommandCode.pinPrompt);
                    }
                    else
                    {
                        innerTags = HexUtils.bytesToHex(CommandCode.pinEntry);
                    }
                    
                    String ctlTag = "DF59" + HexUtils.encodeLength(innerTags.length() / 2) + innerTags;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.cancelCommand, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(ctlTag));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends the cancel command for the select-application code, or hands off to the delegate's
     * cancelSelectApplication when a delegate is set.
     */
    protected void cancelSelectApplication()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        CommLink.delegate.cancelSelectApplication();
                        return;
                    }
                    
                    String innerTags = HexUtils.bytesToHex(CommandCode.selectApplication);
                    String ctlTag = "DF59" + HexUtils.encodeLength(innerTags.length() / 2) + innerTags;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.cancelCommand, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(ctlTag));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends the cancel command for the set-amount code, or hands off to the delegate's
     * cancelSetAmount when a delegate is set.
     */
    protected void cancelSetAmount()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        CommLink.delegate.cancelSetAmount();
                        return;
                    }
                    
                    String innerTags = HexUtils.bytesToHex(CommandCode.setAmount);
                    String ctlTag = "DF59" + HexUtils.encodeLength(innerTags.length() / 2) + innerTags;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.cancelCommand, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(ctlTag));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Starts card detection on a new thread, either through the delegate or as a native TLV
     * command. Invalid input is reported as INPUT_INVALID and nothing is sent. checkCardData may
     * be null only on the native path.
     */
    protected void checkCard(final Hashtable<String, Object> checkCardData)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        // On the delegate path, the map is changed in place: checkCardMode is
                        // replaced by its delegate form before the map is passed on. A null map or
                        // a checkCardMode that is not a CheckCardModeSetting throws here, and the
                        // catch reports INPUT_INVALID.
                        try {
                            CommLink.CheckCardModeSetting checkCardMode = (CommLink.CheckCardModeSetting) checkCardData.get("checkCardMode");
                            if (checkCardMode != null) {
                                checkCardData.put("checkCardMode", CapkEncoder.toDelegateCheckCardMode(checkCardMode));
                            }
                            CommLink.delegate.checkCard(checkCardData);
                        } catch (Exception e) {
                            commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                        }
                        return;
                    }
                    // The payload always starts with the DF39 packet-size TLV, so a null
                    // checkCardData still sends a valid command with only that tag.
                    String checkCardDataTlvString = "" + HexUtils.toTlv(AudioListener.maxPacketSizes.get(transport.getConnectionType()), "DF39");

                    if (checkCardData != null) {
                        try {
                            Object checkCardMode = checkCardData.get("checkCardMode");
                            Object timeoutInSec = checkCardData.get("checkCardTimeout");
                            Object randomNumber = checkCardData.get("randomNumber");
                            Object orderId = checkCardData.get("orderID");
                            Object encPinKey = checkCardData.get("encPinKey");
                            Object encDataKey = checkCardData.get("encDataKey");
                            Object encMacKey = checkCardData.get("encMacKey");
                            Object transactionAmount = checkCardData.get("amount");
                            Object data = checkCardData.get("data");
                            Object qrcData = checkCardData.get("qrCodeData");

                            // Fields are appended in a fixed order no matter how the map is
                            // ordered. Absent keys are skipped. A null result from toTlv for any
                            // present field stops the whole command with INPUT_INVALID, and the
                            // fields already built are discarded.
                            if (checkCardMode != null) {
                                String tlvChunk = HexUtils.toTlv(checkCardMode, "DF0E");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (timeoutInSec != null) {
                                String tlvChunk = HexUtils.toTlv(timeoutInSec, "DF60");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (orderId != null) {
                                String tlvChunk = HexUtils.toTlv(orderId, "DF21");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (randomNumber != null) {
                                String tlvChunk = HexUtils.toTlv(randomNumber, "CA");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (encPinKey != null) {
                                String tlvChunk = HexUtils.toTlv(encPinKey, "DF8254");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (encDataKey != null) {
                                String tlvChunk = HexUtils.toTlv(encDataKey, "DF8255");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (encMacKey != null) {
                                String tlvChunk = HexUtils.toTlv(encMacKey, "DF8256");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (transactionAmount != null) {
                                String tlvChunk = HexUtils.toTlv(transactionAmount, "9F02");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (data != null) {
                                String tlvChunk = HexUtils.toTlv(data, "DF8314");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                            if (qrcData != null) {
                                String tlvChunk = HexUtils.toTlv(qrcData, "DF851F");
                                if (tlvChunk == null) {
                                    commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                checkCardDataTlvString += tlvChunk;
                            }
                        } catch (Exception e) {
                            commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    // busy is cleared on the native path only, after every field has encoded.
                    // Delegate calls and failed inputs leave it unchanged.
                    busy = false;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.checkCard, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(checkCardDataTlvString));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Despite its name, it sends the cancel command that names the account-selection code. With a
     * delegate set, it reports CMD_NOT_SUPPORT instead.
     */
    protected void disableAccountSelection()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        commLink.onError(CommLink.ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }
                    
                    String innerTags = HexUtils.bytesToHex(CommandCode.accountSelection);
                    String ctlTag = "DF59" + HexUtils.encodeLength(innerTags.length() / 2) + innerTags;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.cancelCommand, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(ctlTag));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends the cancel command that names the input-amount code. With a delegate set, it reports
     * CMD_NOT_SUPPORT, the same as disableAccountSelection.
     */
    protected void disableInputAmount()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (transport == null)
                    {
                        commLink.onError(CommLink.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isConnected())
                    {
                        commLink.reportNotConnected();
                        return;
                    }
                    if (transport.getConnectionType() == CommLink.ConnectionType.AUDIO && !transport.ready && CommLink.delegate == null)
                    {
                        transport.ensureReady();
                        if (!transport.ready && CommLink.delegate == null)
                        {
                            return;
                        }
                    }
                    if (CommLink.delegate != null)
                    {
                        commLink.onError(CommLink.ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }
                    
                    String innerTags = HexUtils.bytesToHex(CommandCode.inputAmount);
                    String ctlTag = "DF59" + HexUtils.encodeLength(innerTags.length() / 2) + innerTags;
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.cancelCommand, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(ctlTag));
                    transport.send(pendingCommand);
                }
            }
        }).start();
    }

}

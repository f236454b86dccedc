package com.garbevia.tools.devices.minime;

import java.util.Locale;

/**
 * ISO 18000-6C (EPC Gen2) tag access commands.
 */
public class CMD_Iso18k6cTagAccess {

	/**
	 * Inventory actions, sent as the single parameter byte of an inventory request.
	 */
	public static enum Action {
		/**
		 * Runs a new inventory round and reports the first tag found.
		 */
		StartInventory((byte) 0x00),
		/**
		 * Reports the next tag found by the current round.
		 */
		NextTag((byte) 0x01);

		/**
		 * Sent as the only parameter byte of the inventory request.
		 */
		private byte bAction;

		Action(byte bAction) {
			this.bAction = bAction;
		}
	}

	/**
	 * Tag inventory. Response data after the 4-byte header:
	 * [4] number of tags found in the round, [5] EPC length m in bytes, [6 .. 6+m) EPC of the
	 * reported tag.
	 */
	public final static class RFID_18K6CTagInventory extends MtiCmd {
		private static final int TAG_NUMBER_OFFSET = RESPONSE_DATA_OFFSET;
		private static final int EPC_LENGTH_OFFSET = RESPONSE_DATA_OFFSET + 1;
		private static final int EPC_OFFSET = RESPONSE_DATA_OFFSET + 2;

		private boolean mSuccess;

		public RFID_18K6CTagInventory(UsbCommunication usbCommunication) {
			super(usbCommunication);

			mCmdHead = CmdHead.RFID_18K6CTagInventory;
		}

		/**
		 * Sends the action and reads the result. The short pause also paces a caller that polls
		 * in a loop, even while the reader is unbound.
		 *
		 * @return true when the reader answered the inventory with status 0
		 */
		public boolean setCmd(CMD_Iso18k6cTagAccess.Action action) {
			mParam.clear();
			mParam.add(action.bAction);
			composeCmd();
			delay(50);
			// Kept so that the getters report no tag after a failed inventory.
			mSuccess = checkStatus();
			return mSuccess;
		}

		/**
		 * @return number of tags found by the last successful inventory, 0 otherwise
		 */
		public int getTagNumber() {
			// The & 0xFF keeps counts above 127 from turning negative.
			if (!mSuccess || mResponse.length <= TAG_NUMBER_OFFSET) {
				return 0;
			}
			return mResponse[TAG_NUMBER_OFFSET] & 0xFF;
		}

		/**
		 * Returns the EPC of the reported tag as uppercase hex, e.g. "E2003412AB01", or an empty
		 * string when there is none. Never null.
		 */
		public String getTagId() {
			// A response too short to hold the EPC length gives an empty id rather than an
			// exception.
			if (getTagNumber() == 0 || mResponse.length <= EPC_LENGTH_OFFSET) {
				return "";
			}
			// The EPC is clipped to the bytes received. For example, length 12 with a 14-byte
			// response gives end 14, so 8 EPC bytes.
			int end = Math.min(EPC_OFFSET + (mResponse[EPC_LENGTH_OFFSET] & 0xFF), mResponse.length);
			StringBuilder hex = new StringBuilder();
			for (int i = EPC_OFFSET; i < end; i++) {
				hex.append(String.format(Locale.US, "%02X", mResponse[i] & 0xFF));
			}
			return hex.toString();
		}
	}
}

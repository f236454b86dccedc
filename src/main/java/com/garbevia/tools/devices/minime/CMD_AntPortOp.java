package com.garbevia.tools.devices.minime;

/**
 * Antenna port commands.
 */
public class CMD_AntPortOp {

	/**
	 * Sets the transmit power level of the antenna port. The level is sent as one byte; the
	 * request is [0x43, 0x49, 0x20, 0x01, level, 0...].
	 */
	public final static class RFID_AntennaPortSetPowerLevel extends MtiCmd {
		public RFID_AntennaPortSetPowerLevel(UsbCommunication usbCommunication) {
			super(usbCommunication);

			mCmdHead = CmdHead.RFID_AntennaPortSetPowerLevel;
		}

		/**
		 * Sends the power level, waits 200 ms, then reports the device status.
		 *
		 * @param powerLevel power level byte
		 * @return true when the reader accepted the level
		 */
		public boolean setCmd(byte powerLevel) {
			// The command object is reused, so parameters from the previous call are dropped
			// first.
			mParam.clear();
			mParam.add(powerLevel);
			composeCmd();
			// The response is read only after this pause, giving the reader time to apply the
			// level.
			delay(200);
			return checkStatus();
		}
	}
}

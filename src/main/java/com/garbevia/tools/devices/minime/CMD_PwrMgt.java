/*
 * Power management commands for the reader. Each nested class fixes its command head in its
 * constructor, and its setCmd sends one power-state byte as the only parameter, waits, then
 * returns the result of checkStatus.
 */
package com.garbevia.tools.devices.minime;

public class CMD_PwrMgt {

	/**
	 * Power states accepted by the power management commands.
	 */
	public static enum PowerState {
		/**
		 * The byte in parentheses is the parameter value sent with each command.
		 */
		Ready((byte) 0x00), Standby((byte) 0x01), Sleep((byte) 0x02);

		private byte bPowerState;

		PowerState(byte bPowerState) {
			this.bPowerState = bPowerState;
		}
	}

	public final static class RFID_PowerEnterPowerState extends MtiCmd {
		public RFID_PowerEnterPowerState(UsbCommunication usbCommunication) {
			super(usbCommunication);

			mCmdHead = CmdHead.RFID_PowerEnterPowerState;
		}

		public boolean setCmd(CMD_PwrMgt.PowerState powerState) {
			// Cleared first so a reused command object never carries parameters from an earlier
			// call.
			mParam.clear();
			mParam.add(powerState.bPowerState);
			composeCmd();
			delay(200);
			return checkStatus();
		}
	}

	/**
	 * Package-private, unlike RFID_PowerEnterPowerState, so only code in this package can build
	 * it.
	 */
	final static class RFID_PowerGetIdleTime extends MtiCmd {

		public RFID_PowerGetIdleTime(UsbCommunication usbCommunication) {
			super(usbCommunication);

			mCmdHead = CmdHead.RFID_PowerGetIdleTime;
		}

		public boolean setCmd(CMD_PwrMgt.PowerState powerState) {
			mParam.clear();
			mParam.add(powerState.bPowerState);
			composeCmd();
			delay(200);
			return checkStatus();
		}

	}

	final static class RFID_PowerSetIdleTime extends MtiCmd {

		public RFID_PowerSetIdleTime(UsbCommunication usbCommunication) {
			super(usbCommunication);

			mCmdHead = CmdHead.RFID_PowerSetIdleTime;
		}

		public boolean setCmd(CMD_PwrMgt.PowerState powerState) {
			mParam.clear();
			mParam.add(powerState.bPowerState);
			composeCmd();
			delay(200);
			return checkStatus();
		}

	}
}

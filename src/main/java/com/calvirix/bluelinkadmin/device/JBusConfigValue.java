/*
 * Holds the decoded JBus configuration as public fields and turns it into a one-line summary. The
 * two enums map numeric mode ids to constants and back, and fromId returns null for an id that is
 * not listed. isJBusSourceEnabled uses jBusMode to tell which buses are active. getPresentation
 * builds text from the mode, J1939 mode, odometer filter, HOS speed threshold, baud rate and
 * history flag. A value of 255 in HosMovingspeedThreshold or hosFlags, or -1 in odoFilterBus,
 * marks a setting as absent.
 */
package com.calvirix.bluelinkadmin.device;

import com.calvirix.bluelinkadmin.BTApplication;
import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicValues;

import java.util.Locale;

public class JBusConfigValue extends CharacteristicValues {

	/**
	 * Bit mask tested against hosFlags; any nonzero result means history is enabled.
	 */
	public final static int HOS_FLAG_HISTORY = 0x01;
	
	public final static int J1939_BR_250K = 0x00;
	public final static int J1939_BR_500K = 0x01;
	
	
	public enum OBDIIMode {
		/**
		 * AUTODETECT uses -1, so fromId(-1) returns it.
		 */
		AUTODETECT(-1), CAN_11_500(0), CAN_29_500(1), CAN_11_250(2), CAN_29_250(3), K_LINE(4);

		int id;
		/**
		 * Enum constants are single shared instances, so a flag set in one place is seen
		 * everywhere in the process.
		 */
		private boolean isSupport;
		
		OBDIIMode(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setSupport(boolean support) {
			this.isSupport = support;
		}

		public boolean isSupport() {
			return isSupport;
		}

		public static OBDIIMode fromId(int id) {
			for (OBDIIMode iter : values()) {
				if (iter.id == id) {
					return iter;
				}
			}
			return null;
		}
	}

	public enum JBusMode {
		DISABLE(0), J1708_ONLY(1), J1939_ONLY(2), BOTH_J1708_J1939(3), OBDII(4), 
		/**
		 * Id 5 has no constant, so fromId(5) returns null.
		 */
		J1939_OBDII(6), J1708_J1939_OBDII(7);

		int id;

		JBusMode(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static JBusMode fromId(int id) {
			for (JBusMode iter : values()) {
				if (iter.id == id) {
					return iter;
				}
			}
			return null;
		}
	}

	public int jBusMode;
	public int j1939SupportedModes;
	public int j1939Mode;
	public int obdiiSupportedModes;
	public int obdiiMode;
	public int odoFilterBus;
	public int odoFilterAddr;
	public int jbusSupportedFW;
	public int jbusExtendedFlags;
	public long odometer;
	public boolean fw_J1708Requests_supported;
	public boolean isJ1708Request_allow; 
	public boolean fw_J1939_OBDII_autodetect;
	public boolean fw_Full_autodetect_supported;
	public boolean fw_J1939_OBDII_autodetect_OBDIIOnlyMode;
	public boolean fw_OBDII_supported;
	public boolean fw_OBDII_diesel_supported;
	public boolean fw_J1939_supported;
	public boolean fw_J1708_supported;
	public boolean fw_J1708_J1939_dual_supported;
	public boolean fw_J1708_6pin_config_supported;
	public boolean fw_OdometerSetAllowed;
	public boolean hw_Jbus_supported;
	public boolean isSupportJ1708_6pins;
	public boolean isUsedJ1708_6pins;
	public int length;
	public int hosFlags;

	public int HosMovingspeedThreshold;
	public int j1939_Baud;
	
	public String getOdoFilteredName() {
		// Example: bus 1 with address 0 gives "1-0"; bus -1 gives an empty string whatever the
		// address.
		return odoFilterBus == -1 ? "" : odoFilterBus + "-" + odoFilterAddr;
	}

	@Override
	public String getPresentation() {
		return formatJBusConfigValue(this);
	}

	public boolean isJBusSourceEnabled(int source) {
		// Source 0 is J1708, enabled for ids 1, 3 and 7; source 1 is J1939, enabled for ids 2, 3,
		// 6 and 7; OBDII-only mode 4 enables neither, and any other source returns false.
		switch (source) {
		case 0:
			return (jBusMode == JBusConfigValue.JBusMode.J1708_ONLY.getId())||(jBusMode == JBusConfigValue.JBusMode.BOTH_J1708_J1939.getId()) || (jBusMode == JBusConfigValue.JBusMode.J1708_J1939_OBDII.getId());
		case 1:
			return ((jBusMode == JBusConfigValue.JBusMode.J1939_ONLY.getId()) ||(jBusMode == JBusConfigValue.JBusMode.BOTH_J1708_J1939.getId()) || (jBusMode == JBusConfigValue.JBusMode.J1939_OBDII.getId()) || (jBusMode == JBusConfigValue.JBusMode.J1708_J1939_OBDII.getId()));
		default:
			return false;
		}
	}
	
	
	protected String formatJBusConfigValue(JBusConfigValue characteristicData) {
		
		 String JBusModeTxt;
		// Only ids 0 to 3 have text; the OBDII modes 4, 6 and 7 show as Unknown.
		switch (characteristicData.jBusMode) {
		case 0:
			JBusModeTxt = BTApplication.getContext().getString(R.string._Disabled);
			break;
		case 1:
			// The 6-pin flag is read from the current object rather than from the argument;
			// getPresentation passes this, so the two are the same there.
			if (isUsedJ1708_6pins)
				JBusModeTxt = BTApplication.getContext().getString(R.string._J1708_Only_6pins);
			else
				JBusModeTxt = BTApplication.getContext().getString(R.string._J1708_Only_9pins);
			break;
		case 2:
			JBusModeTxt = BTApplication.getContext().getString(R.string._1939_Only);
			break;
		case 3:
			JBusModeTxt = BTApplication.getContext().getString(R.string.Both);
			break;
		default:
			JBusModeTxt = BTApplication.getContext().getString(R.string.Unknown);
		}

		String j1939ModeTxt;
		switch (characteristicData.j1939Mode) {
		case 0:
			j1939ModeTxt = BTApplication.getContext().getString(R.string._J1939_LsnOnly);
			break;
		case 1:
			j1939ModeTxt = BTApplication.getContext().getString(R.string._J1939_ReqAllowed);
			break;
		case 2:
			j1939ModeTxt = BTApplication.getContext().getString(R.string._J1939_FMS_Ack);
			break;
		default:
			j1939ModeTxt = BTApplication.getContext().getString(R.string.Unknown);
		}
		String odoFilterTxt;
		// Example: bus 1 with address 0 gives the J1939 filter text followed by " (SA 0)".
		switch (characteristicData.odoFilterBus) {
		case -1:
			odoFilterTxt = BTApplication.getContext().getString(R.string._No_Filter);
			break;
		case 0:
			odoFilterTxt = BTApplication.getContext().getString(R.string._J1708_Filter) + " (SA " + Integer.toString(characteristicData.odoFilterAddr) + ")";
			break;
		case 1:
			odoFilterTxt = BTApplication.getContext().getString(R.string._J1939_Filter) + " (SA " + Integer.toString(characteristicData.odoFilterAddr) + ")";
			break;
		default:
			odoFilterTxt = BTApplication.getContext().getString(R.string.Unknown);
		}

		String s = "JBus:" + JBusModeTxt + "; J1939 mode:" + j1939ModeTxt + "; Odometer filter:" + odoFilterTxt;
		
		// The threshold is stored in tenths of km/h: 800 prints 80.0 km/h, or 50.0 mph in the US
		// locale after dividing by 1.6. String.format uses the default locale, so the decimal
		// separator can be a comma.
		if (characteristicData.HosMovingspeedThreshold != 255){
			if (Locale.getDefault().getCountry().equals("US")){
				s += ";HOS moving speed=" + String.format("%.1f", characteristicData.HosMovingspeedThreshold/10.0/1.6) + " mph";
			}else{
				s += ";HOS moving speed=" + String.format("%.1f", characteristicData.HosMovingspeedThreshold/10.0) + " km/h";
			}
		}
		
		// Any baud value other than these two adds nothing to the text.
		switch (characteristicData.j1939_Baud) {
		case J1939_BR_250K:
			s += ";J1939 BR=250K";
			break;
		case J1939_BR_500K:
			s += ";J1939 BR=500K";
			break;
		} 
		 
		s += ";Jbus History ";
		// Example: hosFlags 3 gives "enabled", 2 gives "disabled" and 255 gives "not supported";
		// each word keeps a trailing space.
		if (characteristicData.hosFlags != 255) {
			if ((characteristicData.hosFlags & HOS_FLAG_HISTORY)>0) s += "enabled ";
			else s += "disabled ";
		}
		else s += "not supported ";		
		
		return s;
	}

}

/*
 * Decodes a Bluetooth GATT characteristic into one shared JBusConfigValue, shows it as a settings
 * row, and writes every user change back to the device. getCharacteristicValue fills the config
 * from the raw bytes and derives feature flags from the firmware bits. getView and setView then
 * use those flags to decide which bus modes, OBDII modes, J1939 modes and extra options are
 * visible and checked. Each control's listener changes one field of the config and calls
 * flushValues, which re-encodes the whole config and writes it. Parsing must happen before
 * setView, because visibility depends entirely on the decoded flags.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.editable;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicValues;
import com.calvirix.bluelinkadmin.device.JBusConfigValue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class EditableJBusConfigCharacteristicDescription extends CharacteristicDescription {
	
	/**
	 * The single config object behind this row. Parsing overwrites its fields in place, and every
	 * listener attached in setView changes this same instance, so the next flush includes all
	 * earlier edits.
	 */
	private JBusConfigValue values = new JBusConfigValue();


	public EditableJBusConfigCharacteristicDescription(String name, int order) {
		super(name, order);
	}

	@Override
	public String getEditButtonString() 
	{
		return "Edit";
	}
	
	@Override
	public View getView(MainTabActivity rootActivity, View convertView) 
	{

		// Kept in the inherited field so other inherited code can reach the hosting activity.
		this.rootActivity = rootActivity;
		View rowView = convertView;
		// A recycled row is reused only when its tag is this exact description object; a row built
		// for another description is inflated again, so no other object's state can leak into it.
		if (rowView == null || rowView.getTag() != this) {
			LayoutInflater inflater = rootActivity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.jbus_config, null);
			rowView.setTag(this); //Each description object is stored as the tag
		}

		// setView looks up every control through this inherited field, so it has to be assigned
		// first.
		view = rowView;
		setView();

		return rowView;
	}
	
	/**
	 * Rebuilds all control state from values each time it runs. Visibility is set explicitly in
	 * both directions because a reused row keeps whatever the previous call left.
	 */
	@Override
	protected void setView(){
        View jbusj1939Settings = view.findViewById(R.id.ll_jbusJ1939Settings);
        View j1708Settings = view.findViewById(R.id.ll_jbusJ1708Settings);
        // Starts hidden; only the J1708-related cases of the mode switch below show it again, and
        // only when the firmware reports J1708 request support.
        j1708Settings.setVisibility(View.GONE);
        CheckBox j1708Request_allow_enable = view.findViewById(R.id.chechBoxj1708_request_allow);
        final View jbusOBDIISettings = view.findViewById(R.id.ll_jbusOBDIISettings);
        final RadioGroup jbusOBDIIModeRG = view.findViewById(R.id.radioGroupOBDIIMode);
        final CheckBox diesel_enable = view.findViewById(R.id.checkBoxOBDDiesel);
        final View ll_extra_jbus_settings = view.findViewById(R.id.ll_extra_jbus_settings);
        final TextView textViewHeader = view.findViewById(R.id.textViewHeader);
        final RadioGroup jbusRG = view.findViewById(R.id.radioGroupJbus);
        final TextView speedThresholdTextView = view.findViewById(R.id.textViewThreshold);
        final Button setThresholdButton = view.findViewById(R.id.btnSetThreshold);
        final RadioGroup jbusJ1939ModeRG = view.findViewById(R.id.radioGroupJ1939Mode);
        final CheckBox j1939Baud_enable = view.findViewById(R.id.checkBoxEnableJ1939);

		final CheckBox HOSenable = view.findViewById(R.id.checkBoxJbusHistory);
		textViewHeader.setText(this.getName());
		
		// hw_Jbus_supported is true when jbusSupportedFW is non-zero, so only a reported value of
		// 0 takes this branch. It returns before any listener is attached, so the row cannot send
		// anything.
		if (values.hw_Jbus_supported == false) {
			jbusj1939Settings.setVisibility(View.GONE); // hide jbus j1939 settings
			jbusOBDIIModeRG.setVisibility(View.GONE); // hide OBDII mode selection
			diesel_enable.setVisibility(View.GONE); // hide diesel selection
			ll_extra_jbus_settings.setVisibility(View.GONE); // hide jbus settings
            jbusRG.setVisibility(View.GONE); // hide jbus mode selection
            ll_extra_jbus_settings.setVisibility(View.GONE); // hide HOS setting
            ll_extra_jbus_settings.setVisibility(View.GONE); // hide odometer set button
			RadioButton disableRB = (RadioButton) jbusRG.getChildAt(1);
			disableRB.setVisibility(View.GONE);

			return;
		} else {
			// Undoes the hiding from the branch above, which a reused row may still carry.
			jbusj1939Settings.setVisibility(View.VISIBLE); 
			jbusOBDIIModeRG.setVisibility(View.VISIBLE); 
			diesel_enable.setVisibility(View.VISIBLE); 
			ll_extra_jbus_settings.setVisibility(View.VISIBLE); 
			jbusRG.setVisibility(View.VISIBLE);
			ll_extra_jbus_settings.setVisibility(View.VISIBLE); 
			ll_extra_jbus_settings.setVisibility(View.VISIBLE); 
		}

		// 6 pins j1708 mode is only shown when the port supports it
		RadioButton J1708_RB = (RadioButton) jbusRG.getChildAt(1);			
		if(values.isSupportJ1708_6pins == true) {
			J1708_RB.setVisibility(View.VISIBLE);
		}else{
			J1708_RB.setVisibility(View.GONE);
		}
		// Mode buttons are addressed by child position: 0 disable, 1 six-pin J1708, 2 J1708, 3
		// J1939, 4 J1708/J1939, 5 OBDII, 7 J1939/OBDII, 8 full autodetect. Child 6 is not touched
		// here, so the layout order must match these indices.
		jbusRG.getChildAt(2).setVisibility(values.fw_J1708_supported ? View.VISIBLE : View.GONE); // show j1708 mode
		// j1939 mode is hidden when j1939/OBDII autodetect is supported
		jbusRG.getChildAt(3).setVisibility((values.fw_J1939_supported && values.fw_J1939_OBDII_autodetect == false) ? View.VISIBLE : View.GONE); // show j1939 mode

		jbusRG.getChildAt(4).setVisibility((values.fw_J1708_J1939_dual_supported && values.fw_J1939_OBDII_autodetect == false) ? View.VISIBLE : View.GONE);// show j1708/j1939 mode

		// OBDII is also offered under autodetect firmware when bit 0x08 is set. For example,
		// jbusSupportedFW 0x4C sets autodetect (0x40) and bit 0x08, so this button shows and the
		// J1939 button is hidden.
		jbusRG.getChildAt(5).setVisibility((values.fw_OBDII_supported && values.fw_J1939_OBDII_autodetect == false) ||
															values.fw_J1939_OBDII_autodetect_OBDIIOnlyMode? View.VISIBLE : View.GONE);			

		jbusRG.getChildAt(7).setVisibility((values.fw_J1939_OBDII_autodetect) ? View.VISIBLE : View.GONE); // show J1939-OBDII mode
		jbusRG.getChildAt(8).setVisibility((values.fw_J1939_OBDII_autodetect) ? View.VISIBLE : View.GONE); // show full autodetect mode


		// Stays null when no case matches, and then nothing is checked.
		RadioButton toCheck = null;
		switch(JBusConfigValue.JBusMode.fromId(values.jBusMode))
		{
		case DISABLE :
			toCheck = (RadioButton) jbusRG.getChildAt(0);
			break;
		case J1708_ONLY :
			// The six-pin button represents J1708 only when the port supports six pins and bit 0
			// of the extended flags marked it as in use; otherwise the plain J1708 button is
			// checked.
			if(values.isSupportJ1708_6pins == true && values.isUsedJ1708_6pins == true ){
				toCheck = (RadioButton) jbusRG.getChildAt(1);
			}else{
				toCheck = (RadioButton) jbusRG.getChildAt(2);
			}
			// hide j1708 settings if firmware don't support
			if(values.fw_J1708Requests_supported){
				j1708Settings.setVisibility(View.VISIBLE);
			}
			break;
		case J1939_ONLY :
			toCheck = (RadioButton) jbusRG.getChildAt(3);
			break;
		case BOTH_J1708_J1939 :
			toCheck = (RadioButton) jbusRG.getChildAt(4);
			// hide j1708 settings if firmware don't support
			if(values.fw_J1708Requests_supported){
				j1708Settings.setVisibility(View.VISIBLE);
			}
			break;
		case OBDII :
			toCheck = (RadioButton) jbusRG.getChildAt(5);
			break;
		case J1939_OBDII :
			toCheck = (RadioButton) jbusRG.getChildAt(7);
			break;
		case J1708_J1939_OBDII :
			toCheck = (RadioButton) jbusRG.getChildAt(8);
			// hide j1708 settings if firmware don't support
			if(values.fw_J1708Requests_supported){
				j1708Settings.setVisibility(View.VISIBLE);
			}
			break;
		
		
		}
		// Checked before this call attaches its own listener, so the check made here is not caught
		// by that listener.
		if (toCheck != null) {
			toCheck.setChecked(true);
		}
		jbusRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Bit 0 of jbusExtendedFlags is the six-pin flag; only child 1 sets it, and every
				// other mode clears it. For index 6, or -1 when nothing is checked, no field
				// changes but the config is still written.
				switch (getSelectedIndex(jbusRG)) {
				case 0: // not using jbus
					values.jBusMode = JBusConfigValue.JBusMode.DISABLE.getId();
					values.jbusExtendedFlags &= ~1;	// clear 6 pins flag
					break;
				case 1: // j1708 corresponds to JBusMode.J1708_ONLY, both 6pins/5pins jbus ports 
					values.jBusMode = JBusConfigValue.JBusMode.J1708_ONLY.getId();
					values.jbusExtendedFlags |= 1;	// set 6 pins flag 
					break;
				case 2: 
					values.jBusMode = JBusConfigValue.JBusMode.J1708_ONLY.getId();   // j1708 corresponds to JBusMode.J1708_ONLY, 5 pins jbus ports
					values.jbusExtendedFlags &= ~1;	// clear 6 pins flag
					break;
				case 3:
					values.jBusMode = JBusConfigValue.JBusMode.J1939_ONLY.getId();  // j1939
					values.jbusExtendedFlags &= ~1;	// clear 6 pins flag
					break;
				case 4:
					values.jBusMode = JBusConfigValue.JBusMode.BOTH_J1708_J1939.getId(); //both j1708/j1939
					values.jbusExtendedFlags &= ~1;	// clear 6 pins flag
					break;
				case 5:
					values.jBusMode = JBusConfigValue.JBusMode.OBDII.getId(); // OBD
					values.jbusExtendedFlags &= ~1;	// clear 6 pins flag
					break;
				case 7:
					values.jBusMode = JBusConfigValue.JBusMode.J1939_OBDII.getId(); // j1939/OBD II
					values.jbusExtendedFlags &= ~1;	// clear 6 pins flag
					break;
				case 8:
					values.jBusMode = JBusConfigValue.JBusMode.J1708_J1939_OBDII.getId(); // j1708/j1939/OBDII
					values.jbusExtendedFlags &= ~1;	// clear 6 pins flag
					break;
				}
				
				// Each selection writes the full config to the device at once. The row is not
				// rebuilt here, so dependent sections keep their current visibility until setView
				// runs again.
				flushValues();
			}
		});
		
		// The OBDII section needs firmware bit 0x04 and a mode that includes OBDII; in every other
		// case it is hidden.
		if(values.fw_OBDII_supported && (values.jBusMode == JBusConfigValue.JBusMode.OBDII.getId() || 
										values.jBusMode == JBusConfigValue.JBusMode.J1939_OBDII.getId() ||
										values.jBusMode == JBusConfigValue.JBusMode.J1708_J1939_OBDII.getId())) {
			jbusOBDIISettings.setVisibility(View.VISIBLE);

			// show or hide diesel mode selection
			if(values.fw_OBDII_diesel_supported == false) {
				diesel_enable.setVisibility(View.GONE);
			}else {
				// Bit 1 (value 2) of jbusExtendedFlags is the diesel flag shown by this check box.
				if((values.jbusExtendedFlags & 2) > 0) {
					diesel_enable.setChecked(true);
	            } else {
	            	diesel_enable.setChecked(false);
	            }
				
				// diesel settings
				diesel_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			            
			            @Override
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			                if (isChecked) {
			                	values.jbusExtendedFlags |= 2;      // enable diesel mode flag
			                } else {
			                	values.jbusExtendedFlags &= ~2;   // disable diesel flag
			                }  

			                flushValues();
			            }
			        });
			}
		
			// OBDII selection group
			jbusOBDIIModeRG.getChildAt(0).setVisibility(JBusConfigValue.OBDIIMode.AUTODETECT.isSupport() ? View.VISIBLE : View.GONE); // show/hide auto detect mode 
			jbusOBDIIModeRG.getChildAt(1).setVisibility(JBusConfigValue.OBDIIMode.CAN_11_500.isSupport() ? View.VISIBLE : View.GONE); // show/hide mode
			jbusOBDIIModeRG.getChildAt(2).setVisibility(JBusConfigValue.OBDIIMode.CAN_29_500.isSupport() ? View.VISIBLE : View.GONE); // show/hide mode
			jbusOBDIIModeRG.getChildAt(3).setVisibility(JBusConfigValue.OBDIIMode.CAN_11_250.isSupport() ? View.VISIBLE : View.GONE); // show/hide mode
			jbusOBDIIModeRG.getChildAt(4).setVisibility(JBusConfigValue.OBDIIMode.CAN_29_250.isSupport() ? View.VISIBLE : View.GONE); // show/hide mode
			jbusOBDIIModeRG.getChildAt(5).setVisibility(JBusConfigValue.OBDIIMode.K_LINE.isSupport() ? View.VISIBLE : View.GONE);     // show/hide mode

			RadioButton toSelect = null;
			// obdiiMode is -1 when the characteristic has fewer than 13 bytes.
			switch(JBusConfigValue.OBDIIMode.fromId(values.obdiiMode))
			{
			case AUTODETECT :
				toSelect = (RadioButton) jbusOBDIIModeRG.getChildAt(0);
				break;
			case CAN_11_500:
				toSelect = (RadioButton) jbusOBDIIModeRG.getChildAt(1);
				break;
			case CAN_29_500:
				toSelect = (RadioButton) jbusOBDIIModeRG.getChildAt(2);
				break;
			case CAN_11_250:
				toSelect = (RadioButton) jbusOBDIIModeRG.getChildAt(3);
				break;
			case CAN_29_250:
				toSelect = (RadioButton) jbusOBDIIModeRG.getChildAt(4);
				break;
			case K_LINE:
				toSelect = (RadioButton) jbusOBDIIModeRG.getChildAt(5);	
				break;
				
			}
			
			if (toSelect != null) {
				toSelect.setChecked(true);
			}

			
			jbusOBDIIModeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					// The checked child position maps back to an OBDII mode id in the same order
					// used to check it above.
					switch (getSelectedIndex(jbusOBDIIModeRG)) {

					case 0: // auto detect
						values.obdiiMode = JBusConfigValue.OBDIIMode.AUTODETECT.getId();  
						break;
					case 1: // 500k 11 bits id
						values.obdiiMode = JBusConfigValue.OBDIIMode.CAN_11_500.getId(); 
						break;
					case 2: // 500k 29 bits id
						values.obdiiMode = JBusConfigValue.OBDIIMode.CAN_29_500.getId();
						break;
					case 3:  // 250k 11 bits id
						values.obdiiMode = JBusConfigValue.OBDIIMode.CAN_11_250.getId();  
						break;
					case 4: // 250k 29 bits id
						values.obdiiMode = JBusConfigValue.OBDIIMode.CAN_29_250.getId(); 
						break;
					case 5:  // K line
						values.obdiiMode = JBusConfigValue.OBDIIMode.K_LINE.getId();    
						break;
					}	
					
					flushValues();
				}
			});
		}
		else {
			jbusOBDIISettings.setVisibility(View.GONE);  // hide OBDII settings
		}

		
		// Runs after the OBDII block, so disabling the bus hides the OBDII section even if that
		// block had shown it.
		if (values.jBusMode == JBusConfigValue.JBusMode.DISABLE.getId()) {
			jbusj1939Settings.setVisibility(View.GONE);  // hide jbus j1939 settings
			ll_extra_jbus_settings.setVisibility(View.GONE); // hide hos enable setting 
			jbusOBDIISettings.setVisibility(View.GONE);  // hide OBDII settings
		}
		else {
			ll_extra_jbus_settings.setVisibility(View.VISIBLE);

			// J1939 options need firmware bit 0x02 and one of the four modes that carry J1939.
			if(values.fw_J1939_supported &&	((values.jBusMode == JBusConfigValue.JBusMode.J1939_ONLY.getId()) ||
												(values.jBusMode == JBusConfigValue.JBusMode.BOTH_J1708_J1939.getId()) ||
												(values.jBusMode == JBusConfigValue.JBusMode.J1939_OBDII.getId()) ||
												(values.jBusMode == JBusConfigValue.JBusMode.J1708_J1939_OBDII.getId()))) {
					
					jbusj1939Settings.setVisibility(View.VISIBLE);
					
					// j1939 selection group, one supported-modes bit per button
					jbusJ1939ModeRG.getChildAt(0).setVisibility((values.j1939SupportedModes & 1) > 0 ? View.VISIBLE : View.GONE); // show/hide mode
					jbusJ1939ModeRG.getChildAt(1).setVisibility((values.j1939SupportedModes & 2) > 0 ? View.VISIBLE : View.GONE); // show/hide mode
					jbusJ1939ModeRG.getChildAt(2).setVisibility((values.j1939SupportedModes & 4) > 0 ? View.VISIBLE : View.GONE); // show/hide mode
					jbusJ1939ModeRG.getChildAt(3).setVisibility((values.j1939SupportedModes & 8) > 0 ? View.VISIBLE : View.GONE); // show/hide mode

					// j1939Mode is used directly as a child index; an out-of-range value gives a
					// null child, and then nothing is checked.
					setSelectedIndex(jbusJ1939ModeRG, values.j1939Mode);
					
					jbusJ1939ModeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// The child position itself is stored as the mode, so the button order
							// must match the device's mode numbering.
							values.j1939Mode = getSelectedIndex(jbusJ1939ModeRG);

							flushValues();
							
						}
					});
					
					// j1939_Baud is -1 when byte 5 was absent. Any value other than 0 or 1 hides
					// the check box. It is set before the listener, so that showing it writes nothing.
					switch(values.j1939_Baud)
					{					
					case JBusConfigValue.J1939_BR_250K :
						j1939Baud_enable.setChecked(false);
						break;						
					case JBusConfigValue.J1939_BR_500K :
						j1939Baud_enable.setChecked(true);
						break;
						default : // hide when the device reports no baud setting
							j1939Baud_enable.setVisibility(View.GONE); 							
					}					

					j1939Baud_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Checked means the 500K rate and unchecked means 250K; the check box
							// offers no other value.
							values.j1939_Baud = (isChecked) ? JBusConfigValue.J1939_BR_500K : JBusConfigValue.J1939_BR_250K;
							flushValues();
						}
					});
			}
			else {
					jbusj1939Settings.setVisibility(View.GONE); // hide j1939 settings					
			}

			// hosFlags is -1 when byte 6 was absent. Anything but 1 shows as unchecked. It is
			// set before the listener, so that showing it writes nothing.
			if(values.hosFlags == JBusConfigValue.HOS_FLAG_HISTORY){
				HOSenable.setChecked(true);
          } else {
          	HOSenable.setChecked(false);
          }

			// HOS history settings
			HOSenable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		                if (isChecked) {
		                	values.hosFlags = JBusConfigValue.HOS_FLAG_HISTORY;      // enable HOS
	                	}else {
	                		// Unchecking writes 0, which replaces the -1 recorded for a missing
	                		// byte 6 once the config is flushed.
	                		values.hosFlags = 0;      // disable HOS
		                }  

		                flushValues();
		            }
		        });

			// set j1708 mode
			if(j1708Settings.getVisibility() == View.VISIBLE){
				j1708Request_allow_enable.setChecked(values.isJ1708Request_allow);
			
				// J1708 settings
				j1708Request_allow_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			            
			            @Override
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			                // The boolean and bit 2 (value 4) of the extended flags are changed
			                // together so the decoded state matches what is encoded.
			                values.isJ1708Request_allow = isChecked;
			                if (isChecked) {
			                	values.jbusExtendedFlags |= 4;      // enable j1708 request allow flag
			                } else {
			                	values.jbusExtendedFlags &= ~4;   // disable j1708 request allow flag
			                }  

			                flushValues();
			            }
			        });
			}
					
		}
	}

	/**
	 * Returns the position of the checked child. When nothing is checked the id is -1, no view is
	 * found, and indexOfChild returns -1.
	 */
	private int getSelectedIndex(RadioGroup radioGroup)
	{
		int id = radioGroup.getCheckedRadioButtonId();
		View radioButton = radioGroup.findViewById(id);
		return radioGroup.indexOfChild(radioButton);
	}
	
	/**
	 * The null check ignores indices beyond the number of children.
	 */
	private void setSelectedIndex(RadioGroup radioGroup, int id)
	{
		RadioButton radioButton = (RadioButton) radioGroup.getChildAt(id);
		if(radioButton != null) {
			radioButton.setChecked(true);
		}

	}

	@Override
	public boolean isEditable() 
	{
		return false;
	}

	@Override
	public JBusConfigValue getValues() {
		return values;
	}

	/**
	 * Byte layout: 0 bus mode, 1 J1939 mode, 2 odometer filter bus (signed), 3 filter address, 4
	 * moving-speed threshold, 5 J1939 baud, 6 HOS flags, 8 extended flags, 9 to 12 firmware bits,
	 * J1939 modes, OBDII modes and OBDII mode (signed), 13 to 16 odometer. Byte 7 is never read.
	 * Fields past the received length get -1 or defaults.
	 */
	protected JBusConfigValue getJBusConfigValue(BluetoothGattCharacteristic characteristic)
	{
		// The recorded length later controls how many bytes setCharacteristicValue writes back.
		values.length = characteristic.getValue().length;
		values.jBusMode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		values.j1939Mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
		// Read as signed, so a stored 0xFF becomes -1.
		values.odoFilterBus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 2);
		values.odoFilterAddr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
		if (values.length >= 5) {
			values.HosMovingspeedThreshold = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
		} else {
			values.HosMovingspeedThreshold = -1;
		}
		if (values.length >= 6) {
			values.j1939_Baud = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
		} else {
			values.j1939_Baud = -1;
		}
		if (values.length >= 7) {
			values.hosFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
		} else {
			values.hosFlags = -1;
		}
		if (values.length >= 9) {
			int extendFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
			values.jbusExtendedFlags = extendFlags;
			// Bit 0x10 reports six-pin support, and bit 0 is read as the in-use flag only when
			// that support is present.
			if ((extendFlags & 0x10) == 0x10) {
				values.isSupportJ1708_6pins = true;
				values.isUsedJ1708_6pins = (extendFlags & 1)==1;
			} else {
				values.isSupportJ1708_6pins = false;
			}
			values.fw_Full_autodetect_supported = (values.jbusExtendedFlags & 0x40) > 0; 
			values.fw_OBDII_diesel_supported = (values.jbusExtendedFlags & 0x20) > 0;
			values.jbusExtendedFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
			values.fw_J1708Requests_supported = (values.jbusExtendedFlags & 0x80) > 0;
			values.isJ1708Request_allow = (values.jbusExtendedFlags & 4) > 0;
		} else {
			values.jbusExtendedFlags = -1;
			values.isSupportJ1708_6pins = false;
			values.fw_OBDII_diesel_supported = false;
			values.fw_Full_autodetect_supported = false;
		}
		if (values.length >= 13) {
			values.jbusSupportedFW = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
			values.j1939SupportedModes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
			values.obdiiSupportedModes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
			values.obdiiMode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 12);
		} else {
			// Defaults when fewer than 13 bytes arrive: 131 is 0x83, so J1708 (0x01), J1939 (0x02)
			// and dual mode (0x80) count as supported, while OBDII and autodetect do not.
			values.jbusSupportedFW = 131;
			values.j1939SupportedModes = 7;
			values.obdiiSupportedModes = 0;
			values.obdiiMode = -1;
		}
		// Any non-zero firmware bit counts as bus hardware being present.
		values.hw_Jbus_supported = (values.jbusSupportedFW > 0); 
		values.fw_J1708_supported = ((values.jbusSupportedFW & 1) == 1);
		values.fw_J1939_supported = ((values.jbusSupportedFW & 2) == 2);
		values.fw_OBDII_supported = ((values.jbusSupportedFW & 4) == 4);
		values.fw_J1708_J1939_dual_supported = ((values.jbusSupportedFW & 0x80) == 0x80);
		values.fw_J1939_OBDII_autodetect = ((values.jbusSupportedFW & 0x40) == 0x40);
		values.fw_J1939_OBDII_autodetect_OBDIIOnlyMode = ((values.jbusSupportedFW & 8) == 8);
		// Odometer setting is allowed either with OBDII or with bit 0x20.
		values.fw_OdometerSetAllowed = values.fw_OBDII_supported || ((values.jbusSupportedFW & 0x20) == 0x20);
		
		// When OBDII is not reported, the enum support flags are left as they were.
		if (values.fw_OBDII_supported) {
			JBusConfigValue.OBDIIMode.AUTODETECT.setSupport((values.obdiiSupportedModes & 0x80) > 0);
			JBusConfigValue.OBDIIMode.CAN_11_500.setSupport((values.obdiiSupportedModes & 1) > 0);
			JBusConfigValue.OBDIIMode.CAN_29_500.setSupport((values.obdiiSupportedModes & 2) > 0);
			JBusConfigValue.OBDIIMode.CAN_11_250.setSupport((values.obdiiSupportedModes & 4) > 0);
			JBusConfigValue.OBDIIMode.CAN_29_250.setSupport((values.obdiiSupportedModes & 8) > 0);
			JBusConfigValue.OBDIIMode.K_LINE.setSupport((values.obdiiSupportedModes & 0x10) > 0);
		}
		
		if (values.length >= 17) {
			// getIntValue returns a signed int; masking to a long gives the unsigned value. For
			// example, bytes FF FF FF FF read as -1, mask to 4294967295, match the marker, and
			// become -1.
			values.odometer = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 13)&0xFFFFFFFFl;
			if (values.odometer == 0xFFFFFFFFl) values.odometer = -1; // 0xFFFFFFFF marks an invalid value
		} else {
			values.odometer = -1;
		}
		return values;
	}

	/**
	 * Encodes values into the inherited characteristic and then queues the write through the
	 * application's Bluetooth manager.
	 */
	public void flushValues()
	{
		setCharacteristicValue(getCharacteristic(), values);
		MainActivity.btManager.writeCharacteristic(getCharacteristic());		
	}

	/**
	 * Encodes the field values and ignores the characteristicValue argument. The nested length
	 * checks write each byte only when all earlier ones are written, so the output follows the
	 * received length.
	 */
	@Override
	public boolean setCharacteristicValue(
			BluetoothGattCharacteristic characteristic, Object characteristicValue) 
	{
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream(); 		
		// ByteBuffer is big-endian, so element 3 is the lowest byte. -1 therefore encodes as 0xFF,
		// which the signed parse reads back as -1.
		bo.write(ByteBuffer.allocate(4).putInt(values.jBusMode).array()[3]);
		bo.write(ByteBuffer.allocate(4).putInt(values.j1939Mode).array()[3]);
		bo.write(ByteBuffer.allocate(4).putInt(values.odoFilterBus).array()[3]);
		bo.write(ByteBuffer.allocate(4).putInt(values.odoFilterAddr).array()[3]);
		if (values.length >= 5) {
			bo.write(ByteBuffer.allocate(4).putInt(values.HosMovingspeedThreshold).array()[3]);
			if (values.length >= 6) {
				bo.write(ByteBuffer.allocate(4).putInt(values.j1939_Baud).array()[3]);
				if (values.length >= 7) {
					bo.write(ByteBuffer.allocate(4).putInt(values.hosFlags).array()[3]);
					if (values.length >= 8) {
						// Byte 7 is always sent as 0xFF, whatever the device reported in that
						// position.
						bo.write(ByteBuffer.allocate(4).putInt(0xFF).array()[3]);
						if (values.length >= 9) {
							bo.write(ByteBuffer.allocate(4).putInt(values.jbusExtendedFlags).array()[3]);
						}
					}
				}
			}
		}
		// These four bytes are written only when at least 13 bytes were received; a length of 10
		// to 12 sends 9 bytes.
		if (values.length >= 13) {
			bo.write(ByteBuffer.allocate(4).putInt(values.jbusSupportedFW).array()[3]);
			bo.write(ByteBuffer.allocate(4).putInt(values.j1939SupportedModes).array()[3]);
			bo.write(ByteBuffer.allocate(4).putInt(values.obdiiSupportedModes).array()[3]);
			bo.write(ByteBuffer.allocate(4).putInt(values.obdiiMode).array()[3]);
		}
		if (values.length >= 17) {
			// odometer is written little-endian
			byte[] val = ByteBuffer.allocate(4).putInt((int)(values.odometer)).array();
			bo.write(val[3]);
			bo.write(val[2]);
			bo.write(val[1]);
			bo.write(val[0]);
		}
		
		byte[] value = bo.toByteArray();

		// Replaces the characteristic's stored value. The method reports success in every case.
		characteristic.setValue(value);
			
		return true;
	}
	
	@Override
	protected CharacteristicValues getCharacteristicValue(
			BluetoothGattCharacteristic characteristic) 
	{
		
		// Parsing also refreshes the shared enum support flags as a side effect.
		return getJBusConfigValue(characteristic);
	}

}

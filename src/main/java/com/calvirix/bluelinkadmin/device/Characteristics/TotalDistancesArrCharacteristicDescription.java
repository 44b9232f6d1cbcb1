/*
 * Decodes a list of odometer readings from a characteristic and draws them as rows where the user
 * picks which source the device filters on, or, when the firmware allows, sets the odometer
 * itself. getCharacteristicValue fills the shared Values object, and getView and setView later
 * read it together with the JBus config fetched from BlueToothGattServiceDescription. Choices are
 * written into that config object and sent by calling flushValues on the JBus config
 * characteristic description, and the row listener then calls updateUI to redraw.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;
import com.calvirix.bluelinkadmin.device.BlueToothGattServiceDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableJBusConfigCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.JBusConfigValue;
import com.calvirix.bluelinkadmin.device.OdometerSourceValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TotalDistancesArrCharacteristicDescription extends TextCharacteristicDescription  {
	/**
	 * Source addresses left out of the selectable list for bus type 1 readings; the list below
	 * does the same for bus type 0.
	 */
	static List<Integer> J1939_BlackListSources;
	static {
		Integer x[] = 
			{
					0xa8, 0xa9, 0xaa, 0xab, 0xac, 0xad, 0xae, 0xaf,
					0xb0, 0xb1, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7,
					0xb8, 0xb9, 0xba, 0xbb, 0xbc, 0xbd, 0xbe, 0xbf,
					0xc0, 0xc1, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 
					0xc8, 0xc9, 0xca, 0xcb, 0xcc, 0xcd, 0xce, 0xcf,
					0xe9, 0xea, 0xeb
			};
		J1939_BlackListSources = Arrays.asList(x);
	}
	static List<Integer> J1708_BlackListSources;
	static {
		Integer x[] = 
			{
					0x89, 0x8A, 0x8B,
					0xA6, 0xA7, 0xA8, 0xA9
			};
		J1708_BlackListSources = Arrays.asList(x);
	}

	@Override
	public View getView(MainTabActivity activity, View convertView){
		rootActivity = activity;
		jbusConfigValues = BlueToothGattServiceDescription.getJBusConfigValues();
		// A recycled view is reused only if it was inflated for this same description, since its
		// tag is set to this object; otherwise the odometer layout is inflated fresh.
		if (convertView == null || convertView.getTag() != this) {
			convertView = activity.getLayoutInflater().inflate(R.layout.odometer_sources, null);
			convertView.setTag(this);
		} 
		this.view = convertView;
		setView();

		return view;
	}

	@Override
	protected void setView(){

		// Refreshed on every draw so the panel reflects the latest JBus config rather than the one
		// seen by getView.
		jbusConfigValues = BlueToothGattServiceDescription.getJBusConfigValues();

		// The cast needs the JBus config characteristic's description to be an
		// EditableJBusConfigCharacteristicDescription; it is captured so the listeners below can
		// call flushValues on it.
		final EditableJBusConfigCharacteristicDescription jbusConfig = (EditableJBusConfigCharacteristicDescription) getActivity().getConfigServiceDescription().
		getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.JBUS_CONFIG));
	
		TextView textHeader = view.findViewById(R.id.textViewHeader);
		TextView textEmpty = view.findViewById(R.id.textViewEmpty);
		
		textHeader.setText(getName());
		// The empty message shows only while the source list is shown with no readings.
		textEmpty.setText("");
		
		LinearLayout sources = view.findViewById(R.id.sourcesContainer);
		final LinearLayout obdIIOdometer = view.findViewById(R.id.ll_obdII_odo);
		final LinearLayout noJbus = view.findViewById(R.id.ll_no_jbus);

		// Without JBus hardware, or with JBus mode disabled, only a message is shown and the
		// method returns before the odometer panel or the source rows are filled.
		if (!jbusConfigValues.hw_Jbus_supported || jbusConfigValues.jBusMode == JBusConfigValue.JBusMode.DISABLE.getId()){
			sources.setVisibility(View.GONE);
			obdIIOdometer.setVisibility(View.GONE);
			textHeader.setVisibility(View.GONE);
			noJbus.setVisibility(View.VISIBLE);
			TextView noJbusMsg = noJbus.findViewById(R.id.tv_no_jbus);
			if (!jbusConfigValues.hw_Jbus_supported)
				noJbusMsg.setText("JBus not supported");
			else
				noJbusMsg.setText("JBus Disabled");
			return;
		} else {
			textHeader.setVisibility(View.VISIBLE);
			noJbus.setVisibility(View.GONE);
		}
		
		if (jbusConfigValues.fw_OdometerSetAllowed){
			obdIIOdometer.setVisibility(View.VISIBLE);
			sources.setVisibility(View.GONE);
			
			Button btnSetOdo = obdIIOdometer.findViewById(R.id.btn_setOdo);
			TextView odoText = obdIIOdometer.findViewById(R.id.tv_odo);
			textHeader.setText("Odometer");
			double odoLocale;
			double odometer = 0;
			// Raw odometer units are 5 m
			if (jbusConfigValues.odometer >= 0){
				// Raw units of 5 m become km at 0.005 each, or miles at 0.005/1.609344 each in the
				// US locale; for example 3219 units is about 10.0009 mi. A negative raw value
				// leaves the figure at 0.
				odometer = jbusConfigValues.odometer * (Locale.getDefault().getCountry().equals("US")?0.0031068559611866697:0.005);
			}
			
			// Rounded to whole km or miles, so the one-decimal text shows a zero decimal; with a
			// negative raw odometer the text view keeps whatever it showed before.
			odoLocale = Math.round(odometer);
			if (Locale.getDefault().getCountry().equals("US")){
				if (jbusConfigValues.odometer >= 0)
					odoText.setText(String.format("%.1f mi", odoLocale));
			}
			else{ // default Metric system
				if (jbusConfigValues.odometer >= 0)
					odoText.setText(String.format("%.1f km", odoLocale));
			}
			
			btnSetOdo.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
					builder.setTitle("Set odometer, " + (Locale.getDefault().getCountry().equals("US")?"miles":"kilometers"));

					// Set up the input
					final EditText input = new EditText(rootActivity);
					// The box starts with the rounded figure, not the exact raw distance, with the
					// point that the number keyboard and Double.parseDouble take in every locale.
					input.setText(String.format(Locale.US, "%.1f", odoLocale));
					input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					builder.setView(input);

					// Set up the buttons
					builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String strOdo = input.getText().toString();
							double odometer = 0;
							try {
								// Typed km or miles are turned back into raw 5 m units: 10 mi
								// gives 10 / 0.005 = 2000, times 1.609344 = 3218.688, which is
								// stored as 3219 after rounding.
								if (Locale.getDefault().getCountry().equals("US")){
									double val = Double.parseDouble(strOdo);
									val /= 0.005;
									odometer = val * 1.609344;
								}
								else{ // default Metric system
									double val = Double.parseDouble(strOdo);
									val /= 0.005;
									odometer = val;
								}
								// Text that fails to parse throws before this line, so nothing is
								// stored or flushed, and the user is told.
								jbusConfigValues.odometer = Math.round(odometer);
								jbusConfig.flushValues();
							} catch (Throwable e){
								Toast.makeText(rootActivity, "Odometer not set", Toast.LENGTH_SHORT).show();
							};
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					builder.show();
					// Puts the cursor after the prefilled figure once the dialog is showing.
					input.setSelection(input.getText().length());
				}
			}); 
			
		}
		else{
			obdIIOdometer.setVisibility(View.GONE);
		}
		
		// Reached from both odometer branches, so the source list is shown again even when the
		// odometer panel is visible.
		sources.setVisibility(View.VISIBLE);
		// With no readings only the empty message is shown; rows added on an earlier pass go.
		if (values == null || values.list == null || values.list.size() == 0){
			sources.removeAllViews();
			textEmpty.setText("No available Odometers!");
			return;
		}
		// Rows from an earlier draw are dropped before the list is rebuilt.
		sources.removeAllViews();
		
		// A row is marked selected when its source name equals the name of the current filter in
		// the config, so selection flags are recomputed on each draw.
		final String odoFilteredName = jbusConfigValues.getOdoFilteredName();
		for (int i = 0; i < values.list.size(); i++){
			View itemView = getActivity().getLayoutInflater().inflate(R.layout.odometer_sourse_item, null);
			View headerView = getActivity().getLayoutInflater().inflate(R.layout.odometer_sourse_head, null);
			TextView textSource = itemView.findViewById(R.id.textViewSourceName);
			TextView textOdo = itemView.findViewById(R.id.textViewOdometer);
			RadioButton radioButton = itemView.findViewById(R.id.radioButton1Selected);
			// The column header goes in before the first reading, even if that reading's bus is
			// disabled and its row is skipped.
			if (i==0)
				sources.addView(headerView);
			OdometerSourceValues os = values.list.get(i);
			// Rows are added only for readings whose bus type the config reports as enabled.
			if (jbusConfigValues.isJBusSourceEnabled(os.busType)){
				textSource.setText(os.getFriendlyName());
				textOdo.setText(os.getOdometerPresentation());
				values.list.get(i).selected = os.getName().equals(odoFilteredName);
				radioButton.setChecked(os.selected);
				radioButton.setTag(os);
				radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The reading comes from the button's tag rather than the loop index,
						// since the listener runs long after the loop has finished.
						OdometerSourceValues os = (OdometerSourceValues) buttonView.getTag();
						// Checking an unselected row clears every flag, points the filter at this
						// row's bus and address and sends the config; unchecking a selected row
						// only clears the flags and sends nothing.
						if (!os.selected && isChecked){
							for (int righe = 0; righe < values.list.size(); righe++){
								values.list.get(righe).selected = false;
							}
							jbusConfigValues.odoFilterBus = os.busType;
							jbusConfigValues.odoFilterAddr = os.sourceAddress;
							os.selected = true;
							jbusConfig.flushValues();
						}
						else if (os.selected && !isChecked){
							for (int righe = 0; righe < values.list.size(); righe++){
								values.list.get(righe).selected = false;
							}
						}
						// Redraws after any change, which recomputes the checked rows from the
						// filter name.
						getActivity().updateUI();
					}
				});
				sources.addView(itemView);
			}
		}
	}

	private Values values = new Values();

	@Override
	public Values getValues() 
	{
		return values;
	}

	public TotalDistancesArrCharacteristicDescription(int order) {
		super("Available Odometers", order);
	}

	/**
	 * The parallel arrays hold every reading in the value, including unset ones, while list keeps
	 * only usable readings whose source is not excluded.
	 */
	class Values extends CharacteristicValues {
		int Readings;
		int length;
		long [] distance;
		int [] sourceAddress;
		int [] busType;
		List <OdometerSourceValues> list;

		@Override
		public String getPresentation() {
			String dist = "";
			for (int righe = 0; righe < values.Readings; righe++){
				dist += "#" + Integer.toString(righe+1) + ":";
				// A distance of all ones or a bus type of 0xff marks an unset slot; otherwise the
				// raw count is shown in km at 5 m per unit, so 2000 gives 10.000km.
				if (values.distance[righe] != 0xffffffffl && values.busType[righe] != 0xff)
					dist += String.format("%.3f",(values.distance[righe]*0.005)) + "km (" + getBusType(values.busType[righe]) + " SA " + Integer.toString(values.sourceAddress[righe]) + ")";
				else
					dist += CharacteristicDescription.getString(R.string._NotSet);
				dist += " ";
			}

			return dist;
		}
		
		public String getPresentation(int index) {
			String dist = "#" + Integer.toString(index+1) + ":";
			if (values.distance[index] != 0xffffffffl && values.busType[index] != 0xff)
				dist += String.format("%.3f",(values.distance[index]*0.005)) + "km (" + getBusType(values.busType[index]) + " SA " + Integer.toString(values.sourceAddress[index]) + ")";
			else
				dist += CharacteristicDescription.getString(R.string._NotSet);

			return dist;
		}

		/**
		 * Bus codes 0 and 1 are the only ones named; any other code gives the Unknown string.
		 */
		public String getBusType(int type) {
			switch (type) {
			case 0:
				return "J1708";
			case 1:
				return "J1939";

			default:
				return CharacteristicDescription.getString(R.string.Unknown);
			}
		}
	}

	JBusConfigValue jbusConfigValues;

	@Override
	protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
		// Each reading is 6 bytes: 4 bytes distance, 1 byte source address, 1 byte bus type
		values.list = new ArrayList <OdometerSourceValues>();
		// Integer division drops a partial trailing reading: a 13-byte value yields 2 readings and
		// the one leftover byte is ignored.
		values.length = characteristic.getValue().length;
		values.Readings = values.length/6;
		values.distance = new long[values.Readings];
		values.sourceAddress = new int[values.Readings];
		values.busType = new int[values.Readings];
		for (int idx = 0; idx < values.Readings; idx++){
			// Masked so the unsigned 32-bit distance stays positive in a long, which lets the
			// all-ones unset marker compare equal to 0xffffffffl.
			values.distance[idx] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0 + idx*6) & 0xffffffffl;
			values.sourceAddress[idx] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4 + idx*6);
			values.busType[idx] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5 + idx*6);
			// Unset readings and unknown bus types stay in the arrays but never reach the list,
			// and neither do sources found on the exclusion list for their bus.
			if (values.distance[idx] != 0xffffffffl && values.busType[idx] != 0xff){
				switch (values.busType[idx]) {
				case 0:
					if (!J1708_BlackListSources.contains(values.sourceAddress[idx]))
						values.list.add(new OdometerSourceValues(values.busType[idx], 
								values.sourceAddress[idx], values.distance[idx]));
					break;
				case 1:
					if (!J1939_BlackListSources.contains(values.sourceAddress[idx]))
						values.list.add(new OdometerSourceValues(values.busType[idx], 
								values.sourceAddress[idx], values.distance[idx]));
					break;

				default:
					break;
				}
			}
		}
		// The same Values object is reused across reads; only its contents are replaced, so
		// earlier references see the new readings.
		return values;
	}
}

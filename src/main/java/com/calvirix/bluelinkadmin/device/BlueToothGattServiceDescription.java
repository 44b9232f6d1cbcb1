/*
 * A static registry that maps GATT service UUIDs to descriptions, each holding a title, a label
 * and a map from characteristic UUID to a CharacteristicDescription. The static block registers
 * two services, configuration and JBus, and each subclass fills its own map in its constructor.
 * Callers resolve a service with getServiceDescription and then a characteristic with
 * getCharacteristicDescription; both return null for an unregistered UUID. The registry and its
 * descriptions are static and shared, so setting or clearing their characteristics affects every
 * caller.
 */
package com.calvirix.bluelinkadmin.device;

import com.calvirix.bluelinkadmin.device.Characteristics.BatteryAndFluidsInfoCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.EngineStateCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.FuelInfoCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.JbusVINCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.OdometerAndEngineHoursCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.RpmAndSpeedCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.StatusCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.SystemEventCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.TextCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.TotalDistancesArrCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableDeveloperModeDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableJBusConfigCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableUnitTimeDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.FriendlyNameCharacteristicDescription;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BlueToothGattServiceDescription {

	public abstract String getTitle();

	public abstract String getFragmentClass();

	/**
	 * Each subclass returns its own per-instance map; getCharacteristicDescription also copes with
	 * a null result.
	 */
	protected abstract HashMap<UUID, CharacteristicDescription> getCharacteristicDescriptionMap();

	/**
	 * Declared before the static block, so it is already initialized when that block fills it.
	 */
	private static Map<UUID, BlueToothGattServiceDescription> ITEM_MAP = new HashMap<UUID, BlueToothGattServiceDescription>();
	
	public static JBusConfigValue getJBusConfigValues(){
		// Chains two lookups and a cast: it relies on the configuration service being registered
		// and on its map holding a JBUS_CONFIG entry whose values are a JBusConfigValue; otherwise
		// it throws a NullPointerException or ClassCastException.
		return (JBusConfigValue) getServiceDescription(UUID.fromString(CONFIG_SERVICE)).getCharacteristicDescription(UUID.fromString(JBUS_CONFIG)).getValues();
	}
	
	public static void clearCharacteristic(){
		// Walks both registered services and sets the characteristic of every description to null,
		// detaching each from whatever characteristic was set before.
		for(CharacteristicDescription item : getServiceDescription(UUID.fromString(CONFIG_SERVICE)).getCharacteristicDescriptionMap().values()){
			item.setCharacteristic(null);
		}
		
		for(CharacteristicDescription item : getServiceDescription(UUID.fromString(JBUS_SERVICE)).getCharacteristicDescriptionMap().values()){
			item.setCharacteristic(null);
		}
		
	}

	public static BlueToothGattServiceDescription getServiceDescription(UUID uuid) {
		BlueToothGattServiceDescription toRet = null;
		// No null values are stored, so containsKey followed by get behaves like a plain get: an
		// unknown UUID returns null.
		if (ITEM_MAP.containsKey(uuid)) {
			toRet = ITEM_MAP.get(uuid);
		}
		return toRet;
	}

	public CharacteristicDescription getCharacteristicDescription(UUID uuid) {
		// Returns null when the map is null or lacks the UUID, for example when a JBus
		// characteristic is looked up on the configuration description.
		HashMap<UUID, CharacteristicDescription> map = getCharacteristicDescriptionMap();
		CharacteristicDescription toRet = null;
		if (map != null) {
			if (map.containsKey(uuid)) {
				toRet = map.get(uuid);
			}
		}
		return toRet;
	}

	public static final String FM_VERSION = "00000102-86d6-11e5-af63-feff819cdc9f"; // FW version characteristic
	public static final String FriendlyNameExtension = "00000101-86d6-11e5-af63-feff819cdc9f"; // "Friendly name extension" characteristic
	/**
	 * Each string is parsed with UUID.fromString at every use, so it must stay in canonical
	 * 8-4-4-4-12 hex form or the parse throws.
	 */
	public static final String CONFIG_SERVICE = "00000000-86d6-11e5-af63-feff819cdc9f"; // Config service
	public static final String JBUS_SERVICE = "00000000-cb73-437d-8fad-842c16c7aa6f"; // JBus service
	public static final String JBUS_CONFIG = "00000103-86d6-11e5-af63-feff819cdc9f"; // JBus config
	public static final String UNIT_TIME = "00000301-86d6-11e5-af63-feff819cdc9f"; // Unit time
	/**
	 * VIN and TOTAL_DISTANCES share the JBus service's UUID pattern but are registered in
	 * ConfigurationServiceDescription's map, so they resolve only through the configuration
	 * service.
	 */
	public static final String VIN = "00001b01-cb73-437d-8fad-842c16c7aa6f";
	public static final String TOTAL_DISTANCES = "00001a03-cb73-437d-8fad-842c16c7aa6f";
	// Data characteristics
	public static final String ENGINE_STATE = "00001a01-cb73-437d-8fad-842c16c7aa6f";
	public static final String RPM_AND_SPEED = "00001a02-cb73-437d-8fad-842c16c7aa6f";
	public static final String ODOMETER_AND_ENGINE_HOURS = "00001a04-cb73-437d-8fad-842c16c7aa6f";
	public static final String FUEL_INFO = "00001a05-cb73-437d-8fad-842c16c7aa6f";
	public static final String BatteryAndFluidsInfo = "00001a07-cb73-437d-8fad-842c16c7aa6f";
	public static final String DiagnosticCodes = "00001b04-cb73-437d-8fad-842c16c7aa6f";
	public static final String IntegratedGroup = "00001b02-cb73-437d-8fad-842c16c7aa6f";
	public static final String SystemEvent = "00001b03-cb73-437d-8fad-842c16c7aa6f";
	public static final String GenericRead = "00001a11-cb73-437d-8fad-842c16c7aa6f";
	public static final String ODOMETER_FILTER_CONFIRMED_AND_STATUSES = "00000106-86d6-11e5-af63-feff819cdc9f";
	public static final String DEVELOPER_MODE = "00000201-86d6-11e5-af63-feff819cdc9f";

	static {
		// Runs once when the class is first initialized; only these two UUIDs resolve, and any
		// other service UUID yields null.
		ITEM_MAP.put(UUID.fromString(CONFIG_SERVICE), new ConfigurationServiceDescription());
		ITEM_MAP.put(UUID.fromString(JBUS_SERVICE), new JBusServiceDescription());
	}

	/**
	 * Describes the JBus data service; its map is built once in the constructor and shared through
	 * the static registry.
	 */
	static class JBusServiceDescription extends BlueToothGattServiceDescription {
		HashMap<UUID, CharacteristicDescription> map = new HashMap<UUID, CharacteristicDescription>();

		public JBusServiceDescription() {
			// Each entry is keyed by the characteristic UUID parsed from the constants above; a
			// repeated UUID would overwrite the earlier entry.
			map.put(UUID.fromString(ENGINE_STATE), new EngineStateCharacteristicDescription(1));
			map.put(UUID.fromString(RPM_AND_SPEED), new RpmAndSpeedCharacteristicDescription(2));
			map.put(UUID.fromString(ODOMETER_AND_ENGINE_HOURS), new OdometerAndEngineHoursCharacteristicDescription(3));
			map.put(UUID.fromString(FUEL_INFO), new FuelInfoCharacteristicDescription(5));
			map.put(UUID.fromString(BatteryAndFluidsInfo), new BatteryAndFluidsInfoCharacteristicDescription(6));
			map.put(UUID.fromString(SystemEvent), new SystemEventCharacteristicDescription(7));

		}

		@Override
		public 	String getFragmentClass() {
			// Returns a fixed label, not a class name.
			return "JBus Service";
		}

		@Override
		protected HashMap<UUID, CharacteristicDescription> getCharacteristicDescriptionMap() {
			return map;
		}

		@Override
		public String getTitle() {
			return "JBus Data";
		}
	}

	/**
	 * Describes the configuration service, whose map holds both read-only and editable
	 * descriptions.
	 */
	static class ConfigurationServiceDescription extends BlueToothGattServiceDescription {
		HashMap<UUID, CharacteristicDescription> map = new HashMap<UUID, CharacteristicDescription>();

		public ConfigurationServiceDescription() {
			map.put(UUID.fromString(FriendlyNameExtension), new FriendlyNameCharacteristicDescription("Friendly name extension", 1));
			map.put(UUID.fromString(FM_VERSION), new TextCharacteristicDescription("FM Version", 2));
			map.put(UUID.fromString(VIN), new JbusVINCharacteristicDescription(3));
			map.put(UUID.fromString(UNIT_TIME), new EditableUnitTimeDescription("Unit time", 4));
			map.put(UUID.fromString(JBUS_CONFIG), new EditableJBusConfigCharacteristicDescription("JBus config", 6));
			map.put(UUID.fromString(TOTAL_DISTANCES), new TotalDistancesArrCharacteristicDescription(7));
			map.put(UUID.fromString(DEVELOPER_MODE), new EditableDeveloperModeDescription("Developer mode", 8));
			map.put(UUID.fromString(ODOMETER_FILTER_CONFIRMED_AND_STATUSES), new StatusCharacteristicDescription("Odometer source confirmation and status (updated by notification)", 9));
		}

		@Override
		protected HashMap<UUID, CharacteristicDescription> getCharacteristicDescriptionMap() {
			return map;
		}

		@Override
		public 	String getFragmentClass() {
			return "Configuration service";
		}

		@Override
		public String getTitle() {
			return "Configuration";
		}
	}

}

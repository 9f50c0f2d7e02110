package com.zalreza.gogodroid.managers;

import com.zalreza.gogodroid.GogoDroidApplication;

/**
 * The temperature unit, kept in the string preference temperature_in_celsius ("true"/"false")
 * that the settings screen and the splashboard also read.
 */
public class MeasureUnitsManager {

	private static final String PREF_CELSIUS = "temperature_in_celsius";

	public static boolean isTemperatureInCelsius() {
		String value = GogoDroidApplication.getApp().getStringPreference(PREF_CELSIUS);
		return value != null && !value.equals("false");
	}

	public static void setTemperatureToCelsius(boolean celsius) {
		GogoDroidApplication.getApp().setStringPreference(PREF_CELSIUS, String.valueOf(celsius));
	}
}

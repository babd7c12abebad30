/*
 * Holds accelerometer settings (sensitivity, repeat delay, mode, actions on shake and on going
 * still, screen-on check) in fields that mirror a SharedPreferences store. The constructor picks
 * the store and loads every field through loadPrefItems. Setters write their own key immediately,
 * and saveParams writes all six keys in one batch. Every value except the screen flag is stored as
 * a string and parsed back on load, with a fixed default when the string is missing, empty or
 * unparsable.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

public class Accelerometer {
	@Expose
	private Context context;
	@Expose
	private SharedPreferences preferences;
	/**
	 * This is stored as a string such as "1.0" and read back with Float.parseFloat.
	 */
	@Config(defaultValue = "1.0",
		description = "Чувствительность датчика акселерометра для срабатывания события",
		fieldType = "float", prefName = "pref_acc_sense", serializedName = "sense")
	@ResName(value = "pref_acc_sense_text")
	private float sense;
	/**
	 * This is the delay before the event can fire again, stored as a string such as "60".
	 */
	@Config(defaultValue = "60",
			description = "Интервал задержки до повторного срабатывания события по датчику",
			fieldType = "int", prefName = "pref_acc_time_sense", serializedName = "time")
	@ResName(value = "pref_acc_time_sense")
	private int senseTime;
	/**
	 * Only setMode limits this to 0..2. A stored value read by loadPrefItems is not range-checked,
	 * so "5" loads as 5.
	 */
	@Config(defaultValue = "0",
			description = "Режим акселерометра: 0 - Всегда выключен; 1 - Всегда включен; 2 - Включен по кнопке Старт",
			fieldType = "int", prefName = "pref_acc_mode", serializedName = "acc_mode")
	@ResName(value = "pref_acc_mode_text")
	private int mode;
	@Config(defaultValue = "0",
			description = "Действия при срабатывании датчика: 0 - Ничего не делать; " +
			"1 - Перейти в постоянный режим; 2 - Одиночная отправка",
			fieldType = "int", prefName = "pref_acc_shake", serializedName = "acc_shake")
	@ResName(value = "pref_acc_shake_text")
	private int shakeAction;
	@Config(defaultValue = "0",
			description = "Действия при переходе в покой: 0 - Ничего не делать; " +
			"1 - Перейти в экономичный режим; 2 - Стоп",
			fieldType = "int", prefName = "pref_acc_sleep", serializedName = "acc_sleep")
	@ResName(value = "pref_acc_sleep_text")
	private int sleepAction;
	@Config(defaultValue = "false",
			description = "Учитывать включение экрана",
			fieldType = "boolean", prefName = "pref_acc_screen", serializedName = "screen_on_state")
	@ResName(value = "pref_acc_screen", summary = "pref_acc_screen_hint")
	private boolean checkScreenOn;

	/**
	 * The context is assigned before the store is chosen because the default-preferences fallback
	 * needs it. loadPrefItems must run last, after the store is set.
	 */
	public Accelerometer(Context context, SharedPreferences preferences) {
		super();
		this.context = context;
		this.preferences = preferences == null ?
				PreferenceManager.getDefaultSharedPreferences(context) : preferences;
		loadPrefItems();
	}
	public Accelerometer(Context context) {
		this(context, null);
	}
	/**
	 * Each getString uses "" as its default, so a missing key and an empty value both take the
	 * else branch and get the field default.
	 */
	public void loadPrefItems() {
		String str = preferences.getString("pref_acc_sense", "");
		// For example, "2.5" gives 2.5f, while "" or "fast" gives 1.0f.
		if(!str.isEmpty()) {
			try {
				sense = Float.parseFloat(str);
			} catch (NumberFormatException e) {
                sense = 1.0f;
			} 
		} else {
			sense = 1.0f;
		}
		// An integer such as "30" gives 30, while a decimal like "30.5" throws
		// NumberFormatException and falls back to 60.
		str = preferences.getString("pref_acc_time_sense", "");
		if(!str.isEmpty()) {
			try {
				senseTime = Integer.parseInt(str);
			} catch (NumberFormatException e) {
                senseTime = 60;
			} 
		} else {
			senseTime = 60;
		}
		// The mode defaults to 0 when the value is missing or unparsable.
		str = preferences.getString("pref_acc_mode", "");
		if(!str.isEmpty()) {
			try {
				mode = Integer.parseInt(str);
			} catch (NumberFormatException e) {
                mode = 0;
			} 
		} else {
			mode = 0;
		}
		str = preferences.getString("pref_acc_shake", "");
		if(!str.isEmpty()) {
			try {
				shakeAction = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				shakeAction = 0;
			} 
		} else {
			shakeAction = 0;
		}
		// Missing or bad text gives action 0. The same pattern applies to the shake action above.
		str = preferences.getString("pref_acc_sleep", "");
		if(!str.isEmpty()) {
			try {
				sleepAction = Integer.parseInt(str);
			} catch (NumberFormatException e) {
                sleepAction = 0;
			} 
		} else {
			sleepAction = 0;
		}
		// This is the only value stored as a native boolean.
		checkScreenOn = preferences.getBoolean("pref_acc_screen", false);
	}
	public float getSense() {
		return sense;
	}
	/**
	 * Written as text to match the getString/parseFloat pair in loadPrefItems.
	 */
	public void setSense(float sense) {
		this.sense = sense;
		preferences.edit().putString("pref_acc_sense", String.valueOf(sense)).apply();
	}
	public int getSenseTime() {
		return senseTime;
	}
	public void setSenseTime(int senseTime) {
		this.senseTime = senseTime;
		preferences.edit().putString("pref_acc_time_sense", String.valueOf(senseTime)).apply();
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		// The range check runs before the field or store changes, so a rejected value such as 3
		// leaves both untouched.
		if(mode < 0 || mode > 2) {
			throw new IllegalArgumentException("Value of parameter must be 0..2");
		}
		this.mode = mode;
		preferences.edit().putString("pref_acc_mode", String.valueOf(mode)).apply();
	}
	public int getShakeAction() {
		return shakeAction;
	}
	public void setShakeAction(int shakeAction) {
		// Same 0..2 guard as setMode, so shakeAction(-1) throws and nothing is written.
		if(shakeAction < 0 || shakeAction > 2) {
			throw new IllegalArgumentException("Value of parameter must be 0..2");
		}
		this.shakeAction = shakeAction;
		preferences.edit().putString("pref_acc_shake", String.valueOf(shakeAction)).apply();
	}
	public int getSleepAction() {
		return sleepAction;
	}
	public void setSleepAction(int sleepAction) {
		// Same 0..2 guard as setMode, applied before anything is written.
		if(sleepAction < 0 || sleepAction > 2) {
			throw new IllegalArgumentException("Value of parameter must be 0..2");
		}
		this.sleepAction = sleepAction;
		preferences.edit().putString("pref_acc_sleep", String.valueOf(sleepAction)).apply();
	}
	public boolean isCheckScreenOn() {
		return checkScreenOn;
	}
	public void setCheckScreenOn(boolean checkScreenOn) {
		this.checkScreenOn = checkScreenOn;
		preferences.edit().putBoolean("pref_acc_screen", checkScreenOn).apply();
	}

	/**
	 * Writes all six keys with the same key names and types that loadPrefItems reads, committed by
	 * a single apply().
	 */
	public void saveParams() {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString("pref_acc_sense", String.valueOf(sense));
		ed.putString("pref_acc_time_sense", String.valueOf(senseTime));
		ed.putString("pref_acc_mode", String.valueOf(mode));
		ed.putString("pref_acc_shake", String.valueOf(shakeAction));
		ed.putString("pref_acc_sleep", String.valueOf(sleepAction));
		ed.putBoolean("pref_acc_screen", checkScreenOn);
		ed.apply();
	}
}

/*
 * Describes one screen: its database id, display name, enabled and first-position flags, and the
 * fragment class name that identifies it. Both constructors that take a class name derive
 * exportName from it by comparing it, ignoring case, with the seven FRAGMENT_ constants.
 * translateName picks a localized display name with the same comparisons.
 */
package com.app.rtt.settings.config;

import android.content.Context;

import com.app.realtimetracker.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Screen
{

    /**
     * These seven names are the keys that the constructors and translateName match against
     * screenClass, ignoring case.
     */
    public static final String FRAGMENT_SOS = "FragmentSos";
    public static final String FRAGMENT_STATE = "FragmentCheckState";
    public static final String FRAGMENT_ODOMETER = "FragmentOdometr";
    public static final String FRAGMENT_EMPTY = "FragmentEmptyScreen";
    public static final String FRAGMENT_PARAMS = "ParamsFragment";
    public static final String FRAGMENT_MAP = "MapFragment";
    public static final String FRAGMENT_MONITOR = "MonitoringFragment";

    //Id в БД
    @Config(description = "ID экрана в БД",
            exported = false,
            fieldType = "int")
    @Expose
    private long id;

    @Config(description = "Название экрана",
            fieldType = "string",
            serializedName = "name")
    @Expose
    private String fullName;
    /**
     * Set only when screenClass matches one of the constants; otherwise it stays null, as it also
     * does after the no-argument constructor.
     */
    @SerializedName("name")
    private String exportName;

    @Config(description = "Включен экран или нет: 1 - включен; 0 -выключен",
            fieldType = "int",
            serializedName = "available")
    private int available;

    @Config(description = "Ставить экран первым. Если 1 -да, 0 - нет",
            fieldType = "int",
            serializedName = "first")
    private int first;

    //Класс фрагмента
    @Config(description = "Название класса экрана для пейджера",
            exported = false,
            fieldType = "string")
    @Expose
    private String screenClass;


    /**
     * For example, screenClass mapfragment matches FRAGMENT_MAP ignoring case and gives exportName
     * map. A null screenClass throws NullPointerException at the first comparison.
     */
    public Screen(long id, String fullName, int available, int first, String screenClass)
    {
        this.id = id;
        this.fullName = fullName;
        this.available = available;
        this.first = first;
        this.screenClass = screenClass;

        if (screenClass.equalsIgnoreCase(FRAGMENT_SOS))
            exportName = "sos";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_STATE))
            exportName = "check_state";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_ODOMETER))
            exportName = "odometr";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_EMPTY))
            exportName = "empty";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_PARAMS))
            exportName = "parameters";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_MAP))
            exportName = "map";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_MONITOR))
            exportName = "monitoring";

    }


    /**
     * Same mapping as the constructor above, with id set to 0.
     */
    public Screen(String fullName, int available, int first, String screenClass)
    {
        this.id = 0;
        this.fullName = fullName;
        this.available = available;
        this.first = first;
        this.screenClass = screenClass;

        if (screenClass.equalsIgnoreCase(FRAGMENT_SOS))
            exportName = "sos";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_STATE))
            exportName = "check_state";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_ODOMETER))
            exportName = "odometr";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_EMPTY))
            exportName = "empty";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_PARAMS))
            exportName = "parameters";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_MAP))
            exportName = "map";
        else if (screenClass.equalsIgnoreCase(FRAGMENT_MONITOR))
            exportName = "monitoring";
    }


    /**
     * Leaves id at 0 and exportName null; an empty screenClass matches no constant.
     */
    public Screen()
    {
        this.fullName = "";
        this.available = 0;
        this.first = 0;
        this.screenClass = "";
    }


    public long getId()
    {
        return id;
    }


    public void setId(long id)
    {
        this.id = id;
    }


    public String getFullName()
    {
        return fullName;
    }


    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }


    public int getAvailable()
    {
        return available;
    }


    public void setAvailable(int available)
    {
        this.available = available;
    }


    public int getFirst()
    {
        return first;
    }


    public void setFirst(int first)
    {
        this.first = first;
    }


    public String getScreenClass()
    {
        return screenClass;
    }


    /**
     * Changes screenClass without recomputing exportName or fullName, so these keep their old
     * values until they are set separately.
     */
    public void setScreenClass(String screenClass)
    {
        this.screenClass = screenClass;
    }


    /**
     * Uses separate ifs, but at most one can match because the constants differ even ignoring
     * case. An unmatched class keeps its current fullName, and a null screenClass throws.
     */
    public void translateName(Context context)
    {
        if (screenClass.equalsIgnoreCase(FRAGMENT_SOS))
            fullName = context.getString(R.string.screen_sos);

        if (screenClass.equalsIgnoreCase(FRAGMENT_STATE))
            fullName = context.getString(R.string.screen_check);

        if (screenClass.equalsIgnoreCase(FRAGMENT_ODOMETER))
            fullName = context.getString(R.string.screen_state);

        if (screenClass.equalsIgnoreCase(FRAGMENT_EMPTY))
            fullName = context.getString(R.string.screen_empty);

        if (screenClass.equalsIgnoreCase(FRAGMENT_PARAMS))
            fullName = context.getString(R.string.screen_parameters);

        if (screenClass.equalsIgnoreCase(FRAGMENT_MAP))
            fullName = context.getString(R.string.screen_map);

        if (screenClass.equalsIgnoreCase(FRAGMENT_MONITOR))
            fullName = context.getString(R.string.screen_monitor);
    }


    public String getExportName()
    {
        return exportName;
    }


    public void setExportName(String exportName)
    {
        this.exportName = exportName;
    }
}

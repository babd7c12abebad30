/*
 * Builds the list of configuration entries for the export screen and publishes it through
 * LiveData. Both loaders run on a worker thread. Each one flattens the RttConfig template into
 * ExportItem rows with getItems, then posts the list. The file loader also reads a saved config,
 * keeps its raw text in requestData, and uses getFileItems to narrow the rows to the keys that
 * file contains. showDetails starts as false, and the back-button flag has no value until
 * showBackButton is called.
 */
package com.app.rtt.settings.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.google.gson.Gson;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers read exportItems. Each load replaces the whole list rather than editing it in place.
 */
public class ExportViewModel  extends AndroidViewModel {

    /**
     * Read once at construction and used as the key into each title map in getItems. A later
     * change of app language is not picked up until a new view model is created.
     */
    private final String locale;

    /**
     * Holds the application context rather than an activity, so the view model can outlive screen
     * rotation.
     */
    private Context context;
    private final MutableLiveData<ArrayList<ExportItem>> exportItems;
    private final MutableLiveData<Boolean> showDetails;
    /**
     * Raw text of the last config file read by loadRttConfItemsFromFile. It is stored even when
     * empty, and getRequestData turns null into "".
     */
    private String requestData;

    private final MutableLiveData<Boolean> showBackButtonData;

    public ExportViewModel(@NonNull Application application) {
        super(application);
        exportItems = new MutableLiveData<>();
        showDetails = new MutableLiveData<>();
        showBackButtonData = new MutableLiveData<>();
        context = application.getApplicationContext();
        locale = Commons.getCurrentLocale(context);
        showDetails.setValue(false);
    }

    public MutableLiveData<ArrayList<ExportItem>> getExportItems() {
        return exportItems;
    }

    public MutableLiveData<Boolean> getShowDetails() {
        return showDetails;
    }

    /**
     * Must be called on the main thread when a list is already cached, because setValue is used
     * there. setValue re-delivers the same non-empty list to observers without rebuilding it. A
     * missing or empty list starts a worker thread, which uses postValue because it is off the
     * main thread.
     */
    public void loadRttConfItems(){
        if(exportItems.getValue() != null && exportItems.getValue().size() != 0){
            exportItems.setValue(exportItems.getValue());
        }else {
            new Thread(() -> {
                RttConfig rttConfig = App_Application.getInstance().getRttConfig();
                ArrayList<ExportItem> loadedItems = new ArrayList<>();
                // With no RttConfig the empty list is still posted, so observers always receive a
                // value.
                if (rttConfig != null) {
                    try {
                        loadedItems = getItems(rttConfig.getConfigToJsonTemplate(true), "root");
                    } catch (JSONException e) {
                        // A malformed template is logged and the empty list is posted, as
                        // loadRttConfItemsFromFile does.
                        e.printStackTrace();
                    }
                }
                exportItems.postValue(loadedItems);
            }).start();
        }
    }

    /**
     * Walks the file's keys depth-first. For each key it takes the first row in totalItems with
     * that name, then descends into the key's value if that value is an object. Matching uses only
     * the name and not the parent, so equal names under different menus resolve to whichever comes
     * first in totalItems. For example, with {"charge":{"on":…}}, the row "charge" is added, then
     * the row "on". A key with no matching row adds nothing, but its children are still searched.
     */
    private ArrayList<ExportItem> getFileItems(JSONObject fileItems, ArrayList<ExportItem> totalItems) throws JSONException {
        ArrayList<ExportItem> result = new ArrayList<>();
        JSONArray fileItemsNames = fileItems.names();
        if(fileItemsNames != null) {
            for (int i = 0; i < fileItemsNames.length(); i++) {
                String name = fileItemsNames.getString(i);
                for (ExportItem item : totalItems) {
                    if (item.getName().equals(name)) {
                        result.add(item);
                        // Stops at the first match so a key adds at most one row.
                        break;
                    }
                }
                if (fileItems.get(name) instanceof JSONObject)
                    result.addAll(getFileItems(fileItems.getJSONObject(name), totalItems));
            }
        }
        return result;
    }

    public String getRequestData() {
        return requestData == null?"":requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    /**
     * Posts only the rows whose names appear in the file, or an empty list if there is no
     * RttConfig, the file is unreadable, or the file is not valid JSON.
     */
    public void loadRttConfItemsFromFile(String path){
        new Thread(() -> {
            String fileName = path;
            RttConfig rttConfig = App_Application.getInstance().getRttConfig();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ArrayList<ExportItem> loadedItems = new ArrayList<>();
            if (rttConfig != null) {
                String data = "";
                if(FileUtils.isNewApiRequired()){
                    // Only the file name is looked up inside the granted folder tree
                    String[] split = fileName.split("/");
                    if(split != null && split.length != 0){
                        // For example, "/storage/rtt/config.json" becomes "config.json".
                        fileName = split[split.length - 1];
                    }
                    if(FileUtils.isNewApiRequired()) {
                        // The tree URI saved under this key is the folder chosen in
                        // GeneralSettings (appFolderTree). If it is empty, nothing is read and
                        // data stays "".
                        String rootFolder = preferences.getString("app_folder_tree", "");
                        if(!rootFolder.isEmpty()) {
                            DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(rootFolder));
                            if (documentFile != null) {
                                DocumentFile file = documentFile.findFile(fileName);
                                if (file != null) {
                                    Logger.v("loadRttConfItemsFromFile", "Found default config file. Name is " + file.getUri(), false);
                                    data = FileUtils.readConfigFile(context, file.getUri().toString());
                                }
                            }
                        }
                    }
                }else{
                    try {
                        // On the other branch the full path is read directly, and a read failure
                        // leaves data as "".
                        data = TrackTools.read_file_as_string(fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                setRequestData(data);
                JSONObject requestObject = null;
                // An empty string is never parsed, so requestObject stays null and the empty list
                // is posted.
                if(!data.isEmpty()) {
                    try {
                        requestObject = new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (requestObject != null) {
                    try {
                        // The full template list is built first so getFileItems can choose rows
                        // from it by name.
                        loadedItems = getFileItems(requestObject, getItems(rttConfig.getConfigToJsonTemplate(true), "root"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            exportItems.postValue(loadedItems);
        }).start();
    }

    /**
     * Every row built through this overload, including all nested rows, gets checked state 1.
     */
    private ArrayList<ExportItem> getItems(JSONObject itemAsGson, String parent) throws JSONException {
        return getItems(itemAsGson, parent, 1);
    }

    /**
     * Flattens the template into a list where each menu is followed by its descendants. A key is
     * treated as a menu when its object has a non-null "params"; its title is read from
     * params.title, while a leaf reads "title" directly. A value that is not a JSONObject, such as
     * a menu's own pref_name or field_type string, is not an item and is skipped.
     */
    private ArrayList<ExportItem> getItems(JSONObject itemAsGson, String parent, int state) throws JSONException {
        ArrayList<ExportItem> items = new ArrayList<>();
        if(itemAsGson != null) {
            JSONArray names = itemAsGson.names();
            for (int i = 0; i < names.length(); i++) {
                // "version" is skipped only at the top level. "params" is skipped at every level
                // because it carries a menu's own metadata rather than a child entry.
                if ((names.get(i).equals("version") && parent.equals("root")) || names.get(i).equals("params")) {
                    continue;
                }

                JSONObject subObject = itemAsGson.optJSONObject(names.get(i).toString());
                if (subObject != null) {
                    if (!subObject.isNull("params")) {
                        // The menu row is added before recursing, which places it ahead of its
                        // descendants in the list.
                        ExportItem exportItem = new ExportItem(names.get(i).toString(), parent, "menu");
                        exportItem.setCheckedState(state);
                        items.add(exportItem);
                        if (!subObject.isNull("pref_name"))
                            exportItem.setPrefName(subObject.getString("pref_name"));
                        if (!subObject.isNull("field_type"))
                            exportItem.setFieldType(subObject.getString("field_type"));
                        JSONObject params = subObject.getJSONObject("params");
                        if (params != null) {
                            // The title is itself a JSON text mapping locale codes to strings. For
                            // example, {"en":"Charge"} with locale "en" gives the description
                            // "Charge". A locale missing from the map leaves the description null.
                            String json = params.isNull("title") ? "" : params.getString("title");
                            if (!json.isEmpty()) {
                                Gson gson = new Gson();
                                HashMap description = gson.fromJson(json, HashMap.class);
                                if (description != null)
                                    exportItem.setDescription((String) description.get(locale));
                            }
                        }
                        // Recursion goes through the two-argument overload, so children get state
                        // 1 rather than the parent's state, and their parent is this menu's name.
                        ArrayList<ExportItem> childrenItems = getItems(subObject, exportItem.getName());
                        items.addAll(childrenItems);
                    } else {
                        // A leaf row is added only when it has a non-empty title. A menu row is
                        // added whether or not it has one.
                        ExportItem exportItem = new ExportItem(names.get(i).toString(), parent, "item");
                        if (!subObject.isNull("pref_name"))
                            exportItem.setPrefName(subObject.getString("pref_name"));
                        if (!subObject.isNull("field_type"))
                            exportItem.setFieldType(subObject.getString("field_type"));
                        String json = subObject.isNull("title") ? "" : subObject.getString("title");
                        if (!json.isEmpty()) {
                            Gson gson = new Gson();
                            HashMap description = gson.fromJson(json, HashMap.class);
                            if (description != null) {
                                exportItem.setDescription((String) description.get(locale));
                            }
                            exportItem.setCheckedState(state);
                            items.add(exportItem);
                        }
                    }
                }
            }
        }
        return items;
    }

    public MutableLiveData<Boolean> getShowBackButtonData() {
        return showBackButtonData;
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void showBackButton(boolean show){
        showBackButtonData.setValue(show);
    }
}

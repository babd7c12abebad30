/*
 * Shows a summary of the tracker's settings: the current tracking mode, the save and send
 * intervals, the sizes of two send queues, and on or off states for schedules, power, Wi-Fi,
 * accelerometer and site events. onCreateView inflates the layout that
 * Wear.getParamsFragmentLayout picks and binds the views. It also wires click handlers that open
 * the matching settings activities or queue dialogs, behind the optional password dialog from
 * SettingsActivity. onResume refreshes every summary from SharedPreferences, the cache tables and
 * the schedule database, then registers a broadcast receiver and a SendEventListener that keep the
 * screen current until onPause removes both. The adaptiveMode field is shared by the view-model
 * observer, the receiver and setTimeValues, which reads it to fill the interval texts and icons.
 */
package com.app.rtt.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.Service_Manager;
import com.app.realtimetracker.Wear;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.senddata.SendEventListener;
import com.app.rtt.settings.Activity_Settings_Accelerometer;
import com.app.rtt.settings.Activity_Settings_Power;
import com.app.rtt.settings.Activity_Settings_SiteEvents;
import com.app.rtt.settings.Activity_WiFi;
import com.app.rtt.settings.SettingsActivity;
import com.app.rtt.settings.SettingsActivity.OnSettingsPasswordInputListener;
import com.app.rtt.settings.adaptive.AdaptiveMode;
import com.app.rtt.settings.adaptive.AdaptiveModesActivity;
import com.app.rtt.settings.config.ServerMonitoring;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.lgt.sheduler.Activity_Shedulers;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements SendEventListener.OnSendListener so the queue counts can be refreshed through
 * updateQueueSize while the fragment is registered between onResume and onPause.
 */
public class ParamsFragment extends Fragment implements SendEventListener.OnSendListener {
	/**
	 * Used as the log tag, as the key under which this fragment registers with SendEventListener,
	 * and as the caller tag passed to Commons helpers.
	 */
	final static String Tag = "RTT_ParamsFragment";
	private View mView;
	private TextView modeText;

	private TextView saveTimeText;
	private TextView sendTimeText;
	private TextView sendVltText;
	private TextView srv1Text;
	private TextView srv2Text;

	private TextView scheduleText;
	private TextView scheduleButton;
	private RelativeLayout scheduleCard;
	private RelativeLayout batteryCard;
	private TextView batteryButton;
	private RelativeLayout wifiCard;
	private RelativeLayout accelCard;
	private RelativeLayout eventCard;
	private TextView wifiButton;
	private TextView accelButton;
	private TextView eventButton;
	private CardView queue1Card;
	private CardView queue2Card;
	private MaterialCardView adaptiveCard;
	private ImageView adaptiveIcon;
	private MaterialCardView adaptive1Card;
	private ImageView adaptive1Icon;
	private RelativeLayout adaptive1Layout;
	private RelativeLayout adaptiveLayout;
	private LinearLayout labelsLayout;
	/**
	 * Adaptive mode whose time and icon are shown. Null means none is known yet, and setTimeValues
	 * then asks the view model to reload the list.
	 */
	private AdaptiveMode adaptiveMode;
	private SharedPreferences preferences;
	/**
	 * Layout resource returned by Wear.getParamsFragmentLayout. The null checks on the adaptive
	 * cards below let a layout without those cards still work.
	 */
	private int layout;
	private LocationViewModel viewModel;
	/**
	 * Registered while the fragment is constructed, because the Activity Result API requires
	 * registration before the fragment is started. Every return from an activity launched through
	 * it reloads the adaptive modes, whatever the result code, so changes made there reach the
	 * summary.
	 */
	private ActivityResultLauncher<Intent> modesLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> viewModel.loadAdaptiveModes());

	/**
	 * Values of the "mode" extra in the com.app.rtt.changemode broadcast. The receiver's switch
	 * picks the mode text from them.
	 */
	public final static int MODE_CONTINUE = 0;
	public final static int MODE_ECO = 1;
	public final static int MODE_ECO_WAIT = 2;
	public final static int MODE_OFF = 3;
	
	/**
	 * Only binds views and click handlers; the displayed values are filled in later by onResume,
	 * which runs after this on every return to the screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.i(Tag, "onCreateView", false);
		
		layout = Wear.getParamsFragmentLayout();
		mView = inflater.inflate(layout, container, false);				

		// Every summary and routing decision in this fragment reads these default preferences,
		// always fresh at the moment of the tap or refresh.
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		modeText = mView.findViewById(R.id.mode_text);
		saveTimeText = mView.findViewById(R.id.save_value_text);
		sendTimeText = mView.findViewById(R.id.send_value_text);
		sendVltText = mView.findViewById(R.id.send_vlt_text);
		srv1Text = mView.findViewById(R.id.srv1_text);
		srv2Text = mView.findViewById(R.id.srv2_text);
		queue1Card = mView.findViewById(R.id.queue_type_recycle);
		queue2Card = mView.findViewById(R.id.queue_type_recycle1);

		scheduleText = mView.findViewById(R.id.schedule_hint);
		scheduleButton = mView.findViewById(R.id.schedule_turn_text);
		scheduleCard = mView.findViewById(R.id.schedule_layout);
		batteryCard = mView.findViewById(R.id.battery_layout);
		batteryButton = mView.findViewById(R.id.battery_turn_text);
		wifiCard = mView.findViewById(R.id.wifi_layout);
		accelCard = mView.findViewById(R.id.accel_layout);
		eventCard = mView.findViewById(R.id.event_layout);
		wifiButton = mView.findViewById(R.id.wifi_turn_text);
		accelButton = mView.findViewById(R.id.accel_turn_text);
		eventButton = mView.findViewById(R.id.event_turn_text);
		adaptiveIcon = mView.findViewById(R.id.adaptive_icon);
		adaptiveCard = mView.findViewById(R.id.adaptive_card);
		adaptive1Icon = mView.findViewById(R.id.adaptive1_icon);
		adaptive1Card = mView.findViewById(R.id.adaptive1_card);
		adaptive1Layout = mView.findViewById(R.id.adaptive1_layout);
		adaptiveLayout = mView.findViewById(R.id.adaptive_layout);
		labelsLayout = mView.findViewById(R.id.labels_layout);

		// Guarded because the layout picked at run time may not contain this card.
		if (adaptiveCard != null) {
			this.adaptiveCard.setOnClickListener(v -> {
				// When pref_sbor_type is not "0" or econom_mode is on, the card opens
				// SettingsActivity with mode 13 if econom_mode is set and 5 otherwise. Only
				// pref_sbor_type "0" without econom_mode leads to the adaptive modes list.
				if (!preferences.getString("pref_sbor_type", "1").equals("0") || preferences.getBoolean("econom_mode", false)) {
					if (!preferences.getBoolean("econom_mode", false)) {
						openSettings(5);
					}
					else {
						openSettings(13);
					}
				}
				else {
					// A non-empty pref_passwd puts the target behind the password dialog: a
					// correct password opens it, a wrong one shows a toast, and cancel does
					// nothing. The other cards below use the same gate.
					if (!preferences.getString("pref_passwd", "").equals("")) {
						SettingsActivity.enterPropertiesPasswordDlg(requireActivity(), new OnSettingsPasswordInputListener() {

							@Override
							public void onPasswordInput(boolean passwordCorrect) {
								if (passwordCorrect) {
									// Launched through modesLauncher, so the modes are reloaded
									// when the list activity returns.
									Intent intent = new Intent(requireContext(), AdaptiveModesActivity.class);
									modesLauncher.launch(intent);
								}
								else {
									CustomTools.ShowToast(getContext(), getString(R.string.pref_passwd_not_correct));
								}
							}

							@Override
							public void onPasswordCancel() {
							}
						});
					}
					else {
						Intent intent = new Intent(requireContext(), AdaptiveModesActivity.class);
						modesLauncher.launch(intent);
					}
				}
			});
		}

		if (adaptive1Card != null) {
			this.adaptive1Card.setOnClickListener(v -> {
				// Routes like the first adaptive card, except that custom_send_all also sends the
				// user to settings. setTimeValues shows this card only when custom_send_all is on
				// with pref_sbor_type "0" and econom_mode off, so a tap on the visible card opens
				// SettingsActivity with mode 5.
				if (!preferences.getString("pref_sbor_type", "1").equals("0") || preferences.getBoolean("econom_mode", false)
						|| preferences.getBoolean("custom_send_all", false)) {
					if (!preferences.getBoolean("econom_mode", false)) {
						openSettings(5);
					}
					else {
						openSettings(13);
					}
				}
				else {
					if (preferences.getString("pref_sbor_type", "1").equals("0") && !preferences.getBoolean("econom_mode", false)) {
						if (!preferences.getString("pref_passwd", "").equals("")) {
							SettingsActivity.enterPropertiesPasswordDlg(requireActivity(), new OnSettingsPasswordInputListener() {

								@Override
								public void onPasswordInput(boolean passwordCorrect) {
									if (passwordCorrect) {
										Intent intent = new Intent(requireContext(), AdaptiveModesActivity.class);
										modesLauncher.launch(intent);
									}
									else {
										CustomTools.ShowToast(getContext(), getString(R.string.pref_passwd_not_correct));
									}
								}

								@Override
								public void onPasswordCancel() {
								}
							});
						}
						else {
							Intent intent = new Intent(requireContext(), AdaptiveModesActivity.class);
							modesLauncher.launch(intent);
						}
					}
				}
			});
		}

		// Scoped to this fragment, so the view model and its mode list live as long as the
		// fragment does.
		viewModel = new ViewModelProvider(this).get(LocationViewModel.class);
		// On a new list, keeps the entry with the same getNameId as the mode already shown, so a
		// reload refreshes its time. With no mode selected, it takes the first entry. A null or
		// empty list changes nothing, and if no entry matches the old object stays.
		viewModel.getAdaptiveModes().observe(this, modes -> {
			if (modes == null || modes.size() == 0) {
				return;
			}
			if (this.adaptiveMode != null) {
				for (AdaptiveMode mode : modes) {
					if (mode.getNameId() == this.adaptiveMode.getNameId()) {
						this.adaptiveMode = mode;
						break;
					}
				}
			}
			else {
				this.adaptiveMode = modes.get(0);
			}
			setTimeValues();
		});
		// Initial load. setTimeValues also requests a load while adaptiveMode is null; the
		// observer ends that as soon as a non-empty list arrives, because it always sets a mode
		// then.
		viewModel.loadAdaptiveModes();
		
		// Offers send or delete for the first server's queue in a list dialog. The rows are built
		// from the same strings that the click handler later compares against.
		queue1Card.setOnClickListener(v -> {
			final String[] choices = new String[] {getString(R.string.menu_queue_send), getString(R.string.menu_queue_delete)};
			final ArrayList<String> alChoices = new ArrayList<>();
			for (int i = 0; i < choices.length; i++) {
				alChoices.add(choices[i]);
			}
			
			final Dialog dialog = Commons.init_alert(getContext(), getActivity(), R.layout.dlg_list_with_apply);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), R.layout.simple_list_text_row, alChoices) {
	            @Override
	            public View getView (final int position, final View convertView, final ViewGroup parent) {
	                final View view = super.getView(position, convertView, parent);
	                
	                ViewGroup.LayoutParams lparams = view.getLayoutParams();
	                // Each row gets a third of the list's current height; for example, a 300 px
	                // list gives two 100 px rows.
	                lparams.height = parent.getHeight() / 3;
	                view.setLayoutParams(lparams);
	                
	                return view;
	            }
	        };
	        
	        Button bClose = dialog.findViewById(R.id.apply_btn_dlg);
	        bClose.setText(getString(R.string.close));
	        bClose.setOnClickListener(v1 -> dialog.dismiss());

	        ListView list = dialog.findViewById(R.id.list_dlg);
	        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        list.setAdapter(adapter);
	        list.setOnItemClickListener((parent, view1, itemPosition, itemId) -> {
	        	// The tapped row is identified by its text, so the comparisons must use the same
	        	// string resources that filled alChoices.
	        	String item = parent.getItemAtPosition(itemPosition).toString();
	        	
	        	if (item.equals(getString(R.string.menu_queue_send))) { 
            		// Starts sending the queued data in the background and closes the menu; the
            		// counts change later through updateQueueSize.
            		Commons.send_data_in_background(getContext(), Tag);
            		dialog.dismiss();
            	} 
            	else if (item.equals(getString(R.string.menu_queue_delete))) {
            		// The menu closes first, then a non-cancelable confirmation opens, so only yes
            		// or no can end it.
            		dialog.dismiss();
            		new AlertDialog.Builder(getActivity())
            	     .setCancelable(false)
            	     .setTitle(getText(R.string.clear_queue_title_dlg))
            	     .setMessage(getText(R.string.clear_queue_message_dlg))
            	     .setPositiveButton(getText(com.lgt.updater.R.string.yes), (dialog1, which) -> {
                        //clean Db
                       ProtocolCache.dropCacheTable(1, "livegps");
                       // Empties the first queue by dropping and recreating table livegps in cache
                       // 1; setQueueValues then rereads the count, which should show 0.
                       ProtocolCache.createCacheTable(1, "livegps");

                       //update info
                       setQueueValues();

                       dialog1.cancel();
                       dialog.dismiss();
            	     })
            	     .setNegativeButton(getText(R.string.no), (dialog12, which) -> {
                       dialog12.cancel();
                       dialog.dismiss();
            	     }).show();
            	}
	        	
			});
	          
	        dialog.show();
			
		});
		
		// The second queue exists only while ServerMonitoring reports the secondary server as
		// enabled; otherwise a tap does nothing.
		queue2Card.setOnClickListener(v -> {
			ServerMonitoring serverTasks;
		
			serverTasks = new ServerMonitoring(getContext());
			if (serverTasks.isSecondaryServerEnable()) {
				// The protocol index is read once, when the dialog opens, and captured by the
				// delete handler. It picks the cache 2 table: 0 wialon, 1 mt_60, 2 tk_102, 3
				// gl_200. Any other index deletes nothing.
				int secondSrvProt = serverTasks.getSecondaryProtocol();
				
				final String[] choices = new String[] {getString(R.string.menu_queue_send), getString(R.string.menu_queue_delete)};
				final ArrayList<String> alChoices = new ArrayList<>();
				for (int i = 0; i < choices.length; i++) {
					alChoices.add(choices[i]);
				}
				
				final Dialog dialog = Commons.init_alert(getContext(), getActivity(), R.layout.dlg_list_with_apply);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), R.layout.simple_list_text_row, alChoices) {
		            @Override
		            public View getView (final int position, final View convertView, final ViewGroup parent) {
		                final View view = super.getView(position, convertView, parent);
		                
		                ViewGroup.LayoutParams lparams = view.getLayoutParams();
		                lparams.height = parent.getHeight() / 3;
		                view.setLayoutParams(lparams);
		                
		                return view;
		            }
		        };
		        
		        Button bClose = dialog.findViewById(R.id.apply_btn_dlg);
		        bClose.setText(getString(R.string.close));
		        bClose.setOnClickListener(v12 -> dialog.dismiss());

		        ListView list = dialog.findViewById(R.id.list_dlg);
		        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		        list.setAdapter(adapter);
		        list.setOnItemClickListener((parent, view12, itemPosition, itemId) -> {
		        	String item = parent.getItemAtPosition(itemPosition).toString();
		        	
		        	if (item.equals(getString(R.string.menu_queue_send))) { 
	            		Commons.send_data_in_background(requireContext(), Tag);
	            		dialog.dismiss();
	            	} 
	            	else if (item.equals(getString(R.string.menu_queue_delete))) {
	            		dialog.dismiss();
	            		new AlertDialog.Builder(getActivity())
	            	     .setCancelable(false)
	            	     .setTitle(getText(R.string.clear_queue_title_dlg))
	            	     .setMessage(getText(R.string.clear_queue_message_dlg))
	            	     .setPositiveButton(getText(com.lgt.updater.R.string.yes), (dialog1, which) -> {
                             // Unlike the first queue, cache 2 has its items deleted rather than
                             // its table dropped and recreated.
                             if (secondSrvProt == 0) ProtocolCache.deleteAllCacheItems(2, "wialon");
                             if (secondSrvProt == 1) ProtocolCache.deleteAllCacheItems(2, "mt_60");
                             if (secondSrvProt == 2) ProtocolCache.deleteAllCacheItems(2, "tk_102");
                             if (secondSrvProt == 3) ProtocolCache.deleteAllCacheItems(2, "gl_200");

                             //update info
                             setQueueValues();
	            	     })
	            	     .setNegativeButton(getText(R.string.no), (dialog12, which) -> {
                           dialog12.cancel();
                           dialog.dismiss();
	            	     }).show();
	            	}
		        	
				});
		          
		        dialog.show();
			}
		});
		
		// Opens the scheduler with four extras: the database name, the schedule actions as a
		// string, this app's package name and the companion flag. Both the password path and the
		// no-password path build the same extras.
		scheduleCard.setOnClickListener(v -> {
			if (!preferences.getString("pref_passwd", "").equals("")) {
				SettingsActivity.enterPropertiesPasswordDlg(requireActivity(), new OnSettingsPasswordInputListener() {
					
					@Override
					public void onPasswordInput(boolean passwordCorrect) {
						if (passwordCorrect) {
							Intent intent = new Intent(getContext(), Activity_Shedulers.class);
					        intent.putExtra("dbname", "rtt_queue.db");
					        intent.putExtra("actions", Commons.getScheduleActionsArray(getContext()).toString());
                            intent.putExtra("package", getActivity().getPackageName());
					        intent.putExtra("companion", Commons.isCompanion(requireContext()));
					        startActivity(intent);
						}
						else {
							CustomTools.ShowToast(getContext(), getString(R.string.pref_passwd_not_correct));
						}
					}
					
					@Override
					public void onPasswordCancel() {
						
					}
				});
			}
			else {
				Intent intent = new Intent(getContext(), Activity_Shedulers.class);
		        intent.putExtra("dbname", "rtt_queue.db");
		        intent.putExtra("actions", Commons.getScheduleActionsArray(getContext()).toString());
                intent.putExtra("package", getActivity().getPackageName());
		        intent.putExtra("companion", Commons.isCompanion(requireContext()));
		        startActivity(intent);
			}
	    });
		
		// The battery, Wi-Fi, accelerometer and event cards use the same password gate and plain
		// startActivity, so no result comes back here. Their on or off labels are refreshed by
		// onResume when the user returns.
		batteryCard.setOnClickListener(v -> {
			if (!preferences.getString("pref_passwd", "").equals("")) {
				SettingsActivity.enterPropertiesPasswordDlg(getActivity(), new OnSettingsPasswordInputListener() {
					
					@Override
					public void onPasswordInput(boolean passwordCorrect) {
						if (passwordCorrect) {
							Intent intent = new Intent(getContext(), Activity_Settings_Power.class);
					        startActivity(intent);
						}
						else {
							CustomTools.ShowToast(getContext(), getString(R.string.pref_passwd_not_correct));
						}
					}
					
					@Override
					public void onPasswordCancel() {
						
					}
				});
			}
			else {
				Intent intent = new Intent(getContext(), Activity_Settings_Power.class);
		        startActivity(intent);
			}
	    });
		
		wifiCard.setOnClickListener(v -> {
			if (!preferences.getString("pref_passwd", "").equals("")) {
				SettingsActivity.enterPropertiesPasswordDlg(getActivity(), new OnSettingsPasswordInputListener() {
					
					@Override
					public void onPasswordInput(boolean passwordCorrect) {
						if (passwordCorrect) {
							Intent intent = new Intent(getContext(), Activity_WiFi.class);
					        startActivity(intent);
						}
						else {
							CustomTools.ShowToast(getContext(), getString(R.string.pref_passwd_not_correct));
						}
					}
					
					@Override
					public void onPasswordCancel() {
						
					}
				});
			}
			else {
				Intent intent = new Intent(getContext(), Activity_WiFi.class);
		        startActivity(intent);
			}
	    });
				
		accelCard.setOnClickListener(v -> {
			if (!preferences.getString("pref_passwd", "").equals("")) {
				SettingsActivity.enterPropertiesPasswordDlg(getActivity(), new OnSettingsPasswordInputListener() {
					
					@Override
					public void onPasswordInput(boolean passwordCorrect) {
						if (passwordCorrect) {
							Intent intent = new Intent(getContext(), Activity_Settings_Accelerometer.class);
					        startActivity(intent);
						}
						else {
							CustomTools.ShowToast(getContext(), getString(R.string.pref_passwd_not_correct));
						}
					}
					
					@Override
					public void onPasswordCancel() {
						
					}
				});
			}
			else {
				Intent intent = new Intent(getContext(), Activity_Settings_Accelerometer.class);
		        startActivity(intent);
			}
	    });
		
		eventCard.setOnClickListener(v -> {
			if (!preferences.getString("pref_passwd", "").equals("")) {
				SettingsActivity.enterPropertiesPasswordDlg(getActivity(), new OnSettingsPasswordInputListener() {
					
					@Override
					public void onPasswordInput(boolean passwordCorrect) {
						if (passwordCorrect) {
							Intent intent = new Intent(getContext(), Activity_Settings_SiteEvents.class);
					        startActivity(intent);
						}
						else {
							CustomTools.ShowToast(getContext(), getString(R.string.pref_passwd_not_correct));
						}
					}
					
					@Override
					public void onPasswordCancel() {
						
					}
				});
			}
			else {
				Intent intent = new Intent(getContext(), Activity_Settings_SiteEvents.class);
		        startActivity(intent);
			}
		});
		
		return mView;
	}
	
	@Override
	public void onResume() {
		// Every summary is recomputed on each resume, so changes made in any launched activity
		// appear on return.
		Logger.i(Tag, "onResume", false);
		
		super.onResume();
		
		setModeValues();
		setTimeValues();
		setQueueValues();
		setScheduleValues();
		setBatteryValues();
		setWifiValues();
		setAccelValues();
		setEventValues();

		// changemode answers the getadaptivemode request below and follows later mode changes.
		IntentFilter filter = new IntentFilter();
		// com.app.rtt.ecomode makes the receiver redraw the intervals through setTimeValues.
		filter.addAction("com.app.rtt.ecomode");
		filter.addAction("com.app.rtt.changequeue");
		filter.addAction("com.app.rtt.changemode");

		// Passes RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach the receiver.
		// onPause unregisters it.
		Commons.registerBroadcastReceiver(getActivity(), receiver, filter, Context.RECEIVER_NOT_EXPORTED, Tag);
		// Any start type other than 0, including -1 when the key is unset, asks for the adaptive
		// mode. For 0 the mode is cleared and the intervals are redrawn at once.
		int serviceType = this.preferences.getInt("Service_start_type", -1);
		if (serviceType != 0) {
			requireActivity().sendBroadcast(new Intent("com.app.rtt.getadaptivemode"));
		}
		else {
			this.adaptiveMode = null;
			setTimeValues();
		}

		// Registered under Tag so onPause can remove it by the same key.
		SendEventListener.getInstance().addListener(Tag, this);
	}
	//END public void onResume()
	
	private void setModeValues() {		
		// Sets the mode text from Service_start_type and whether the matching service is running.
		// Type 4 with Service_AllTimeGps running gives the always text plus a suffix. Type 2 gives
		// the eco text, with a sleep note when Service_OneTimeGps is not running. Type 0 gives the
		// off text. Any other case leaves the text as it was.
		int serviceStartType = preferences.getInt("Service_start_type", -1);
		
		if (serviceStartType == 4 && Service_Manager.isServiceRunning(getContext(), 
					getContext().getPackageName(), "com.app.realtimetracker.Service_AllTimeGps")) {
			
			boolean basic_sbor_type = preferences.getString("pref_sbor_type", "1").equals("0");
			String suffix = "";
			// Suffix index 0 is used when pref_sbor_type is "0" and index 1 otherwise; the
			// receiver applies the same rule.
			String [] sbor_type = getResources().getStringArray(R.array.cont_sbor_type);
			if (basic_sbor_type)
				suffix = ", " + sbor_type[0];
			else
				suffix = ", " + sbor_type[1];

			modeText.setText(getString(R.string.mainscreen_share_mode_always) + suffix);
		}

		if (serviceStartType == 2 && Service_Manager.isServiceRunning(getContext(), 
				getContext().getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
				modeText.setText(getString(R.string.mainscreen_share_mode_eco));
		}

		if (serviceStartType == 2 && !Service_Manager.isServiceRunning(getContext(), 
				getContext().getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
				modeText.setText(getString(R.string.mainscreen_share_mode_eco) + ", " + getString(R.string.notification_gps_sleep));
		}

		if (serviceStartType == 0) {
			modeText.setText(getString(R.string.odm_offline_off));
		}
	}
	
	/**
	 * Fills the save and send interval texts by priority: econom_mode, then pref_sbor_type, then
	 * file-only offline writing, then custom_send_all. Interval preferences are stored as strings
	 * and shown as they are.
	 */
	private void setTimeValues() {
		boolean econom = preferences.getBoolean("econom_mode", false);
		boolean basic_sbor_type = preferences.getString("pref_sbor_type", "1").equals("0");
		
		// In econom mode both texts show send_interval_econom (default "300"), and the second
		// adaptive card is hidden.
		if (econom) {
			saveTimeText.setText(preferences.getString("send_interval_econom", String.valueOf(300)));
			sendTimeText.setText(preferences.getString("send_interval_econom", String.valueOf(300)));
			adaptiveIcon.setImageResource(R.drawable.ic_time_square);
			adaptive1Layout.setVisibility(View.GONE);
		}
		else {
			// With pref_sbor_type "0" the save interval comes from the adaptive mode. If none is
			// known yet, a reload is requested and the text keeps its old value until the observer
			// calls back here.
			if (basic_sbor_type) {
				if (adaptiveMode != null) {
					saveTimeText.setText(String.valueOf(adaptiveMode.getTime()));
					adaptiveIcon.setImageResource(getAdaptiveIcon(adaptiveMode.getNameId()));
				}
				else {
					viewModel.loadAdaptiveModes();
				}
			}
			else {
				saveTimeText.setText(preferences.getString("send_interval_custom", String.valueOf(10)));
				adaptiveIcon.setImageResource(R.drawable.ic_time_square);
			}
			
			// When file writing and file offline are both on, the send interval is hidden and its
			// label switches to the file text.
			if (preferences.getBoolean("pref_file_activate_write", false) && preferences.getBoolean("pref_file_offline", false)) {
				sendTimeText.setVisibility(View.INVISIBLE);
				sendVltText.setText(getString(R.string.file_text));
				adaptive1Layout.setVisibility(View.GONE);
			}
			else {
				sendTimeText.setVisibility(View.VISIBLE);
				sendVltText.setText(getString(R.string.vlt_text));
				
				// custom_send_all gives a fixed send interval (default "10"). For example, with
				// pref_sbor_type "0", custom_send_all on and econom_mode off, the save text comes
				// from adaptiveMode.getTime, the send text from custom_send_time_all, and the
				// second adaptive card is shown.
				if (preferences.getBoolean("custom_send_all", false)) {
					sendTimeText.setText(preferences.getString("custom_send_time_all", String.valueOf(10)));
					if (basic_sbor_type) {
						adaptive1Layout.setVisibility(View.VISIBLE);
					} else {
						adaptive1Layout.setVisibility(View.GONE);
					}
				}
				else {
					if (basic_sbor_type) {
						if (adaptiveMode != null) {
							sendTimeText.setText(String.valueOf(adaptiveMode.getTime()));
							adaptive1Icon.setImageResource(getAdaptiveIcon(adaptiveMode.getNameId()));
						}
						else {
							viewModel.loadAdaptiveModes();
						}
					}
					else {
						sendTimeText.setText(preferences.getString("send_interval_custom", String.valueOf(10)));
					}
					adaptive1Layout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Counts the items waiting in cache 1, table livegps. When the secondary server is enabled, it
	 * also counts the cache 2 table for that server's protocol, using the same index mapping as
	 * the delete handler. Both counts are then written to the screen.
	 */
	private void setQueueValues() {		
		final long countSrv1 = ProtocolCache.getCacheCount(1, "livegps");
        ServerMonitoring serverMonitoring = null;
        // getActivity() is null when the fragment is not attached, which raises the caught
        // NullPointerException; the second count then falls back to 0.
        try {
            serverMonitoring = new ServerMonitoring(getActivity().getApplicationContext());
        } catch (NullPointerException e) {
             Logger.e(Tag, e.getMessage(), true);
        }
		final long countSrv2;
		if (serverMonitoring != null && serverMonitoring.isSecondaryServerEnable()) {
			int secondarySrvType = serverMonitoring.getSecondaryProtocol();
			long cacheCount = 0;

			if (secondarySrvType == 0) cacheCount = ProtocolCache.getCacheCount(2, "wialon");
			if (secondarySrvType == 1) cacheCount = ProtocolCache.getCacheCount(2, "mt_60");
			if (secondarySrvType == 2) cacheCount = ProtocolCache.getCacheCount(2, "tk_102");
            if (secondarySrvType == 3) cacheCount = ProtocolCache.getCacheCount(2, "gl_200");

			countSrv2 = cacheCount;
		}
		else countSrv2 = 0;

		// runOnUiThread runs the update at once when already on the UI thread and posts it
		// otherwise, so this method may be called from any thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				srv1Text.setText(String.valueOf(countSrv1));
				srv2Text.setText(String.valueOf(countSrv2));
			}
		});
		
	}
	
	/**
	 * Finds the soonest upcoming start among all schedule times and shows it, or marks schedules
	 * as off when there is none.
	 */
	private void setScheduleValues() {
		// LEFT JOIN keeps schedules without times; their tm_time is null and they are skipped
		// below. The indices used below are 2 for sc_days, 3 for sc_state, 6 for tm_time and 7 for
		// tm_state.
		final String query = 
				"SELECT t1._id as sc_id, t1.sc_name, t1.sc_days, sc_state, t2._id as tm_id, t2.tm_sc_id, t2.tm_time, t2.tm_state, t2.tm_action " +
				"FROM shedulers AS t1 " +
				"LEFT JOIN times AS t2 " +
				"ON t1._id = t2.tm_sc_id";
		
		// Opened through the shared SQL_DataBaseManager and paired with closeDatabase after the
		// cursor is closed.
		SQL_DataBaseManager instance = SQL_DataBaseManager.getInstance();
        Cursor cursor = instance.openDatabase().rawQuery(query, null);
        
        long nextStart = 0;
        
        Calendar calendar = Calendar.getInstance();
        DateFormat dFormat = new DateFormat();
        
        if (cursor.moveToFirst()) {
            do {
            	Logger.v(Tag, "Schedule state = " + cursor.getString(3) +
            			" Time state = " + cursor.getString(7) +
            			" days = " + cursor.getString(2) +
            			" time = " + cursor.getString(6), false);
            	
            	char[] daysArray = cursor.getString(2).toCharArray();            		
        		// sc_days must have 7 characters, one per day starting Monday, with '1' marking an
        		// active day; rows with any other length are skipped.
        		if (daysArray != null && daysArray.length == 7) {
        			int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        			
        			// Converts Calendar's Sunday=1 to Saturday=7 numbering into Monday=1 to
        			// Sunday=7: for example, Wednesday 4 becomes 3 and Sunday 1 becomes 7.
        			if (currentDay > 1) {
        	            currentDay -= 1;
        			}
        			else {
        	            currentDay = 7;
        			}
        			
        			// Only rows whose time state and schedule state are both 0 count. A nextStart
        			// of 0 means nothing has been found yet; after that the earlier of the two
        			// starts is kept.
        			if ((cursor.getInt(7) == 0) && (cursor.getInt(3) == 0)) {
        				if(cursor.getString(6) != null) {
        					if (nextStart == 0)
        						nextStart = getNextStart(daysArray, currentDay, cursor.getString(6));
        					else
        						nextStart = Math.min(nextStart, getNextStart(daysArray, currentDay, cursor.getString(6)));
        				}
        			}
        		}
        	} while (cursor.moveToNext());
        }
        
        cursor.close();
        SQL_DataBaseManager.getInstance().closeDatabase();
        
        Logger.v(Tag, "Next date = " + (nextStart != 0 ? dFormat.format("dd-MM-yy HH:mm:ss", nextStart) : "off"), false);

        // A nextStart of 0 means no active time: the label shows off and the next-start hint is
        // hidden.
        scheduleButton.setText(nextStart == 0 ? getString(R.string.off_text) : getString(R.string.on_text));
        // The static DateFormat.format is called through an instance; the hint uses dd-MM-yyyy
        // HH:mm, while the log above uses a shorter year with seconds.
        scheduleText.setText(nextStart != 0 ? (getString(R.string.schedule_next) + " " + dFormat.format("dd-MM-yyyy HH:mm", nextStart)) : "");
        scheduleText.setVisibility(nextStart == 0 ? TextView.GONE : TextView.VISIBLE);
	}
	
	private void setBatteryValues() {
		// The battery option shows on when either power_connected or power_disconnected holds
		// anything but "0"; both "0", which is also the default when unset, means off.
		boolean power_connected = preferences.getString("power_connected", "0").equals("0");
		boolean power_disconnected = preferences.getString("power_disconnected", "0").equals("0");
		if (power_connected && power_disconnected) {
			batteryButton.setText(getString(R.string.off_text));
		}
		else {
			batteryButton.setText(getString(R.string.on_text));
		}
	}
	
	private void setWifiValues() {
		// An empty or unset wifi_actions means off; any stored value means on.
		if (preferences.getString("wifi_actions", "").equals("")) {
			wifiButton.setText(getString(R.string.off_text));
		}
		else {
			wifiButton.setText(getString(R.string.on_text));
		}
	}
	
	private void setAccelValues() {
		// Shows on only when pref_acc_mode is not "0" and at least one of pref_acc_shake or
		// pref_acc_sleep is not "0".
		if (preferences.getString("pref_acc_mode", "0").equals("0")) {
			accelButton.setText(getString(R.string.off_text));
		}
		else if (preferences.getString("pref_acc_shake", "0").equals("0") && preferences.getString("pref_acc_sleep", "0").equals("0")) {
			accelButton.setText(getString(R.string.off_text));
		}
		else {
			accelButton.setText(getString(R.string.on_text));
		}
	}
	
	private void setEventValues() {
		// Shows on when any of the fourteen event flags is true, and off when none is set.
		if (preferences.getBoolean("pref_event_start", false) ||
				preferences.getBoolean("pref_event_stop", false) ||
				preferences.getBoolean("pref_event_change_mode", false) ||
				preferences.getBoolean("pref_event_poweron", false) ||
				preferences.getBoolean("pref_event_poweroff", false) ||
				preferences.getBoolean("pref_event_settings_change", false) ||
				preferences.getBoolean("pref_event_screenon", false) ||
				preferences.getBoolean("pref_event_screenoff", false) ||
				preferences.getBoolean("pref_event_interneton", false) ||
				preferences.getBoolean("pref_event_internetoff", false) ||
				preferences.getBoolean("pref_event_gpsoff", false) ||
				preferences.getBoolean("pref_event_gpson", false) ||
				preferences.getBoolean("pref_event_gpslost", false) ||
				preferences.getBoolean("pref_event_gpsfind", false)) {
			eventButton.setText(getString(R.string.on_text));
		}
		else {
			eventButton.setText(getString(R.string.off_text));
		}
	}
	
	/**
	 * Returns the epoch milliseconds of the next moment the time sTime ("HH:mm") falls on a day
	 * marked '1' in daysArray, where dayOfWeek counts Monday as 1 and Sunday as 7.
	 */
	private long getNextStart(char[] daysArray, int dayOfWeek, String sTime) {
		Calendar calendar = Calendar.getInstance();
		String[] sTimeArr = sTime.split(":");
		int addDays = -1, dstart_pos = 0;
		int hh = 0, mm = 0;
		
		//get hour and minute
		try {
			// If a part fails to parse, it and any later part stay 0: "08:xx" gives 08:00, and
			// "xx:30" gives 00:00.
			hh = Integer.valueOf(sTimeArr[0]);
			mm = Integer.valueOf(sTimeArr[1]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
    
		if (daysArray != null && daysArray.length == 7) {
			// Scans from today to Sunday, counting days in dstart_pos. A later marked day gives
			// its offset at once; today counts only if its time is still ahead. For example, days
			// "0100100" on Wednesday (3) with time 08:30 at 10:00: indexes 2 and 3 are '0', and
			// index 4 is '1' with dstart_pos 2, so addDays is 2, which is Friday.
			for (int i = dayOfWeek - 1; i < daysArray.length; i++) {
    			if (daysArray[i] == '1'){
    				if (i > dayOfWeek - 1) {
    					addDays = dstart_pos;
    					break;
    				}
    				else if ((hh > calendar.get(Calendar.HOUR_OF_DAY)) || ((hh == calendar.get(Calendar.HOUR_OF_DAY)) 
    						&& mm > calendar.get(Calendar.MINUTE))) {
    		    		addDays = 0;
    			    	break;
    				}
    			}
    			
    			dstart_pos++;
    		}
    		
    		// With no match left this week, adds the days remaining until Sunday to the position
    		// of the first marked day from Monday. For example, days "0100000" on Friday (5): 7-5
    		// gives 2, the '1' at index 1 adds 2, so 4 days later is Tuesday. With only Wednesday
    		// marked and its time already passed, a Wednesday gives 4+3, which is 7.
    		if (addDays == -1) {
    			addDays = 7 - dayOfWeek;
    			
    			// today is included so that a passed time today moves to the same day next week
    			for (int i = 0; i <= dayOfWeek - 1; i++) {
    				if (daysArray[i] == '1') {
    					addDays += (i + 1);
    					break;
    				}
    			}
    		}
		}
		
		// 86,400,000 fits in an int; storing it as a long makes addDays * oneDay a long
		// multiplication.
		long oneDay = 1000 * 60 * 60 * 24;
		
		// Moves the current time forward by whole days and then overwrites the hour, minute and
		// second. The date therefore comes from the offset and the clock time from sTime.
		long systemTime = System.currentTimeMillis() + (addDays * oneDay);
		calendar.setTimeInMillis(systemTime);
		
		calendar.set(Calendar.HOUR_OF_DAY, hh);
		calendar.set(Calendar.MINUTE, mm);
		calendar.set(Calendar.SECOND, 0);
		
		Logger.v(Tag, "Add days = " + addDays + " System time = " + systemTime + 
				" Calendar time = " + calendar.getTimeInMillis(), false);
		
		return calendar.getTimeInMillis();
	}
	
	@Override
	public void onPause() {
		// Undoes the registrations made in onResume. The try block absorbs the
		// IllegalArgumentException that unregisterReceiver throws when the receiver is not
		// registered.
		Logger.i(Tag, "onPause", false);
		super.onPause();
		try {
			getActivity().unregisterReceiver(receiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		SendEventListener.getInstance().deleteListener(Tag);
	}
	
	/**
	 * Updates the mode text, the adaptive mode and the intervals from in-app broadcasts while the
	 * fragment is resumed.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals("com.app.rtt.changemode") && !isDetached()) {
				// Without extras the mode is MODE_OFF. With extras but no "mode" key,
				// Bundle.getInt returns 0, which is MODE_CONTINUE.
				int mode = MODE_OFF;
				if (intent.getExtras() != null) {
					mode = intent.getExtras().getInt("mode");
				}
				boolean basicSendType = preferences.getString("pref_sbor_type", "1").equals("0");
				int serviceStartType = preferences.getInt("Service_start_type", 0);
				String json = "";
				// The adaptive mode JSON is read only when pref_sbor_type is "0"; otherwise
				// newMode stays null and the stored mode is cleared at the assignment below.
				if (basicSendType && intent.getExtras().containsKey("adaptive_mode")) {
					json = intent.getExtras().getString("adaptive_mode", "");
				}
				boolean doAnimation = intent.getBooleanExtra("animate", true);
				AdaptiveMode newMode = json != null && !json.isEmpty() ? (new Gson()).fromJson(json, AdaptiveMode.class) : null;
				// Flashes the cards only when the named mode really changes and the "animate"
				// extra is not false; that extra defaults to true.
				if (adaptiveMode != null && newMode != null && 
						adaptiveMode.getNameId() != newMode.getNameId() && doAnimation) {
					// Scale goes from 1.05 to 1.00 over 300 ms and repeats twice in reverse. That
					// gives three passes (down, up, down) lasting 900 ms with red cards, after
					// which onAnimationEnd turns them green.
					ValueAnimator animation = ValueAnimator.ofFloat(1.05f, 1.00f);
					animation.setDuration(300);
					adaptiveCard.setCardBackgroundColor(getResources().getColor(com.app.lgtregistration.R.color.colorRed));
					adaptive1Card.setCardBackgroundColor(getResources().getColor(com.app.lgtregistration.R.color.colorRed));
					animation.addUpdateListener(valueAnimator -> {
						adaptiveCard.setScaleX((Float)valueAnimator.getAnimatedValue());
						adaptiveLayout.setScaleX((Float)valueAnimator.getAnimatedValue());
						adaptiveCard.setScaleY((Float)valueAnimator.getAnimatedValue());
						adaptiveLayout.setScaleY((Float)valueAnimator.getAnimatedValue());
						adaptive1Card.setScaleX((Float)valueAnimator.getAnimatedValue());
						adaptive1Layout.setScaleX((Float)valueAnimator.getAnimatedValue());
						adaptive1Card.setScaleY((Float)valueAnimator.getAnimatedValue());
						adaptive1Layout.setScaleY((Float)valueAnimator.getAnimatedValue());
						labelsLayout.setScaleX((Float)valueAnimator.getAnimatedValue());
						labelsLayout.setScaleY((Float)valueAnimator.getAnimatedValue());
					});
					animation.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							adaptiveCard.setCardBackgroundColor(getResources().getColor(R.color.colorGreen));
							adaptive1Card.setCardBackgroundColor(getResources().getColor(R.color.colorGreen));
						}
					});
					animation.setRepeatCount(2);
					animation.setRepeatMode(ValueAnimator.REVERSE);
					animation.start();
				}
				// Assigned only after the comparison above, which needs the previous mode.
				adaptiveMode = newMode;
				String[] basic_sbor_type = getResources().getStringArray(R.array.cont_sbor_type);
				String suffix = "";

				if (basicSendType)
					suffix = ", " + basic_sbor_type[0];
				else
					suffix = ", " + basic_sbor_type[1];
				
				
				String s = "";
				switch (mode) {
				case MODE_CONTINUE:
					s = getContext().getString(R.string.mainscreen_share_mode_always) + suffix;
				break;
				case MODE_ECO:
					s = getContext().getString(R.string.mainscreen_share_mode_eco);
				break;
				case MODE_ECO_WAIT:
					s = getContext().getString(R.string.mainscreen_share_mode_eco) + ", " + getString(R.string.notification_gps_sleep);
				break;
				case MODE_OFF:
					s = getContext().getString(R.string.odm_offline_off);

					adaptiveMode = null; // обнуляем чтобы гарантированно вызвать подгрузку следующего списка адаптивных режимов
					viewModel.loadAdaptiveModes();
				break;
				}

				Logger.v(Tag, "Set tracker mode. id = " + mode + " value = " + s, false);

				modeText.setText(s);
				// Redraws the intervals with the new mode. For MODE_OFF this requests another
				// load, because adaptiveMode is null at that point.
				if (!isDetached()) {
					setTimeValues();
				}
			}

	        // Eco-mode changes only affect the intervals, so the mode text is left alone.
	        if (intent.getAction().equals("com.app.rtt.ecomode")) {
        		Logger.v(Tag, "Set time values", false);
        		
        		if (!isDetached())
        			setTimeValues();
			}
	    }
	};
	
	/**
	 * Opens SettingsActivity with the given "mode" extra behind the same password gate. Launching
	 * through modesLauncher reloads the adaptive modes on return, so interval changes made there
	 * show up here.
	 */
	private void openSettings(int mode) {
		if (!preferences.getString("pref_passwd", "").equals("")) {
			SettingsActivity.enterPropertiesPasswordDlg(requireActivity(), new OnSettingsPasswordInputListener() {
				
				@Override
				public void onPasswordInput(boolean passwordCorrect) {
					if (passwordCorrect) {
						Intent settingsIntent = new Intent(requireContext(), SettingsActivity.class);
						settingsIntent.putExtra("mode", mode);
						modesLauncher.launch(settingsIntent);
					}
					else {
						CustomTools.ShowToast(requireContext(), getString(R.string.pref_passwd_not_correct));
					}
				}
				
				@Override
				public void onPasswordCancel() {
					
				}
			});
		}
		else {
			Intent settingsIntent = new Intent(requireContext(), SettingsActivity.class);
			settingsIntent.putExtra("mode", mode);
			modesLauncher.launch(settingsIntent);
		}
	}

	@Override
	public void onSendFinish() {
		
	}

	@Override
	public void updateQueueSize() {
		if (!isDetached()) {
			Logger.i(Tag, "updateQueueSize", false);
			setQueueValues();
		}
		else {
			Logger.i(Tag, "updateQueueSize, fragment detached", false);
		}
	}

	/**
	 * Maps an adaptive mode's getNameId to its icon. Ids outside 0 to 3 return 0, which
	 * setTimeValues passes to setImageResource unchanged.
	 */
	private int getAdaptiveIcon(int nameId) {
		switch (nameId) {
			case 0:
				return R.drawable.ic_man;
			case 1:
				return R.drawable.ic_bike;
			case 2:
				return R.drawable.ic_car;
			case 3:
				return R.drawable.ic_air;
			default:
				return 0;
		}
	}
}

/*
 * Shows a splash screen and, only when the stored first_setup value is 1, runs a domain
 * connectivity check and a device IMEI check side by side before opening Activity_RealTimeTracker.
 * Each check counts down a shared CountDownLatch sized TASK_COUNT when it finishes. A background
 * thread waits on the latch for at most TIMEOUT seconds and then hops to the UI thread to
 * navigate. Both checks write their results to the default SharedPreferences through one shared
 * editor, and the IMEI check also fills the server list in the application's RttConfig. On any
 * other first_setup value the main screen opens at once.
 */
package com.app.realtimetracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.protocols.Server;
import com.app.rtt.settings.config.RttConfig;
import com.lib.customtools.CustomTools;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Splash extends AppCompatActivity {
    private final String Tag="RTT_Activity_Splash";
    private SharedPreferences settings;
    /**
     * Seconds the navigation thread waits on the latch. After that the main screen opens even if
     * checks are still running, and their callbacks go on writing settings afterwards.
     */
    private static final int TIMEOUT = 5;
    /**
     * One count for the domain check and one for the IMEI check. A new check needs this raised and
     * a matching countDown.
     */
    private static final int TASK_COUNT = 2;
    private SharedPreferences.Editor settings_editor;
    private ProgressBar progressBar;
    /**
     * Created only in the first-setup branch, so the check methods must run after it is assigned,
     * as onCreate does.
     */
    CountDownLatch latch;

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Logger.i(Tag,"start splash",false);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = settings.edit();

        progressBar = findViewById(R.id.progressBar);

        // A missing key reads as 0, which takes the not-first-setup path.
        int first_setup=settings.getInt("first_setup",0);

        if(first_setup==1) {

            latch = new CountDownLatch(TASK_COUNT);

            isDomainAvailable();
            checkIMEI();

            // Written right after the checks are started, not after they finish, so a later launch
            // skips the checks even if this one times out. The IMEI callback may later replace
            // this value with 100.
            settings_editor.putInt("first_setup", 2);
            settings_editor.commit();

            // Wait for both checks (or the timeout) before opening the main screen
            new Thread(() -> {

                try {
                    // The boolean result is ignored: navigation follows either a full countdown or
                    // the timeout alone.
                    latch.await(TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // startActivity and finish must run on the UI thread, hence the hop from the
                // waiting thread.
                runOnUiThread(this::navigateToMainActivity);

            }).start();


        }else{
            Logger.i(Tag,"Not first start. Just open activity",false);
            runOnUiThread(this::navigateToMainActivity);
        }

    }


    private void navigateToMainActivity() {
        Intent intent = new Intent(this, Activity_RealTimeTracker.class);
        startActivity(intent);
        finish();
    }

    /**
     * Tests the configured domain; if that fails, switches pref_domain to ".com" and tests once
     * more. On every path that finishes, the latch is counted down once, at the end.
     */
    private void isDomainAvailable(){
        Logger.i(Tag,"check domain",false);

        // CompletableFuture needs API 24 (N); older devices use a single-thread executor and post
        // results back to the main looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // Not joined: both connection attempts run off the UI thread, and the latch with its
            // TIMEOUT bounds the wait for them.
            CompletableFuture.supplyAsync(() -> CustomTools.checkConnectToDomain(Activity_Splash.this))
                    .thenApply(result -> {
                        if (!result) {
                            // Committed synchronously so the new value is already stored when the
                            // retry on the next line runs.
                            settings_editor.putString("pref_domain",".com").commit();
                            Logger.i(Tag,"Domain was set to com",false);
                            return CustomTools.checkConnectToDomain(Activity_Splash.this);
                        }
                        return result;
                    })
                    .thenAccept(result -> {
                        if (result) {
                            // Reads the domain the successful attempt left stored: the original
                            // value on a first-try success, or ".com" after a retry. The region is
                            // set to RegionUtils.RUSSIA only when that value is ".ru".
                            String domain=settings.getString("pref_domain","");
                            Logger.i(Tag,"Domain was set to "+domain,false);
                            if(domain.equalsIgnoreCase(".ru")){
                                settings_editor.putString("pref_region", RegionUtils.RUSSIA).commit();
                            }
                        } else {
                            Logger.i(Tag,"Domain com and ru are no available",false);
                        }

                        latch.countDown();

                    });




        }else{

            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());

            executorService.submit(() -> {
                boolean result = CustomTools.checkConnectToDomain(Activity_Splash.this);

                mainThreadHandler.post(() -> {
                    Logger.i(Tag,"result = "+ result,false);

                    if (!result) {
                        settings_editor.putString("pref_domain",".com").commit();

                        Logger.i(Tag,"Domain was set to com",false);

                        executorService.submit(() -> {
                            boolean result1 = CustomTools.checkConnectToDomain(Activity_Splash.this);

                            mainThreadHandler.post(() -> {
                                if (result1) {
                                    Logger.i(Tag,"Domain was set to "+settings.getString("pref_domain",""),false);
                                } else {
                                    Logger.i(Tag,"Domain com and ru are no available",false);
                                }

                            });

                            // shutdown is called from inside the running task, which still
                            // completes, so the countDown below runs on the executor thread; the
                            // posted log may run after it.
                            executorService.shutdown();

                            latch.countDown();
                        });
                    } else {
                        // On this path a first-try success sets the region to RegionUtils.RUSSIA
                        // without reading pref_domain.
                        Logger.i(Tag,"Domain was set to ru",false);

                        settings_editor.putString("pref_region", RegionUtils.RUSSIA).commit();

                        executorService.shutdown();

                        latch.countDown();

                    }
                });
            });
        }
    }

    /**
     * Parses the JSON reply, stores the primary server in RttConfig and maps the result code to
     * settings before counting down the latch.
     */
    private void checkIMEI(){
        Logger.i(Tag,"start IMEI", false);

        DeviceViewModel deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);


        String imei=settings.getString("pref_imei","");

        deviceViewModel.getCheckImei().observe(this, response -> {
            Logger.i(Tag,"result IMEI = "+response, false);

            // A null or empty response does not count down the latch, so navigation then waits for
            // the full TIMEOUT.
            if(response!=null && response.length()!=0) {

                int answer = 0;
                String cc="";


                try {
                    JSONArray jCheckImei = new JSONArray(response);

                    // Only the first element is read. An empty array throws JSONException and ends
                    // up as answer 1104 below.
                    JSONObject jCheckImeiData = jCheckImei.getJSONObject(0);
                    if(jCheckImeiData!=null){
                        answer=!jCheckImeiData.isNull("result")?jCheckImeiData.getInt("result"):0;

                        cc=!jCheckImeiData.isNull("cc")?jCheckImeiData.getString("cc"):"";


                        int primaryServerId=-1;
                        String primaryServerIp="";
                        String primaryServerName="";
                        String primaryServerCountry="";

                        // A "server" array is read by position as id, name, IP, country. Without
                        // it, only "server_id" is taken and the other fields stay empty.
                        if(!jCheckImeiData.isNull("server")) {

                            JSONArray jServer = jCheckImeiData.getJSONArray("server");
                            if(jServer!=null){
                                primaryServerId=jServer.getInt(0);
                                primaryServerName=jServer.getString(1);
                                primaryServerIp=jServer.getString(2);
                                primaryServerCountry=jServer.getString(3);
                            }

                        }else{
                            if(!jCheckImeiData.isNull("server_id")) {
                                primaryServerId = jCheckImeiData.getInt("server_id");
                            }
                        }

                        // The server country falls back to cc when the array gave none or was
                        // absent.
                        Server primaryServer=new Server(primaryServerId,primaryServerName,primaryServerIp,primaryServerCountry.isEmpty()?cc:primaryServerCountry,"");

                        ArrayList<Server> servers=new ArrayList<>();

                        servers.add(primaryServer);

                        App_Application.getInstance().getRttConfig().getServerMonitoring().setServers(servers);

                        App_Application.getInstance().getRttConfig().getServerMonitoring().setPrimaryServer(primaryServerId);

                    }


                } catch (JSONException e) {
                    // Keeps a result code parsed before the failure; otherwise a parse error
                    // counts as 1104. For example, a result of 1101 with a too-short server array
                    // stays 1101, while a reply that is not JSON becomes 1104.
                    if(answer==0) {
                        answer=1104;
                    }

                    e.printStackTrace();
                }

                RttConfig rttConfig= App_Application.getInstance().getRttConfig();

                // 1101 and 1102 mark the IMEI valid, store cc, set first_setup to 100 and set
                // privacy_policy. 1103 and 1105 mark it invalid but still store cc and
                // first_setup. 1104 only marks it invalid. Any other code, including 0 from a
                // missing result, changes nothing.
                switch (answer){
                    case 1101:
                    case 1102:
                        rttConfig.getServerMonitoring().setImeiValid(true);
                        settings_editor.putString("pref_country",cc).commit();
                        settings_editor.putInt("first_setup",100).commit();
                        settings_editor.putBoolean("privacy_policy",true).commit();
                        break;
                    case 1103:
                        rttConfig.getServerMonitoring().setImeiValid(false);
                        settings_editor.putString("pref_country",cc).commit();
                        settings_editor.putInt("first_setup",100).commit();
                        break;
                    case 1104:
                        rttConfig.getServerMonitoring().setImeiValid(false);
                        break;
                    case 1105:
                        rttConfig.getServerMonitoring().setImeiValid(false);
                        settings_editor.putString("pref_country",cc).commit();
                        settings_editor.putInt("first_setup",100).commit();
                        break;
                }




                latch.countDown();
            }

        });

        deviceViewModel.checkImei(this,imei,"");



    }



}

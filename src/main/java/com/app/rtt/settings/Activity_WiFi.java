package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen for the Wi-Fi network actions (the screen itself is written separately).
 */
public class Activity_WiFi extends AppCompatActivity {

    /**
     * One action stored in pref "wifi_actions" (Gson list).
     */
    public static class NetworkEvent {
        private String name;    // SSID without quotes
        private int state;      // 0 - on connect; 1 - on disconnect
        private int action;     // command sent to WifiService

        public String getName() {
            return name;
        }

        public int getState() {
            return state;
        }

        public int getAction() {
            return action;
        }
    }
}

/*
 * Routes a permission request from a fragment through a short-lived activity: startForResult puts
 * the names in the "permissions" extra, onCreate asks for them at once, and the result callback
 * finishes with RESULT_OK whatever was granted, so the caller must check the permissions again
 * itself.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/** Asks the user for the permissions in the "permissions" extra and returns to the caller. */
public class PermissionActivity extends Activity {
    private static final int REQUEST = 1;

    /**
     * requestCode belongs to the caller's fragment; REQUEST is used only between this activity and
     * the system dialog.
     */
    public static void startForResult(Fragment fragment, String[] permissions, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), PermissionActivity.class)
                .putExtra("permissions", permissions), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra("permissions"), REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults are not passed back, so a denial and a grant look the same to the caller.
        setResult(RESULT_OK);
        finish();
    }
}

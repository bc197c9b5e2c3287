/*
 * Splash screen that shows app info and lets the user into MainActivity only once fine location
 * permission is held. The continue button calls getPermissions, which uses checkPermissions to
 * find the first missing permission and requests it on API 23 and later. When every permission is
 * granted, it opens the main screen. isPermWarn shows the missing-permission toast only from the
 * second failed tap on, and a granted request result clears it.
 */
package com.talbevio.compass3d;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SplashActivityCore  extends AppCompatActivity {
    private final String LOG_ID = "3DCompass";
    /**
     * Request code that onRequestPermissionsResult checks to match the result to this request.
     */
    private final int TRKD_PERM_REQ = 1415799149;
    /**
     * Permissions are checked in this order, and only one is requested per call.
     */
    private String[] permType = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Stays false until the first failed continue tap, so the first attempt only brings up the
     * system request, without a toast.
     */
    private boolean isPermWarn = false;

    private AlertDialog langDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Layout
        setContentView(R.layout.activity_splash);
        setTitle(R.string.app_name);
        // Logo field
        ((ImageView) findViewById(R.id.imgSplashLogo)).setImageBitmap(BitmapFactory.decodeResource(res,R.drawable.logo));
        // INSERT DATA
        ((TextView) findViewById(R.id.lblSplashVersion)).setText(res.getText(R.string.about_appname) + " v" + res.getText(R.string.about_version)+res.getText(R.string.app_suffix));
        ((TextView) findViewById(R.id.lblSplashCopyright)).setText(res.getText(R.string.about_copyright));
        ((TextView) findViewById(R.id.lblSplashWebsite)).setText(res.getText(R.string.about_website));
        // Exit Button
        findViewById(R.id.btnSplashExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_ID,"SplashActivity:onClick exit");
                finish();
            }
        });
        // Continue Button
        findViewById(R.id.btnSplashContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_ID,"SplashActivity:onClick continue");
                // E.g. the first tap with the permission missing requests it and sets isPermWarn;
                // a second tap while it is still missing requests it again and also shows the
                // toast.
                if (getPermissions(permType)) {
                    showMainScreen();
                } else {
                    if(isPermWarn) {
                        Toast.makeText(SplashActivityCore.this, getResources().getString(R.string.splash_perms), Toast.LENGTH_SHORT).show();
                    }
                    isPermWarn = true;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns true only when every permission in reqType is granted. Otherwise it asks for the
     * first missing one, or toasts its name below API 23, and returns false, so the user must tap
     * continue again after granting.
     */
    private boolean getPermissions(String[] reqType) {
        boolean isPermGrnt = false;

        int sts = checkPermissions(reqType);
        if (sts < reqType.length) {
            if (Build.VERSION.SDK_INT >= 23) { // For 6.0 and later devices
                requestPermissions(new String[]{reqType[sts]}, TRKD_PERM_REQ);
            } else {
                Toast.makeText(this, "No permission: " + reqType[sts], Toast.LENGTH_SHORT).show();
            }
        } else {
            isPermGrnt = true;
        }
        return isPermGrnt;
    }

    private int checkPermissions(String[] reqType) {
        // A result equal to reqType.length means all are granted; any lower value is the index of
        // the first missing permission, e.g. 0 when the only one is missing.
        int result = reqType.length;
        for (int iIdx = 0; iIdx <  reqType.length; iIdx++) {
            if (checkCallingOrSelfPermission(reqType[iIdx]) != PERMISSION_GRANTED) {
                Log.d(LOG_ID,"checkPermissions: Missing " + reqType[iIdx]);
                result = iIdx;
                break;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(LOG_ID,"onRequestPermissionsResult");
        // Only a grant of the first returned permission under this request code counts.
        // getPermissions then requests the next missing permission, if any, but does not open the
        // main screen.
        if (requestCode == TRKD_PERM_REQ && (grantResults.length > 0) && (grantResults[0] == PERMISSION_GRANTED)) {
            getPermissions(permType);
            isPermWarn = false;
        }
    }

    protected void showMainScreen() {
        Intent main_act = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in the
        // task, and finish takes the splash off the back stack.
        main_act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main_act);

        finish();
    }

    @Override
    protected void onStop() {
        if(langDialog != null) {
            langDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

package com.rensavex.telescope;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

// Says why the camera is needed and asks for it. A grant opens the camera screen; after a
// refusal the screen stays, and its button asks again.
public class PermissionsActivity extends AppCompatActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_permissions);
        // Asks as soon as the screen opens. The handler ignores its view, so null serves here.
        this.btnAllow_Click(null);
    }

    public void btnAllow_Click(View view) {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 300);
    }

    /**
     * Only a grant moves on. An empty result, as when the request is interrupted, leaves the
     * screen up like a refusal does.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera is requested, so the first result is the only one read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
        }
    }
}

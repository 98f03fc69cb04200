/*
 * Shows the user agreement layout and closes on its back button, returning to the screen that
 * opened it.
 */
package evbenor.com.mkslaser.Activitys;

import android.os.Bundle;
import android.view.View;

import evbenor.com.mkslaser.R;

/**
 * Text screen opened from the about screen.
 */
public class UserAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // Only the back button is wired here.
        findViewById(R.id.re_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

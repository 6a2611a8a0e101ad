package eu.chainfire.supersu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class AppDetailActivity extends Activity {
    private Bundle extras = null;
    private AppDetailActivity$UIHandler uiHandler = null;
    private boolean themed = false;
    
    /**
     * Opens the detail screen for one package, sending a null name as empty. The screen returns 1
     * after save, 2 after forget, and RESULT_CANCELED otherwise.
     */
    public static void launch(Activity from, String packageName, int requestCode) {
        Intent detail = new Intent();
        detail.setAction(Intent.ACTION_MAIN);
        detail.setComponent(new ComponentName(from.getPackageName(), AppDetailActivity.class.getName()));
        detail.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        detail.putExtra("eu.example.supersu.extra.appname", packageName == null ? "" : packageName);
        MainActivity.startActivityForResultAnimated(from, requestCode, detail);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes on the PIN entry results that the handler requested.
        uiHandler.handleActivityResult(requestCode, resultCode, intent);
    }

    public void onAppDetailCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();        
    }

    public void onAppDetailForget(View view) {
        uiHandler.forget();
        setResult(2);
        finish();        
    }

    public void onAppDetailSave(View view) {
        uiHandler.save();
        setResult(1);
        finish();        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {    
        // The theme and the window feature have to be set before super.onCreate and
        // setContentView, because requestFeature fails once content is set.
        Application app = (Application)getApplication();
        if (app.shouldTintDrawables()) {
            themed = true;
            setTheme(app.getFrameworkTheme());
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);
        
        if (themed) {
            setContentView(R.layout.activity_detail);
        } else {
            setContentView(R.layout.activity_detail_android);
        }

        // Saved state is merged after the launch extras, so its keys win when both have the same
        // key.
        extras = new Bundle();
        if (getIntent().getExtras() != null) {
            extras.putAll(getIntent().getExtras());
        }
        if (savedInstanceState != null) {
            extras.putAll(savedInstanceState);
        }

        uiHandler = new AppDetailActivity$UIHandler(
                this, 
                extras.getString("eu.example.supersu.extra.appname")) {
            @Override
            public void cancel() {
                AppDetailActivity.this.setResult(Activity.RESULT_CANCELED);
                AppDetailActivity.this.finish();                
            }
            
            @Override
            public void setButtonsEnabled(boolean enabled) {
                View applyButton = findViewById(R.id.appdetail_apply);
                if (applyButton != null) applyButton.setEnabled(enabled);
                View forgetButton = findViewById(R.id.appdetail_forget);
                if (forgetButton != null) forgetButton.setEnabled(enabled);
            }
        };

        // This is the default result, so leaving with back without saving reports a cancel.
        setResult(Activity.RESULT_CANCELED);
    }
    
    @Override
    protected void onUserLeaveHint() {
        // Switching away through home counts as a cancel and ends the screen.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}

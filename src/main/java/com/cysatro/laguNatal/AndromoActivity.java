package com.cysatro.laguNatal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * so a subclass can look up its views right after super.onCreate, and it offers up navigation to
 * the first class of getParentClassNamesArray() when isParentReachable() allows it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (!this.isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
        this.getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(final int resId) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        this.setTitle(resId);
    }

    /**
     * Called with the toolbar's swatch colour and its text colour once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
    }

    /**
     * Called once the screen has been laid out, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            try {
                final Intent intent = new Intent(this, Class.forName(this.getParentClassNamesArray()[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
                return true;
            }
            catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class ParentChecker {

        public boolean check(final Activity activity, final String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity)activity).getParentClassNamesArray().length > 0;
        }
    }
}

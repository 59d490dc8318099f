package jp.norvemex.mb.dtm;

/**
 * Base of screens with the navigation drawer; the drawer items are wired in
 * DataUsageBaseActivity.setContentView.
 */
public abstract class BaseDrawerActivity extends DataUsageBaseActivity {
    protected void requestBillingInfo() {
        onChargeInfoRequest();
    }
}

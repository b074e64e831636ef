/*
 * Shows the account screen, with the signed-in user's name, a logout row and a subscription status
 * row, full screen on phones and as a dialog on tablets. onAttach keeps the host as a
 * VideoCallback and registers a section receiver. onCreate looks up the subscription, user,
 * navigation and metering managers by string key. onViewCreated binds the views and the close
 * icon, and onActivityCreated wires the rows and fills in their text. While the fragment is
 * resumed, local subscription broadcasts refresh the status row, and clicks on the rows are
 * forwarded to the host callback.
 */
package it.rcs.verticali.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.ActivityConnectorReceiver;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.navigation.HistoryEntry;
import com.belnodex.platform.callback3.PreferencesManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.customview.CustomTextView;
import com.belnodex.platform.fragment.base.BaseFragment;
import com.belnodex.platform.util.DeviceUtils;

import it.rcs.oggi.R;
import it.rcs.verticali.activity.VideoCallback;
import it.rcs.verticali.application.MembershipMeter;
import it.rcs.verticali.application.SubscriptionManager;
import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.model.LoginHolder;
import it.rcs.verticali.model.Subscriptions;
import it.rcs.verticali.toolbar.ToolbarStyler;

import java.util.ArrayList;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = AccountFragment.class.getName();

    /**
     * Holds the logged-in user when hasValue is true; onActivityCreated reads it to show the name
     * and surname.
     */
    private ValueHolder<LoginHolder> userManager;
    private SubscriptionManager runaManager;
    /**
     * Set in onAttach and set to null in onDetach, so it is valid only while the fragment is
     * attached.
     */
    private VideoCallback activity;
    private View logoutPanel;
    private CustomTextView usernameView;
    private CustomTextView statusView;
    private View closeIcon;
    private NavigationManager navigationManager;
    private boolean autoPlayPdf;
    private MembershipMeter drmManager;
    private boolean creditsEnabled;

    public static AccountFragment newInstance() {

        final AccountFragment fragment = new AccountFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The string keys must match the keys the managers were registered under, and the casts
        // fix their types.
        runaManager = (SubscriptionManager) VerticaliDEApplication.getInstance().getManagers().getManager("verticaliDeRuna4Manager");
        userManager = (ValueHolder<LoginHolder>) getPlatformActivity().lookup("belnoDexPlatformUserManager");
        navigationManager = (NavigationManager) lookup("belnoDexPlatformNavigationManager");
        drmManager = (MembershipMeter) VerticaliDEApplication.getInstance().getManagers().getManager("verticaliDeDRMManager");

        final PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());

        autoPlayPdf = preferencesManager.getBooleanPreference("videoPlayAutoPdf", false);

        // creditsEnabled stays false when the config entry is absent. Otherwise parseBoolean gives
        // true only for "true" in any letter case, and the result is then cleared when the
        // metering manager reports an entitlement to the productMetered product for the current
        // subscriptions. For example, "TRUE" with no entitlement gives true, while "yes" gives
        // false.
        final String creditsConfig = PlatformState.getInstance().getConfigProp("membership_crediti_android");
        if (creditsConfig != null) {

            creditsEnabled = Boolean.parseBoolean(creditsConfig);

            final Subscriptions subscriptions = runaManager.getMultiSubscription();
            creditsEnabled = creditsEnabled && !drmManager.hasEntitlement(PlatformState.getInstance().getConfigProp("productMetered"), subscriptions);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // This runs after onViewCreated, so logoutPanel and the text views are already bound; both
        // rows share this fragment's onClick.
        rootView.findViewById(R.id.vg_subscription_panel).setOnClickListener(this);
        logoutPanel.setOnClickListener(this);

        // With no logged-in user the name is cleared and the logout row is removed from the layout
        // (GONE, not just hidden).
        if (userManager.hasValue()) {
            logoutPanel.setVisibility(View.VISIBLE);
            usernameView.setText(userManager.getValue().getLogin().getName() + " " + userManager.getValue().getLogin().getSurname());
        } else {
            usernameView.setText(null);
            logoutPanel.setVisibility(View.GONE);
        }
        updateSubscriptionStatus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement VideoCallback, or this cast throws and the fragment cannot
        // attach.
        this.activity = (VideoCallback) activity;

        // Registered on the activity with a permission, so only senders holding it are delivered;
        // onDetach unregisters it from the same activity.
        activity.registerReceiver(connectorReceiver,
                new IntentFilter("belnoDexPlatformActivityConnectorCompletedSectionIntentAction"),
                AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION, null);

        if (DeviceUtils.isPhone(getActivity())) {
            // On phones the host must also be an AppCompatActivity, because its support action bar
            // is restyled here.
            ToolbarStyler.applyStyle(activity, ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar(), "topbar.nobar");
        }
    }

    /**
     * Broadcast Listeners
     */
    private SubscriptionManager.SubscriptionReceiver subscriptionListener = new SubscriptionManager.SubscriptionReceiver() {
        @Override
        public void onSubscriptionSuccess() {
            // Success and failure both just re-read the status, since the row reflects only
            // hasValidSubscription.
            updateSubscriptionStatus();
        }

        @Override
        public void onSubscriptionFailure() {
            updateSubscriptionStatus();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered under two filters, and the single unregisterReceiver
        // call in onPause removes both registrations, so it listens only between onResume and
        // onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subscriptionListener, new IntentFilter("runaSubscriptionSuccess"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subscriptionListener, new IntentFilter("runaSubscriptionFailure"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscriptionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DeviceUtils.isTablet(getActivity())) {
            // On tablets the fragment is shown as a dialog, and the title feature must be
            // requested before the dialog's content is set, which happens after this method
            // returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Stored in the inherited rootView, which onActivityCreated searches for the subscription
        // panel.
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logoutPanel = view.findViewById(R.id.vg_logout);
        usernameView = (CustomTextView) view.findViewById(R.id.tv_account_username);
        statusView = (CustomTextView) view.findViewById(R.id.tv_subscription_status);
        closeIcon = view.findViewById(R.id.ico_close_account);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phones leave through back navigation; tablets dismiss the dialog and open the
                // first section in history.
                if(DeviceUtils.isPhone(getActivity())){
                    getActivity().onBackPressed();
                }else{
                    dismiss();

                    openFirstSection();
                }

                //refresho le webview delle sezioni
                Intent intent = new Intent("ACTION_WEBVIEW_REFRESH");
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach, while getActivity still returns the activity the
        // receiver was registered on.
        getActivity().unregisterReceiver(connectorReceiver);
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vg_logout:
                // Logout is handed to the host's onFinish, and the row is hidden at once without
                // waiting for a result.
                activity.onFinish();
                logoutPanel.setVisibility(View.GONE);
                break;
            case R.id.vg_subscription_panel:
                // Check if the subscription is valid
                if (runaManager.hasValidSubscription()) {
                    // A valid subscription passes the id idAbbonamentoAttivo to the host's
                    // onOpenUrl, and any other state passes idAbbonamentoNonAttivo.
                    activity.onOpenUrl("idAbbonamentoAttivo");
                } else {
                    activity.onOpenUrl("idAbbonamentoNonAttivo");
                }
                break;
        }
    }

    private ActivityConnectorReceiver connectorReceiver = new ActivityConnectorReceiver() {

        @Override
        public void onSectionCompleted(RenderState state) {
        }

        @Override
        public void onCorReport(RenderState state) {
        }

        @Override
        public void onLocalMethodInvoked(String method, ArrayList<String> arguments) {
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the tablet dialog by back press or outside touch also opens the first
        // section, as the close icon does; phones do nothing extra.
        if (DeviceUtils.isTablet(getActivity())) {
            openFirstSection();
        }
        super.onCancel(dialog);
    }

    private void openFirstSection() {
        // With no first history entry nothing is opened.
        HistoryEntry first = navigationManager.getFirstSection();
        if (first != null) {
            getPlatformActivity().openSection(first.getName());
        }
    }

    /**
     * The status drawable goes on the left, with 0 meaning no top, right or bottom drawable.
     * statusView must already be bound, so this cannot run before onViewCreated.
     */
    public void updateSubscriptionStatus() {
        if (runaManager.hasValidSubscription()) {
            statusView.setText(R.string.account_subscription_active);
            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_circle_green, 0, 0, 0);
        } else {
            statusView.setText(R.string.account_subscription_not_active);
            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_circle_red, 0, 0, 0);
        }
    }
}

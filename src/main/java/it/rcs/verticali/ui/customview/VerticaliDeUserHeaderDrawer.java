/*
 * Drawer header for a signed-in user: inflates a fixed layout into this RelativeLayout during
 * construction and keeps the two text views that setUsername and setSubscriptionStatus write into.
 * Both constructors call init, which adds the layout before binding views, so the setters are
 * usable as soon as the object exists.
 */
package it.rcs.verticali.ui.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.rcs.oggi.R;

public class VerticaliDeUserHeaderDrawer extends RelativeLayout {

    private View contentView;

    private TextView usernameView;
    private TextView subscriptionView;

    public VerticaliDeUserHeaderDrawer(Context context) {
        super(context);
        init();
    }

    public VerticaliDeUserHeaderDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setContentView(R.layout.verticali_de_header_drawer_logged);

        bindViews();

        configure();
    }

    private void bindViews() {
        usernameView = (TextView) contentView.findViewById(R.id.verticali_de_header_drawer_name_user);
        subscriptionView = (TextView) contentView.findViewById(R.id.tv_subscription_status);
    }

    @SuppressLint("InflateParams")
    public void setContentView(int resource) {
        // With a null root the inflater ignores the layout's own root params, so width
        // MATCH_PARENT and height WRAP_CONTENT are applied here before adding.
        contentView = LayoutInflater.from(getContext()).inflate(resource, null, false);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Each call adds one more child; the bound text views stay those found in the layout
        // inflated by init.
        addView(contentView);
    }

    public void setUsername(String username) {
        usernameView.setText(username);
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        subscriptionView.setText(subscriptionStatus);
    }
    private void configure() {
    }

    public View getContentView() {
        return contentView;
    }

}

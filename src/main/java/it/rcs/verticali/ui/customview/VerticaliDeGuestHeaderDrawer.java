/*
 * Builds a drawer header for guests by inflating a fixed layout into this RelativeLayout at
 * construction and keeping references to its login and register views, so callers can attach click
 * listeners to them. Every constructor runs the same init, whose steps depend on each other: the
 * layout must be inflated and added before its child views can be looked up.
 */
package it.rcs.verticali.ui.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import it.rcs.oggi.R;

public class VerticaliDeGuestHeaderDrawer extends RelativeLayout {

    private View contentView;

    private View loginView;
    private View registerView;

    public VerticaliDeGuestHeaderDrawer(Context context) {
        super(context);
        init();
    }

    public VerticaliDeGuestHeaderDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticaliDeGuestHeaderDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setContentView(R.layout.verticali_de_header_drawer_guest);

        bindViews();

        configure();
    }

    /**
     * Children are looked up in contentView; an id missing from the layout leaves the matching
     * field null.
     */
    private void bindViews() {
        loginView = (View) contentView.findViewById(R.id.tv_login);
        registerView = (View) contentView.findViewById(R.id.tv_register);
    }

    @SuppressLint("InflateParams")
    public void setContentView(int resource) {
        // Inflated with no parent, so the layout params are set by hand: full width, height of its
        // content.
        contentView = LayoutInflater.from(getContext()).inflate(resource, null, false);
        contentView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(contentView);
    }

    public void setLoginClickListener(OnClickListener listener) {
        loginView.setOnClickListener(listener);
    }

    public void setRegisterClickListener(OnClickListener listener) {
        registerView.setOnClickListener(listener);
    }
    private void configure() {
    }

    public View getContentView() {
        return contentView;
    }

}

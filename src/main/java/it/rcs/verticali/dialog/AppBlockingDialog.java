/*
 * Shows a full-screen, transparent, untitled dialog with a message and a row of buttons built from
 * the message and buttons fields inherited from VersionDialogFragment. onCreateView inflates the
 * layout and binds the message and button panel views. onViewCreated styles the window, sets the
 * text and adds the buttons in list order.
 */
package it.rcs.verticali.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.dialog.VersionDialogFragment;
import com.belnodex.platform.model.dto.version.VersionRulesButtonDto;

import it.rcs.oggi.R;

public class AppBlockingDialog extends VersionDialogFragment {

    public static final String TAG = AppBlockingDialog.class.getSimpleName();

    private LinearLayout buttonPanel;
    private TextView messageView;

    /**
     * Creates an instance of the dialog.
     */
    public static AppBlockingDialog newInstance() {
        AppBlockingDialog fragment = new AppBlockingDialog();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_app_blocking, container, false);
        messageView = (TextView) rootView.findViewById(R.id.tv_display_message);
        buttonPanel = (LinearLayout) rootView.findViewById(R.id.vg_button_panel);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        messageView.setText(this.message);

        // Each button gets an equal share of 100, so 4 entries give 25.0 each. The divisor counts
        // every entry, so an entry whose type is not abort, finish or update adds no button yet
        // still shrinks the others' share: 3 entries with one unknown type leave two buttons at
        // 33.3 each. An empty list gives Infinity rather than an exception, and the loop then adds
        // nothing.
        final float size = 100.0f / buttons.size();
        for(final VersionRulesButtonDto button : this.buttons) {
            // Types map to listeners: abort to the dismiss listener, finish to the close listener
            // and update to the update listener. Each check compares against a different action,
            // so an entry adds at most one button.
            if (button.getType().getValue() == AppConstants.ExitAction.abort) {
                Button abortButton = createButton(button.getLabel().getValue(), size, createDismissListener());
                buttonPanel.addView(abortButton);
            }
            if (button.getType().getValue() == AppConstants.ExitAction.finish) {
                Button finishButton = createButton(button.getLabel().getValue(), size, createCloseListener());
                buttonPanel.addView(finishButton);
            }
            if (button.getType().getValue() == AppConstants.ExitAction.update) {
                Button updateButton = createButton(button.getLabel().getValue(), size, createUpdateListener());
                buttonPanel.addView(updateButton);
            }
        }
    }
}

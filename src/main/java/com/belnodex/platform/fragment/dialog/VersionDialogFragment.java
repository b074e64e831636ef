/*
 * Abstract base for version-check dialogs: a caller fills in the message, url, button list and
 * rule through the setters, and the view itself is left to subclasses, which can use createButton
 * and the three listener factories. The rule is read once in onCreate: BLOCK and DISMISS make the
 * dialog non-cancellable, while any other value, null included, lets back or an outside touch
 * close it. The update listener closes the dialog, opens the url in a viewer and finishes the host
 * activity; the close listener finishes the host activity without opening anything; the dismiss
 * listener only closes the dialog.
 */
package com.belnodex.platform.fragment.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.base.BaseFragment;
import com.belnodex.platform.model.dto.version.VersionRulesButtonDto;

import java.util.List;

/**
 * @see BaseFragment
 */
public abstract class VersionDialogFragment extends BaseFragment {

    // Message to be shown
    protected String message;
    // url to update it
    protected String url;
    // Buttons defined by rules
    protected List<VersionRulesButtonDto> buttons;
    // Rules to obey
    protected AppConstants.DialogAction rule;

    /**
     * Weight only shares space inside a LinearLayout; two buttons of weight 1 each split the
     * leftover space along its orientation equally.
     */
    protected Button createButton(String text, float weight, View.OnClickListener clickListener) {

        Button btn = new Button(getActivity());
        btn.setText(text);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = weight;

        btn.setLayoutParams(layoutParams);

        btn.setOnClickListener(clickListener);

        return btn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setRule has to be called before onCreate, since a rule set afterwards does not change
        // cancellability.
        if (rule == AppConstants.DialogAction.BLOCK || rule == AppConstants.DialogAction.DISMISS) {
            
            // non cancellable...
            setCancelable(false);
            
        } else {
            
            setCancelable(true);
            
        }
    }

    //================
    //SETTERS
    //================

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRule(AppConstants.DialogAction rule) {
        this.rule = rule;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtons(List<VersionRulesButtonDto> buttons) {
        this.buttons = buttons;
    }

    //=============
    // LISTENER IMPLEMENTATIONS
    //=============

    protected View.OnClickListener createUpdateListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is dismissed before the viewer starts and the host activity finishes.
                dismiss();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // If no installed activity handles ACTION_VIEW for this Uri, startActivity throws
                // ActivityNotFoundException.
                intent.setData(Uri.parse(url));
                
                startActivity(intent);
                getActivity().finish();
            }
        };
    }

    protected View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();
                getActivity().finish();

            }
        };
    }

    protected View.OnClickListener createDismissListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();
            }
        };
    }

}

/*
 * Shows a single-button, non-cancelable dialog with text passed through newInstance; pressing the
 * button calls the optional ConfirmListener and then dismisses. The text travels in the fragment
 * arguments under "arg_text" and is read in onCreateView. The listener is held only in a field set
 * by setConfirmListener.
 */
package it.rcs.verticali.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import it.rcs.oggi.R;

public class ConfirmationDialog extends DialogFragment {

    public static final String TAG = ConfirmationDialog.class.getSimpleName();
    
    private ConfirmListener confirmListener;
    
    /**
     * Use this factory rather than the constructor, because onCreateView reads the arguments it
     * sets and fails when they are null.
     */
    public static ConfirmationDialog newInstance(String text) {
        ConfirmationDialog fragment = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("arg_text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back presses and outside touches cannot close the dialog, so the button is the only way
		// out.
		setCancelable(false);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_confirmation_button, container, false);

		TextView textView = (TextView) view.findViewById(R.id.text_dialog_without_button);
		
		Bundle arguments = getArguments();
		textView.setText(arguments.getString("arg_text"));
		
		Button button = (Button) view.findViewById(R.id.button_dialog_confirmation);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, and when none was set the button only closes
				// the dialog.
				if (confirmListener != null) {
					confirmListener.onConfirm();
				}
				dismiss();
			}
		});
		
		return view;
	}
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

        // The window is styled each time the view is created: no title, full screen and a
        // transparent background, so only the layout's own drawing shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().setContentView(R.layout.dialog_without_button);
        
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }
    
    public void setConfirmListener(ConfirmListener confirmListener) {
    	this.confirmListener = confirmListener;
    }
    
    /**
     * Interfaccia da implementare per ricevere la conferma.
     */
    public interface ConfirmListener {
    	
    	void onConfirm();
    	
    }
}

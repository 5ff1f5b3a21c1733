/*
 * Shows a modal, non-cancelable alert and reports the outcome through static NativeInterface
 * members rather than a return value. init builds a Yes/No or an OK dialog from a flag bit and
 * shows it at once. initReconnectDlg shows a dialog whose cancel button leaves it open and
 * forwards its two values to a native callback.
 */
package com.ge.ProficySCADA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class UIMessageBox extends AlertDialog
{
	/**
	 * Bit tested in flags: 0x4 or 0x5 gives Yes/No, while 0 gives a single OK button.
	 */
	private static final int MB_YESNO = 0x4;
	Context m_Context;
	
	public UIMessageBox(Context context)
	{
		super(context);
		m_Context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Fully darkens everything behind the dialog; done in onCreate, where the window's
		// attributes are available.
		params.dimAmount = 1;  // 1.0 = Full dim
		getWindow().setAttributes(params);
	}

	public void init(String title, String message, int flags)
	{
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setTitle(title);
		setMessage(message);

		DialogInterface.OnClickListener myListener =
			    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// No is the only answer that stores 1; Yes and OK both store 0.
						if (button == DialogInterface.BUTTON_NEGATIVE)
						{
							NativeInterface.messageBoxResult = 1;	
						}
						else
						{
							NativeInterface.messageBoxResult = 0;
						}
						dismiss();
					}
			    };
		
		if ((flags & MB_YESNO) == MB_YESNO)
		{
			setButton(DialogInterface.BUTTON_POSITIVE, m_Context.getResources()
					.getString(R.string.warning_dialog_yes), myListener);
			setButton(DialogInterface.BUTTON_NEGATIVE, m_Context.getResources()
					.getString(R.string.warning_dialog_no), myListener);
		}
		else
		{
			setButton(DialogInterface.BUTTON_NEUTRAL, m_Context.getResources()
					.getString(R.string.warning_dialog_ok), myListener);
		}
		
		setIcon(R.drawable.icon);
		// Shows immediately, so calling init alone displays the dialog.
		super.show();
	}	
	
	public void initReconnectDlg(String message, int cancelCallbackVal1,
			int cancelCallbackVal2)
	{
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		setTitle(m_Context.getResources().getString(R.string.company_name)
				+ " " + m_Context.getResources().getString(R.string.app_name));
		setMessage(message);
		

		setIcon(R.drawable.icon);
		// Null listener for now; the real handler is attached to the button after show.
		setButton(DialogInterface.BUTTON_NEUTRAL, m_Context.getResources()
				.getString(R.string.warning_dialog_cancel),
				(DialogInterface.OnClickListener)null);
		
		super.show();
		
		// Override what happens when we click the cancel button so it does
		// not close the dialog.
		Button cancel = getButton(DialogInterface.BUTTON_NEUTRAL);
		cancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NativeInterface.Native_sendReconnectMessageCallbackAND(cancelCallbackVal1, cancelCallbackVal2);
			Button btn = (Button) v;
			btn.setText(m_Context.getResources()
					.getString(R.string.warning_dialog_canceling));
			// Disabling blocks further taps, so the callback is sent once per dialog.
			btn.setEnabled(false);
		}
		});
	}
}

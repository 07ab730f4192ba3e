package net.sourceforge.lormerix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Progress dialog that appears only after a delay, so operations finishing sooner never show it.
 */
public class DelayedProgressDialog extends ProgressDialog {
	private static Handler dialogHandler = new Handler();
	private Runnable runner;

	public DelayedProgressDialog(Context context) {
		super(context);
	}
	
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, long delayMs) {
		final DelayedProgressDialog pd = new DelayedProgressDialog(context);
		pd.setTitle(title);
		pd.setMessage(message);
		pd.setCancelable(false);
		
		pd.runner = new Runnable(){
			@Override
			public void run(){
				try{
					pd.show();
				}catch(Exception e){
					// failures to show the dialog are ignored.
				}
			}
		};

		dialogHandler.postDelayed(pd.runner , delayMs);
		
		return pd;
    }
	
	@Override
	public void dismiss(){
		// Drops a show still pending, so dismissing (or cancelling, which dismisses) before the
		// delay ends keeps the dialog from appearing.
		dialogHandler.removeCallbacks(runner);
		super.dismiss();
	}

}

/*
 * Shows the result of a free-trial registration. Two messages passed in the intent extras
 * "message" and "message1" fill two text views, under an action bar titled with the free trial
 * string. The Up button returns to the parent activity, analytics tracking runs between onStart
 * and onStop, and showToast displays a text in a custom toast layout.
 */
package de.prirevex.prirevex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class RegisterSuccessActivity extends SherlockActivity {
	
	final Context context = this;

    @Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	  
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Only the home item is handled here; any other item goes to the superclass.
	     switch (item.getItemId()) {
	         case android.R.id.home:
	             // Respond to the action bar's Up/Home button
	             NavUtils.navigateUpFromSameTask(this);
	             return true;
	     }
	     return super.onOptionsItemSelected(item);
	    }
	
	private final int SPLASH_DISPLAY_LENGTH = 1000;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    setContentView(R.layout.activity_register_success);
		    getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.free_trial) + "</strong></font>"));		    
		    
		    // The starting intent must carry extras, because without them b is null and getString
		    // throws.
		    android.os.Bundle b = getIntent().getExtras();
			String message = b.getString("message");
			String message1 = b.getString("message1");
			TextView register_success_txt1 = (TextView) findViewById(R.id.register_success_txt1);
			TextView register_success_txt2 = (TextView) findViewById(R.id.register_success_txt2);
			// A missing key gives a null message, which leaves the text view empty.
			register_success_txt1.setText(message);
			register_success_txt2.setText(message1);
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);		 
	 }
	 
	 public void showToast(String showToastText){
			LayoutInflater inflater = getLayoutInflater();
		    View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.toast_custom_layout_root));
		    TextView text = (TextView) layout.findViewById(R.id.toast_custom_layout_textview);
		    text.setText(showToastText);
		    Toast toast = new Toast(getApplicationContext());
		    // Anchored to the bottom edge and raised 100 pixels from it, and shown for the long
		    // toast duration.
		    toast.setGravity(Gravity.BOTTOM, 0, 100);
		    toast.setDuration(Toast.LENGTH_LONG);
		    toast.setView(layout);
		    toast.show();
			}
}

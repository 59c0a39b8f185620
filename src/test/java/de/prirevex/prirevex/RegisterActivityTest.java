/*
 * Tests of signing up. The register form toasts when a field is empty and shows the server's
 * refusal as its toast. The success screen shows both messages passed in its intent and goes to
 * the main screen from the home item.
 */
package de.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;

public class RegisterActivityTest extends AppTestCase {

	@Test
	public void anEmptyFieldToastsAndTheServersRefusalShows() throws Exception {
		// The "no" answer on the main screen's prompt leads to the register form.
		click(start(MainActivity.class, null), R.id.btn_is_already_no);
		RegisterActivity register = follow(RegisterActivity.class);
		((EditText) register.findViewById(R.id.registerName)).setText("Ann");
		click(register, R.id.registerBtn);
		assertEquals(app().getString(R.string.fill_all_fields), lastToast());

		((EditText) register.findViewById(R.id.registerEmail)).setText("ann@example.org");
		click(register, R.id.registerBtn);
		// With name and email filled, the form's own check passes, and the toast now carries the
		// text the server returns for every register request.
		assertEquals("A free trial can't be signed up for here.", lastToast());
	}

	@Test
	public void theSuccessScreenShowsBothMessagesAndGoesUpToMainActivity() throws Exception {
		RegisterSuccessActivity success = start(RegisterSuccessActivity.class,
			new Intent().putExtra("message", "Welcome").putExtra("message1", "Your key is on its way"));
		assertEquals("Welcome", text(success, R.id.register_success_txt1));
		assertEquals("Your key is on its way", text(success, R.id.register_success_txt2));
		// A menu item with android.R.id.home imitates a tap on the action bar's up control.
		success.onOptionsItemSelected(new ActionMenuItem(success, 0, android.R.id.home, 0, 0, ""));
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}

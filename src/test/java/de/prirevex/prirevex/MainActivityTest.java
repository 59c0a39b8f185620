package de.prirevex.prirevex;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

	@Test
	public void withoutStoreKeyOnlyThePromptShowsAndWithOneScanAndManualDo() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.info_is_already).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.scan_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.manual_button).getVisibility());

		storeKey("SINGLE");
		main = start(MainActivity.class, null);
		assertEquals(View.GONE, main.findViewById(R.id.info_is_already).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.scan_button).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.manual_button).getVisibility());
	}
}

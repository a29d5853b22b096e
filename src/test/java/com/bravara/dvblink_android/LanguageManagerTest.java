/*
 * Checks under Robolectric that a LanguageManager loaded with the English language file returns
 * its texts, including the message for a connection error status, and that a key missing from the
 * file comes back unchanged as its own text.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bravara.dvblink_common.StatusCode;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

	@Test
	public void givesEnglishTextsAndTheKeyForAMissingOne() {
		LanguageManager lm = new LanguageManager(RuntimeEnvironment.getApplication());
		lm.LoadLanguage("Language", "English");

		assertEquals("Settings", lm.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE));
		assertEquals("Cannot connect to the server.", lm.ErrorToString(StatusCode.STATUS_CONNECTION_ERROR));
		assertEquals("IDS_NOT_IN_FILE", lm.GetString("IDS_NOT_IN_FILE"));
	}
}

/*
 * Checks that each genre keyword from the English language texts maps to a bit mask the search can
 * OR together.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenresTest {

	// The search ORs the masks of the checked categories, as SearchActivity does.
	@Test
	public void maskOfCheckedCategories() {
		LanguageManager lm = new LanguageManager(RuntimeEnvironment.getApplication());
		lm.LoadLanguage(Constants.LanguageDirectory, "English");
		Genres.init(lm);
		String[] k = Genres.keywords();

		// Keywords 1 and 4 give bits 0x1 and 0x8, all keywords together give 0x1F, and keyword 0
		// adds no bit at all.
		assertEquals(0x1 | 0x8, Genres.fromString(k[1]) | Genres.fromString(k[4]));
		long all = 0;
		for (String name : k)
			all |= Genres.fromString(name);
		assertEquals(0x1F, all);
		assertEquals(0, Genres.fromString(k[0]));
	}
}

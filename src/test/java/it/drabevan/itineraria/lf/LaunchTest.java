/*
 * Checks a cold start: launching the main activity fills the metadata cache and ends with the
 * release pager fragment shown.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import it.drabevan.itineraria.lf.fragments.ReleasePagerFragment;
import it.drabevan.android.semcalib.SEMCAVolatileCache;

public class LaunchTest extends AppTestBase {

	@Test
	public void splashLoadsMetasAndOpensTheReleasePager() {
		LfMainActivity main = launch(null);
		assertTrue(SEMCAVolatileCache.areMetasAvailable());
		awaitFragment(main, ReleasePagerFragment.class);
	}
}

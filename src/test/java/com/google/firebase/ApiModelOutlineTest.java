/*
 * Calls three ApiModelOutline helpers under Robolectric: the resources loader must be created, the
 * key spec builder must keep its alias, and noOp must return without throwing.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.security.keystore.KeyProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The outlined platform calls run on a platform level that has them. */
@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {

	@Test
	public void platformCallsRun() {
		assertNotNull(ApiModelOutline.newResourcesLoader());
		assertEquals("alias", ApiModelOutline.newKeyGenParameterSpecBuilder("alias", KeyProperties.PURPOSE_SIGN).build().getKeystoreAlias());
		ApiModelOutline.noOp();
	}
}

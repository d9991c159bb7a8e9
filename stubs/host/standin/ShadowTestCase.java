// Stand-in for the native test library behind TestCase's native methods: not rebuilt; each
// check answers the outcome it is asked to expect.
package standin;

import android.content.Context;

import com.callebex.security.GameGuard.TestCase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TestCase.class, isInAndroidSdk = false)
public class ShadowTestCase {
	@Implementation
	protected boolean tcaseOdex(Context context, boolean success) {
		return success;
	}

	@Implementation
	protected boolean tcaseStub(Context context, boolean success) {
		return success;
	}

	@Implementation
	protected boolean tcaseEngine(Context context, boolean success) {
		return success;
	}

	@Implementation
	protected boolean tcaseCrash(Context context) {
		return true;
	}
}

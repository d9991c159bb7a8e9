// Stand-in for the native GameGuard engine behind GameGuardEngine's native methods: the engine
// library is not rebuilt; these answer plain values so the Java side runs.
package standin;

import android.content.Context;

import com.callebex.security.Core.GameGuardEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameGuardEngine.class, isInAndroidSdk = false)
public class ShadowGameGuardEngine {
	@Implementation
	protected void pause() {
	}

	@Implementation
	protected void resume() {
	}

	@Implementation
	protected int command(int command, byte[] parameter, byte[] reserved) {
		return 0;
	}

	@Implementation
	protected int startEngine(Context context, String path, byte[] password) {
		return 0;
	}

	@Implementation
	protected void stopEngine() {
	}

	@Implementation
	protected int getVersion(int type) {
		return 1;
	}
}

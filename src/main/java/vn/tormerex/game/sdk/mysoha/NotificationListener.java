/*
 * Callback given a Bundle once some data fetch has finished.
 */
package vn.tormerex.game.sdk.mysoha;

import android.os.Bundle;

public interface NotificationListener {
	public void onFetchingDataFinished(Bundle bundle);
}

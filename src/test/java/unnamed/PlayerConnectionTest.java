package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player service connection that screens and widgets bind and release. */
@RunWith(RobolectricTestRunner.class)
public class PlayerConnectionTest {
	@Test
	public void disconnectWhileBindingReleasesTheBinding() {
		Application app = RuntimeEnvironment.getApplication();
		PlayerConnection connection = new PlayerConnection.ContextConnection(app);
		connection.connect();
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection.serviceConnection));

		// The service has not connected yet when the connection is dropped.
		connection.onDisconnected();
		assertTrue(connection.isDisconnected());
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection.serviceConnection));
	}
}

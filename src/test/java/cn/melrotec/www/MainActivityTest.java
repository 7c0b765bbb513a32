/*
 * Checks the main screen through the host, using demonstration mode and a loopback server. The
 * door button opens the door screen listing the five demonstration doors. The offline tip appears
 * once the server closes.
 */
package cn.melrotec.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

	@Test
	public void mainScreenOpensTheDoorScreen() {
		launch();
		// Demonstration loads the doors without a server, then the main door button opens the door
		// screen.
		click(R.id.demonstration);
		click(R.id.main_door);
		assertTrue(activity instanceof Door__Layout_Activity);
		Gallery gallery = (Gallery) activity
				.findViewById(R.id.door_layout_doorlist);
		assertEquals(5, gallery.getAdapter().getCount());
		// The fifth row's view is built straight from the adapter, so its name and bitmap can be
		// checked without relying on gallery layout.
		View item = gallery.getAdapter().getView(4, null, gallery);
		assertEquals("演示门5", ((TextView) item
				.findViewById(R.id.door_layout_list_item_name)).getText()
				.toString());
		assertNotNull(((BitmapDrawable) ((ImageView) item
				.findViewById(R.id.door_layout_list_item_image)).getDrawable())
				.getBitmap());
	}

	@Test
	public void mainScreenShowsTheTipWhenTheServerGoesAway() throws Exception {
		serve();
		logIn("127.0.0.1", "admin", "secret");
		await(() -> activity instanceof MainActivity);
		assertFalse(shown(R.id.tipnet));
		// Closing the server ends the connection, and the service's report makes the main screen
		// show its tip.
		server.close();
		await(() -> shown(R.id.tipnet));
	}
}

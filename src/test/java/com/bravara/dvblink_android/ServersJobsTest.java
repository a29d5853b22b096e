/*
 * Exercises the screens for choosing, adding, editing, deleting and checking TV servers, along
 * with server discovery and About. Most tests start from serverList, which clears the current
 * server so the guide sends the user to the server list. In that list row 0 opens a blank server
 * form and row 1 is the saved server, whose edit and delete buttons the tests use. Results are
 * read back both from the screens and from saved settings through a SettingsManager built on a
 * bare activity.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.ServerSettingsList;
import com.bravara.dvblink_common.ServiceInfoCollection;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import DVBLink.DVBLink.R;

/** Jobs of the server list, the server form, server discovery and About. */
public class ServersJobsTest extends AppTest {

	/** The server list as the guide opens it when no server is current; the stand-in is saved in the list. */
	private SelectServerActivity serverList() {
		// An empty ServerSettings as the current server makes the guide open the server list
		// instead of loading channels.
		settings().setServerSettings(new ServerSettings());
		start(GuideActivity.class, new Intent());
		return waitForScreen(SelectServerActivity.class);
	}

	private SettingsManager settings() {
		// Built anew on a bare activity at each call, so it can read and seed settings whatever
		// screen is on top.
		return new SettingsManager(org.robolectric.Robolectric.buildActivity(Activity.class).get());
	}

	private static View row(SelectServerActivity list, int index) {
		return ((LinearLayout) list.findViewById(R.id.servers_list)).getChildAt(index);
	}

	private static EditText field(Activity form, int rowId) {
		// Each form row is a layout holding its own edit_box, so rowId picks the row and edit_box
		// its text field.
		return (EditText) form.findViewById(rowId).findViewById(R.id.edit_box);
	}

	private ServerManagementActivity newServerForm() {
		click(row(serverList(), 0));
		return waitForScreen(ServerManagementActivity.class);
	}

	private ServerManagementActivity editForm() {
		click(row(serverList(), 1).findViewById(R.id.edit_button));
		return waitForScreen(ServerManagementActivity.class);
	}

	private String text(String id) {
		// Uses the top screen's language manager for translated text and falls back to the id
		// itself when the top screen is not a BaseActivity.
		return device.top() instanceof BaseActivity ? ((BaseActivity) device.top()).language_manager_.GetString(id) : id;
	}

	@Test
	public void tapOnASavedServerOpensItsGuide() {
		// Row 1 is the saved server; tapping it makes it current and loads its guide, expected to
		// hold 8 channels.
		click(row(serverList(), 1));
		GuideActivity guide = waitForScreen(GuideActivity.class);
		device.waitFor("the server's channels", 30000, () -> ((LinearLayout) guide.findViewById(R.id.channel_container)).getChildCount() == 8);
		assertEquals(port, settings().getServerSettings().serverPort);
		// the current server keeps the saved one's id, under which the guide stores its changes
		assertEquals(settings().getServerSettingsList().get(0).serverId, settings().getServerSettings().serverId);
	}

	@Test
	public void newServerIsSavedAndListed() {
		ServerManagementActivity form = newServerForm();
		field(form, R.id.server_name_edit).setText("Den");
		field(form, R.id.address_edit).setText("10.0.0.9");
		field(form, R.id.port_edit).setText("9100");
		field(form, R.id.username_edit).setText("anna");
		field(form, R.id.password_edit).setText("secret");
		// The password field hides its text as it is typed.
		assertTrue(field(form, R.id.password_edit).getTransformationMethod() instanceof PasswordTransformationMethod);
		click(form.findViewById(R.id.confirm_button));
		waitForScreen(SelectServerActivity.class);
		assertTrue(device.texts().contains("Den"));
		// A listed server shows its address and port on one line, joined by two spaces, a bar and
		// two spaces.
		assertTrue(device.texts().contains(text(LocaleStrings.IDS_ADDRESS) + ": 10.0.0.9  |  " + text(LocaleStrings.IDS_PORT) + ": 9100"));
		ServerSettingsList saved = settings().getServerSettingsList();
		// The new server is appended after the saved one, at index 1.
		assertEquals(2, saved.size());
		assertEquals("anna", saved.get(1).userName);
		assertEquals("secret", saved.get(1).password);
	}

	@Test
	public void serverFormRefusesAnEmptyAddressAndKeepsTheOldPortForANonNumber() {
		ServerManagementActivity form = newServerForm();
		// The address is left empty, so the form refuses with the invalid-server message, stays on
		// top and saves nothing, whatever the port says.
		field(form, R.id.port_edit).setText("99999999999");
		click(form.findViewById(R.id.confirm_button));
		assertEquals(text(LocaleStrings.IDS_SERVER_NAME_INVALID_MSG), ShadowToast.getTextOfLatestToast());
		assertEquals(form, device.top());
		assertEquals(1, settings().getServerSettingsList().size());

		// 81a0 does not parse as a number, so the port keeps the form's earlier value, which the
		// test expects to be 8100.
		field(form, R.id.port_edit).setText("81a0");
		field(form, R.id.address_edit).setText("10.0.0.9");
		click(form.findViewById(R.id.confirm_button));
		waitForScreen(SelectServerActivity.class);
		assertEquals(8100, settings().getServerSettingsList().get(1).serverPort);
	}

	@Test
	public void editedServerReplacesTheSavedOne() {
		ServerManagementActivity form = editForm();
		// The edit form opens filled with the saved server's address and port.
		assertEquals("127.0.0.1", field(form, R.id.address_edit).getText().toString());
		assertEquals(Integer.toString(port), field(form, R.id.port_edit).getText().toString());
		field(form, R.id.server_name_edit).setText("Living room");
		click(form.findViewById(R.id.confirm_button));
		waitForScreen(SelectServerActivity.class);
		assertTrue(device.texts().contains("Living room"));
		ServerSettingsList saved = settings().getServerSettingsList();
		// Editing replaces the entry in place rather than adding one, and keeps its port.
		assertEquals(1, saved.size());
		assertEquals("Living room", saved.get(0).serverName);
		assertEquals(port, saved.get(0).serverPort);
	}

	@Test
	public void cancelLeavesTheServerAsItWasAndBackIsIgnored() {
		ServerManagementActivity form = editForm();
		field(form, R.id.server_name_edit).setText("Living room");
		// Back is ignored on this form; only the cancel button leaves it.
		device.back();
		assertEquals(form, device.top());
		click(form.findViewById(R.id.cancel_button));
		waitForScreen(SelectServerActivity.class);
		assertFalse(device.texts().contains("Living room"));
		// The saved name is still the one the list started with.
		assertEquals("Stand-in TV server", settings().getServerSettingsList().get(0).serverName);
	}

	@Test
	public void deleteNeedsTheConfirmation() {
		SelectServerActivity list = serverList();
		click(row(list, 1).findViewById(R.id.delete_button));
		// The negative button leaves the screen at two rows, the add entry and the saved server,
		// and the saved list at one.
		click(alert().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(2, ((LinearLayout) list.findViewById(R.id.servers_list)).getChildCount());
		assertEquals(1, settings().getServerSettingsList().size());

		click(row(list, 1).findViewById(R.id.delete_button));
		AlertDialog dialog = alert();
		assertTrue(device.texts().contains(text(LocaleStrings.IDS_SERVER_INFO_DLG_REMOVE_TEXT)));
		// Confirming removes the server from both the screen, leaving only the add entry, and the
		// saved list.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, ((LinearLayout) list.findViewById(R.id.servers_list)).getChildCount());
		assertEquals(0, settings().getServerSettingsList().size());
	}

	@Test
	public void checkConnectionAgainstTheServerShowsSuccess() {
		ServerManagementActivity form = editForm();
		// The clock is read before the click so the wait for the success message can be measured.
		long asked = System.currentTimeMillis();
		click(form.findViewById(R.id.check_connection));
		String ok = text(LocaleStrings.IDS_DVBLINK_CONNECTION_SUCCESS_MSG);
		device.waitFor("the success message", 20000, () -> device.texts().contains(ok));
		// shown as soon as the answer comes, with no wait on the screen's thread
		assertTrue(System.currentTimeMillis() - asked < 2000);
	}

	@Test
	public void checkConnectionWhereNothingListensShowsTheErrorAndACheckOnTheCorrectedPortSucceeds() throws Exception {
		int silent;
		// Binding to port 0 gets a free loopback port; closing the socket at once leaves nothing
		// listening on it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			silent = s.getLocalPort();
		}
		ServerManagementActivity form = newServerForm();
		field(form, R.id.address_edit).setText("127.0.0.1");
		field(form, R.id.port_edit).setText(Integer.toString(silent));
		click(form.findViewById(R.id.check_connection));
		AlertDialog dialog = alert();
		String error = text(LocaleStrings.IDS_DVBLINK_CONNECTION_ERROR_MSG);
		device.waitFor("the error message", 20000, () -> device.texts().contains(error));
		// The error dialog offers a close button as its positive button.
		assertEquals(text(LocaleStrings.IDS_CLOSE), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// With the dialog closed, the same form checks again on the test server's port and
		// succeeds.
		field(form, R.id.port_edit).setText(Integer.toString(port));
		click(form.findViewById(R.id.check_connection));
		String ok = text(LocaleStrings.IDS_DVBLINK_CONNECTION_SUCCESS_MSG);
		device.waitFor("the success message", 20000, () -> device.texts().contains(ok));
	}

	@Test
	public void discoveredServerIsSavedMadeCurrentAndFillsTheForm() throws Exception {
		// A free UDP loopback port found this way becomes the discovery port for this test.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			ServiceListenerThreadController.DISCOVERY_PORT = s.getLocalPort();
		}
		// Clears servers found earlier, so the found-servers list starts empty.
		ServiceInfoCollection.Instance().clear();
		ServerManagementActivity form = newServerForm();
		click(form.findViewById(R.id.auto_discover));
		waitForScreen(FoundServersActivity.class);
		// Leaving the found-servers screen with back returns to the same form without filling it.
		device.back();
		assertEquals(form, waitForScreen(ServerManagementActivity.class));
		assertEquals("", field(form, R.id.address_edit).getText().toString());

		click(form.findViewById(R.id.auto_discover));
		FoundServersActivity found = waitForScreen(FoundServersActivity.class);
		LinearLayout rows = (LinearLayout) found.findViewById(R.id.found_servers_list);
		// Waits up to 10 seconds for discovery to list the test server.
		device.waitFor("a found server", 10000, () -> rows.getChildCount() == 1);
		assertTrue(device.texts().contains(text(LocaleStrings.IDS_ADDRESS) + ": 127.0.0.1  |  " + text(LocaleStrings.IDS_PORT) + ": " + port));
		click(rows.getChildAt(0));
		assertEquals(form, waitForScreen(ServerManagementActivity.class));
		// Picking a found server fills the form with its name, address and port.
		assertEquals("Stand-in TV Server", field(form, R.id.server_name_edit).getText().toString());
		assertEquals("127.0.0.1", field(form, R.id.address_edit).getText().toString());
		assertEquals(Integer.toString(port), field(form, R.id.port_edit).getText().toString());
		// The found server is also saved, as a second entry, and made the current server.
		assertEquals(2, settings().getServerSettingsList().size());
		assertEquals("Stand-in TV Server", settings().getServerSettings().serverName);
	}

	@Test
	public void aboutShowsTheAppsNameVersionAndWebLink() throws Exception {
		ServerManagementActivity form = newServerForm();
		click(form.findViewById(R.id.about_category));
		AboutActivity about = waitForScreen(AboutActivity.class);
		// The name and version shown are the ones the package manager reports for the app.
		assertEquals(about.getPackageManager().getApplicationLabel(about.getApplicationInfo()).toString(),
				((TextView) about.findViewById(R.id.about_name)).getText().toString());
		assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals(text(LocaleStrings.IDS_WEB_LINK), ((TextView) about.findViewById(R.id.about_link)).getText().toString());
	}
}

/*
 * Drives the send-to queue screen through the Recorded TV page against a TV server run for the
 * tests. Helpers open Recorded TV, look up a recording's object id in its list and queue that
 * recording on the server. Others open the queue, wait for its request_ready state and switch mode
 * between active items at position 0 and completed ones at position 1. Each test checks the
 * queue's rows column by column, matching creation and completion times against the range of
 * moments when the action happened.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravara.dvblink_common.ObjectRemover;
import com.bravara.dvblink_common.SendToAddItem;
import com.bravara.dvblink_common.SendToAddRequest;
import com.bravara.dvblink_common.Utils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import DVBLink.DVBLink.R;
import standin.launcher.Device;

/** Jobs of the send-to queue, opened from Recorded TV's queue icon: view active or completed, refresh, cancel. */
public class SendToQueueJobsTest extends AppTest {
	/**
	 * Set by openRecordedTV; objectId, shows and string all read from it, so each test must open
	 * Recorded TV first.
	 */
	private RecordedTVActivity rtv;

	/** Opens Recorded TV from the guide and waits for its list. */
	private void openRecordedTV() {
		click(openGuide().findViewById(R.id.recorded_bottom_button));
		rtv = waitForScreen(RecordedTVActivity.class);
		device.waitFor("the recordings", 20000, () -> rtv.state_ == RecordedTVActivity.RecordedTVActivityState.ERTAS_READY);
	}

	/** The recorded object of the recording titled so, as Recorded TV lists it. */
	private String objectId(String title) {
		// Walks every group and child of the expandable list and returns the first row whose title
		// matches, failing the test when none does.
		ExpandableListAdapter a = ((android.widget.ExpandableListView) rtv.findViewById(R.id.exp_list)).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				RecordedTVActivity.RecordedTVProgramInfo row = (RecordedTVActivity.RecordedTVProgramInfo) a.getChild(g, c);
				if (row.record_.VideoInfo.Title.equals(title))
					return row.record_.ObjectID;
			}
		throw new AssertionError("no recording " + title);
	}

	/** Sends a recording to a target on the server and returns the time it was sent. */
	private long send(String title, String target) throws Exception {
		SendToAddRequest request = new SendToAddRequest();
		SendToAddItem item = new SendToAddItem();
		item.objectId = objectId(title);
		item.target = target;
		request.add(item);
		// The time is read before the server call, so the row's creation time lies between it and
		// the moment shows runs.
		long now = Utils.CurrentUtc();
		serverCall(dp -> dp.SendToAddItem(request));
		return now;
	}

	private SendToQueueActivity openQueue() {
		click(rtv.findViewById(R.id.sendto_queue));
		SendToQueueActivity queue = waitForScreen(SendToQueueActivity.class);
		ready(queue);
		return queue;
	}

	private void ready(SendToQueueActivity queue) {
		// Polls for up to 20 seconds for the queue's request state, after the first load, a mode
		// change or a refresh.
		device.waitFor("the queue", 20000, () -> queue.state_ == queue.request_ready);
	}

	private void mode(SendToQueueActivity queue, int position) {
		click(queue.findViewById(R.id.mode_layout));
		// The mode list sits in a dialog; the click on the row at position picks 0 for active
		// items or 1 for completed ones, and ready waits for the reload it starts.
		ListView l = (ListView) Device.dialog().findViewById(R.id.pop_up_list_view);
		l.performItemClick(l.getChildAt(position), position, position);
		ready(queue);
	}

	private static List<String> row(SendToQueueActivity queue, int index) {
		// Columns come back in the order description, target, creation time, status, completion
		// time.
		View r = queue.table.getChildAt(index);
		return Arrays.asList(text(r, R.id.desc_text), text(r, R.id.target_text), text(r, R.id.creation_text), text(r, R.id.status_text), text(r, R.id.completion_text));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Whether text is the date and time, as the queue shows them, of a moment from "from" until now. */
	private boolean shows(String text, long from) {
		// Tries each value from "from" up to the current time in steps of one and formats it as
		// the queue does, so a shown time passes only if it falls in that range.
		for (long t = from, now = Utils.CurrentUtc(); t <= now; t++)
			if (text.equals(Utils.UtcToShortDateString(rtv, t) + " " + Utils.UtcToShortTimeString(rtv, t)))
				return true;
		return false;
	}

	private String string(String id) {
		return rtv.language_manager_.GetString(id);
	}

	@Test
	public void queueShowsActiveItemsThenTheCompletedOnesInTheModeSaved() throws Exception {
		// Lengthens the server's send-to step so the sent item stays pending for the whole test
		// instead of moving on.
		restartServer(xml -> xml.replace("send_to_step_seconds=\"2\"", "send_to_step_seconds=\"3600\""));
		openRecordedTV();
		long sent = send("Football Live", "target-cloud");
		send("Evening News", "target-tablet");
		// Taken before the object is removed, so the failed item's completion time must lie after
		// it.
		long removed = Utils.CurrentUtc();
		serverCall(dp -> dp.RemoveObject(new ObjectRemover(objectId("Evening News"))));
		SendToQueueActivity queue = openQueue();
		// Only Football Live is active; Evening News, whose recording was removed, is expected
		// among the completed items.
		assertEquals(1, queue.table.getChildCount());
		List<String> active = row(queue, 0);
		// An active item shows a single space as its completion time; the creation column is
		// compared with itself here and checked by shows below.
		assertEquals(Arrays.asList("Football Live (Sport Arena)", "Cloud folder", active.get(2), string(LocaleStrings.IDS_STATUS_PENDING), " "), active);
		assertTrue(active.get(2), shows(active.get(2), sent));

		mode(queue, 1);
		assertEquals(1, queue.table.getChildCount());
		List<String> completed = row(queue, 0);
		assertEquals(Arrays.asList("Evening News (Metro News)", "Tablet", completed.get(2), string(LocaleStrings.IDS_STATUS_FAILED), completed.get(4)), completed);
		assertTrue(completed.get(4), shows(completed.get(4), removed));
		// The pick is stored in settings as the mode's position, 1 for completed.
		assertEquals(1, new SettingsManager(queue).getValue("sendto_item_type", 0).intValue());
	}

	@Test
	public void refreshShowsWhatWasSentSinceTheQueueOpened() throws Exception {
		openRecordedTV();
		SendToQueueActivity queue = openQueue();
		// The queue starts empty, so the one row after refresh is the item sent while it was open.
		assertEquals(0, queue.table.getChildCount());
		send("Great Minds", "target-nas");
		click(queue.findViewById(R.id.refresh_queue));
		ready(queue);
		assertEquals(1, queue.table.getChildCount());
		assertEquals(Arrays.asList("Great Minds (Culture Plus)", "Home NAS"), row(queue, 0).subList(0, 2));
	}

	@Test
	public void queueOpenedWithoutTheTargetListLeavesTheTargetEmpty() throws Exception {
		openRecordedTV();
		send("Great Minds", "target-nas");
		// Started with an empty Intent, the queue gets no target list and shows an empty target
		// name.
		SendToQueueActivity queue = (SendToQueueActivity) start(SendToQueueActivity.class, new Intent());
		ready(queue);
		assertEquals(Arrays.asList("Great Minds (Culture Plus)", ""), row(queue, 0).subList(0, 2));
	}

	@Test
	public void cancelAsksThenMovesTheItemToTheCompletedAsCancelled() throws Exception {
		restartServer(xml -> xml.replace("send_to_step_seconds=\"2\"", "send_to_step_seconds=\"3600\""));
		openRecordedTV();
		send("Football Live", "target-nas");
		SendToQueueActivity queue = openQueue();
		// A tap on an active row asks for confirmation before anything is cancelled.
		click(queue.table.getChildAt(0));
		assertTrue(device.texts().contains(string(LocaleStrings.IDS_SENDTO_CONFIRM)));
		long cancelled = Utils.CurrentUtc();
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		// The cancelled item must leave the active list once the queue reloads.
		device.waitFor("the reloaded queue", 20000, () -> queue.state_ == queue.request_ready && queue.table.getChildCount() == 0);
		mode(queue, 1);
		List<String> completed = row(queue, 0);
		// Only description, target and status are compared; the completion time is checked by
		// shows against the moment of the cancel.
		assertEquals(Arrays.asList("Football Live (Sport Arena)", "Home NAS", string(LocaleStrings.IDS_STATUS_CANCELED)),
				Arrays.asList(completed.get(0), completed.get(1), completed.get(3)));
		assertTrue(completed.get(4), shows(completed.get(4), cancelled));
	}
}

package com.alnoto.nemo.activity;

import static com.alnoto.nemo.activity.Screens.await;
import static com.alnoto.nemo.activity.Screens.click;
import static com.alnoto.nemo.activity.Screens.dialogRoot;
import static com.alnoto.nemo.activity.Screens.idle;
import static com.alnoto.nemo.activity.Screens.next;
import static com.alnoto.nemo.activity.Screens.openFromMenu;
import static com.alnoto.nemo.activity.Screens.row;
import static com.alnoto.nemo.activity.Screens.rowAction;
import static com.alnoto.nemo.activity.Screens.shows;
import static com.alnoto.nemo.activity.Screens.startApp;
import static com.alnoto.nemo.activity.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.util.MusicUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * My rings, the ringtone picker, contacts' rings and the ring box, on rings made here, each
 * from the app's start: the main screen's More tab and its option menu.
 */
public class LocalRingsTest extends AppTest {

	private final Map<String, Long> rings = new LinkedHashMap<String, Long>();
	private final Map<String, Long> contacts = new LinkedHashMap<String, Long>();

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_SETTINGS);
		Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
		StorageConfig.setupDirectories(app);
		for (String title : new String[] {"Ring A", "Ring B", "Ring C", "Ring D"}) {
			rings.put(title, addRing(title));
		}
		for (String name : new String[] {"Alice", "Bob", "Carol"}) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
			values.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
			contacts.put(name, ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values)));
		}
	}

	/** The screen an item of the option menu opens (the More tab's screen holds the menu). */
	private static <T extends Activity> T fromMenu(int itemId, Class<T> type) {
		MoreActivity more = tab(startApp(), 4, MoreActivity.class);
		openFromMenu(more, itemId);
		return next(more, type);
	}

	/** A short WAV file in the download folder, known to the media store as music. */
	static long addRing(String title) throws IOException {
		File file = new File(StorageConfig.downloadDir, title + ".wav");
		byte[] wav = new byte[44 + 8000];
		System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
		int[] header = {36 + 8000, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 16000, 0x00100002, 0x61746164, 8000};
		for (int i = 0; i < header.length; i++) {
			for (int b = 0; b < 4; b++) {
				wav[4 + i * 4 + b] = (byte) (header[i] >> (8 * b));
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(20000, 0));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, "Nemo");
		values.put(MediaStore.Audio.AudioColumns.DURATION, 20000);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
		values.put(MediaStore.MediaColumns.SIZE, wav.length);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		return ContentUris.parseId(uri);
	}

	private Uri ringUri(String title) {
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rings.get(title));
	}

	private long currentRingtoneId() {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	/** The media store ids kept in the ring box's table. */
	private static List<Long> boxTable() {
		List<Long> ids = new ArrayList<Long>();
		try (Cursor c = AppContext.getInstance().getThemeDatabase().queryRows(RingDatabase.TABLE_RINGBOX,
				new String[] {"mediastore_id"}, null, null, null, null, "_id")) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		}
		return ids;
	}

	@Test
	public void myRingsAreGroupedPlayAndDelete() {
		EveRingToneManagerActivity manager = fromMenu(R.id.menu_ring_manager, EveRingToneManagerActivity.class);
		await(() -> shows(manager, "Ring D"));
		ExpandableListView list = manager.findViewById(R.id.expandablelist);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		assertEquals(3, groups.getGroupCount());
		assertEquals(4, groups.getChildrenCount(2));

		row(list, "Ring A").findViewById(R.id.viewItem).performClick();
		await(() -> MusicUtils.getCurrentSong() != null && "Ring A".equals(MusicUtils.getCurrentSong().title)
				&& MusicUtils.playbackService.isPlaying());

		row(list, "Ring B").findViewById(R.id.radioBtn).performClick();
		idle();
		row(list, "Ring B").findViewById(R.id.deleteText).performClick();
		idle();
		click(dialogRoot(), "确定");
		File deleted = new File(StorageConfig.downloadDir, "Ring B.wav");
		await(() -> !deleted.exists() && groups.getChildrenCount(2) == 3);
		assertFalse(shows(manager, "Ring B"));
		assertTrue(shows(manager, "Ring C"));
	}

	/** Picks the ring in the picker the screen opened for a result, and hands the result back to the screen. */
	private static void pick(Activity screen, String title) {
		Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		EveRingToneActivity picker = next(screen, EveRingToneActivity.class);
		ExpandableListView list = picker.findViewById(R.id.expandablelist);
		await(() -> shows(picker, title));
		View row = row(list, title);
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
		row(list, title).findViewById(R.id.btnSet).performClick();
		idle();
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	@Test
	public void theMoreTabsPickerSetsThePickedRingAndCancelSetsNone() {
		assertEquals(EveRingToneActivity.class.getName(), new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
				.resolveActivity(app.getPackageManager()).getClassName());
		MoreActivity more = tab(startApp(), 4, MoreActivity.class);
		more.findViewById(R.id.incallring).performClick();
		pick(more, "Ring B");
		assertEquals(ringUri("Ring B"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertTrue(shows(more, "Ring B"));

		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		more.findViewById(R.id.alarmring).performClick();
		Intent request = shadowOf(more).peekNextStartedActivityForResult().intent;
		EveRingToneActivity cancelled = next(more, EveRingToneActivity.class);
		await(() -> shows(cancelled, "Ring B"));
		cancelled.onBackPressed();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent());
		shadowOf(more).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void onADualSimPhoneTheMoreTabsRowsKeepTheirTypesAndClosingReleasesTheirReceiver() {
		MainActivity main = startApp();
		MoreActivity more = tab(main, 4, MoreActivity.class);
		MusicUtils.ringtoneType2 = 8; // a ROM's ringtone type of the second SIM
		UserInfo.insertSim = 1;
		more.findViewById(R.id.alarmring).performClick();
		pick(more, "Ring B");
		assertEquals(ringUri("Ring B"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		more.findViewById(R.id.msgring).performClick();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(more).peekNextStartedActivityForResult().requestCode);

		main.getLocalActivityManager().dispatchDestroy(true);
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
			assertFalse(registered.getBroadcastReceiver() instanceof MoreActivity.SettingsReceiver);
	}

	@Test
	public void aRingSetForTwoContactsIsTheirCustomRingtone() {
		EveContactsMgrActivity manager = fromMenu(R.id.menu_contacts, EveContactsMgrActivity.class);
		ListView list = manager.findViewById(R.id.favoriteListView);
		await(() -> shows(manager, "添加联系人"));
		row(list, "添加联系人").findViewById(R.id.viewItem).performClick();
		EveContactsAddActivity add = next(manager, EveContactsAddActivity.class);
		ListView people = add.findViewById(R.id.ringtoneListView);
		await(() -> shows(add, "Carol"));
		((CheckBox) row(people, "Alice").findViewById(R.id.checkbox)).performClick();
		((CheckBox) row(people, "Bob").findViewById(R.id.checkbox)).performClick();
		click(add.getWindow().getDecorView(), "确定");
		assertTrue(add.isFinishing());
		await(() -> shows(manager, "Bob"));
		assertFalse(shows(manager, "Carol"));

		for (String name : new String[] {"Alice", "Bob"}) {
			rowAction(list, name, R.id.btnChangeRing);
			pick(manager, "Ring C");
		}
		assertEquals(ringUri("Ring C").toString(), customRingtone(contacts.get("Alice")));
		assertEquals(ringUri("Ring C").toString(), customRingtone(contacts.get("Bob")));
		assertNull(customRingtone(contacts.get("Carol")));
	}

	private String customRingtone(long contact) {
		try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts.CUSTOM_RINGTONE}, "_id=" + contact, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	@Test
	public void theRingBoxTakesTurnsAfterEachCall() throws Exception {
		EveRingBoxActivity box = fromMenu(R.id.menu_ringbox, EveRingBoxActivity.class);
		Screens.tap(box.findViewById(R.id.btnMode));
		assertEquals(RingBoxManager.MODE_SEQUENTIAL, AppContext.ringBox.mode);
		ListView list = box.findViewById(R.id.favoriteListView);
		row(list, "添加").findViewById(R.id.viewItem).performClick();
		EveRingToneSelectActivity select = next(box, EveRingToneSelectActivity.class);
		ExpandableListView choices = select.findViewById(R.id.expandablelist);
		await(() -> choices.getExpandableListAdapter() != null);
		for (String title : new String[] {"Ring A", "Ring B", "Ring D"}) {
			((CheckBox) row(choices, title).findViewById(R.id.selectCheckbox)).performClick();
		}
		app.sendBroadcast(new Intent("download_finished")); // a download ends: my rings stay listed
		idle();
		assertTrue(shows(select, "Ring C"));
		click(select.getWindow().getDecorView(), "确定");
		assertTrue(select.isFinishing());
		await(() -> AppContext.ringBox.getRings().size() == 3 && shows(box, "Ring D"));

		row(list, "Ring B").findViewById(R.id.btnRemove).performClick();
		idle();
		assertEquals(2, AppContext.ringBox.getRings().size());
		assertEquals(Arrays.asList(rings.get("Ring A"), rings.get("Ring D")), boxTable());
		assertFalse(shows(box, "Ring B"));

		box.findViewById(R.id.btnRingCall).performClick();
		idle();
		long first = currentRingtoneId();
		assertTrue(first == rings.get("Ring A") || first == rings.get("Ring D"));
		call();
		long second = currentRingtoneId();
		assertEquals(first == rings.get("Ring A") ? rings.get("Ring D") : rings.get("Ring A"), Long.valueOf(second));
		call();
		assertEquals(first, currentRingtoneId());
	}

	/** A call rings and ends: PHONE_STATE ringing, then idle, as the telephony service sends it. */
	private void call() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE}) {
			shadowOf(telephony).setCallState(state, "10086");
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_IDLE
							? TelephonyManager.EXTRA_STATE_IDLE : TelephonyManager.EXTRA_STATE_RINGING));
			idle();
		}
	}

	@Test
	public void aFullRingBoxTakesNoMore() throws Exception {
		for (int i = 0; i < 48; i++) {
			addRing("Filler " + i);
		}
		EveRingBoxActivity box = fromMenu(R.id.menu_ringbox, EveRingBoxActivity.class);
		ArrayList<RingWrapper> filler = new ArrayList<RingWrapper>();
		for (RingWrapper ring : AppContext.getInstance().getThemeDatabase().getDownloadedRings()) {
			if (ring.title.startsWith("Filler")) {
				filler.add(ring);
			}
		}
		assertTrue(AppContext.ringBox.addRings(filler));
		idle();
		ListView list = box.findViewById(R.id.favoriteListView);
		list.setSelection(list.getCount() - 1);
		idle();
		row(list, "添加").findViewById(R.id.viewItem).performClick();
		EveRingToneSelectActivity select = next(box, EveRingToneSelectActivity.class);
		ExpandableListView choices = select.findViewById(R.id.expandablelist);
		await(() -> choices.getExpandableListAdapter() != null);
		CheckBox[] boxes = new CheckBox[3];
		String[] titles = {"Ring A", "Ring B", "Ring C"};
		for (int i = 0; i < 3; i++) {
			boxes[i] = row(choices, titles[i]).findViewById(R.id.selectCheckbox);
			boxes[i].performClick();
		}
		assertTrue(boxes[0].isChecked());
		assertTrue(boxes[1].isChecked());
		assertFalse(boxes[2].isChecked());
		click(select.getWindow().getDecorView(), "确定");
		assertEquals(50, AppContext.ringBox.getRings().size());
	}
}

/*
 * Shows the pending push messages from the shared GetuiIntentService.dataList as a list, newest
 * first, in a window that can appear over the lock screen. refreshList rebuilds the adapter from
 * that list in onCreate and again on every onResume, and finishes the activity once the list is
 * empty. A row click or the OK button cancels every stored notification and brings GameActivity
 * forward, while the close button only dismisses. All three actions empty the shared list; Home
 * presses just finish. Each message's row height is measured once and stored on its PushData so
 * setListViewHeight can size the list.
 */
package com.solrolin.netgame.arpg.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solrolin.netgame.arpg.main.receiver.HomeWatcherReceiver;
import com.solrolin.netgame.arpg.plugin.UnityPlugin;
import com.solrolin.netgame.arpg.thirdparty.getui.GetuiIntentService;
import com.solrolin.netgame.arpg.thirdparty.getui.PushData;
import com.solrolin.netgame.arpg.util.CommonUtil;
import com.solrolin.netgame.arpg.util.NotificationUtil;
import com.norvofen.union.extend.util.Logger;
import com.norvofen.union.extend.util.ResUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertActivity extends Activity implements View.OnClickListener, HomeWatcherReceiver.OnHomePressedListener{
	private TextView titleText;
	private Button okBtn;
	private ImageButton closeBtn;
	private HomeWatcherReceiver mHomeWatcher;
	private ListView listView;

	/**
	 * Longer messages are cut and given "..."; a 60-character message shows as its first 55
	 * characters plus three dots.
	 */
	final int maxMsgLength = 55;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Any failure while inflating or binding views lands in the catch and closes the activity,
		// for example a view that is not found leading to a NullPointerException.
		try {
			// Lets the window show above the lock screen and dismiss a non-secure keyguard;
			// onClick clears these flags again.
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			setContentView(ResUtil.getLayoutIdByName("netgame_alert_layout", this));
			titleText = findViewById(ResUtil.getIdByName("alertTitle", this));
			titleText.setText(UnityPlugin.getAppName(this));
			okBtn = findViewById(ResUtil.getIdByName("alert_ok_btn", this));
			okBtn.setOnClickListener(this);
			okBtn.getBackground().setAlpha(255);
			closeBtn = findViewById(ResUtil.getIdByName("alert_close_btn", this));
			closeBtn.setOnClickListener(this);
			closeBtn.getBackground().setAlpha(255);
			listView = findViewById(ResUtil.getIdByName("alert_lv", this));
			refreshList();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.d("弹窗失败，关掉窗口");
			finish();
		}
	}

	/**
	 * Each call builds a new adapter from the current contents of dataList, so later additions
	 * appear only after the next refresh, such as the one in onResume.
	 */
	void refreshList() {
		MyAdapter adpter = new MyAdapter(this, getData(), ResUtil.getLayoutIdByName("netgame_alert_list", this),
				new String[] { "title", "msg", "time" }, new int[] { ResUtil.getIdByName("alert_title_txt", this),
				ResUtil.getIdByName("alert_info_txt", this), ResUtil.getIdByName("alert_time_txt", this) });
		listView.setAdapter(adpter);
		adpter.notifyDataSetChanged();
		// The clicked position is ignored: any row cancels all notifications, finishes the alert,
		// opens the game and empties the shared list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (PushData data : GetuiIntentService.dataList) {
					NotificationUtil.removeNotification(AlertActivity.this, data.notifyId);
				}
				finish();
				Intent intent = new Intent(AlertActivity.this, GameActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				GetuiIntentService.dataList.clear();
			}
		});
		// 如果已经没有了，则关闭窗口
		if (GetuiIntentService.dataList.size() == 0) {
			finish();
		}
	}

	/**
	 * Sizes the list to the stored heights of at most the three newest entries (the top rows) plus
	 * 10 dp, so more rows scroll instead of growing the dialog. Unmeasured entries count 0.
	 */
	void setListViewHeight() {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		int count = adapter.getCount();
		if (count > 3)
			count = 3;
		for (int i = 0; i < count; i++) {
			// Row i shows dataList index size - i - 1, the same mapping getData and MyAdapter use.
			totalHeight += Math.max(0, GetuiIntentService.dataList.get(GetuiIntentService.dataList.size() - i - 1).height);
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// For example, stored heights of 120, 130 and 110 px give 360 px plus 10 dp converted to
		// pixels.
		params.height = totalHeight + CommonUtil.dip2px(this, 10);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (GetuiIntentService.dataList != null) {
			// Walking from the end puts the last-added message in row 0; MyAdapter and
			// setListViewHeight depend on this reversed order.
			for (int i = GetuiIntentService.dataList.size() - 1; i >= 0; i--) {
				PushData data = GetuiIntentService.dataList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				String msg = data.msg;
				if (msg.length() > maxMsgLength) {
					msg = msg.substring(0, maxMsgLength) + "...";
				}
				map.put("msg", msg);
				map.put("title", data.title);
				Date date = new Date(data.tick);
				// tick is read as epoch milliseconds and shown as 24-hour hours and minutes in the
				// default time zone, without the date.
				map.put("time", new SimpleDateFormat("HH:mm").format(date));
				list.add(map);
			}

		}
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new watcher is created and started on each resume and stopped in onPause, so Home
		// presses are handled only while the alert is in the foreground.
		mHomeWatcher = new HomeWatcherReceiver(this);
		mHomeWatcher.setOnHomePressedListener(this);
		mHomeWatcher.startWatch();
		refreshList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHomeWatcher.setOnHomePressedListener(null);
		mHomeWatcher.stopWatch();
	}

	@Override
	public void onClick(View v) {
		// These flags are cleared whichever button was pressed, so the window no longer stays over
		// the lock screen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); // 清除锁屏
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);// 初始化锁屏状态
		if (v == closeBtn) {
			finish();
		} else if (v == okBtn) {
			for (PushData data : GetuiIntentService.dataList) {
				NotificationUtil.removeNotification(this, data.notifyId);
			}
			// 打开游戏
			Intent intent = new Intent(this, GameActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// Runs for both buttons, so closing also discards the messages while their system
		// notifications remain.
		GetuiIntentService.dataList.clear();
	}

	@Override
	public void onHomePressed() {
		finish();
	}

	@Override
	public void onHomeLongPressed() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so key-down events are neither consumed here nor
		// given the default Activity handling.
		return false;
	}

	class MyAdapter extends SimpleAdapter {

		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View mView = super.getView(position, convertView, parent);
			// Position p maps back to dataList index size - p - 1 because getData reversed the
			// list; the range check covers a shared list that shrank after the adapter was built.
			final int index = GetuiIntentService.dataList.size() - position - 1;
			if (index >= 0 && index < GetuiIntentService.dataList.size()) {
				// -1 marks an entry whose row has not been measured; once a height is stored,
				// recycled rows skip the listener.
				if (GetuiIntentService.dataList.get(index).height == -1) {
					mView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// The listener removes itself on the first pre-draw, when the row is
							// already measured, stores that height and resizes the list; returning
							// true lets the draw go ahead.
							mView.getViewTreeObserver().removeOnPreDrawListener(this);
							int h = mView.getMeasuredHeight();
							GetuiIntentService.dataList.get(index).height = h;
							setListViewHeight();
							return true;
						}
					});
				}
			}

			return mView;
		}
	}
}

/*
 * Shows the user's ringback-tone list, flipping between child views for the error, loading, list,
 * empty and not-logged-in states. loadCrbtList starts a QueryTask, whose background step fills a
 * list through one of two account back ends and whose result step picks which child to show. A
 * broadcast receiver registered in the constructor reloads the list when an order broadcast
 * arrives, through a handler delay. stopListening undoes both the receiver and any pending reload,
 * and runs itself when the exit broadcast arrives.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.cmmusic.MusicApiBase;
import com.alnoto.nemo.cmmusic.MusicApiWrapper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.CustomToast;

import java.util.ArrayList;

public class EveCRBTView extends ViewFlipper{
	private static final String TAG = "EveCRBTManagerView";
	private EveOnlineErrorView errorView;
	private EveCuNotLoginView notLoginView;
	private EveCRBTListView listView;
	private Context context;
	private boolean loadPending = true;
	
	/**
	 * These values are passed straight to setDisplayedChild as child indices, so the children in
	 * the inflated layout must appear in this order.
	 */
	private static final int STATE_NO_NETWORK = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_LIST = 2;
	private static final int STATE_EMPTY = 3;
	private static final int STATE_NOT_LOGIN = 4;
	private final int initialState = STATE_NO_NETWORK;
	
	public EveCRBTView(Context context) {
		this(context, null);
	}
	
	public EveCRBTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		View rootView = View.inflate(context, AppContext.getLayoutId("eve_crbt_view"), this);
		errorView = (EveOnlineErrorView) rootView.findViewById(AppContext.getViewId("errorView"));
		notLoginView = (EveCuNotLoginView) rootView.findViewById(AppContext.getViewId("notLoginView"));
		
		listView = (EveCRBTListView) rootView.findViewById(AppContext.getViewId("listView"));
		// Starts on child 3, the empty view, until the first query finishes.
		setDisplayedChild(STATE_EMPTY);

		errorView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadCrbtList(true);
			}
		});
		
		notLoginView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadCrbtList(true);
			}
		});
		
		registerAppReceiver();
	}

	/**
	 * A call with explict false loads only the first time, while loadPending is still true; the
	 * error and not-logged-in views pass true to force a retry.
	 */
	public void loadCrbtList(boolean explict)
	{
		if(loadPending || explict) { 
			setDisplayedChild(STATE_LOADING);
			
			QueryTask queryTask = new QueryTask();
			queryTask.execute();
			loadPending = false;
		}
	}
	
	public void refreshListView()
	{	
		if (listView.getEveAdapter() != null)
			listView.getEveAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Runs the query off the main thread; the entry list and loggedIn it fills there are read by
	 * showResult on the main thread once the task completes.
	 */
	private class QueryTask extends AsyncTask<Void, Void, Boolean> {	
		private ArrayList<EveCategoryEntry> crbtEntries = new ArrayList<EveCategoryEntry>();
		private MusicApiBase crbtManager = new MusicApiBase(context);
		private MusicApiWrapper crbtQuery = new MusicApiWrapper();
		private boolean loggedIn;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return queryCrbt(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}
		
		protected Boolean queryCrbt(Void... params) {
			if(AppContext.useMusicApi){
				// The list handed over here is the same one showResult later reads, so the manager
				// adds the loaded entries to it.
				crbtManager.onCategoriesLoaded(crbtEntries);
				// busy-waits until the manager reports that the query has finished
				while(!crbtManager.hasFlag()) {
					Logger.info(TAG, "QueryTask doInBackground...");
				}
				// Once the flag is set, isRunning gives the task's success result.
				return crbtManager.isRunning();
			}
			if(AppContext.useCuAccount){
				PrefStore store = new PrefStore(context);
				loggedIn = store.getBoolean("cuIsLogin", false);
				if(loggedIn){
					String token = store.getString("cuAccess_token", null);
					// A logged-in state with no stored token counts as failure, and the no-network
					// or empty child is shown instead.
					if(token == null)
						return false;
					return crbtQuery.saveCategories(crbtEntries, token);
				}
			}
			
			return false;	
		}
		
		/**
		 * Checks run in order: a list with entries, then no network, then not logged in, then
		 * empty. For example, with only the account back end on and no login, queryCrbt returns
		 * false; with a network, child 4 is shown.
		 */
		protected void showResult(Boolean result) {
			if(result && crbtEntries.size() > 0){
				listView.setCrbtList(crbtEntries);
				setDisplayedChild(STATE_LIST);
			}else if(!Helper.isNetworkConnected())
				setDisplayedChild(STATE_NO_NETWORK);
			else if(AppContext.useCuAccount && !AppContext.useMusicApi && !loggedIn)
				setDisplayedChild(STATE_NOT_LOGIN);
			else if(crbtEntries.size() <= 0)
				setDisplayedChild(STATE_EMPTY);
			else{
				// Reached only when the query failed but entries were still added; a non-empty
				// order id is shown as a toast before falling back to the error child.
				if(crbtManager.getOrderId() != null && crbtManager.getOrderId().length() > 0){
					CustomToast.makeToast(context, crbtManager.getOrderId(), Toast.LENGTH_LONG).show();
				}
				setDisplayedChild(STATE_NO_NETWORK);
			}

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Built as a field, so it handles messages on the looper of the thread that constructs the
	 * view; message 0 forces a reload.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				loadCrbtList(true);
			}
		}
	};
	
	public void stopListening() {
		try {
			// Any exception is swallowed, so calling this twice, or after the receiver was already
			// removed, does no harm.
			context.unregisterReceiver(appReceiver);
		} catch (Exception e) {
		}
		// Drops a reload that is still queued, so it cannot run after the view stops listening.
		refreshHandler.removeMessages(0);
	}
	
	protected BroadcastReceiver appReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info(TAG, "mAppReceiver action = " + action);
			if (action == null)
				return;
			if (action.equals("com.alnoto.nemo.ExitApp")) {
				stopListening();
			} else if(action.equals(MusicApiBase.ORDER_PACKAGE)){
				// The reload is sent as message 0 with a 100 ms delay, not run straight away.
				refreshHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	public void registerAppReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoto.nemo.ExitApp");
		filter.addAction(MusicApiBase.ORDER_PACKAGE);
		context.registerReceiver(appReceiver, filter);
	}

}

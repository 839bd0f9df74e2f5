/*
 * Holds the state of an order request (mobile number, product code, order id, action type and
 * result), read through getters, plus a flag that callers poll with hasFlag. The query and setup
 * methods answer false or null straight away. onCategoriesLoaded and the fetch methods also raise
 * the flag, so a caller waiting on hasFlag moves on. OrderTask reports an order outcome to
 * EveOnlineApiImpl on a background thread. handler exists only after initHandler is called.
 */
package com.alnoto.nemo.cmmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;

import java.util.ArrayList;

/**
 * Stands in for the China Mobile CMMusic SDK (CRBT query/order), which is not available:
 * no CM service answers, so every query ends at once with no result.
 */
@SuppressLint("HandlerLeak")
public class MusicApiBase {
	public static String DEFAULT_CODE = "000000";
	public static String IMPL_TAG = "CMMusicApiImpl";
	public static String ORDER_PACKAGE = "com.hmusic.order.crbt";
    public static String ORDER_MONTH_PACKAGE = "com.hmusic.order.crbt.mouth";
    public static String UNORDER_MONTH_PACKAGE = "com.hmusic.unorder.crbt.mouth";
    
    public static final int RESULT_NONE = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 2;
    /**
     * STATE_ and ACTION_ values are distinct powers of two, so they can be or-ed into one int and
     * tested with &.
     */
    public static final int STATE_ORDERED = 4;
    public static final int STATE_UNORDERED = 8;
    public static final int CODE_88 = 88;
    public static final int CODE_888 = 888;
    public static final int ACTION_CHECK = 16;
    public static final int ACTION_ORDER = 32;
    public static final int ACTION_UNORDER = 64;
    /**
     * MODE_4096 equals TYPE_4096 and MODE_8192 equals TYPE_8192, so a MODE_ value and a TYPE_
     * value put into one int cannot be told apart.
     */
    public static final int MODE_4096 = 4096;
    public static final int MODE_16384 = 16384;
    public static final int MODE_8192 = 8192;
    public static final int TYPE_128 = 128;
    public static final int TYPE_256 = 256;
    public static final int TYPE_512 = 512;
    public static final int TYPE_1024 = 1024;
    public static final int TYPE_2048 = 2048;
    public static final int TYPE_4096 = 4096;
    public static final int TYPE_8192 = 8192;
    
    /**
     * Starts false and only ever changes to true, through onCategoriesLoaded or a fetch method;
     * nothing here clears it, so hasFlag stays true for the life of this object.
     */
    private boolean flagState;
    private String mobileNo;
    private MainHandler handler;
    /**
     * Only the constructor assigns it, to false; setRunning returns false without touching it.
     */
    private boolean running;
    private Context context;
    private String productCode;
    private String orderId;
    private int actionType;
    String crbtProductId = "<crbt-product-id>";
    String crbtUnorderId = "<crbt-unorder-id>";
    private String result;
    
    public String getProductCode() {
        return this.productCode;
    }
    public String getResult() {
        return this.result;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    public boolean hasFlag() {
        return this.flagState;
    }
    
    public String getMobileNo() {
        return this.mobileNo;
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so call this on a thread that has one,
     * such as the main thread; before this call handler is null.
     */
    public void initHandler(){
    	handler = new MainHandler();
    }

    public String getOrderId() {
        return this.orderId;
    }
    
    public MusicApiBase(Context context) {
        running = false;
        this.context = null;
        productCode = null;
        orderId = null;
        mobileNo = null;
        actionType = 0;
        result = null;
        flagState = false;
        this.context = context;
    }
    
    public String queryUrl(String id) { return null; }
    
    // No CMMusic SDK here: each query ends at once with no answer, so callers waiting on hasFlag() go on
    public void onCategoriesLoaded(ArrayList<EveCategoryEntry> categories) { flagState = true; }
    
    public boolean initialize(Context context) { return false; }
    
    public boolean openSession(String id, String value) { return false; }
    
    public boolean setFlagForCode(String id, boolean flag) { return false; }
    
    public boolean setRunning(boolean flag) { return false; }
    
    public String queryName(String id) { return null; }
    
    public boolean checkState(String id, boolean flag) { return false; }
    
    public boolean checkCode(String id) { return false; }
    
    public String fetchResult(String id, boolean flag) { flagState = true; return null; }
    
    public boolean isValidProduct(String id) { return false; }
    
    public String fetchOrderId(String id, boolean flag) { flagState = true; return null; }
    
    public boolean isOrderable(String id) { return false; }
    
    public String fetchMobile(String id, boolean flag) { flagState = true; return null; }
    
    public String queryPrice(String id) { return null; }
    
    public String fetchFlag(String id, boolean flag) { flagState = true; return null; }
    
    
    
    /**
     * AsyncTask runs doInBackground on a worker thread, which keeps the upload in runOrder off the
     * UI thread.
     */
    private class OrderTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return runOrder(params);
        }
        
        /**
         * state is 1 when productCode equals DEFAULT_CODE ("000000") and 0 otherwise. It goes to
         * uploadClResultMessage with mobileNo, actionType, orderId and the tag "cm". productCode
         * must be non-null here or equals throws. The result is true whatever the upload does.
         */
        public Boolean runOrder(Void... params) {
            int state = 0;
            EveOnlineApiImpl api = new EveOnlineApiImpl();
            if (productCode.equals(DEFAULT_CODE)) {
                state = 1;
            }
            api.uploadClResultMessage(mobileNo, actionType, state, orderId, "cm");
            return true;
        }
    }
    

    private class MainHandler extends Handler {
    	@Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    }
}

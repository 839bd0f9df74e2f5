/*
 * Keeps one ring, built from a category entry or a RingWrapper, and runs the user flows around it:
 * downloading the audio file, registering it with the media store, applying it as ringtone,
 * notification, alarm or SMS tone or adding it to the ring box, and ordering it as a color ring
 * through the carrier services. Each flow starts from a public method on the UI thread, shows a
 * dialog or toast, does network or disk work in an inner AsyncTask or LoadingTask, and reports
 * back through toasts, dialogs and broadcasts. The tasks share the outer object's fields:
 * downloadUrl, destinationFile, pendingTypeFlags, isDownloading, mediaStoreId and downloadedRing
 * are written by one step and read by the next, so one instance carries a ring through a whole
 * flow. Ordering follows its own chain: confirm or phone input, order task, then error handling
 * that may query, open or pay for the service and order again.
 */
package com.alnoto.nemo.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.DialogUtils;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveContactsAddActivity;
import com.alnoto.nemo.activity.EveShareActivity;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.api.http.HttpCaller;
import com.alnoto.nemo.api2.CrbtService;
import com.alnoto.nemo.api2.PackageCrbtService;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.cmmusic.MusicApiBase;
import com.alnoto.nemo.cmmusic.MusicApiWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.CustomToast;

import java.io.Serializable;

public class ColorRingOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = "EveCailing";
    /**
     * Serves both as the broadcast action and as the extra key whose value is ringId.
     * DownloadRingTask sends it on success and on failure, and ScanMediaTask sends it after every
     * scan.
     */
    public static final String ACTION_DOWNLOAD_FINISHED = "download_finished";
    
    public static final String ACTION_SET_RINGTONE_SUCCESS = "com.alnoto.nemo.SET_RINGTONE_SUCCESS";
    /**
     * OpenCrbtTask broadcasts this action after every attempt, with EXTRA_OPEN_CRBT_SUCCESS
     * holding true only when the subscription call succeeded.
     */
    public static final String ACTION_OPEN_CRBT = "com.alnoto.nemo.open.crbt";
    public static final String EXTRA_OPEN_CRBT_SUCCESS = "isOpenCrbtSuccess";
    
    /**
     * ringId is the online id: it is handed to the download-URL call, written into the saved
     * record as onlineSongId, reported to stats and sent as the extra of the download-finished
     * broadcast.
     */
    public String ringId, ringName, artistName;
    public String downloadKey, downloadUrl;
    /**
     * Taken from opMusicId or from subtitle, depending on the constructor. CustomOrderTask passes
     * it as the first argument of orderCrbt, and when it is non-empty a downloaded ring with zero
     * duration gets the default duration of 48000.
     */
    public String singerName;
    /**
     * OrderCrbtTask passes both to checkOrderStatus; a null songId stops checkSongIdThenOrder
     * before any dialog appears.
     */
    public String ringTypeCode, songId;
    public int ringTypeFlag;
    public String ringUrlSource;
    /**
     * Local path of the audio file. It is set from an existing file in downloadAndSetRing, built
     * from name, artist and URL extension in DownloadRingTask, or set from the entry's local path
     * in the ringtone dialog, and then read by the scan tasks and the record they build.
     */
    public String destinationFile;
    /**
     * Starts at -1 and is only reported to stats by OrderCrbtTask, as a decimal string.
     */
    public int orderType = -1;
    public RingWrapper ringWrapper;
    /**
     * Media-store-backed record of the downloaded file: filled by MediaScanClient when a scan
     * returns a URI, otherwise built in the tasks' onPostExecute. Once it is non-null, later
     * completions reuse it instead of building a new one.
     */
    public RingWrapper downloadedRing;
    /**
     * Defaults to the slot in UserInfo.cmSlot unless that is -1, in which case UserInfo.defaultSim
     * is used. Only the download dialog title reads it.
     */
    private int simIndex = UserInfo.cmSlot != -1 ? UserInfo.cmSlot : UserInfo.defaultSim;
    
    public EveCategoryEntry categoryEntry;
    
    public String ringExtra;
    
    /**
     * True from startDownload until DownloadRingTask.onPostExecute; while it is set,
     * downloadAndSetRing only updates pendingTypeFlags and shows a toast instead of starting a
     * second download.
     */
    public boolean isDownloading = false;
    // bit flags: 1 ringtone, 8 ringtone2, 2 notification, 16 notification2, 4 alarm, 512 sms, 64 add to ring box
    public int pendingTypeFlags;
    /**
     * -1 means the media store id is not yet known. The scan code resets it to -1 and polls it
     * until MediaScanClient.onScanCompleted copies in a real id.
     */
    public long mediaStoreId = -1;
    /**
     * Created lazily and kept for later scans; both scan paths share the pair, and the client
     * calls back into mediaScanner, so the two fields belong together.
     */
    private MediaScanClient scanClient;
    private MediaScannerConnection mediaScanner;
    
    /**
     * Set by downloadAndSetRing and showSetRingtoneDialog. ScanMediaTask and saveDownloadedFile
     * read this field instead of taking a parameter, and both callers of scanMediaFile in this
     * class assign it first.
     */
    EveBaseActivity activity;
    
    /**
     * Matches exactly 11 characters: a leading 1, one character from the class [3,8,5,7], then
     * nine digits. A 10-digit input fails it.
     */
    String PHONE_PATTERN = "^1[3,8,5,7]{1}\\d{9}$";
    
    
    /**
     * Leaves every field at its declared default, so orderType stays -1 and simIndex comes from
     * UserInfo as above.
     */
    public ColorRingOrder() {
    	
    }
    
    /**
     * Copies the entry's fields into the order and keeps the entry itself. ringWrapper is null, so
     * the dialogs and tasks take their categoryEntry branches.
     */
    public ColorRingOrder(EveCategoryEntry item) {
    	ringId = item.getId();
        ringName = item.getName();
        artistName = item.getSinger();
        singerName = item.opMusicId;
        ringTypeCode = item.resourceId;
        songId = item.contentId;
        ringTypeFlag = item.provider;
        ringUrlSource = item.fileUrl;
        ringWrapper = null;
        orderType = -1;
        categoryEntry = item;
    }

    /**
     * orderType is written twice; the final value is item.categoryId. songId and ringTypeCode stay
     * null here, so checkSongIdThenOrder shows its empty-id toast for orders built this way.
     */
    public ColorRingOrder(RingWrapper item) {
        ringId = item.onlineSongId;
        ringName = item.title;
        artistName = item.artist;
        singerName = item.subtitle;
        ringTypeFlag = item.categoryType;
        ringUrlSource = item.url;
        orderType = -1;
        ringWrapper = item;
        ringExtra = item.category;
        orderType = item.categoryId;
    }
    
    /**
     * Affects only which SIM name and color the download dialog title uses.
     */
    public void setSimIndex(int sim) {
    	simIndex = sim;
    }
    
    /**
     * Lets the user pick a SIM before ordering. OK maps the first radio button to simIndex 0 and
     * anything else to 1, then calls orderByCarrier with a null provider, which always leads to
     * the confirmation path.
     */
    public void showSelectSimDialog(
            final Activity activity) {
	    AlertDialogBase dialog = new AlertDialogBase(activity);
	    View view = activity.getLayoutInflater().inflate(
	            R.layout.eve_select_sim_dialog, null);
	    dialog.setView(view);
	    final RadioButton sim1 = (RadioButton) view.findViewById(R.id.sim1);
	
	    dialog.setTitle(R.string.online_cailing);
	    dialog.setButton2(
	            activity.getResources().getString(R.string.dialog_ok),
	            new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	if(sim1.isChecked()){
	                		simIndex = 0;
	                	} else {
	                		simIndex = 1;
	                	}
	                	Logger.info(TAG,
		    	                "showSelectOrderCRBT mSim1.isChecked()="
		    	                        + sim1.isChecked());
	                    orderByCarrier(null, activity);
	                }
	            });
	    dialog.setButton(
	            activity.getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
	    dialog.show();
	}
    
    /**
     * A provider equal to "ct", ignoring case, goes to phone-number input and CustomOrderTask; any
     * other value, null included, goes through checkSongIdThenOrder to OrderCrbtTask.
     */
    public void orderByCarrier(String provider, Activity activity) {
    	if("ct".equalsIgnoreCase(provider)){
    		showCtPhoneInput(activity);
    	}
    	else{
    		checkSongIdThenOrder(activity, null);
    	}
    }
    
    /**
     * Only the exact flag values 1, 2 and 4 get a message naming the tone type; any other value,
     * including combined bits such as 3 or the value 64, falls through to the generic
     * still-downloading toast.
     */
    public void showNotDownloadedToast(Activity activity,int flag,String name){
    	if(flag==1){
    		CustomToast.makeToast(
                    activity,
                    "铃声\"" + name
                            + "\"还未下载完成, 下载完成后将被自动设为来电铃声",
                    Toast.LENGTH_LONG).show();
    	} else if (flag == 2) {
    		CustomToast.makeToast(
                    activity,
                    "铃声\"" + name
                            + "\"还未下载完成, 下载完成后将被自动设为通知铃声",
                    Toast.LENGTH_LONG).show();
		} else if (flag == 4) {
    		CustomToast.makeToast(
                    activity,
                    "铃声\"" + name
                            + "\"还未下载完成, 下载完成后将被自动设为闹钟铃声",
                    Toast.LENGTH_LONG).show();
    	} else {
    		CustomToast.makeToast(activity, "铃声\""
                    + name + "\"正在下载中", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Entry point for download-then-apply. The flag 0 means download only, 64 means add to the
     * ring box, and other values are tone bits handed to Helper.setAsRingtone. An existing file is
     * applied at once if the database has it with a media store id, rescanned otherwise, and a
     * missing file is downloaded first.
     */
    public void downloadAndSetRing(final Activity activity,int flag){
    	this.activity = (EveBaseActivity)activity;
    	String name = ringName;
    	String song_path;
		// Looks for an already-downloaded file for this name and artist in any audio format; null
		// means nothing is on disk yet.
		song_path = Helper.findSongPathAnyFormat(name, artistName);
    	if(song_path!=null){
    		//song already exists
    		RingWrapper song = AppContext.getInstance().getThemeDatabase().findRingByName(song_path);
    		// A file with no database record, or with a record lacking a media store id (-1), is
    		// scanned again; the scan ends in saveDownloadedFile.
    		if (song == null || song.mediaStoreId == -1) {
    			this.destinationFile = song_path;
    			scanMediaFile();
    		} else {
    			if(flag == 0)
    				CustomToast.makeToast(activity, "铃声\""+ name + "\"已下载", Toast.LENGTH_LONG).show();  
    			else if(flag == 64)
    				Helper.addToRingBox(activity, song);
    			else
    				Helper.setAsRingtone(activity, flag, song.mediaStoreId, name);
    		}
    	} else {
    		//song_path 还不存在
    		this.pendingTypeFlags = flag;
    		// pendingTypeFlags was already replaced above, so a request made during a running
    		// download changes what that download applies when it finishes, for example a later
    		// flag of 4 replaces an earlier 1.
    		if(this.isDownloading){
    			showNotDownloadedToast(activity,flag,name);
    			return ;
    		}
    		
    		// Storage checks come before any network work, so a failed check never starts a URL
    		// fetch or set isDownloading.
    		if(!Helper.isSdCardMounted()) {
                DialogUtils.showAlert(activity, "SD卡不存在",
                        "请检查SD卡是否已插入!", "确定");
                return ;
            }
            
            if(Helper.isStorageLow()) {
                DialogUtils.showAlert(activity, "存储卡空间已满",
                        "手机的存储卡空间已满，请清理空间后再下载!", "确定");
                return ;
            }
    		
            this.pendingTypeFlags = flag;
            
  			// A null downloadUrl means it has not been fetched for this order yet; the fetch task
  			// calls back into startDownload only after it has filled the field. A URL already
  			// stored is reused directly.
  			if(this.downloadUrl==null){
  				//prepare to download
  				startFetchDownloadUrl(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload(activity);
                    }
                });
  			} else {
  		        startDownload(activity);
  			}
    	}
    }

    private void startFetchDownloadUrl(Activity activity,
            View.OnClickListener onReady) {
        FetchDownloadUrlTask fetchDownloadUrlTask = new FetchDownloadUrlTask(
                activity, onReady);
        fetchDownloadUrlTask.execute();
    }

    /**
     * Fetches the download URL for ringId behind a loading dialog. onlineApi.startDownload
     * receives this order and is expected to write downloadUrl into it; success requires both a
     * true return and a non-null downloadUrl afterwards.
     */
    private class FetchDownloadUrlTask extends LoadingTask<Void, Boolean> {
        View.OnClickListener onReady = null;
        private Activity activity;

        public FetchDownloadUrlTask(Activity activity,
                View.OnClickListener onReady) {
            super(activity, R.string.online_loading, 0);
            this.activity = activity;
            this.onReady = onReady;
        }

        @Override
        public Boolean doInBackground(Void... params) {
	        EveOnlineApiImpl onlineApi = new EveOnlineApiImpl();
	        boolean success = onlineApi.startDownload(ringId, ColorRingOrder.this);
	        if(success){
	    		if(downloadUrl==null){
	    			success = false;
	    		} else {
	    			success = true;
	    		}
	    	} else {
	    		success = false;
	    	}
	        return success;
        }

        @Override
        public void onSuccess(Boolean result) {
            if (result) {
                if (onReady != null) {
                    // The callback is a View.OnClickListener used as a plain callback, so it is
                    // invoked with a null view.
                    onReady.onClick(null);
                }
            } else {
                CustomToast.makeToast(activity, "获取铃声下载地址失败，请检查网络或稍后再试", Toast.LENGTH_LONG).show(); 
            }
        }
    }
    
    /**
     * isDownloading is set before the task is queued so that a second request arriving meanwhile
     * only gets the toast. Playback through MusicUtils.playbackService is paused first, and a
     * RemoteException from that pause is ignored.
     */
    private void startDownload(Activity activity) {
    	this.isDownloading = true;
    	if(MusicUtils.playbackService != null){
	    	try {
				MusicUtils.playbackService.pause();
			} catch (RemoteException e) {
			}
    	}
        new DownloadRingTask(activity).execute(activity);
    }

    /**
     * Downloads the file with a progress dialog, registers it with the media store, then builds
     * the record and applies pendingTypeFlags in onPostExecute.
     */
    private class DownloadRingTask extends
            AsyncTask<Activity, Integer, Boolean> {
        private DownloadProgressDialog progressDialog;
        private Activity activity;

        public DownloadRingTask(Activity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onPreExecute() {
        	String name = ringName;
        	String dialogTitle = activity.getResources().getString(R.string.option_item_download);
        	int colorRes = 0;
        	boolean hasColor = false;
        	// The title gets a SIM suffix only when UserInfo.defaultSim is 1 and needSimRefresh is
        	// set. simIndex 0 uses displayName0 or the generic first-SIM string; any other index
        	// uses the second set. A title color is used only when the matching colorRes is above
        	// 0.
        	if(UserInfo.defaultSim==1 && UserInfo.needSimRefresh){
				Resources res = activity.getResources();
				if(simIndex==0){
					if(UserInfo.displayName0!=null && UserInfo.displayName0.length()!=0){
						dialogTitle += "("+UserInfo.displayName0+")";
					} else {
						dialogTitle += res.getString(R.string.string_simple_sim1);
					}
					if(UserInfo.colorRes0>0){
						colorRes = UserInfo.color0;
						hasColor = true;
					}
				} else {
					if(UserInfo.displayName1!=null && UserInfo.displayName1.length()!=0){
						dialogTitle += "("+UserInfo.displayName1+")";
					} else {
						dialogTitle += res.getString(R.string.string_simple_sim2);
					}
					if(UserInfo.colorRes1>0){
						colorRes = UserInfo.color1;
						hasColor = true;
					}
				}
			}
        	String message = String.format(activity.getResources().getString(R.string.downloading_hint), name);
        	progressDialog = new DownloadProgressDialog(activity, dialogTitle, message);
            // Non-cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
			if(hasColor){
				progressDialog.setTitleColor(colorRes);
			}
            // With max 0 this shows the placeholder state ("-/-", 0%) until the first real
            // progress update.
            progressDialog.updateProgress(0, 0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // publishDownloadProgress sends (current, total), while updateProgress takes (max,
            // progress), so index 1 goes first. For example, values (51200, 204800) give max
            // 204800 and progress 51200.
            progressDialog.updateProgress(values[1], values[0]);
            super.onProgressUpdate(values);
        }
        
        public void publishDownloadProgress(int currentLength, int fileLength) {
            publishProgress(currentLength, fileLength);
        }

        @Override
        public Boolean doInBackground(Activity... params) {
	    	// Replaces the constructor's activity with the execute argument; startDownload passes
	    	// the same activity to both.
	    	activity = params[0];
	    	
	        String name = ringName;
	        destinationFile = Helper.buildSongPath(name, artistName, 
	        		Helper.getAudioExtension(downloadUrl));
	        
	        // An existing file larger than 5 * 1024 = 5120 bytes counts as already downloaded and
	        // is reported as complete; a 4000-byte leftover is downloaded again over the same
	        // path.
	        int fileLength = (int) Helper.fileLength(destinationFile);
	    	boolean downloadSuccess = false;
	        if (fileLength > 5 * 1024) { 
	        	downloadSuccess = true;
	        	publishDownloadProgress(fileLength, fileLength);
	        } 
	    	
	    	// Without a usable local file a URL is required; a null downloadUrl fails the task
	    	// before any listener or scan is set up.
	    	if(!downloadSuccess){
		    	if(downloadUrl == null) {
		    		return false;
		    	}
	    	}
	    	
	        HttpCaller.DownloadListener2 downloadListener = new HttpCaller.DownloadListener2() {
            	@Override
            	public boolean isCancelled() {
            		// The download stops as soon as the source's busy flag is cleared:
            		// ringWrapper.cached when a ringWrapper exists, otherwise
            		// categoryEntry.loaded. With neither source it never reports cancelled.
            		if(ringWrapper!=null && !ringWrapper.cached){
            			return true;
            		}
            		return categoryEntry!=null && !categoryEntry.loaded;
            	}
            	
				@Override
				public void onProgress(int currentLength, int fileLength, String filePath) {
					publishDownloadProgress(currentLength, fileLength);
				}

				@Override
				public void onFinished(int responseCode, String filePath) {
	            	// After a finished transfer this calls setVolume on the online API with ringId
	            	// and the fixed arguments 2 and 0.
	            	new EveOnlineApiImpl().setVolume(ringId, 2, 0);
				}

				@Override
				public void onCancel() {
					Logger.debug(TAG, "download is cancelled");
				}

				@Override
				public void onError() {
					// Clearing the busy flag on error also makes isCancelled return true for the
					// rest of the transfer.
					if(ringWrapper!=null){
						ringWrapper.cached = false;
					} else if(categoryEntry!=null){
						categoryEntry.loaded = false;
					}
				}
            };

	        if(!downloadSuccess){
		        Logger.debug(TAG, "begin downloading ring file");
		        // The busy flag must be set before downloadFile starts; otherwise isCancelled
		        // would see it cleared and stop the download at once.
		        if(ringWrapper!=null){
		        	ringWrapper.cached = true;
		        } else if(categoryEntry!=null){
		    		categoryEntry.loaded = true;
		    	}
		        downloadSuccess = HttpCaller.downloadFile(downloadUrl, destinationFile, 
		                true, 200 * 1024, downloadListener);
	        }
	        if(!downloadSuccess)
	        	return false;
	        
	        String filePath = destinationFile;
	        // The scan reuses the lazily created client and connection; setPath must precede
	        // connect because onMediaScannerConnected scans whatever path the client holds.
	        mediaStoreId = -1;
	        if(scanClient==null){
	            scanClient = new MediaScanClient();
	        }
	        if(mediaScanner==null){
	        	mediaScanner = new MediaScannerConnection(activity, scanClient);
	    	}
	        scanClient.setPath(filePath);
	        mediaScanner.connect();
	        long beginTime = System.currentTimeMillis();
	        // wait up to 5 seconds for the media scanner to report the new file
	        while(mediaStoreId==-1){
	        	// Polls every 200 ms, so about 25 checks fit in the 5-second limit; after that the
	        	// loop ends with mediaStoreId possibly still -1.
	        	if(System.currentTimeMillis()-beginTime>5*1000)
	        		break;
	        	try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	        // Returns true once the file is on disk, whether or not the scan reported an id in
	        // time; a missing id later shows up as a plain completion toast in saveDownloadedFile.
	        return true; 
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared before the result is handled so that requests made from the toasts or
            // callbacks below can start a new download.
            isDownloading = false;
            if (result) {
            	// A null downloadedRing means the scan did not produce a record. One is built from
            	// categoryEntry when present, else from ringName and artistName, inserted into the
            	// media database, and replaced by the queried record when the insert returns a
            	// URI.
            	if(downloadedRing==null){
            		if(categoryEntry!=null){
            			downloadedRing = new RingWrapper(categoryEntry);
            			downloadedRing.duration = categoryEntry.duration;
            		} else {
	            		downloadedRing = new RingWrapper();
	            		downloadedRing.title = ringName;
	            		downloadedRing.artist = artistName;
            		}
            		downloadedRing.filePath = destinationFile;
            		// A zero duration with a non-empty singerName is replaced by 48000; other
            		// records keep their duration.
            		if(downloadedRing.duration==0&&!TextUtils.isEmpty(singerName)){
            			downloadedRing.duration = 48000;
            		}
            		
            		Uri uri = MusicUtils.insertMediaDatabase(activity,
            				downloadedRing, true);
            		if (uri != null) {
            			downloadedRing = MusicUtils.queryRingWrapper(AppContext.getApplication(), uri);
            		}
            	} 
        		// Applies pendingTypeFlags or shows the completion toast, depending on whether the
        		// record has a media store id.
        		saveDownloadedFile(downloadedRing);
            } else {
            	CustomToast.makeToast(activity,
            			"下载铃声\"" + ringName + "\"失败，请检查网络重试或稍后重试!", Toast.LENGTH_LONG).show();
            }
            // The busy flag is cleared on both outcomes, so a later download of the same ring can
            // set it again.
            if(ringWrapper!=null){
            	ringWrapper.cached = false;
            } else if(categoryEntry!=null){
	    		categoryEntry.loaded = false;
	    	}
            
            Intent intent = new Intent();  
            intent.setAction(ACTION_DOWNLOAD_FINISHED);  
            intent.putExtra(ACTION_DOWNLOAD_FINISHED, ringId);  
            activity.sendBroadcast(intent);
	    	
        	// Reports the ring id, the entry's parentId or an empty string when there is no entry,
        	// the app channel, the fixed value "0" and "success" or "failed".
        	StatEvents.report(AppContext.getApplication(), ColorRingOrder.this.ringId,
                			(categoryEntry != null)?categoryEntry.parentId:"", AppContext.statChannel, "0", 
            				result.booleanValue() ? "success" : "failed" );
        }
    }
    
    /**
	 * Scan file to add it to media store 
	 * */
    public void scanMediaFile(){
        // Used when the file already exists, from downloadAndSetRing or from the ringtone dialog;
        // the task runs the same scan as the download path.
        Logger.info(TAG, "scanMediaFile mDestinationRingFile:" + destinationFile);
        ScanMediaTask scan = new ScanMediaTask();
        scan.execute();
    }

    /**
     * Scans destinationFile, waits up to 5 seconds for the id in 200 ms steps, then builds or
     * reuses downloadedRing and applies pendingTypeFlags. doInBackground always returns true, and
     * onPostExecute does not read the result.
     */
    private class ScanMediaTask extends AsyncTask<Void, Void, Boolean> { 

		@Override
		public Boolean doInBackground(Void... params) {
			String path = destinationFile;
	        mediaStoreId = -1;
	        if(scanClient==null){
	            scanClient = new MediaScanClient();
	        }
	        if(mediaScanner==null){
	        	mediaScanner = new MediaScannerConnection(activity, scanClient);
	    	}
	        scanClient.setPath(path);
	        mediaScanner.connect();
	        long beginTime = System.currentTimeMillis();
	        while(mediaStoreId==-1){
	        	if(System.currentTimeMillis()-beginTime>5*1000)
	        		break;
	        	try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	        // onScanCompleted already disconnects on its own, so this only disconnects a
	        // connection that is still open, as after a timeout.
	        if(mediaScanner.isConnected())
	            mediaScanner.disconnect();
			return true;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
		    // Builds the record as DownloadRingTask does, except that no default duration is set
		    // for empty durations.
		    if (downloadedRing == null) {
				if(categoryEntry!=null){
					downloadedRing = new RingWrapper(categoryEntry);
        			downloadedRing.duration = categoryEntry.duration;
                } else {
        			downloadedRing = new RingWrapper();
    				downloadedRing.title = ringName;
    				downloadedRing.artist = artistName;
                }
				downloadedRing.filePath = destinationFile;
            	Uri uri = MusicUtils.insertMediaDatabase(activity, downloadedRing, true);
            	if (uri != null) {
            		downloadedRing = MusicUtils.queryRingWrapper(AppContext.getApplication(), uri);
            	}
		    }
		    saveDownloadedFile(downloadedRing);
		    
	        // Clears the busy flag and broadcasts completion, but unlike DownloadRingTask sends no
	        // stats report.
	        if(ringWrapper!=null){
	        	ringWrapper.cached = false;
	        } else if(categoryEntry!=null){
	    		categoryEntry.loaded = false;
	    	}
	        
	        Intent intent = new Intent();  
	        intent.setAction(ACTION_DOWNLOAD_FINISHED);  
	        intent.putExtra(ACTION_DOWNLOAD_FINISHED, ringId);  
	        activity.sendBroadcast(intent);
		}
    }
    
    /**
     * Connection callbacks for the scanner: on connect it scans the stored path, and on completion
     * it disconnects and publishes the result into the outer fields that the polling loops read.
     */
    private final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient { 
        private String path;
        public void setPath(String path){
            this.path = path;
        }
        
        @Override
        public void onMediaScannerConnected() { 
            mediaScanner.scanFile(path, null); 
        } 
        
        @Override
        public void onScanCompleted(String path, Uri uri) { 
            Logger.debug(TAG, "onScanCompleted");
            // A null URI leaves mediaStoreId at -1, so the waiting loop runs until its 5-second
            // limit.
            mediaScanner.disconnect(); 
            if(uri!=null){
            	// Setting downloadedRing here makes onPostExecute skip building a record, and
            	// copying its mediaStoreId ends the polling loop.
            	downloadedRing = MusicUtils.queryRingWrapper(AppContext.getApplication(), uri);
				mediaStoreId = downloadedRing.mediaStoreId;
            } 
        } 	
    }
    
    /**
     * Stamps the record with onlineFlag 2, ringId and the order's title and artist, then calls
     * insertRing, stores countRingsByName for the file path in rowId and passes the record to
     * deleteRing. After that it applies the pending flags.
     */
    public void saveDownloadedFile(RingWrapper song){
    	Logger.debug(TAG, "saveDownloadedFile");
    	AppContext am = AppContext.getInstance();
        String name = this.ringName;
        song.onlineFlag = 2;
        song.onlineSongId = ringId;
        song.artist = artistName;
        song.title = name;
        am.getThemeDatabase().insertRing(song);
        song.rowId = am.getThemeDatabase().countRingsByName(song.filePath);
        am.getThemeDatabase().deleteRing(song);
    	
        // Flags are applied only when there are pending flags and the record has a media store id;
        // every other case, including flags with an id of -1, ends in the completion toast.
        if((pendingTypeFlags != 0) && (song.mediaStoreId != -1)){
        	// Only the exact value 64 adds to the ring box. When 64 is combined with other bits,
        	// for example 65, the branch below applies only the tone bits (here 1) and the ring
        	// box step is skipped.
        	if(pendingTypeFlags == 64)
				Helper.addToRingBox(activity, song);
        	else {
        		// Each bit is applied with its own setAsRingtone call, in the order 1, 8, 2, 16,
        		// 4, 512, 32; flags 3 set the tone for 1 and then for 2.
        		if((pendingTypeFlags&1)==1){
					Helper.setAsRingtone(activity, 1, song.mediaStoreId, ringName);
				}
				if((pendingTypeFlags&8)==8){
					Helper.setAsRingtone(activity, 8, song.mediaStoreId, ringName);
				}
				if((pendingTypeFlags&2)==2){
					Helper.setAsRingtone(activity, 2, song.mediaStoreId, ringName);
				}
				if((pendingTypeFlags&16)==16){
					Helper.setAsRingtone(activity, 16, song.mediaStoreId, ringName);
				}
				if((pendingTypeFlags&4)==4){
					Helper.setAsRingtone(activity, 4, song.mediaStoreId, ringName);
				}
				if((pendingTypeFlags&512)==512){
					Helper.setAsRingtone(activity, 512, song.mediaStoreId, ringName);
				}
				if((pendingTypeFlags&32)==32){
					Helper.setAsRingtone(activity, 32, song.mediaStoreId, ringName);
				}
        	}

        } else {
        	CustomToast.makeToast(activity, "铃声\""  + ringName + "\"下载完成, 你可以到【我的铃声】列表中管理你的铃声", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Shows checkboxes for ringtone, second ringtone, notification, second notification, alarm and
     * SMS, preset to the ring's current assignments. OK applies the checked bits, and the contact
     * button opens contact selection with the same bits.
     */
    public void showSetRingtoneDialog(final Activity activity) {
        final AlertDialogBase dialog = new AlertDialogBase(activity);
        
        this.activity = (EveBaseActivity)activity;
        
        View view = activity.getLayoutInflater().inflate(
                R.layout.eve_setringtone_dialog, null);
        dialog.setView(view);
        final CheckBox mRingtoneCheckBox = (CheckBox)view.findViewById(R.id.ringtoneCheckBox);
        final CheckBox mRingtoneCheckBox2 = (CheckBox)view.findViewById(R.id.ringtoneCheckBox2);
        final CheckBox mNotificationCheckBox = (CheckBox)view.findViewById(R.id.notificationCheckBox);
        final CheckBox mNotificationCheckBox2 = (CheckBox)view.findViewById(R.id.notificationCheckBox2);
        final CheckBox mSMSCheckBox = (CheckBox)view.findViewById(R.id.smsCheckBox);
        final CheckBox mAlarmCheckBox = (CheckBox)view.findViewById(R.id.alarmCheckBox);
        TextView contactBtn = (TextView) view.findViewById(R.id.contactBtn);
        // Builds the same bit set as the OK button and starts EveContactsAddActivity. The extras
        // depend on where the ring comes from, and the dialog is dismissed only after the activity
        // has been started.
        contactBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		int type = 0;
				if(mRingtoneCheckBox.isChecked()){
					type |= 1;
				}
				if(mRingtoneCheckBox2.isChecked()){
					type |= 8;
				}
				if(mNotificationCheckBox.isChecked()){
					type |= 2;
				}
				if(mNotificationCheckBox2.isChecked()){
					type |= 16;
				}
				if(mAlarmCheckBox.isChecked()){
					type |= 4;
				}
				if(mSMSCheckBox.isChecked()){
					type |= 512;
				}
        		
				Intent intent = new Intent(AppContext.getApplication(), EveContactsAddActivity.class);
        		if(categoryEntry!=null){
					// When the entry resolves to a local file, its database record supplies the
					// media store id; a missing record shows a retry toast and returns before
					// dismiss, so the dialog stays open.
					if(categoryEntry.resolveLocalPath()){
						RingWrapper song = AppContext.getInstance().getThemeDatabase().findRingByName(categoryEntry.localPath);
				        if(song==null){
				        	CustomToast.makeToast(activity, "请稍后再试", Toast.LENGTH_LONG).show();
				        	return;
				        }
						intent.putExtra("type", type);
						intent.putExtra("media_store_id", song.mediaStoreId);
    				} else {
    					// A ring not yet on disk is sent as the whole entry, with bit 0x100 ORed
    					// on top of the chosen type bits in sourceType.
    					categoryEntry.sourceType = type | 0x100;
    					intent.putExtra("online_category", categoryEntry);
    				}
        		} else if(ringWrapper!=null){
					intent.putExtra("type", type);
					intent.putExtra("media_store_id", ringWrapper.mediaStoreId);
    			}
        		activity.startActivity(intent);
        		dialog.dismiss();
        	}
        });
        
        // The second ringtone box appears only when MusicUtils.ringtoneType2 is not -1 and
        // UserInfo.defaultSim is 1; the notification pair follows the same rule with
        // notificationType2.
        if(MusicUtils.ringtoneType2!=-1 && UserInfo.defaultSim==1){
            mRingtoneCheckBox2.setVisibility(View.VISIBLE);
        }
		if(UserInfo.defaultSim==1 && UserInfo.needSimRefresh){
			mRingtoneCheckBox.setText(R.string.option_item_tophonering1);
		}
        if(MusicUtils.notificationType2!=-1 && UserInfo.defaultSim==1){
    		mNotificationCheckBox2.setVisibility(View.VISIBLE);
    		mNotificationCheckBox.setText(R.string.option_item_tonotification1);
        }
        if(MusicUtils.smsType!=-1){
        	mSMSCheckBox.setVisibility(View.VISIBLE);
        }
        
        // Shared by all six boxes: the dialog button identified by BUTTON_NEGATIVE is enabled
        // while at least one box is checked and disabled when all are clear.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(mRingtoneCheckBox.isChecked() || mRingtoneCheckBox2.isChecked() 
						|| mNotificationCheckBox.isChecked() || mNotificationCheckBox2.isChecked()
						|| mAlarmCheckBox.isChecked() || mSMSCheckBox.isChecked()){
					dialog.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, true);
				} else {
					dialog.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, false);
				}
			}
        };
        mRingtoneCheckBox.setOnCheckedChangeListener(listener);
        mRingtoneCheckBox2.setOnCheckedChangeListener(listener);
        mNotificationCheckBox.setOnCheckedChangeListener(listener);
        mNotificationCheckBox2.setOnCheckedChangeListener(listener);
        mAlarmCheckBox.setOnCheckedChangeListener(listener);
        mSMSCheckBox.setOnCheckedChangeListener(listener);

        dialog.setTitle(R.string.option_item_toringtone);
        dialog.setButton2(
                activity.getResources().getString(R.string.dialog_ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	int type = 0;
                    	if(mRingtoneCheckBox.isChecked()){
                    		type |= 1;
                    	}
                    	if(mRingtoneCheckBox2.isChecked()){
                    		type |= 8;
                    	}
                    	if(mNotificationCheckBox.isChecked()){
                    		type |= 2;
                    	}
                    	if(mNotificationCheckBox2.isChecked()){
                    		type |= 16;
                    	}
                    	if(mAlarmCheckBox.isChecked()){
                    		type |= 4;
                    	}
                    	if(mSMSCheckBox.isChecked()){
                    		type |= 512;
                    	}
                    	// With no box checked nothing is applied, and the dialog closes with no
                    	// effect.
                    	if(type>0){
                    		if(categoryEntry!=null){
                    			// A local file with a database record is applied at once. Without
                    			// a record, the bits become pendingTypeFlags and the file is
                    			// scanned, so saveDownloadedFile applies them once the scan
                    			// supplies an id.
                    			if(categoryEntry.resolveLocalPath()){
                    				RingWrapper song = AppContext.getInstance().getThemeDatabase().findRingByName(categoryEntry.localPath);
							        if(song!=null){
							        	MusicUtils.setAllRingtones(AppContext.getApplication(), song.mediaStoreId, true, type, true);
							        } else {
					                	pendingTypeFlags = type;
					                	destinationFile = categoryEntry.localPath;
					                	scanMediaFile();
							        }
                    			} else if(categoryEntry.shortName!=null
			    								&& categoryEntry.shortName.equalsIgnoreCase("nemo_host")){
                    				// For entries whose shortName is "nemo_host", getId() is
                    				// parsed as a long row id, so a non-numeric id throws
                    				// NumberFormatException; a missing record applies nothing.
                    				RingWrapper song = AppContext.getInstance().getThemeDatabase().findRingById(Long.parseLong(categoryEntry.getId()));
	                    			if(song!=null){
							        	MusicUtils.setAllRingtones(AppContext.getApplication(), song.mediaStoreId, true, type, true);
	                    			}
			    				} else if(categoryEntry.kind==8){
                    				RingWrapper song = AppContext.getInstance().getThemeDatabase().queryRing(categoryEntry.getName(), null);
			        	        	if(song!=null){
			        	        		MusicUtils.setAllRingtones(AppContext.getApplication(), song.mediaStoreId, true, type, true);
			        	        	} else {
		    	                		categoryEntry.sourceType = type;
			    	                	AppContext.getInstance().getDownloadJobs().addEntry(categoryEntry);
			        	        	}
                    			} else {
	    	                		// Any other remote entry is queued for download with the bits
	    	                		// in sourceType; the download job is left to apply them.
	    	                		categoryEntry.sourceType = type;
	    	                	AppContext.getInstance().getDownloadJobs().addEntry(categoryEntry);
                    			}
                			} else if(ringWrapper!=null){
                				// A ringWrapper is applied directly with its stored media store
                				// id.
                				MusicUtils.setAllRingtones(AppContext.getApplication(), ringWrapper.mediaStoreId, true, type, true);
                			}
                    	}
                    }
                });
        dialog.setButton(activity.getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
        dialog.show(); 
        
        // Presets run after show. Each box is checked when the matching current assignment's
        // filePath equals this ring's path, and the main ringtone box also requires the ring box
        // to be disabled. Checking a box fires the listener and updates the button state.
        if (categoryEntry!=null&&categoryEntry.resolveLocalPath()) {
        	mRingtoneCheckBox.setChecked(MusicUtils.currentRingtone!=null
    				&& MusicUtils.currentRingtone.filePath!=null
    				&& MusicUtils.currentRingtone.filePath.equals(categoryEntry.localPath)&&!RingBoxManager.getInstance(activity).isEnabled());
        	mRingtoneCheckBox2.setChecked(MusicUtils.currentRingtone2!=null
    				&& MusicUtils.currentRingtone2.filePath!=null
    				&& MusicUtils.currentRingtone2.filePath.equals(categoryEntry.localPath));
        	mNotificationCheckBox.setChecked(MusicUtils.currentNotification!=null
    				&& MusicUtils.currentNotification.filePath!=null
    				&& MusicUtils.currentNotification.filePath.equals(categoryEntry.localPath));
        	mNotificationCheckBox2.setChecked(MusicUtils.currentNotification2!=null
    				&& MusicUtils.currentNotification2.filePath!=null
    				&& MusicUtils.currentNotification2.filePath.equals(categoryEntry.localPath));
        	mAlarmCheckBox.setChecked(MusicUtils.currentAlarm!=null
    				&& MusicUtils.currentAlarm.filePath!=null
    				&& MusicUtils.currentAlarm.filePath.equals(categoryEntry.localPath));
        	mSMSCheckBox.setChecked(MusicUtils.currentSms!=null
    				&& MusicUtils.currentSms.filePath!=null
    				&& MusicUtils.currentSms.filePath.equals(categoryEntry.localPath));
        } else if(ringWrapper!=null){
        	mRingtoneCheckBox.setChecked(MusicUtils.currentRingtone!=null
    				&& MusicUtils.currentRingtone.filePath!=null
    				&& MusicUtils.currentRingtone.filePath.equals(ringWrapper.filePath)&&!RingBoxManager.getInstance(activity).isEnabled());
        	mRingtoneCheckBox2.setChecked(MusicUtils.currentRingtone2!=null
    				&& MusicUtils.currentRingtone2.filePath!=null
    				&& MusicUtils.currentRingtone2.filePath.equals(ringWrapper.filePath));
        	mNotificationCheckBox.setChecked(MusicUtils.currentNotification!=null
    				&& MusicUtils.currentNotification.filePath!=null
    				&& MusicUtils.currentNotification.filePath.equals(ringWrapper.filePath));
        	mNotificationCheckBox2.setChecked(MusicUtils.currentNotification2!=null
    				&& MusicUtils.currentNotification2.filePath!=null
    				&& MusicUtils.currentNotification2.filePath.equals(ringWrapper.filePath));
        	mAlarmCheckBox.setChecked(MusicUtils.currentAlarm!=null
    				&& MusicUtils.currentAlarm.filePath!=null
    				&& MusicUtils.currentAlarm.filePath.equals(ringWrapper.filePath));
        	mSMSCheckBox.setChecked(MusicUtils.currentSms!=null
    				&& MusicUtils.currentSms.filePath!=null
    				&& MusicUtils.currentSms.filePath.equals(ringWrapper.filePath));
        } else {
        	mRingtoneCheckBox.setChecked(false);
        	mRingtoneCheckBox2.setChecked(false);
        	mNotificationCheckBox.setChecked(false);
        	mNotificationCheckBox2.setChecked(false);
        	mAlarmCheckBox.setChecked(false);
        	mSMSCheckBox.setChecked(false);
        }
    }
    
    /**
     * Resolves the download URL of a category entry behind a non-cancelable loading dialog and
     * queues a download job on success.
     */
    public void queryDownloadUrl(Activity activity, EveCategoryEntry category) {
    	 QueryDownloadUrlTask queryDownloadUrlTask = new QueryDownloadUrlTask(activity, R.string.online_loading, 0);
    	 queryDownloadUrlTask.execute(category);
    }
    
    /**
     * Picks the API call by entry.sequenceNum: 0, 1, 3 and 4 each use a different fetch method,
     * and any other value, such as 2, calls none. The result is read from the direct return or,
     * when that is null, from api.getResult().
     */
    private class QueryDownloadUrlTask extends LoadingTask<EveCategoryEntry, Boolean> {
	   
    	EveCategoryEntry entry;
    	MusicApiBase api;
		
	    public QueryDownloadUrlTask(Activity activity, int messageResId,
				int titleResId) {
			super(activity, messageResId, titleResId);
		    this.activity = activity;
		    
		    api = new MusicApiBase(this.activity);
		}
	
		@Override
		public Boolean doInBackground(EveCategoryEntry... params) {
			boolean result = false;
			entry = params[0];
			
			if (entry.sequenceNum == 0) {
				entry.ringFileUrl = api.fetchResult(entry.opMusicId, false);
			} else if (entry.sequenceNum == 1) {
				entry.ringFileUrl = api.fetchOrderId(entry.opMusicId, false);
			} else if (entry.sequenceNum == 3) {
				entry.ringFileUrl = api.fetchMobile(entry.opMusicId, false);
			} else if(entry.sequenceNum == 4){
				entry.ringFileUrl = api.fetchFlag(entry.opMusicId, false);
			}

			// Loops, logging on every pass, until api.hasFlag() returns true; the background
			// thread does not leave this method before then.
			while (!api.hasFlag()) {
				Logger.info(TAG, "QueryLoadingDialog,mCategory.mRingType = " + entry.sequenceNum + " waitting...");
			}

			if (entry.ringFileUrl == null) {
				entry.ringFileUrl = api.getResult();
			}
			
			Logger.info(TAG, "QueryDownloadUrLLoadingDialog mCategory.mDownloadUrl = " + entry.ringFileUrl);
				
			if (entry.ringFileUrl != null && entry.ringFileUrl.length() > 0) {
				result = true;
			}
			return result;
		}
	    
		@Override
		public void onCancelled() {
		    Logger.info(TAG, "QueryCategoryLoadingDialog,onCancelled");
		}
		
		@Override
		public void onPreExecute() {
		    super.onPreExecute();
		    setProgressCancelable(false);
		}
		
		@Override
		public void onSuccess(Boolean result) {
			String prompt;
			// On failure the toast shows api.getOrderId() when it is non-empty and the generic
			// URL-failure string otherwise.
			if (result) {
			    AppContext am = AppContext.getInstance();
			    am.getDownloadJobs().addEntry(entry);
			} else {
				prompt = activity.getString(R.string.downloading_geturl_failed);
				if (api.getOrderId() != null && api.getOrderId().length() > 0) {
					prompt = api.getOrderId();
				}
				CustomToast.makeToast(activity, prompt,	Toast.LENGTH_LONG).show();
			}
		}
    }
    
    /**
     * Uses the wrapper directly when it already has a media store id above 0. Otherwise it looks
     * for a downloaded file by name and artist, falls back to the wrapper's own file when it
     * exists, and adds that file's database record. A missing file, a missing record or an id of 0
     * or less is only logged, with nothing shown to the user.
     */
    public void addToRingBox(Activity activity) {
    	if (ringWrapper != null && ringWrapper.mediaStoreId > 0) {
    		Helper.addToRingBox(activity, ringWrapper);
		} else {
			String downFile = Helper.findSongPathAnyFormat(ringName, artistName);
	    	if(downFile==null && ringWrapper!=null){
	    		if(Helper.fileExists(ringWrapper.filePath)){
	    			downFile = ringWrapper.filePath;
	    		}
	    	}
        	if(downFile!=null){
        		RingWrapper song = AppContext.getInstance().getThemeDatabase().findRingByName(downFile);
        		if(song!=null && song.mediaStoreId > 0){
        			Helper.addToRingBox(activity, song);
        		} else {
        			String songInfo = "file:"+downFile+",";
        			if(song!=null) {
        				songInfo += "mediaStoreId:"+song.mediaStoreId;
        			} else {
        				songInfo += "song is null";
        			}
        			Logger.info(TAG, songInfo);
        		}
        	} else {
        		Logger.info(TAG, "addToRingBox downFile is null");
        	}
		}
    }
 
    /**
     * Passes categoryEntry under "ShareRing", so for an order built from a RingWrapper the extra
     * is null.
     */
    public void shareRing(Activity activity) {
    	Intent intent = new Intent(activity, EveShareActivity.class);
    	intent.putExtra("ShareRing", categoryEntry);
    	activity.startActivity(intent);
    }
    
    /**
     * A null songId stops the order with a toast; otherwise the confirmation dialog is shown, and
     * onOrdered may be null.
     */
    public void checkSongIdThenOrder(final Activity activity, final View.OnClickListener onOrdered) {
    	if (songId == null) {
    		CustomToast.makeToast(activity, "该歌曲内容id为空，请重新选择歌曲。", Toast.LENGTH_LONG).show();
		} else {
			showOrderConfirm(activity, onOrdered);
		}
    }
    
    /**
     * Confirming starts OrderCrbtTask, which calls onOrdered on success; cancelling does nothing.
     * The ring name is formatted into the prompt.
     */
    public void showOrderConfirm(final Activity activity, final View.OnClickListener onOrdered) {
        DialogUtils.Callback callback = new DialogUtils.Callback() {
            @Override
            public void onConfirm() {
                new OrderCrbtTask(activity, onOrdered).execute();
            }

            @Override
            public void onCancel() {
            }
        };
        DialogUtils.showConfirm(activity, null,
                String.format(
                        "欢迎使用中国联通音乐炫铃业务。您将要使用《%s》作为您的炫铃，感谢您的支持。",
                        ringName), "确定", callback);
    }

    /**
     * 订制铃声时的错误处理
     */
    public void handleOrderResult(Activity activity, String errorCode, String message) {
        // A null code means no answer was received. Code "400033" gets the already-ordered toast.
        // Code "301001", or a message containing the user-not-found text after its first
        // character, starts QueryCrbtTask to offer opening the service. Anything else shows the
        // message in an alert, so message must be non-null unless the code is null, "400033" or
        // "301001".
        if (errorCode == null) {
            CustomToast.makeToast(activity, "网络连接异常，请稍后再试。", Toast.LENGTH_LONG).show(); 
        } else if ("400033".equalsIgnoreCase(errorCode)) {
            CustomToast.makeToast(activity, "您已经订购过该彩铃，无需重复订购。", Toast.LENGTH_LONG).show(); 
        } else if (errorCode.equals("301001") || message.indexOf("用户不存在") > 0) {
            new QueryCrbtTask(activity).execute();
        } else {
            DialogUtils.showAlert(activity, "订制彩铃失败", message, "确定");
        }
    }
    
    /**
     * Checks the order with the stored "cuAccess_token". On failure it reads MusicApiWrapper's
     * static resultCode and resultMessage, which hold whatever the last API call left there.
     */
    private class OrderCrbtTask extends LoadingTask<Void, Boolean> {
        private Activity activity;
        private MusicApiWrapper musicApi = new MusicApiWrapper();
        private PrefStore prefs;
        View.OnClickListener onOrdered = null;
        public OrderCrbtTask(Activity activity, View.OnClickListener onOrdered) {
            super(activity, R.string.online_loading, 0);
            this.activity = activity;
            this.onOrdered = onOrdered;
            prefs = new PrefStore(this.activity);
        }

        @Override
        public Boolean doInBackground(Void... v) {
        	String accessToken = prefs.getString("cuAccess_token", null);
            if (musicApi.checkOrderStatus(ringTypeCode, songId, accessToken)) {
                return true;
            }
            return false;
        }

        @Override
        public void onSuccess(Boolean result) {
            if (result) {
            	// onOrdered runs before the success alert, and the ORDER_PACKAGE broadcast follows
            	// on every success.
            	if(onOrdered != null){
            		onOrdered.onClick(null);
            	}
                DialogUtils.showAlert(activity, "订制彩铃",
						"您成功订制了《" + ringName + "》!", "确定");
				
				Intent intent = new Intent(MusicApiBase.ORDER_PACKAGE);
				activity.sendBroadcast(intent);
            } else {
                handleOrderResult(activity, MusicApiWrapper.resultCode, MusicApiWrapper.resultMessage);
            }
            
        	// Stats are sent only for category-based orders, with status "success" or "falied" and
        	// orderType as a decimal string, so the default -1 is reported as "-1".
        	if(categoryEntry != null){
	            String status = result?"success":"falied";
	        	StatEvents.report(AppContext.getApplication(), categoryEntry.id,
	        			categoryEntry.parentId, AppContext.statChannel,
	        			orderType+"", status);
        	}
        }
    }

    /**
     * Calls isSubscribed with the given token. On failure a null result code gets the network
     * message and any other code shows the API's message; ACTION_OPEN_CRBT is broadcast in both
     * cases.
     */
    private class OpenCrbtTask extends LoadingTask<ColorRingOrder, Boolean> {
        MusicApiWrapper musicApi = new MusicApiWrapper();
        private Activity activity;
        private String token;

        public OpenCrbtTask(Activity activity, String token) {
            super(activity, R.string.playback_open_cailing, 0);
            this.activity = activity;
            this.token = token;
        }

        @Override
        public Boolean doInBackground(ColorRingOrder... orders) {
            if (musicApi.isSubscribed(token)) {
                return true;
            }
            return false;
        }

        @Override
        public void onSuccess(Boolean success) {
            boolean isOpenCrbtSuccess = false;

            if (success) {
                DialogUtils.showAlert(activity, "开通彩铃成功",
                        "开通彩铃成功!", "确定");
                isOpenCrbtSuccess = true;
            } else {
                if (musicApi.getResultCode() == null) {
                    DialogUtils.showAlert(activity, "开通彩铃失败",
                            "开通彩铃失败!\n请检查网络或稍后重试", "确定");
                } else {
                	DialogUtils.showAlert(activity, "开通彩铃失败", musicApi.getResultMessage(), "确定");
                }
            }
            Intent intent = new Intent(ACTION_OPEN_CRBT);
            intent.putExtra(EXTRA_OPEN_CRBT_SUCCESS, isOpenCrbtSuccess);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Reads the token and the stored phone number and asks checkSubscribe about them. A true
     * result offers to open the service through a confirm dialog and a false one shows a
     * query-failed alert; the token is kept in a field for openCrbt.
     */
    private class QueryCrbtTask extends AsyncTask<Void, Void, Boolean> {
        private String token;
        private MusicApiWrapper musicApi = new MusicApiWrapper();
        private Activity activity;

        public QueryCrbtTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
			PrefStore prefs = new PrefStore(activity);
        	token = prefs.getString("cuAccess_token", null);
			return musicApi.checkSubscribe(token, prefs.getString("cuPhoneNumber", null));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                DialogUtils.Callback callback = new DialogUtils.Callback() {
                    @Override
                    public void onConfirm() {
                        openCrbt(activity,token);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                
                String msg = null;
                // networkType must be a numeric string or parseInt throws NumberFormatException.
                // Cases 2, 3 and 4 each choose a prompt text, and any other value leaves msg null
                // when the dialog is shown.
                switch(Integer.parseInt(MusicApiWrapper.networkType)){
                	case 4:
                		msg = String.format("您暂未开通炫铃功能!\n当前手机为%s省联通%sG卡，可以为您免费开通炫铃,是否现在开通炫铃业务？", MusicApiWrapper.provinceName, MusicApiWrapper.networkType);
                		break;
                	case 2:
                		msg = String.format("您暂未开通炫铃功能!\n当前手机为%s省联通%sG卡，开通炫铃功能5元/月，确定现在开通吗？", MusicApiWrapper.provinceName, MusicApiWrapper.networkType);
                		break;
                	case 3:
                		// For network type 3, the four listed province codes get the first prompt
                		// text and every other code gets the second.
                		if("51".equals(MusicApiWrapper.provinceCode) || "31".equals(MusicApiWrapper.provinceCode)
                				|| "90".equals(MusicApiWrapper.provinceCode) || "87".equals(MusicApiWrapper.provinceCode)){
                			msg = String.format("您暂未开通炫铃功能!\n\n当前手机为%s省联通%sG卡，可以为您免费开通炫铃,是否现在开通炫铃业务？", MusicApiWrapper.provinceName, MusicApiWrapper.networkType);
                		} else {
                			msg = String.format("您暂未开通炫铃功能!\n\n当前手机为%s省联通%sG卡，开通炫铃功能5元/月，确定现在开通吗？", MusicApiWrapper.provinceName, MusicApiWrapper.networkType);
                		}
                		break;
                }
                DialogUtils.showConfirm(activity, "订制炫铃失败", msg, "开通", callback);
            } else {
                DialogUtils.showAlert(activity, "查询炫铃业务",
                        "查询炫铃业务失败!请稍后重试", "确定");
            }
        }
    }

    /**
     * Passes this order as the task argument, although OpenCrbtTask.doInBackground reads only the
     * token.
     */
    public void openCrbt(Activity activity,String token) {
    	new OpenCrbtTask(activity,token).execute(new ColorRingOrder[]{this});
    }
    
    /**
	 * 订制电信彩铃时输入手机号码
	 */
	public void showCtPhoneInput(final Activity mActivity){
		// Pre-fills the last number saved under "CtPhoneNumber". OK trims the input and checks it
		// against PHONE_PATTERN; a valid number is saved and ordered, and an invalid one only
		// produces a short toast.
		LayoutInflater factory = LayoutInflater.from(mActivity);
		final View textpanelForm = factory.inflate(R.layout.inputphone_ct, null);
		final EditText mInputPhoneNum = (EditText) textpanelForm.findViewById(R.id.et_input_phnum);
		final PrefStore mPrefStore = new PrefStore(mActivity);	
		String str = mPrefStore.getString("CtPhoneNumber", null);
		if(null != str){
			mInputPhoneNum.setText(str);
		}
		final AlertDialogBase mInputPhoneDialog = new AlertDialogBase(mActivity);
		mInputPhoneDialog.setTitle("请输入手机号码");
		mInputPhoneDialog.setView(textpanelForm);
		mInputPhoneDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		mInputPhoneDialog.setButton2("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String phoneNum = mInputPhoneNum.getText().toString().trim();
				if(phoneNum.matches(PHONE_PATTERN)){
					//将号码保存至本地
					mPrefStore.putString("CtPhoneNumber", phoneNum);
					mPrefStore.commit();
					orderRing(mActivity, phoneNum);
				}else{
					Toast.makeText(mActivity, "输入的电话号码不正确，请重新输入。",Toast.LENGTH_SHORT).show();
				}
			}
		});	
		mInputPhoneDialog.show();
	}
	
    /**
     * The phone number becomes CustomOrderTask's songCode and is sent with singerName to
     * orderCrbt. OpenPackageTask calls back here with the same number after opening the package.
     */
    public void orderRing(Activity activity, String phoneNumber) {
        CustomOrderTask task = new CustomOrderTask(activity, phoneNumber);
        task.execute();
    }
    
    /**
     * 获取验证码
     */
    public class VerifyCodeTask extends LoadingTask<Void, String> {
    	
    	/**
    	 * Calls queryPackageStatus with the code it was given, which showOpenMouthDialog passes as
    	 * the phone number; a SUCCESS_CODE result prompts the user to enter the verification code.
    	 */
    	private CrbtService crbtService = new PackageCrbtService();
    	private Activity activity;
    	private String code;
    	public VerifyCodeTask(Activity activity,String code) {
			super(activity, R.string.online_loading, 0);
			this.activity = activity;
			this.code = code;
		}
    	
    	@Override
		public String doInBackground(Void... params) {
			return crbtService.queryPackageStatus(code);
		}
    	
    	@Override
		public void onSuccess(String result) {			
			if(result.equals(PackageCrbtService.SUCCESS_CODE)){
				CustomToast.makeToast(activity, "请填写验证码", Toast.LENGTH_SHORT).show(); 
			}
		}
    	
    }
    
	/**
	 * Orders the ring through PackageCrbtService. A success code shows the success alert, and any
	 * other result, null included, goes to handleOrderError together with the service's
	 * resMessage.
	 */
	private class CustomOrderTask extends LoadingTask<Void, String> {
	    private CrbtService crbtService = new PackageCrbtService();
	    private Activity activity;
	    private String songCode;

	    public CustomOrderTask(Activity activity, String songCode) {
	        super(activity, R.string.online_loading, 0);
	        this.activity = activity;
	        this.songCode = songCode;
	    }

	    @Override
	    public String doInBackground(Void... params) {
	        return crbtService.orderCrbt(singerName, songCode);
	    }

	    @Override
	    public void onSuccess(String code) {
	        if (PackageCrbtService.SUCCESS_CODE.equals(code)) {
	            DialogUtils.showAlert(activity, "订制铃音",
	                    "您成功订制了《" + ringName + "》!", "确定");
	        } else {
	        	handleOrderError(activity, songCode, code, PackageCrbtService.resMessage);
	        }
	    }
	}
	
	/**
	 * 彩铃订制失败错误处理
	 */
	private void handleOrderError(Activity activity, final String songCode, String errorCode, String message) {
		
	    // A null code means no response; an empty code gets the already-ordered toast; "0015"
	    // offers to open the monthly package; other codes show message, or a network hint when
	    // message is null.
	    if (errorCode == null) {
	        CustomToast.makeToast(activity, "网络连接异常，请稍后再试。", Toast.LENGTH_LONG).show();
	    } else if (errorCode.equals("")) {
	    	CustomToast.makeToast(activity, "订购失败,您已经订购了该音铃", Toast.LENGTH_LONG).show();
	    } else if(errorCode.equals("0015")) {
	    	final Activity mActivity = activity;
	    	DialogUtils.showConfirm(activity, "订制彩铃失败", "您尚未开通彩铃包月!\n是否立即开通彩铃包月？", "立即开通", new DialogUtils.Callback() {
				
				@Override
				public void onConfirm() {
					showOpenMouthDialog(mActivity, songCode);
				}
				
				@Override
				public void onCancel() {
				}
			});
	    } else {
	        CustomToast.makeToast(activity, "订购失败," + (message == null ? "请检查网络，稍后重新订购": message), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * 开通彩铃包月
	 */
	private void showOpenMouthDialog(final Activity activity, final String code){
		// The verification-code row is made visible after show. Tapping the get-code text runs
		// VerifyCodeTask, and the action bar requires a non-empty code before it dismisses the
		// dialog and starts OpenPackageTask.
		LayoutInflater factory =LayoutInflater.from(activity);
		View view= factory.inflate(R.layout.activity_dialog_openmouth, null);
		LinearLayout mLActionBar = (LinearLayout)view.findViewById(R.id.ll_openMouth);
		LinearLayout mllIdentify = (LinearLayout)view.findViewById(R.id.ll_getIdentify);
		TextView mTvDecription = (TextView)view.findViewById(R.id.openMouth_decrition);
		final EditText mEdtIdentify = (EditText)view.findViewById(R.id.edt_identify);
		TextView ts = (TextView)view.findViewById(R.id.tv_getIdentify);
		
		mTvDecription.setText(Html.fromHtml(activity.getResources().getString(R.string.openMouth_decrition_ct)));
		final AlertDialogBase openMouthDialog = new AlertDialogBase(activity);
		openMouthDialog.setTitle(R.string.member_dialog_openMouth);
		openMouthDialog.setView(view);
		openMouthDialog.show();
		
		mllIdentify.setVisibility(View.VISIBLE);	
		ts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VerifyCodeTask task = new VerifyCodeTask(activity,code);
				task.execute();
			}
		});
		mLActionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String verifyCode = mEdtIdentify.getText().toString().trim();					
				if (verifyCode.length() == 0) {
					CustomToast.makeToast(activity, "请填写验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				openMouthDialog.dismiss();
				new OpenPackageTask(activity, code, verifyCode).execute();
			}
		});
	}

	/**
	 * 用验证码开通彩铃包月，成功后重新订制
	 */
	private class OpenPackageTask extends LoadingTask<Void, String> {
		/**
		 * Opens the package with phone and verification code. On success it orders the ring again
		 * through orderRing with the same phone, and on failure it toasts resMessage or a retry
		 * hint.
		 */
		private CrbtService crbtService = new PackageCrbtService();
		private String phone;
		private String verifyCode;

		public OpenPackageTask(Activity activity, String phone, String verifyCode) {
			super(activity, R.string.online_loading, 0);
			this.phone = phone;
			this.verifyCode = verifyCode;
		}

		@Override
		public String doInBackground(Void... params) {
			return crbtService.openPackage(phone, verifyCode);
		}

		@Override
		public void onSuccess(String code) {
			if (code.equals(PackageCrbtService.SUCCESS_CODE)) {
				CustomToast.makeToast(activity, "彩铃包月开通成功", Toast.LENGTH_SHORT).show();
				orderRing(activity, phone);
			} else {
				CustomToast.makeToast(activity, "开通彩铃包月失败," + (PackageCrbtService.resMessage == null ? "请稍后再试" : PackageCrbtService.resMessage), Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Views are inflated in the constructor, so updateProgress works as soon as the object exists,
     * before or after show.
     */
    public class DownloadProgressDialog extends AlertDialogBase {
        private TextView hintText;
        private TextView bytesText;
        private TextView progressText;
        private ProgressBar progressBar;
        private Activity activity;
        private String message;
        private String title;

        public DownloadProgressDialog(Activity activity, String title, String message) {
            super(activity);
            this.activity = activity;
            this.message = message;
            this.title = title;
            initViews();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        private void initViews() {
            setTitle(title);
            View view = View.inflate(activity, R.layout.dialog_downloading, null);
            setView(view);
            hintText = (TextView) view.findViewById(R.id.textHint);
            bytesText = (TextView) view.findViewById(R.id.textBytes);
            progressText = (TextView) view.findViewById(R.id.textProgress);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            hintText.setText(message);
        }

        /**
         * Arguments are (max, progress). With max above 0 the percentage uses integer division,
         * e.g. 51200 of 204800 gives 25%; progress * 100 is int arithmetic and overflows once
         * progress exceeds 21474836. A max of 0 or less shows the placeholder state.
         */
        public void updateProgress(int max, int progress) {
            if (max > 0) {
                bytesText.setText(String.format("%s/%s", Helper.formatSize(progress), Helper.formatSize(max)));
                progressText.setText(String.format("%d%%", progress * 100 / max));
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            } else {
                bytesText.setText("-/-");
                progressText.setText("0%");
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }
        }
    }
}

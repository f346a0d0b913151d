/*
 * Base activity that every screen here extends, setting up event handling shared by all of them
 * through the gueei EventAggregator. onCreate caches the application and context, then subscribes
 * handlers for these events: title changes, loading or notify dialogs, the title-bar spinner,
 * short and long toasts, and finishing the activity. Subclasses must call super.onCreate first so
 * these fields and subscriptions exist before they add their own. startTimer runs a binding
 * Command again and again on the UI thread, at the interval held in the application. onDestroy
 * releases the banner ad that subclasses may put into adView.
 */
package com.welredex.nagios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.welredex.nagios.application.NagiosApplication;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.labs.EventAggregator;
import gueei.binding.labs.EventSubscriber;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity共通をまとめた
 * 
 *
 */
public class BaseBindingActivity extends BindingActivity{
	/** アプリケーション */
	NagiosApplication _app;
	/**
	 * Both _activity and _context refer to this instance; the anonymous subscribers below use them
	 * in place of the activity's own `this`.
	 */
	Activity _activity;
	Context _context;
	/** イベントアグリゲータ */
	EventAggregator eventAggregator;
	ProgressDialog _dialog = null;
	AdView adView;
	/**
	 * Created when the activity is constructed, so the handler is tied to the main looper; timer
	 * ticks posted through it run on the UI thread and may touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Replaced by each startTimer call; subclasses cancel it in onStop, which needs startTimer to
	 * have run first in onResume.
	 */
	Timer mTimer;
	
	/**
	 * 共通ライフサイクル：生成
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	_context = this;
    	_activity = this;
    	_app = (NagiosApplication)getApplication();
    	// The next call requests the title-bar spinner, which has to happen before any content
    	// view is set; subclasses bind their layouts only after super.onCreate returns, which
    	// keeps that order.
    	eventAggregator = EventAggregator.getInstance(this);
    	// プログレスバーを表示
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	
    	/**
    	 * イベントアグリゲータ：subscribe
    	 */
    	/** _set_title　> タイトル設定 */
    	eventAggregator.subscribe("_set_title", new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				// The payload must be a String, or the cast throws.
				_activity.setTitle((String)eventObject);
			}
    	});
    	/** _dialog　> ダイアログ表示 */
    	eventAggregator.subscribe("_dialog", new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object objType, Bundle data) {
				// The payload is the dialog type and is compared with Constants.DIALOG_LOADING and
				// Constants.DIALOG_NOTIFY; any other value shows nothing.
				String type = (String)objType;
				String message = "";
				String title = "";
				Utils utils = new Utils();

	            // The optional Bundle supplies "message" and "title"; missing keys stay as empty
	            // strings.
	            if(data != null){
					if(data.getString("message") != null) message = data.getString("message");
					if(data.getString("title") != null) title = data.getString("title");
				}

				if(_dialog != null){
					_dialog.dismiss();
				}

				if(Constants.DIALOG_LOADING.equals(type)){
					utils.loadingDialog(_context, title, message);
				}else if(Constants.DIALOG_NOTIFY.equals(type)){
					// A notify dialog with no message falls back to the generic error string
					// resource.
					if("".equals(message)) message = getString(R.string.error);
					utils.notificationDialog(_context, title, message);
				}
			}
    	});
    	/** _loading　> グルグル処理中 */
    	eventAggregator.subscribe("_loading", new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				setProgressBarIndeterminateVisibility(true);
			}
    	});
    	/** _unloading　> グルグル消す */
    	eventAggregator.subscribe("_unloading", new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				setProgressBarIndeterminateVisibility(false);
			}
    	});
    	/** toastメッセージイベントの実装(Short表示) I/F */
    	eventAggregator.subscribe("_toast", new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object strMessage, Bundle data) {
				String message = "";
				// The payload's toString is the default text, and a "message" in the Bundle
				// overrides it; if both are absent the text stays empty and no toast is shown.
				if(strMessage != null) message = strMessage.toString();

				if(data != null){
					if(data.getString("message") != null) message = data.getString("message");
				}
				if(!"".equals(message))
				Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
			}
    	});
    	/** toastメッセージイベントの実装(Long表示) I/F */
    	eventAggregator.subscribe("_toast_long", new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object strMessage, Bundle data) {
				// Unlike "_toast", the payload is required here, because toString is called on it
				// without a null check.
				String message = strMessage.toString();

				if(data != null){
					if(data.getString("message") != null) message = data.getString("message");
				}
				Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
			}
    	});
    	
    	/** ActivityのFinish */
    	eventAggregator.subscribe("_finish", new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				finish();
			}
    	});
	}

    /** 共通ライフサイクル：破棄 */
    @Override
    public void onDestroy() {
        // adView is only set by subclasses that show a banner, so it may be null here.
        if (adView != null) {
          adView.destroy();
        }
        super.onDestroy();
    }

    
    /**
     * 一定期間遅延を持って処理する
     * 
     * @param cmd
     */
    public void startTimer(final Command cmd) {
    	// A resume without a stop comes here again; the running timer is cancelled, not lost.
    	if (mTimer != null) mTimer.cancel();
    	// タイマー処理
    	mTimer = new Timer();
    	TimerTask task = new TimerTask(){
	       	  @Override
	       	  public void run(){
	       		handler.post(new Runnable(){
	       			public void run() {
	       				// Runs on the main thread via handler; the command gets null arguments.
	       				Log.d("%%", _app.interval_time+"----------timer " + new Date());
	       				if(cmd != null){
	       					cmd.Invoke(null, null);
	       				}else{
	       					Toast.makeText(_context, "timer cmd is null", Toast.LENGTH_LONG).show();
	       				}
	       			}
	       		});
	       	  }
	       	};
		// スケジュールする
	    int interval_time = 0;
	    
	    try{
	    	// interval_time is the seconds string copied from the selected server record; text
	    	// that is not a number logs a stack trace and leaves 0.
	    	interval_time = Integer.parseInt(_app.interval_time);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    
		Log.d("%%", "interval_time "+interval_time);
	    // With 0 or a negative value the new Timer stays idle and nothing is scheduled.
	    if(interval_time > 0){
			// Seconds become milliseconds for both the first delay and the period, for example
			// "30" gives a first run after 30000 ms and then one every 30000 ms.
			final int term = interval_time*1000;
			mTimer.schedule(task, term,term);
		}
    }

}

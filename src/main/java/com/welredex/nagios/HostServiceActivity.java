/*
 * Screen listing the service statuses of one host, chosen through _app.selectedIndex. onCreate
 * adds handlers for going back to the server list and for opening or closing a details popup. It
 * gives the view model the aggregator, the application and the index, runs the HostService
 * command, binds the layout and adds a banner ad to the footer. onResume starts a timer that
 * reruns HostService, and onStop cancels it. The on/off button handlers pass their calls to the
 * view model's commands.
 */
package com.welredex.nagios;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welredex.nagios.viewmodel.HostServiceChildViewModel;
import com.welredex.nagios.viewmodel.HostServiceViewModel;

import gueei.binding.labs.EventAggregator;
import gueei.binding.labs.EventSubscriber;

/**
 * 
 * Hostサービスstatus
 * 
 *
 */
public class HostServiceActivity extends BaseBindingActivity {
    /**
     * Holds the details popup that is showing, so "popup_close" can cancel it.
     */
    AlertDialog _alertDialog;
    /**
     * The row view model passed with the last "popup" event.
     */
    HostServiceChildViewModel _child;
	/**
	 * ViewModel
	 */
	private HostServiceViewModel viewModel = new HostServiceViewModel();
	
	/**
	 * 生成
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// イベント受取：登録サーバへ
    	eventAggregator.subscribe("goto_servers", new EventSubscriber(){
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				Intent intent = new Intent(_context, ServersActivity.class);
				startActivity(intent);
			}
    	});
    	// イベント受取：ポップアップを閉じる
    	eventAggregator.subscribe("popup_close", new EventSubscriber(){
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				// Needs a "popup" event to have set _alertDialog first.
				_alertDialog.cancel();
			}
    	});
    	// イベント受取：ポップアップ表示
    	eventAggregator.subscribe("popup", new EventSubscriber(){
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				// The payload must be a HostServiceChildViewModel; its observables fill the popup
				// fields below.
				_child = (HostServiceChildViewModel)eventObject;
				
        		LayoutInflater inflater = LayoutInflater.from(_activity);
        		final View popupView = inflater.inflate(R.layout.popup_switch, null);

        		TextView vService = (TextView)popupView.findViewById(R.id.service);
        		vService.setText(_child.Service.get());
        		vService.setTextColor(Color.BLUE);
        		TextView vStatus = (TextView)popupView.findViewById(R.id.status);
        		vStatus.setText(_child.Status.get());
        		// The status colour is used as the background of both the status and the info
        		// text, so the two match.
        		vStatus.setBackgroundColor(_child.getStatusColor());
        		TextView vInfo = (TextView)popupView.findViewById(R.id.info);
        		vInfo.setText(_child.Info.get());
        		vInfo.setBackgroundColor(_child.getStatusColor());
        		
        		// Popup
        		AlertDialog.Builder build = new AlertDialog.Builder(_activity);
        		// The empty listener is enough, since tapping an AlertDialog button closes the
        		// dialog by itself.
        		build.setView(popupView).setPositiveButton("close",
        				new DialogInterface.OnClickListener() {			public void onClick(DialogInterface dialog, int id) {}		});
        		_alertDialog = build.show();
			}
    	});
    	
    	
    	// パラメータ取得
    	String index = _app.selectedIndex;
    	
    	// イベントアグリゲータの取得
    	EventAggregator eventAggregator = EventAggregator.getInstance(this);
    	
    	// 初期化
        viewModel.setEventAggregator(eventAggregator);
        viewModel.app = _app;
        // Both values are set before HostService is invoked, so the command sees the application
        // and the chosen index.
        viewModel.selectedIndex = index;
        
		/**
         * HostServiceを呼び出す
         */
        viewModel.HostService.Invoke(null, null);
        
		/**
		 * BindingActivityでの初期化
		 */
		View view = setAndBindRootView(R.layout.host_service, viewModel);
        
        /**
         * サービス一覧のリストビュー
         */
        viewModel.serviceListView = (ListView)view.findViewById(R.id.serviceListView);

		/**
		 * 
		 * 広告
		 */
		adView = new AdView(this);
		// Stored in the inherited field so BaseBindingActivity.onDestroy destroys it.
		adView.setAdUnitId(_app.ad_id);
    	adView.setAdSize(AdSize.BANNER);
    	// The footer is looked up in the view returned by binding, so the ad can only be attached
    	// after setAndBindRootView.
    	LinearLayout ml = (LinearLayout)view.findViewById(R.id.footer);
    	ml.addView(adView);
    	
		AdRequest adRequest = new AdRequest.Builder().build();
    	adView.loadAd(adRequest);
    	
    }
    
    /**
     * OnService 有効
     * @param view
     */
    public void onService(View view) {
    	viewModel.OnService.Invoke(null, null);
    }
    /**
     * OffService 無効
     * @param view
     */
    public void offService(View view){
    	viewModel.OffService.Invoke(null, null);
    }
    /**
     * 一定期間後に処理する
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume replaces any running timer and reloads HostService every interval_time
        // seconds of the selected server.
        startTimer(viewModel.HostService);
    }

    /**
     *  タイマー停止
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stops periodic reloads while the screen is hidden; the timer exists because onResume
        // always calls startTimer before this.
        mTimer.cancel();
    }
    
    
    
}

/*
 * Host list for the selected server. onCreate gives the view model the aggregator and application,
 * subscribes "loadStatus" to open HostServiceActivity for a host index, adds a banner ad and loads
 * Hosts once. onResume sets the title to the server domain, clears the list when the static host
 * collection is empty, reloads at once if refreshHostStatus is set, and starts periodic reloads of
 * Hosts, which onStop cancels.
 */
package com.welredex.nagios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welredex.nagios.application.NagiosApplication;
import com.welredex.nagios.viewmodel.HostStatusViewModel;

import gueei.binding.labs.EventAggregator;
import gueei.binding.labs.EventSubscriber;

/**
 * 
 * Hostlist
 * 
 *
 */
public class HostStatusActivity extends BaseBindingActivity {

	/**
	 * ViewModel
	 */
	private HostStatusViewModel viewModel = new HostStatusViewModel();

	/**
	 * 生成
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// イベントアグリゲータの取得
    	EventAggregator eventAggregator = EventAggregator.getInstance(this);
    	
        // モデルの初期化
        viewModel.setEventAggregator(eventAggregator);
        viewModel.app = _app;
        
        // イベントを受け取り:サービスStatus ページを表示
        eventAggregator.subscribe("loadStatus", new EventSubscriber(){
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				String index = (String)eventObject;
				Intent intent = new Intent(HostStatusActivity.this,HostServiceActivity.class);
				// The index goes through the shared application object instead of an intent extra,
				// because HostServiceActivity reads _app.selectedIndex in its onCreate.
				_app.selectedIndex = index;
				startActivity(intent);
			}
        });
        
       
	    /* 広告*/
		adView = new AdView(this);
		adView.setAdUnitId(_app.ad_id);
    	adView.setAdSize(AdSize.BANNER);
    	
		/**
		 * BindingActivityでの初期化
		 */
		View view = setAndBindRootView(R.layout.host_status, viewModel);
		
    	LinearLayout ml = (LinearLayout)view.findViewById(R.id.footer);
    	ml.addView(adView);
    	
		AdRequest adRequest = new AdRequest.Builder().build();
    	adView.loadAd(adRequest);
    	
    	// 初期Hostsを呼び出す
        viewModel.Hosts.Invoke(null, null);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // titleの変更
        _activity.setTitle(_app.base_domain);
        
        // NagiosApplication.hosts is static; when it is empty the bound list is cleared so rows
        // from earlier are not shown.
        if( NagiosApplication.hosts.size() == 0){
        	// hosts空っぽ
        	viewModel.listSource.clear();
        }
        // On first start onCreate has already invoked Hosts, so with this flag set Hosts runs
        // twice; without it the next load waits for the timer.
        if(_app.refreshHostStatus){
			/**
             * Hostsを呼び出す
             */
            viewModel.Hosts.Invoke(null, null);
		}
        // タイマー処理
        startTimer(viewModel.Hosts);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTimer.cancel();
    }
}

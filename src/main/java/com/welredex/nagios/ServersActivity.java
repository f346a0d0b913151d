/*
 * Manages the list of server records saved through ServerDB. onCreate binds the layout and menu,
 * loads the list with the Servers command and opens the new-server dialog when the list is empty.
 * A long press ("popupServerNavi") stores the chosen row in _app.serversChildViewModel and shows a
 * navigation dialog. Its edit, delete and open actions read that shared field. serverRegister
 * fills the register dialog and sets _server to the record being edited, or to null for a new one.
 * onClickSave checks the input, inserts or updates, and refreshes the list. onClickHostStatus
 * copies the chosen record into the application and opens the host list.
 */
package com.welredex.nagios;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welredex.nagios.db.ServerDB;
import com.welredex.nagios.viewmodel.ServersChildViewModel;
import com.welredex.nagios.viewmodel.ServersViewModel;

import gueei.binding.labs.EventAggregator;
import gueei.binding.labs.EventSubscriber;

/**
 * 
 * 登録アドレス画面
 * 
 *
 */
public class ServersActivity extends BaseBindingActivity {
	/**
	 * The register or edit dialog, cancelled after a successful save.
	 */
	AlertDialog _alertDialog;
	/**
	 * The long-press navigation dialog; the edit and delete actions cancel it without a null
	 * check, so it must have been shown first.
	 */
	AlertDialog _alertDialogNavi;
	/**
	 * The view of the latest register dialog; onClickSave reads its fields.
	 */
	View _popupView;
	View _popupViewNavi;
	
	/** ViewModel */
	private ServersViewModel viewModel = new ServersViewModel();
	/**
	 * The record being edited, or null when creating; it decides between insert and update and
	 * whether the info dialog follows a save.
	 */
	private ContentValues _server = null;

	/**
	 * 生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * BindingActivityでの初期化
		 */
        setAndBindRootView(R.layout.servers, viewModel);
        // The options menu is bound with no view model.
        setAndBindOptionsMenu(R.menu.activity_main, null);
        
        // イベントアグリゲータの取得
        EventAggregator eventAggregator = EventAggregator.getInstance(this);
        
        // 初期化
        viewModel.setEventAggregator(eventAggregator);
        viewModel.app = _app;
        // Set before Servers is invoked so the command can use them.
        viewModel.context = _context;
        
        /**
         * Serversを呼び出す
         */
        viewModel.Servers.Invoke(null, null);

        // 初回起動でストレージが空の場合
        if(viewModel.listSource.size() == 0){
        	// An empty list, as on first run, opens the new-server form right away.
        	serverRegister(null);
        }

        // イベントを受け取り:ロングタッチでポップアップ表示
        eventAggregator.subscribe("popupServerNavi", new EventSubscriber(){
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				// Kept in the application object because the navigation buttons call onClick
				// methods that read it after the dialog is shown.
				_app.serversChildViewModel = (ServersChildViewModel)eventObject;
				
        		LayoutInflater inflater = LayoutInflater.from(_activity);
        		_popupViewNavi = inflater.inflate(R.layout.popup_server_navi, null);
        		
        		// Popup
        		AlertDialog.Builder build = new AlertDialog.Builder(_activity);
        		build.setTitle(_app.serversChildViewModel.title.get().toString());
        		build.setIcon(R.drawable.button_shuffle);
        		build.setView(_popupViewNavi).setPositiveButton("Cancel",
        				new DialogInterface.OnClickListener() {			public void onClick(DialogInterface dialog, int id) {}		});
        		_alertDialogNavi = build.show();
			}
    	});
        
        // イベントアグリゲータッチ：　ステータス一覧へ遷移
        eventAggregator.subscribe("onClickedItem", new EventSubscriber(){
			@Override
			public void onEventTriggered(String eventName, Object eventObject, Bundle data) {
				_app.serversChildViewModel = (ServersChildViewModel)eventObject;
				// A plain tap skips the navigation dialog and opens the host list for that row
				// directly.
				onClickHostStatus(null);
			}
    	});
	}
	

	/**
	 * 選択ドメインへ遷移
	 */
	public void onClickHostStatus(View view) {
		// サーバのIDを保管
		ContentValues server = _app.serversChildViewModel.server;
		// Concatenating with "" turns the Integer id into text, for example 3 gives "3", which is
		// saved as the selected-id preference.
		String selectedId = "" + server.getAsInteger("id");
		Log.d("id %%", selectedId);
		new Utils().setPrefStr(_context, Constants.SELECTED_ID, selectedId);
		
		// アプリケーションにデータを移す
		_app.base_domain = server.getAsString("domain");
		_app.base_path = server.getAsString("base_url");
		_app.username = server.getAsString("account");
		// Passwords are stored in encoded form by Utils.enc; they are decoded here before use.
		_app.password = Utils.dec(server.getAsString("password"));
		_app.useragent = server.getAsString("user_agent");
		// Kept as text; BaseBindingActivity.startTimer parses it as seconds.
		_app.interval_time = server.getAsString("interval_time");
		
		// Closes the navigation dialog when it was open; the tap path may arrive without one.
		if(_alertDialogNavi != null){
			_alertDialogNavi.cancel();
		}

		// 遷移
		Intent intent = new Intent(this,HostStatusActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Navi 編集ボタン
	 */
	public void onClickServerEdit(View view){
		// 選択中のサーバを編集
		ContentValues server = _app.serversChildViewModel.server;
    	// The editor opens before the navigation dialog is cancelled; serverRegister stores the
    	// record in _server so the save becomes an update.
    	serverRegister(server);
    	_alertDialogNavi.cancel();
	}
	
	/**
	 * Navi 削除ボタン
	 * @param view
	 */
	public void onClickServerDelete(View view){
		// 削除の確認ダイアログ
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.bin);
        alertDialogBuilder.setTitle("Delete " + "\t\t" + _app.serversChildViewModel.title);
        alertDialogBuilder.setMessage("Are you sure?");
        alertDialogBuilder.setNegativeButton("NO", null);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// SQL lite
            	ServerDB serverDB = new ServerDB(_context);
            	// The stored id comes back as text and is parsed to a long for the delete.
            	serverDB.delete(
            			Long.parseLong(_app.serversChildViewModel.server.getAsString("id")), 
            			null, 
            			null);
            	// リフレッシュ
            	viewModel.Servers.Invoke(null, null);
            	// The list is refreshed before the navigation dialog closes, so the deleted row is
            	// gone from view.
            	_alertDialogNavi.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	
	/**
	 * 新規ボタン
	 * @param view
	 */
	public void onClickNew(View view){
    	serverRegister(null);
	}
	
	/**
	 * ダイアログ設定
	 * @param server
	 */
	private void serverRegister(ContentValues server){
		// POPUP生成
  		LayoutInflater inflater = LayoutInflater.from(_activity);
  		// Each call inflates a new view and replaces _popupView, so a save always reads the dialog
  		// shown last.
  		_popupView = inflater.inflate(R.layout.popup_server_register, null);
  		
  		EditText vName = (EditText)_popupView.findViewById(R.id.name);
  		EditText vDomain = (EditText)_popupView.findViewById(R.id.domain);
  		EditText vBaseUrl = (EditText)_popupView.findViewById(R.id.base_url);
  		EditText vAccount = (EditText)_popupView.findViewById(R.id.account);
  		EditText vPassword = (EditText)_popupView.findViewById(R.id.password);
  		EditText vUserAgent = (EditText)_popupView.findViewById(R.id.user_agent);
  		EditText vIntervalTime = (EditText)_popupView.findViewById(R.id.interval_time);

  		// Popup設定
  		AlertDialog.Builder build = new AlertDialog.Builder(_activity);
  		
  		
  		// 編集から呼ばれた場合
  		if(server != null){
  			build.setTitle("Edit Nagios Server");
  			vName.setText(server.getAsString("name"));
  			vDomain.setText(server.getAsString("domain"));
  			vBaseUrl.setText(server.getAsString("base_url"));
  			vAccount.setText(server.getAsString("account"));
  			// The decoded password is shown, so saving without changes encodes the same text
  			// again.
  			vPassword.setText(Utils.dec(server.getAsString("password")));
  			vUserAgent.setText(server.getAsString("user_agent"));
  			vIntervalTime.setText(server.getAsString("interval_time"));
  			_server = server;
  		// 新規の場合
  		}else{
  			// The default name counts the existing records, for example 2 saved servers give "New
  			// Server3".
  			int size = new ServerDB(_context).getAllByOrder("name").size();
  			build.setTitle("New Nagios Server");
  			vName.setText("New Server"+(size+1));
  			vBaseUrl.setText("/nagios/cgi-bin");
  			vAccount.setText("nagiosadmin");
  			// The default interval is 30 seconds, which gives a reload every 30000 ms in
  			// startTimer.
  			vIntervalTime.setText("30");
  			_server = null;
  			((ImageButton)_popupView.findViewById(R.id.save)).setImageResource(R.drawable.button_add);
  		}
  		// 処理を行う
  		build.setIcon(R.drawable.wrench);
  		build.setView(_popupView);
  		_alertDialog = build.show();
	}
	
	/**
	 * 保存
	 * @param view
	 */
	public void onClickSave(View view){
		
		// protocol validate
		String domain = ((TextView)_popupView.findViewById(R.id.domain)).getText().toString();
		// The domain must begin with "http", which allows both http and https; a bare host name is
		// rejected with a toast and nothing is saved.
		if(!domain.startsWith("http")){
			new Utils().toastShort(_context, _context.getString(R.string.validate_domain_http));
			return;
		}else if(domain.indexOf(" ")>-1){
			// Any space in the domain is rejected in the same way.
			new Utils().toastShort(_context, _context.getString(R.string.validate_domain_space));
			return;
		}
		
		// ContentValauesへ
  		ContentValues cv = new ContentValues();
		cv.put("name", ((TextView)_popupView.findViewById(R.id.name)).getText().toString());
		cv.put("domain", ((TextView)_popupView.findViewById(R.id.domain)).getText().toString());
		cv.put("base_url", ((TextView)_popupView.findViewById(R.id.base_url)).getText().toString());
		cv.put("account", ((TextView)_popupView.findViewById(R.id.account)).getText().toString());
		// Stored encoded; every read path reverses it with Utils.dec.
		cv.put("password", Utils.enc(((TextView)_popupView.findViewById(R.id.password)).getText().toString()));
		cv.put("interval_time", ((TextView)_popupView.findViewById(R.id.interval_time)).getText().toString());
		cv.put("user_agent", ((TextView)_popupView.findViewById(R.id.user_agent)).getText().toString());
		// SQL lite
  		ServerDB serverdb = new ServerDB(_context);
  		// _server was set by the serverRegister call that opened this dialog.
  		if(_server == null){
  			// 登録
  			serverdb.insert(cv);
  		}else{
  			// 更新
  			serverdb.update(_server.getAsLong("id"), cv, null, null);
  		}
  		// The dialog closes before the list reloads, so the new or changed row shows at once.
  		_alertDialog.cancel();
  		// リフレッシュ
  		viewModel.Servers.Invoke(null, null);
  		
  		// The long-click hint is shown only after a new record is added, not after an edit.
  		if(_server == null){
  			// info
  			infoDialog();
  		}
	}

	/**
	 * 再表示
	 */
    @Override
    protected void onResume() {
        super.onResume();
        // 特になし

    }
    
    /**
     * infoダイアログ表示
     */
    public void infoDialog(){
    	AlertDialog.Builder build = new AlertDialog.Builder(_activity);
  		build.setIcon(R.drawable.longclick);
  		build.setTitle(" Long Click ");
  		build.setMessage("Long click [ server name ] when you Delete and Edit server information");
  		build.setPositiveButton("OK", null);
  		build.show();
    }
    
    /**
     * 戻るタップアプリ終了
     */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back always opens a confirmation; choosing OK ends the whole process with status 1.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {  
            new AlertDialog.Builder(this)
            .setMessage(R.string.back_message)  
             
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int id) {  
                        	System.exit(1);
                        }  
                    })  
                    .setNegativeButton("Cancel",  
                            new DialogInterface.OnClickListener() {  
                                public void onClick(DialogInterface dialog,  
                                        int id) {  
                                }  
                            }).show();  
        }  
        return false;  
    }  
}

/*
 * Builds the game's modal popups (Wi-Fi address entry, connection mode, record entry, info
 * options, reset confirmation) and writes the user's choices straight into the shared Game object.
 * Each static open method creates a PopupMenus, sets any needed field and calls one show method.
 * Each show method inflates a layout into a focusable PopupWindow, wires its buttons, shows it
 * centred on game.currentView and records it in game.infoPopup. Every show method catches only
 * NullPointerException, so a missing view or activity leaves no popup and no error.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

public class PopupMenus {

	private Game game;
	/**
	 * Kept as a field so the OK listener reads the text typed after the popup opened.
	 */
	private EditText ipField;
	/**
	 * Not read or written by any method here.
	 */
	protected int menuMode=0;
	/**
	 * -1 means the player takes Pac-Man: showResetPopup then starts a single-player bonus game.
	 * 0 to 3 pick a ghost.
	 */
	protected int playerType = -1;
	
	public static PopupMenus openRecordDialog(final Game g){
		PopupMenus pop = new PopupMenus(g);
		pop.showRecordPopup();
		return pop;
	}
	
	public static PopupMenus openResetDialog(final Game g, int playerType){
		PopupMenus pop = new PopupMenus(g);
		pop.playerType = playerType;
		pop.showResetPopup();
		return pop;
	}
	
	public static PopupMenus openInfoDialog(final Game g){
		PopupMenus pop = new PopupMenus(g);
		pop.showInfoPopup();
		return pop;
	}
	
	public static PopupMenus openModeDialog(final Game g) {
		PopupMenus pop = new PopupMenus(g);
		pop.showModePopup();
		return pop;
	}
	
	public static PopupMenus openWifiDialog(final Game g) {
		PopupMenus pop = new PopupMenus(g);
		pop.showWifiPopup();
		return pop;
	}

	public PopupMenus(Game g) {
		this.game = g;
	}
	
	protected void showWifiPopup() {
		
		try {
			final LayoutInflater inflater = (LayoutInflater) game.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
				final View popupView = inflater.inflate(R.layout.pop_wifi_cliente, null);
				
				// The final true makes the window focusable, so the EditText can receive keyboard
				// input.
				final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);		
				popup.setTouchable(true);
				
				popup.setFocusable(true);
				popup.setOutsideTouchable(false);
				
				ipField = (EditText) popupView.findViewById(R.id.et_ip);
				
				final Button okBtn = (Button) popupView.findViewById(R.id.btn_ok_wific);
			
				// Wi-Fi is switched on and the own address read only when a connection object exists.
				// Otherwise the field stays empty and OK just closes.
				if (game.wifiConnection != null){
					game.wifiConnection.resetAndEnableWifi();
					game.wifiConnection.getLocalIp();
					game.wifiConnection.checkLocationPermission();
					
					// prefill the network part of the address
					String ip = game.wifiConnection.host;
					// Keeps everything up to and including the last dot, so an address a.b.c.d
					// pre-fills as a.b.c.; a host without a dot gives an empty string, and a null
					// host throws and the outer catch abandons the popup.
					ip = ip.substring(0, ip.lastIndexOf(".")+1);
					
					ipField.setText(ip);
					// Puts the cursor after the pre-filled part so the user types only the last
					// number.
					ipField.setSelection(ip.length());
				}		
			
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (game.wifiConnection != null){
							// The typed address is stored and the client connects only when
							// active is false. The popup closes in either case.
							if (!game.wifiConnection.active){
								// Strips all whitespace so stray spaces typed into the field do
								// not reach the stored host.
								String ip = ipField.getText().toString().replaceAll("\\s","");
								game.wifiConnection.host = ip;
								game.wifiConnection.startClient();
							}
						}
						popup.dismiss();
					}});
				
				// dialogOpen and redrawRequested are set only after showAtLocation has returned.
				game.menuView = popupView;
				game.infoPopup = popup;
				popup.showAtLocation(game.currentView, Gravity.CENTER, 0, 0);
				
				this.game.dialogOpen = true;
				game.redrawRequested = false;
		} catch(NullPointerException e){
			//ERROR OPENING MENU DIALOG
		}
	}

	protected void showModePopup() {
		try {
			final LayoutInflater inflater = (LayoutInflater) game.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
				final View popupView = inflater.inflate(R.layout.pop_pvsp, null);
				
				final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);		
				popup.setTouchable(true);
				
				popup.setFocusable(true);
				popup.setOutsideTouchable(false);
			
		
				// The first image sets isWifiMode to false and the second to true; both then open
				// the same multiplayer layout and close the popup.
				final ImageView btMode = (ImageView) popupView.findViewById(R.id.img_s_bt);
				
				final ImageView wfMode = (ImageView) popupView.findViewById(R.id.img_s_wf);
			
				btMode.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						game.isWifiMode = false;
						game.setScreen(R.layout.layout_mp);
						popup.dismiss();
					}});
			
			
                wfMode.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						game.isWifiMode = true;
						game.setScreen(R.layout.layout_mp);
						popup.dismiss();
					}});
			
				game.menuView = popupView;
				game.infoPopup = popup;
				popup.showAtLocation(game.currentView, Gravity.CENTER, 0, 0);
			
				this.game.dialogOpen = true;
				game.redrawRequested = false;
		} catch(NullPointerException e){
			//ERROR OPENING MENU DIALOG
		}
	}

	protected void showRecordPopup() {
		try {
			final LayoutInflater inflater = (LayoutInflater) game.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			 
	          final View popupView = inflater.inflate(R.layout.lnrecord, null);
				
				final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);		
				popup.setTouchable(true);
				
				popup.setFocusable(true);
				popup.setOutsideTouchable(false);
			
				final Button okBtn = (Button) popupView.findViewById(R.id.btn_ok);
			
				final EditText text = (EditText) popupView.findViewById(R.id.et_i);
				
				// OK only dismisses; the save happens in the dismiss listener, so it also runs
				// when the window closes any other way.
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					
						popup.dismiss();
					}});
				
				// Saves the typed name, saves the scores and refreshes the records, ignoring any
				// exception, then sets isFrozen whether or not saving succeeded.
				popup.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						try{
							if (game != null) {
								game.saveRecord(text.getText().toString());
								game.saveScores();
								game.refreshRecords();
							}
						} catch (Exception e){}
						game.isFrozen = true;	
					}});
				
				game.menuView = popupView;
				game.infoPopup = popup;
				popup.showAtLocation(game.currentView, Gravity.CENTER, 0, 0);
				
				this.game.dialogOpen = true;
				game.redrawRequested = false;
		} catch(NullPointerException e){
			//ERROR OPENING MENU DIALOG
		}
	}
	
	
	
	protected void showInfoPopup() {
		try {
			final LayoutInflater inflater = (LayoutInflater) game.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			 final View popupView = inflater.inflate(R.layout.linfo, null);
				
				final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);		
				popup.setTouchable(true);
				
				popup.setFocusable(true);
				popup.setOutsideTouchable(false);
			
				final Button okBtn = (Button) popupView.findViewById(R.id.btn_okinfo);
				// The checkbox views are stored on game, so other code can reach them while this
				// popup is open.
				game.autoRegenBox = (CheckBox) popupView.findViewById(R.id.cbautoregen);
				game.rotateTestBox = (CheckBox) popupView.findViewById(R.id.cbxirotest);
			// The game flags are taken from the layout's checked states at open time, so earlier
			// values are replaced, whereas the first-person box is set from game.isHardMode
			// instead.
			game.iRotateTest = game.rotateTestBox.isChecked();
			game.autoRegen = game.autoRegenBox.isChecked();
				
				
			final CheckBox mapCheck = (CheckBox) popupView.findViewById(R.id.cb_mapa);
			game.showExtras = mapCheck.isChecked(); 
			
				final CheckBox firstPersonBox = (CheckBox) popupView.findViewById(R.id.cb_1persona);
			firstPersonBox.setChecked(game.isHardMode);
			
			
				// From here on each listener copies its box's state into game as soon as it
				// changes.
				mapCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton box, boolean checked) {
						game.showExtras = checked;
					}});
			
			firstPersonBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton box, boolean checked) {
					game.isHardMode = checked;
				}});
				
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// infoPopup is cleared before dismissing, so game no longer holds a closed
						// window.
						game.infoPopup = null;
						
						popup.dismiss();
					}});
				
			game.autoRegenBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
					@Override
				public void onCheckedChanged(CompoundButton box, boolean checked) {
						game.autoRegen = checked;
					}});
			
			game.rotateTestBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
			public void onCheckedChanged(CompoundButton box, boolean checked) {
				game.iRotateTest = checked;
					}});
				// Unlike the Wi-Fi, mode and record popups, this one leaves dialogOpen and
				// redrawRequested unchanged.
				popup.showAtLocation(game.currentView, Gravity.CENTER, 0, 0);
				game.infoPopup = popup;
		} catch(NullPointerException e){
			//ERROR OPENING MENU DIALOG
		}
	}

	protected void showResetPopup() {

		try {
			LayoutInflater inflater = (LayoutInflater) game.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			 final View popupView = inflater.inflate(R.layout.lay_reset, null);
				
				final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);		
				popup.setTouchable(true);
				
				popup.setFocusable(true);
				popup.setOutsideTouchable(false);
			
				final Button okBtn = (Button) popupView.findViewById(R.id.btn_ok_reset);
				final Button okUps = (Button) popupView.findViewById(R.id.btn_ups_reset);
		
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Every start from this popup begins again at level 0.
						game.currentLevel = 0;
						
						// With playerType -1, this starts a single-player bonus game. Otherwise the
						// chosen ghost is used both as the loop's playerType and as
						// pendingLevel.
						if (playerType == -1){
							game.gameState.playerType = -1;
							game.isSingleMode = true;
							game.gameState.bonusMode = true;
							
				              try{
				            	  // Hides the record panel and shows the loading text; any
				            	  // failure, such as the panel not being on the current screen, is
				            	  // ignored so the game still starts.
				            	  final RelativeLayout recordDialog = (RelativeLayout) game.currentView.findViewById(R.id.rlrecord);
	                            recordDialog.setVisibility(View.GONE);
	                            game.loadingText.setVisibility(View.VISIBLE);
	                            
				              }catch(Exception e){}
				              
							game.pendingLevel = -1;
						} else {
							game.gameState.playerType = playerType;
							game.pendingLevel = playerType;
							game.isSingleMode = false;
							game.gameState.bonusMode = false;
							
							 try{
					            	  final RelativeLayout recordDialog = (RelativeLayout) game.currentView.findViewById(R.id.rlrecord);
		                            recordDialog.setVisibility(View.GONE);
		                            game.loadingText.setVisibility(View.VISIBLE);
		                            
					              } catch(Exception e){
					            	  
					              }
						}
						
						// Runs after all mode fields are set, so the new game reads the chosen
						// playerType, pendingLevel and mode flags.
						game.startGame();
						
						game.infoPopup = null;
						
						popup.dismiss();
					}});
				
				// The second button only closes the popup without changing any game state.
				okUps.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						game.infoPopup = null;
						
						popup.dismiss();
					}});
				
				popup.showAtLocation(game.currentView, Gravity.CENTER, 0, 0);
				game.infoPopup = popup;
				
		} catch(NullPointerException e){
			//ERROR OPENING MENU DIALOG
		}

}

}

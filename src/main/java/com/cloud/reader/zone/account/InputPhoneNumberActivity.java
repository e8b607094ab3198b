/*
 * Screen where the user enters an 11-digit mobile number and requests a verification code for it.
 * The number and the extras checktype and bindLocationId come from the starting intent. Next is
 * enabled only at exactly 11 characters and sends one asynchronous request. A successful reply
 * opens CheckPhoneNumberActivity with the same extras plus the server's send details; negative
 * send states go to operationResult. A missing reply opens ShowResultActivity's retry dialog, and
 * confirming it resends the current input through onActivityResult. Leaving the screen hides the
 * keyboard, then finishes after a short delay.
 */
package com.cloud.reader.zone.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.binary.SendVerificationCodeData;

public class InputPhoneNumberActivity extends BaseActivity{
	
	/**
	 * Message codes for handler: SHOW_KEYBOARD raises the keyboard after a bound number was
	 * cleared, and FINISH closes the screen after goBack has hidden the keyboard.
	 */
	private final static int SHOW_KEYBOARD = 2;
	private final static int FINISH = 1;
	
	private TextView hint;
	private EditText input;
	private String phoneNum;
	/**
	 * Passed unchanged to the request and to CheckPhoneNumberActivity; only the value "1" keeps
	 * the image view visible.
	 */
	private String checktype;
	private String bindLocationId;
	private View next;
	private NdDataHandler mDataPullover;
	/**
	 * Request code for the retry dialog; onActivityResult resends only for this code combined with
	 * RESULT_OK.
	 */
	private static final int NET_REQUEST_CODE = 1;
	
	private OnClickListener mOnNavigationClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			goBack();
		}
	};
	

	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.next:
				AppUtils.hideKeyboard(v);
				if(input != null && !TextUtils.isEmpty(input.getText())){
					checkPhoneNum(input.getText().toString());
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Serves the links in the hint shown after a number is reported as already bound. Tapping one
	 * first makes sure a login session exists, then opens ChangeAccountActivity; the clicked url
	 * itself is not used.
	 */
	private LinkSpan.LinkClickListener mOnURLSpanClickListener = new LinkSpan.LinkClickListener() {

		@Override
		public void onLinkClick(View v, String url) {
			LoginGate.getInstance().requireLogin(InputPhoneNumberActivity.this, new LoginGate.LoginCallback() {
				
				@Override
				public void onSessionReady() {
					Intent intent = new Intent(InputPhoneNumberActivity.this, ChangeAccountActivity.class);
					startActivity(intent);
				}
			});
		}
	};
	
	/**
	 * Created while the activity is built, so it posts to the main thread and its delayed messages
	 * may touch views.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_KEYBOARD:
				if (input != null) 
					AppUtils.showKeyboard(input);
				break;
			case FINISH:
				finish();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_phone);
		initData();
		initView();
	}
	
	private void initData(){
		phoneNum = getIntent().getStringExtra("phoneNumber");
		checktype = getIntent().getStringExtra("checktype");
		bindLocationId = getIntent().getStringExtra("bindLocationId");
		mDataPullover = new NdDataHandler();
	}
	
	private void initView(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);
		next = findViewById(R.id.next);
		next.setOnClickListener(onClickListener);
		// Stays disabled until the watcher sees exactly 11 characters; setting a prefilled number
		// below triggers the same watcher and can enable it.
		next.setEnabled(false);
		input = (EditText)findViewById(R.id.input_phone);
		input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = ((EditText)InputPhoneNumberActivity.this.
						findViewById(R.id.input_phone)).getText().toString();
				// Only the length decides: 11 characters enable Next, while 10 or 12 disable it.
				if(!TextUtils.isEmpty(str) && str.length() == 11){
					next.setEnabled(true);
				}else{
					next.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Stops the enclosing ScrollView from taking the gesture while a finger is down on the
		// field and gives it back on release; returning false lets the EditText still handle the
		// touch itself.
		input.setOnTouchListener(new View.OnTouchListener() {
		     
	           @Override
	           public boolean onTouch(View v, MotionEvent event) {  
	        	   switch (event.getAction() & MotionEvent.ACTION_MASK) {   
                   case MotionEvent.ACTION_DOWN:
                   	((ScrollView)findViewById(R.id.panel_scroll)).requestDisallowInterceptTouchEvent(true);  
                       break;     
                   case MotionEvent.ACTION_UP:    
                   	((ScrollView)findViewById(R.id.panel_scroll)).requestDisallowInterceptTouchEvent(false);  
                       break;   
               }
	        	return false;
	           }    
		});
		if(!TextUtils.isEmpty(phoneNum)){
			input.setText(phoneNum);
		}
		// Tapping the surrounding content hides the keyboard and drops focus from the field.
		findViewById(R.id.panel_content).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(input);
				input.clearFocus();
			}
		});
		hint = (TextView)findViewById(R.id.hint);
		if(!"1".equals(checktype)){
			findViewById(R.id.image).setVisibility(View.GONE);
		}
	}
	
	private void checkPhoneNum(String num){
		// Values are appended as is, without URL encoding; a null checktype appends the text
		// "null".
		StringBuffer path = new StringBuffer("http://api.reader.example/Service/Api.ashx?act=6012");
		path.append("&mobile=").append(num);
		path.append("&checktype=").append(checktype);
		showWaiting(0);
		mDataPullover.requestAsync(RequestType.ACT,
				7001,
				UrlUtils.withCommonParams(path.toString()),
				SendVerificationCodeData.class, null, null,
				new ResultCallback<SendVerificationCodeData>(){
					 
			@Override
			public void onProgress(int reqId, int resId,
					RequestParams reqParmas) {
				hideWaiting();
				Intent intent = new Intent(InputPhoneNumberActivity.this, ShowResultActivity.class);
				intent.putExtra(ShowResultActivity.KEY_DIALOG_ID, ShowResultActivity.DIALOG_RETRY);
				startActivityForResult(intent, NET_REQUEST_CODE);
			}
			
			@Override
			public void onResult(int reqId, SendVerificationCodeData result,
					RequestParams reqParmas ) {
				hideWaiting();
				if(result != null ){
					// A negative sendState means no code was sent. Only -1 and -2 get handling in
					// operationResult, and other negatives show nothing. Zero or above moves on to
					// the code-entry screen.
					if(result.sendState < 0){
						operationResult(result.sendState, result.message);
					}else{
						Intent intent =new Intent(InputPhoneNumberActivity.this, CheckPhoneNumberActivity.class);
						// The number is read from the field again, so an edit made while waiting
						// would be passed on instead of the number that was checked.
						intent.putExtra("phoneNumber", input.getText().toString());
						intent.putExtra("nextSendTime", result.nextSendTime);
						intent.putExtra("sendState", result.sendState);
						intent.putExtra("message", result.message);
						intent.putExtra("checktype", checktype);
						intent.putExtra("bindLocationId", bindLocationId);
						startActivity(intent);
					}
				}else{
					// A null reply takes the same path as a network failure and offers a retry.
					onProgress(reqId, 0, reqParmas);
				}
			}
		}, true);
	}
	
	private void operationResult(int state, String result){
		// -1 means the number is already bound. The dialog's button shows a hint with links,
		// clears the field and raises the keyboard 200 ms later so a new number can be typed. -2
		// toasts the server's message.
		if(state == -1){
			CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);
			builder.setTitle(R.string.phone_number_has_binding_title);
			builder.setMessage(R.string.phone_number_has_binding_content);
			builder.setPositiveButton(R.string.phone_number_has_binding_btn, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					if(hint != null){
						hint.setText(HtmlUtils.fromHtml(getResources().getString(R.string.phone_number_hint), 
								null, mOnURLSpanClickListener));
						hint.setMovementMethod(LinkMovementMethod.getInstance());
						hint.setVisibility(View.VISIBLE);;
					}
					if(input != null){
						input.setText("");
						input.requestFocus();
					}
					if (handler != null) {
						handler.sendEmptyMessageDelayed(SHOW_KEYBOARD
								, 200);
					}
				}
			});
			builder.show();
		}else if(state == -2){
			ToastUtil.showTextWithGravity(result, Gravity.CENTER, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * onClick back button, you can first hide the keyboard, and then finish
	 */
	private void goBack() {
		AppUtils.hideKeyboard(input);
		// The 200 ms delay gives the keyboard time to close before the activity finishes.
		handler.sendEmptyMessageDelayed(FINISH , 200);
	}
	
	@Override
	protected boolean finishSpecify() {
		// Back handling from BaseActivity also goes through goBack, so it gets the same
		// keyboard-then-finish order.
		goBack();
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Released before super.onDestroy; checkPhoneNum must not run after this point.
		if(mDataPullover != null){
			mDataPullover.destroy();
			mDataPullover = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed retry resends whatever the field holds now, which may differ from the number
		// first sent.
		if(requestCode == NET_REQUEST_CODE && resultCode == RESULT_OK){
			if(input != null && !TextUtils.isEmpty(input.getText())){
				checkPhoneNum(input.getText().toString());
			}
			
		}
	}
}
